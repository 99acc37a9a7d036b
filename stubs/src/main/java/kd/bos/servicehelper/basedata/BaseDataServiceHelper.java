// Host stand-in: BaseDataServiceHelper, base-data control answers from host settings and store rows:
// an entity's control view (the bos_org_viewschema row its bd_bddefctrlstrtgy row names under
// "ctrlview"); the orgs that may create data ("createorgs", default the current org), each org's
// control strategy ("ctrlstrategy.ORG", else "ctrlstrategy"), an org's use range (rows it created,
// plus the ids "userange.ORG" lists); handling new base data keeps no use ranges and does nothing;
// the cancel of assignments (host.Assignments), which fails for the data ids "cancelrefused" lists.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Assignments;
import host.Host;
import host.Query;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObject getCtrlview(String entity) {
        List<DynamicObject> configs = Query.find("bd_bddefctrlstrtgy", new QFilter[] {new QFilter("basedataid", "=", entity)});
        return configs.isEmpty() ? null : Store.get("bos_org_viewschema", configs.get(0).get("ctrlview"));
    }

    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }

    /** The entity's rows the org may use, whatever their audit status. */
    public static QFilter getBaseDataFilterNoAudit(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /** One result a record: its use by each of the orgs removed, or refused. */
    public static List<CancelAssignResult> cancelAssign(String entity, Set<Long> dataIds, Set<Long> orgIds) {
        List<CancelAssignResult> results = new ArrayList<>(dataIds.size());
        for (Long dataId : dataIds) {
            CancelAssignResult result = new CancelAssignResult();
            result.setDataId(dataId);
            result.setOrgIds(new ArrayList<>(orgIds));
            if (Host.listed("cancelrefused", dataId)) {
                DynamicObject row = Store.get(entity, dataId);
                result.setErrorMsg(String.format(ResManager.loadKDString("“%s”已被使用，不能取消分配。", "BaseDataServiceHelper_0", "bos-bd"),
                        row == null ? String.valueOf(dataId) : row.getString("number")));
            } else {
                orgIds.forEach(orgId -> Assignments.cancel(entity, dataId, orgId));
                result.setSuccess(true);
            }
            results.add(result);
        }
        return results;
    }

    public static List<CancelAssignResult> cancelAssign(String entity, String appId, Long useOrgId, Set<Long> dataIds,
            Set<Long> orgIds) {
        return cancelAssign(entity, dataIds, orgIds);
    }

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
