// Host stand-in: BaseDataCtrlCache, the host's base-data control cache; nothing is cached here, so
// reads find nothing and updates are dropped.
package kd.bos.basedata.cache;

import java.util.ArrayList;
import java.util.List;

public class BaseDataCtrlCache {

    public static void cleanHasGlobalShareData(String entity) {
    }

    public static List<Long> getGlobalShareDataCreateOrg(String entity) {
        return new ArrayList<>();
    }

    public static void updateGlobalShareDataCreateOrg(String entity, List<Long> createOrgIds) {
    }

    public static void updateIsHasBaseDataUseRange(String entity, Long orgId, Boolean hasUseRange) {
    }
}
