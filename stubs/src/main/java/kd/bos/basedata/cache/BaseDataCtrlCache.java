// Host stand-in: BaseDataCtrlCache, the cached control data of base-data entities (use ranges,
// control plug-ins). The host keeps no cached values; each update and clearing is recorded.
package kd.bos.basedata.cache;

import host.Recorder;

import java.util.ArrayList;
import java.util.List;

public class BaseDataCtrlCache {

    public static void clearWithPrefixBaseDataUseRange(String entity) {
        Recorder.add("cache cleared: use range " + entity + "*");
    }

    public static void updateBaseDataCtrlPlugin(String entity, String plugin) {
        Recorder.add("cache put: control plug-in " + entity + " = " + plugin);
    }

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
