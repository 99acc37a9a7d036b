// Host stand-in: AppHelper, the apps of the store's bos_devportal_bizapp rows, each mapped to the app
// it extends (its "masterid"), or to itself when it extends none.
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class AppHelper {

    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        Map<String, String> rel = new LinkedHashMap<>();
        for (DynamicObject app : Store.rows("bos_devportal_bizapp")) {
            String id = app.getString("id");
            String master = app.getString("masterid");
            rel.put(id, StringUtils.isBlank(master) ? id : master);
        }
        return rel;
    }
}
