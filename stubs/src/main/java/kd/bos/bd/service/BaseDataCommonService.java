// Host stand-in: BaseDataCommonService, what kind of base data an entity is, from host settings:
// "newmodel" (entities on the new control model), "treetype" (tree entities) and "othermasterid"
// (entities whose master id is another entity's), each a list of entity numbers, empty by default.
package kd.bos.bd.service;

import host.Host;

public class BaseDataCommonService {

    public static boolean isNewModel(String entity) {
        return Host.listed("newmodel", entity);
    }

    public static boolean isTreeType(String entity) {
        return Host.listed("treetype", entity);
    }

    public static boolean isOtherMasterIdType(String entity) {
        return Host.listed("othermasterid", entity);
    }
}
