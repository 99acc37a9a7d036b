// Host stand-in: BaseDataFieldRuleDTO, the field rule of a base-data entity for an org: which
// fields are shared and which may be updated, by field name.
package kd.bos.bd.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseDataFieldRuleDTO {
    private Map<String, Boolean> share = new LinkedHashMap<>();
    private Map<String, Boolean> update = new LinkedHashMap<>();

    public Map<String, Boolean> getShare() {
        return share;
    }

    public Map<String, Boolean> getUpdate() {
        return update;
    }

    /** Field names become property names: "entry.field" becomes "field". */
    public void sanitizePropName() {
        share = sanitize(share);
        update = sanitize(update);
    }

    private static Map<String, Boolean> sanitize(Map<String, Boolean> map) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k.substring(k.lastIndexOf('.') + 1), v));
        return out;
    }
}
