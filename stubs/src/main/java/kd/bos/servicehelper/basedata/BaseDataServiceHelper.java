// Host stand-in: BaseDataServiceHelper, base-data control answers from host settings and store rows:
// the orgs that may create data ("createorgs", default the current org), each org's control
// strategy ("ctrlstrategy.ORG", else "ctrlstrategy"), the control view (the bos_org_viewschema row
// numbered by "ctrlview"), an org's use range (rows it created, plus the ids "userange.ORG" lists).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Query;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The orgs that may create the entity's data: the "createorgs" setting, else the current org. */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        List<Long> orgs = new ArrayList<>();
        Host.list("createorgs").forEach(o -> orgs.add(Long.valueOf(o)));
        if (orgs.isEmpty() && Host.get("createorgs") == null) {
            orgs.add(RequestContext.get().getOrgId());
        }
        return orgs;
    }

    /** The control strategies configured for an org, comma separated; null when none is set. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        String own = Host.get("ctrlstrategy." + orgId);
        return own != null ? own : Host.get("ctrlstrategy");
    }

    /** The strategies of each org, by the org id as text. */
    public static Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> orgIds) {
        Map<String, String> map = new HashMap<>();
        for (Object orgId : orgIds) {
            String s = getBdCtrlStrgy(entity, String.valueOf(orgId));
            if (s != null) {
                map.put(String.valueOf(orgId), s);
            }
        }
        return map;
    }

    /** The control view: the bos_org_viewschema row whose number the "ctrlview" setting names, or null. */
    public static DynamicObject getCtrlview(String entity) {
        String number = Host.get("ctrlview");
        if (number == null) {
            return null;
        }
        List<DynamicObject> rows = Query.find("bos_org_viewschema", new QFilter[] {new QFilter("number", "=", number)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The master id property: "masterid" where the entity has one, else the primary key. */
    public static String getMasterIdPropName(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getProperty("masterid") != null ? "masterid" : "id";
    }

    /** The rows an org may use: those it created, and the ids the "userange.ORG" setting lists. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Long> ids = new ArrayList<>();
        Host.list("userange." + orgId).forEach(id -> ids.add(Long.valueOf(id)));
        return new QFilter("createorg", "=", orgId).or(new QFilter("id", "in", ids));
    }

    /** The selected fields of the rows in the org's use range that pass the filter. */
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entity, selectFields, new QFilter[] {getBaseDataFilter(entity, orgId), filter});
    }

    /** Refreshing the use range has nothing to rebuild here. */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
    }
}
