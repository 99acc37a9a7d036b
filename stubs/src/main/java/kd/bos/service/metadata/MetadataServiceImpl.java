// Host stand-in: MetadataServiceImpl, a form's runtime metadata of a kind: the toolbar ("ToolBar")
// of an entity's list is its list controls that name a toolbar, as {"items": [{"key", "opk"}]}.
package kd.bos.service.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Meta;

public class MetadataServiceImpl {

    public String loadFormRuntimeMeta(String formId, short type, String key) {
        JSONObject def = Meta.def(formId);
        JSONObject list = def == null ? null : def.getJSONObject("list");
        JSONObject controls = list == null ? null : list.getJSONObject("controls");
        if (!"ToolBar".equals(key) || controls == null) {
            return null;
        }
        JSONArray items = new JSONArray();
        for (String k : controls.keySet()) {
            Object c = controls.get(k);
            if (c instanceof JSONObject && ((JSONObject) c).getString("toolbar") != null) {
                JSONObject item = new JSONObject(true);
                item.put("key", k);
                item.put("opk", ((JSONObject) c).getString("op"));
                items.add(item);
            }
        }
        JSONObject toolbar = new JSONObject(true);
        toolbar.put("items", items);
        return toolbar.toJSONString();
    }
}
