// Host stand-in: BaseDataServiceHelper, base-data control answers from host settings, store rows and
// the host database: an entity is under control when it has a default control strategy (a
// bd_bddefctrlstrtgy row), whose ctrlview names its control view (a bos_org_viewschema row) and
// whose masteridpropname its master id field (else "masterid", else "id"); an
// org's strategy comes from its bd_bdctrlstrtgy row; the orgs that may create data ("createorgs",
// default the current org); the rows an org may use are those it created, those shared (control
// strategy 5 or 6) and those assigned to it (its rows in the entity's use-registration table,
// host.Assignments); a personalised copy is a stored copy of the row for the using org, and the
// org uses its copy instead of the row assigned to it; disabling writes the
// rows; the audit of old-model rows records their use in the entity's use-registration table; the
// cancel of assignments (host.Assignments), which fails for the data ids "cancelrefused" lists.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Assignments;
import host.Host;
import host.Query;
import host.Store;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObject getCtrlview(String entity) {
        List<DynamicObject> configs = configs(entity);
        return configs.isEmpty() ? null : Store.get("bos_org_viewschema", configs.get(0).get("ctrlview"));
    }

    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }

    /** The entity's rows the org may use, whatever their audit status. */
    public static QFilter getBaseDataFilterNoAudit(String entity, Long orgId) {
        return getBaseDataFilter(entity, orgId);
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

    /** The strategies of each org, by the org id as text. */
    public static Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> orgIds) {
        Map<String, String> map = new HashMap<>();
        for (Object orgId : orgIds) {
            String s = getBdCtrlStrgy(entity, String.valueOf(orgId));
            if (s != null && !s.isEmpty()) {
                map.put(String.valueOf(orgId), s);
            }
        }
        return map;
    }

    /** The master id property: the one the entity's bd_bddefctrlstrtgy row names, else "masterid" where the entity has one, else the primary key. */
    public static String getMasterIdPropName(String entity) {
        for (DynamicObject config : configs(entity)) {
            String name = config.getString("masteridpropname");
            if (name != null && !name.trim().isEmpty()) {
                return name;
            }
        }
        return EntityMetadataCache.getDataEntityType(entity).getProperty("masterid") != null ? "masterid" : "id";
    }

    /** The rows the org (the current org when null) may use: created by it, shared, or assigned to it. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        Long org = orgId == null ? Long.valueOf(RequestContext.get().getOrgId()) : orgId;
        return getBaseDataFilter(entity, Collections.singletonList(org), false);
    }

    /** The rows any of the orgs may use; each row is one row of the store, so none is doubled. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean isRemoveDup) {
        Set<Long> assigned = new LinkedHashSet<>();
        Assignments.byOrg(entity, null, orgIds, null).values().forEach(assigned::addAll);
        QFilter filter = new QFilter("createorg", "in", new ArrayList<>(orgIds));
        filter.or(new QFilter("ctrlstrategy", "in", new String[] {"5", "6"}));
        filter.or(new QFilter("id", "in", new ArrayList<>(assigned)));
        return filter;
    }

    /** A lookup list's rows: those the org may use that pass the search filter. */
    public static QFilter getLookUpListFilter(String entity, Long orgId, QFilter searchFilter) {
        QFilter filter = getBaseDataFilter(entity, orgId);
        return searchFilter == null ? filter : filter.and(searchFilter);
    }

    /** The selected fields of the rows in the org's use range that pass the filter. */
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entity, selectFields, new QFilter[] {getBaseDataFilter(entity, orgId), filter});
    }

    /** Refreshing the use range has nothing to rebuild here. */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
    }

    /** The column of the master id property. */
    public static String getMasterIdFieldName(String entity) {
        IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entity).getProperty(getMasterIdPropName(entity));
        return p == null || p.getAlias() == null ? "fmasterid" : p.getAlias();
    }

    /** Under base-data control when the entity has a default control strategy (a bd_bddefctrlstrtgy row). */
    public static Boolean checkBaseDataCtrl(String entity) {
        return !configs(entity).isEmpty();
    }

    /** The id of the control view as text, "0" without one. */
    public static String getCtrlStgyViewSchema(String entity) {
        DynamicObject view = getCtrlview(entity);
        return view == null ? "0" : String.valueOf(view.getPkValue());
    }

    /** The strategies of the org's bd_bdctrlstrtgy row for the entity (its first detail row), "" without one or without an org. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        if (orgId == null || orgId.trim().isEmpty()) {
            return "";
        }
        QFilter[] filters = {new QFilter("basedataview.basedata", "=", entity), new QFilter("cu", "=", Long.valueOf(orgId))};
        for (DynamicObject row : Query.find("bd_bdctrlstrtgy", filters)) {
            DynamicObjectCollection details = row.getDynamicObjectCollection("entryentity");
            if (!details.isEmpty() && details.get(0).getString("ctrlstrategy") != null) {
                return details.get(0).getString("ctrlstrategy");
            }
        }
        return "";
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter,
            String selectFields) {
        QFilter[] filters = {getBaseDataFilter(entity, orgId), filter};
        return BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);
    }

    /** Entities whose data may not be personalised: the "noncustom" setting. */
    public static boolean isNoneCustomEntity(String entity) {
        return Host.listed("noncustom", entity);
    }

    /**
     * Personalises a row for its using org: the row becomes a new stored copy created by the using
     * org that keeps the master id of the row it came from; false when the row names no using org.
     */
    public static boolean handleModify(DynamicObject data) {
        long useOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, "useorg");
        if (useOrgId == 0L) {
            return false;
        }
        personalise(data.getDataEntityType().getName(), data, useOrgId);
        return true;
    }

    public static void saveBaseDataExc(DynamicObject data, Long dataId, Long createOrgId, List<Long> orgIds) {
    }

    public static void baseDataSubmitHandler(DynamicObject[] dataEntities) {
    }

    /** Old-model rows: one use-registration row each (the row, its create org, not assigned). */
    public static void baseDataAuditHandler(DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(data.getDataEntityType().getName());
            if (!BaseDataCommonService.isNewModel(type.getName())) {
                DB.execute(DBRoute.of(type.getDBRouteKey()), "insert into " + type.getAlias()
                        + "UseReg (fdataid, fuseorgid, FisAssign) values (?, ?, '0')", new Object[] {data.getPkValue(),
                        AbstractBaseDataService.getLongPropertyFromDynamicObject(data, "createorg")});
            }
        }
    }

    public static void baseDataDeleteHandler(DynamicObject[] dataEntities) {
    }

    public static void clearCache(DynamicObject[] dataEntities) {
    }

    /** Disables the stored rows given. */
    public static void handleDisable(String entity, DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            DynamicObject row = Store.get(entity, data.getPkValue());
            if (row != null) {
                row.set("enable", "0");
                Store.put(entity, row);
            }
        }
    }

    /** No base-data control plug-ins are loaded here. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        return null;
    }

    /**
     * Each row becomes a personalised copy for the org: a new stored row created and managed by the
     * org under the row's master id (its own id when it has none).
     */
    public static BaseDataResponse individualize(String entity, Long orgId, String appId, Set<Long> dataIds) {
        for (Long id : dataIds) {
            DynamicObject row = Store.get(entity, id);
            if (row != null) {
                personalise(entity, row, orgId);
                Assignments.cancel(entity, id, orgId);
            }
        }
        return new BaseDataResponse(true, null);
    }

    /**
     * The row becomes a new stored copy created and managed by the org that keeps the master id of
     * the row it came from (that row's own id when it has none).
     */
    private static void personalise(String entity, DynamicObject row, long orgId) {
        String masterId = getMasterIdPropName(entity);
        if (row.getLong(masterId) == 0L) {
            row.set(masterId, row.getPkValue());
        }
        row.set("id", Store.newId());
        row.set("createorg", orgId);
        row.set("org", orgId);
        Store.put(entity, row);
    }

    /** The entity's default control strategy rows (bd_bddefctrlstrtgy). */
    private static List<DynamicObject> configs(String entity) {
        return Query.find("bd_bddefctrlstrtgy", new QFilter[] {new QFilter("basedataid", "=", entity)});
    }
}
