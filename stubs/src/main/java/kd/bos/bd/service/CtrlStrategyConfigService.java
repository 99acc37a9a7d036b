// Host stand-in: CtrlStrategyConfigService, the field share/update rules of base-data entities, read
// from and written to store rows: the entity's field configuration rows (bd_ctrlstgyfieldcfg:
// basedata = entity number, number, name, isallowshare, isallowupdate, defaultrule), and the rules
// of an org strategy (the subentry_fieldstrtgy rows of a bd_bdctrlstrtgy entry row); field names
// come from the entity's metadata; an org's field rules are
// the field-strategy rows of its bd_bdctrlstrtgy row for the entity (first detail row), else the
// entity's bd_ctrlstgyfieldcfg rows; the entry unique fields come from the setting
// "entryunique.ENTITY" ("entry:field,..."); entry field rule control from the "entryrulectrl"
// setting (entity numbers).
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Query;
import host.Store;
import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.bd.pojo.FieldRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    public Map<String, String> getEntryUniqueFieldConfig(String entity) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : Host.list("entryunique." + entity)) {
            String[] kv = pair.split(":", 2);
            if (kv.length == 2) {
                map.put(kv[0].trim(), kv[1].trim());
            }
        }
        return map;
    }

    public boolean isEnableEntryFieldRuleControl(String entity) {
        return Host.listed("entryrulectrl", entity);
    }

    public BaseDataFieldRuleDTO getFieldRule(String entity, Long orgId) {
        BaseDataFieldRuleDTO rule = new BaseDataFieldRuleDTO(entity);
        QFilter[] filters = {new QFilter("basedataview.basedata", "=", entity), new QFilter("cu", "=", orgId)};
        for (DynamicObject row : Query.find("bd_bdctrlstrtgy", filters)) {
            DynamicObjectCollection details = row.getDynamicObjectCollection("entryentity");
            if (!details.isEmpty()) {
                for (DynamicObject f : details.get(0).getDynamicObjectCollection("subentry_fieldstrtgy")) {
                    rule.getUpdate().put(f.getString("fieldnumber"), "1".equals(f.getString("isallowupdate")));
                    rule.getShare().put(f.getString("fieldnumber"), "1".equals(f.getString("isallowshare")));
                }
                return rule;
            }
        }
        List<DynamicObject> fields = Query.find("bd_ctrlstgyfieldcfg", new QFilter[] {new QFilter("basedata", "=", entity)});
        for (DynamicObject f : fields) {
            rule.getUpdate().put(f.getString("number"), f.getBoolean("isallowupdate"));
            rule.getShare().put(f.getString("number"), f.getBoolean("isallowshare"));
        }
        return rule;
    }
}
