// Host stand-in: BaseDataFieldRuleDTO, an org's field rule: by field, whether it may be updated and
// whether it is shared (synced into personalised copies).
package kd.bos.bd.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class BaseDataFieldRuleDTO {
    private final Map<String, Boolean> update = new LinkedHashMap<>();
    private final Map<String, Boolean> share = new LinkedHashMap<>();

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

    public void sanitizePropName() {
    }

    public void addImplicitSynProps(String entity) {
    }

    public void mappingEntryProps(MainEntityType type) {
    }
}
