// Host stand-in: CtrlStrategyConfigService, the control strategy configs of base-data entities over
// store rows: the entity's field configuration rows (bd_ctrlstgyfieldcfg: basedata, number, name,
// isallowshare, isallowupdate, defaultrule); an org's field rules from the strategies
// (bd_bdctrlstrtgy: the entry row of the org, or the first of the strategy the org controls, with
// its subentry_fieldstrtgy rows), else the entity's configured fields; entry unique fields and strict
// entry rule control from the default strategy configs (bd_bddefctrlstrtgy: basedataid,
// dr_strict_control_enable, entryentity entrypronumber/uniquepronumber); export of configs to JSON
// or SQL text, import, and the model upgrade (upgradestatus "2").
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Json;
import host.Meta;
import host.Query;
import host.Recorder;
import host.Store;
import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.bd.pojo.FieldRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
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

    private static final String CONFIG = "bd_bddefctrlstrtgy";

    /**
     * An org's field rules: the field rows of its strategy entry (the entry row of the org, else the
     * first entry row of the strategy the org controls), else the entity's configured fields.
     */
    public BaseDataFieldRuleDTO getFieldRule(String baseData, Long orgId) {
        BaseDataFieldRuleDTO rule = new BaseDataFieldRuleDTO(baseData);
        List<DynamicObject> strategies = Query.find("bd_bdctrlstrtgy", new QFilter[] {new QFilter("basedataview.basedata", "=", baseData)});
        DynamicObject entry = null;
        for (DynamicObject strategy : strategies) {
            for (DynamicObject orgRow : strategy.getDynamicObjectCollection("entryentity")) {
                if (entry == null && orgId != null && orgId.equals(Store.key(orgRow.get("createorg")))) {
                    entry = orgRow;
                }
            }
        }
        for (DynamicObject strategy : strategies) {
            if (entry == null && orgId != null && orgId.equals(Store.key(strategy.get("cu")))
                    && !strategy.getDynamicObjectCollection("entryentity").isEmpty()) {
                entry = strategy.getDynamicObjectCollection("entryentity").get(0);
            }
        }
        if (entry != null) {
            for (DynamicObject field : entry.getDynamicObjectCollection("subentry_fieldstrtgy")) {
                rule.getShare().put(field.getString("fieldnumber"), field.getBoolean("isallowshare"));
                rule.getUpdate().put(field.getString("fieldnumber"), field.getBoolean("isallowupdate"));
            }
            return rule;
        }
        for (DynamicObject f : Query.find(FIELD_CONFIG, new QFilter[] {new QFilter("basedata", "=", baseData)})) {
            rule.getUpdate().put(f.getString("number"), f.getBoolean("isallowupdate"));
            rule.getShare().put(f.getString("number"), f.getBoolean("isallowshare"));
        }
        return rule;
    }

    /** Entry name to the name of its unique field. */
    public Map<String, String> getEntryUniqueFieldConfig(String baseData) {
        Map<String, String> config = new LinkedHashMap<>();
        for (DynamicObject row : configs(baseData)) {
            for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
                String unique = entry.getString("uniquepronumber");
                if (unique != null && !unique.trim().isEmpty()) {
                    config.put(entry.getString("entrypronumber"), unique);
                }
            }
        }
        return config;
    }

    public boolean isEnableEntryFieldRuleControl(String baseData) {
        return configs(baseData).stream().anyMatch(row -> row.getBoolean("dr_strict_control_enable"));
    }

    /** Fields left out of rule configuration: none in the host. */
    public Set<String> getUnConfigRuleFields(String entity) {
        return Collections.emptySet();
    }

    /** Each config's base-data entity to the config row as JSON. */
    public Map<String, String> exportStrategyConfigOnMap(Object[] pks) {
        Map<String, String> export = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get(CONFIG, pk);
            if (row != null) {
                export.put(row.getString("basedataid"), Json.row(row).toJSONString());
            }
        }
        return export;
    }

    /** One INSERT of the config table a config row. */
    public String exportStrategyConfigSql(Object[] pks) {
        MainEntityType type = Meta.type(CONFIG);
        StringBuilder sql = new StringBuilder();
        for (Object pk : pks) {
            DynamicObject row = Store.get(CONFIG, pk);
            if (row == null) {
                continue;
            }
            StringBuilder columns = new StringBuilder();
            StringBuilder values = new StringBuilder();
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty || p.getAlias() == null || p.getAlias().isEmpty()) {
                    continue;
                }
                Object v = Json.value(row.get(p.getName()));
                columns.append(columns.length() == 0 ? "" : ", ").append(p.getAlias());
                values.append(values.length() == 0 ? "" : ", ")
                        .append(v == null ? "NULL" : v instanceof Number ? v.toString()
                                : "'" + (v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString().replace("'", "''")) + "'");
            }
            sql.append("INSERT INTO ").append(type.getAlias()).append(" (").append(columns).append(") VALUES (").append(values).append(");\n");
        }
        return sql.toString();
    }

    /** Puts the configs in, each replacing the config its entity had. */
    public void importStrategyConfig(Map<String, String> config) {
        for (Object text : config.values()) {
            DynamicObject row = Json.toRow(Meta.type(CONFIG), JSON.parseObject(String.valueOf(text), Feature.OrderedField));
            for (DynamicObject old : configs(row.getString("basedataid"))) {
                Store.remove(CONFIG, old.getPkValue());
            }
            Store.put(CONFIG, row);
            Recorder.add("imported " + CONFIG + " " + row.getPkValue() + " of " + row.getString("basedataid"));
        }
    }

    /** Marks the config's entity as upgraded to the new model; the task's data says how it went. */
    public Map<String, Object> upgradeModel(Object configPk) {
        Map<String, Object> data = new HashMap<>();
        DynamicObject row = Store.get(CONFIG, configPk);
        data.put("success", row != null);
        if (row == null) {
            data.put("message", "no control strategy config " + configPk);
            return data;
        }
        row.set("upgradestatus", "2");
        Store.put(CONFIG, row);
        data.put("message", "data model of " + row.getString("basedataid") + " upgraded");
        return data;
    }

    static List<DynamicObject> configs(String baseData) {
        return Query.find(CONFIG, new QFilter[] {new QFilter("basedataid", "=", baseData)});
    }
}
