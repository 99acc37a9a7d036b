// Host stand-in: AbstractBaseDataService, base-data service helpers.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;

public class AbstractBaseDataService {

    /** A long field of the row (a reference gives its id); 0 when unset. */
    public static Long getLongPropertyFromDynamicObject(DynamicObject row, String property) {
        Object v = row == null ? null : row.get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : Long.valueOf(v.toString());
    }
}
