// Host stand-in: BaseDataCommonService, what kind of base data an entity is: a tree (setting
// "treeentities") or on the new control model (setting "newmodelentities"), entity numbers listed;
// entities whose master id is another entity's (setting "othermasterid"); the long-number delimiter
// (setting "longnumberdlm", default "!").
package kd.bos.bd.service;

import host.Host;

public class BaseDataCommonService {

    public static boolean isTreeType(String entity) {
        return Host.listed("treeentities", entity);
    }

    public static boolean isNewModel(String entity) {
        return Host.listed("newmodelentities", entity);
    }

    public static String getLongNumberDLM(String entity) {
        return Host.get("longnumberdlm", "!");
    }

    public static boolean isOtherMasterIdType(String entity) {
        return Host.listed("othermasterid", entity);
    }
}
