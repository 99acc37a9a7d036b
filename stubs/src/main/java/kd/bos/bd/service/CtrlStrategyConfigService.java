// Host stand-in: CtrlStrategyConfigService, the field share/update rules of base-data entities, read
// from and written to store rows: the entity's field configuration rows (bd_ctrlstgyfieldcfg:
// basedata = entity number, number, name, isallowshare, isallowupdate, defaultrule), and the rules
// of an org strategy (the subentry_fieldstrtgy rows of a bd_bdctrlstrtgy entry row); field names
// come from the entity's metadata.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.bd.pojo.FieldRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class CtrlStrategyConfigService {
    private static final String FIELD_CONFIG = "bd_ctrlstgyfieldcfg";

    /** The display name of each field of the entity, by field number. */
    public Map<String, String> getFieldNameMap(String entity) {
        Map<String, String> names = new LinkedHashMap<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getAllFields().values()) {
            names.put(p.getName(), p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
        }
        return names;
    }

    /** The field rules stored under an org strategy's entry row. */
    public List<FieldRule> getOrgFieldRuleByEntryId(String entity, Long entryId) {
        List<FieldRule> rules = new ArrayList<>();
        Map<String, String> names = getFieldNameMap(entity);
        for (DynamicObject strategy : Store.rows("bd_bdctrlstrtgy")) {
            for (DynamicObject entry : strategy.getDynamicObjectCollection("entryentity")) {
                if (entryId.equals(Store.key(entry.getPkValue()))) {
                    for (DynamicObject r : entry.getDynamicObjectCollection("subentry_fieldstrtgy")) {
                        String number = r.getString("fieldnumber");
                        rules.add(new FieldRule(r.getPkValue(), number, names.get(number), entity, r.getBoolean("isallowshare"),
                                r.getBoolean("isallowupdate")));
                    }
                }
            }
        }
        return rules;
    }

    /** The entity's configured field rules. */
    public List<FieldRule> getPresetFieldRule(String entity) {
        return rules(entity, new QFilter("basedata", "=", entity));
    }

    /** The entity's configured field rules marked as its default rules. */
    public List<FieldRule> getDefaultFieldRule(String entity) {
        return rules(entity, new QFilter("basedata", "=", entity).and("defaultrule", "=", true));
    }

    /** Replaces the entity's default rules with these. */
    public void saveDefFieldRule(String entity, List<FieldRule> rules) {
        for (DynamicObject old : Query.find(FIELD_CONFIG, new QFilter[] {new QFilter("basedata", "=", entity).and("defaultrule", "=", true)})) {
            Store.remove(FIELD_CONFIG, old.getPkValue());
        }
        for (FieldRule rule : rules) {
            DynamicObject row = Store.newObject(FIELD_CONFIG);
            row.set("basedata", entity);
            row.set("number", rule.getNumber());
            row.set("name", rule.getShowName());
            row.set("isallowshare", rule.isShare());
            row.set("isallowupdate", rule.isModify());
            row.set("defaultrule", Boolean.TRUE);
            Store.put(FIELD_CONFIG, row);
        }
    }

    private static List<FieldRule> rules(String entity, QFilter filter) {
        List<FieldRule> rules = new ArrayList<>();
        for (DynamicObject r : Query.find(FIELD_CONFIG, new QFilter[] {filter})) {
            rules.add(new FieldRule(r.getPkValue(), r.getString("number"), r.getString("name"), entity, r.getBoolean("isallowshare"),
                    r.getBoolean("isallowupdate")));
        }
        return rules;
    }
}
