// Host stand-in: CtrlStrategyConfigService, control-strategy configuration: an org's field rules
// are the field-strategy rows of its bd_bdctrlstrtgy row for the entity (first detail row), else
// the entity's bd_ctrlstgyfieldcfg rows; the entry unique fields come from the setting
// "entryunique.ENTITY" ("entry:field,..."); entry field rule control from the "entryrulectrl"
// setting (entity numbers, empty by default).
package kd.bos.bd.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Query;
import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class CtrlStrategyConfigService {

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
