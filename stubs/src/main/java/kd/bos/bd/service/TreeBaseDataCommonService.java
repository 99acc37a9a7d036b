// Host stand-in: TreeBaseDataCommonService, tree base-data answers: entities that may be assigned
// above the leaves are listed by the "assignundetail" setting.
package kd.bos.bd.service;

import host.Host;

public class TreeBaseDataCommonService {

    public static boolean isAssignUnDetail(String entity) {
        return Host.listed("assignundetail", entity);
    }
}
