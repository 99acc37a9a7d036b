// Host stand-in: AbstractBaseDataService, reads a row's reference or number field as a Long.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractBaseDataService {

    /** A reference's id or a number field's value as a Long; 0 when the row holds none. */
    public static Long getLongPropertyFromDynamicObject(DynamicObject obj, String property) {
        return obj == null ? 0L : obj.getLong(property);
    }
}
