// Host stand-in: BaseDataFieldRuleDTO, an org's field rule: by field, whether it may be updated and
// whether it is shared (synced into personalised copies).
package kd.bos.bd.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class BaseDataFieldRuleDTO {
    private Map<String, Boolean> update = new LinkedHashMap<>();
    private Map<String, Boolean> share = new LinkedHashMap<>();

    public BaseDataFieldRuleDTO() {
    }

    public BaseDataFieldRuleDTO(String entity) {
    }

    /** The rule without configured fields. */
    public BaseDataFieldRuleDTO build() {
        return this;
    }

    public Map<String, Boolean> getUpdate() {
        return update;
    }

    public Map<String, Boolean> getShare() {
        return share;
    }

    public boolean isExistRule() {
        return !update.isEmpty();
    }

    /** A field the rule says may not be updated. */
    public boolean unModify(String name) {
        return Boolean.FALSE.equals(update.get(name));
    }

    public boolean isEntryUnModify(String entryName) {
        return unModify(entryName);
    }

    public boolean isPropEnableSyn(String name) {
        return Boolean.TRUE.equals(share.get(name));
    }

    public boolean isSynAllField() {
        return false;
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

    public void addImplicitSynProps(String entity) {
    }

    public void mappingEntryProps(MainEntityType type) {
    }
}
