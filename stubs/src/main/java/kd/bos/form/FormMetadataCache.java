// Host stand-in: FormMetadataCache, form configurations answered from the metadata files.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import host.Meta;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        JSONObject def = Meta.def(formId);
        String entity = def == null || def.getString("billFormId") == null ? formId : def.getString("billFormId");
        String caption = def == null || def.getString("caption") == null ? formId : def.getString("caption");
        String show = def == null ? null : def.getString("viewShowType");
        return new FormConfig(entity, caption, show == null ? ShowType.MainNewTabPage : ShowType.valueOf(show));
    }
}
