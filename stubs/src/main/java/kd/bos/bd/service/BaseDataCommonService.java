// Host stand-in: BaseDataCommonService, facts about base-data entities: tree entities from the host
// setting "treeentities", entities whose master id is of the other type from "othermasterid", the
// long number delimiter from "longnumberdlm" (default "."), and long values of rows.
package kd.bos.bd.service;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataCommonService {

    public static boolean isTreeType(String entity) {
        return Host.listed("treeentities", entity);
    }

    public static boolean isOtherMasterIdType(String entity) {
        return Host.listed("othermasterid", entity);
    }

    public static String getLongNumberDLM(String entity) {
        return Host.get("longnumberdlm", ".");
    }

    /** The field's value as a Long: a reference gives its row's id; no value gives 0. */
    public static Long getLongPropertyFromDynamicObject(DynamicObject row, String prop) {
        Object v = row.get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.valueOf(v.toString());
    }
}
