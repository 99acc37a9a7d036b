// Host stand-in: BaseDataServiceHelper, base-data control answers from host settings, store rows and
// the host database: an entity is under control when it has a default control strategy (a
// bd_bddefctrlstrtgy row), whose ctrlview is its control view; an org's strategy comes from its
// bd_bdctrlstrtgy row; a personalised copy is a stored copy of the row for the using org;
// disabling writes the rows; the audit of old-model rows records their use in the entity's
// use-registration table.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

import host.Host;
import host.Query;
import host.Store;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The master id property of base data. */
    public static String getMasterIdPropName(String entity) {
        return "masterid";
    }

    /** The column of the master id property. */
    public static String getMasterIdFieldName(String entity) {
        IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entity).getProperty(getMasterIdPropName(entity));
        return p == null || p.getAlias() == null ? "fmasterid" : p.getAlias();
    }

    /** Under base-data control when the entity has a default control strategy (a bd_bddefctrlstrtgy row). */
    public static Boolean checkBaseDataCtrl(String entity) {
        return !Query.find("bd_bddefctrlstrtgy", new QFilter[] {new QFilter("basedataid", "=", entity)}).isEmpty();
    }

    /** The control view: the ctrlview of the entity's bd_bddefctrlstrtgy row, or null. */
    public static DynamicObject getCtrlview(String entity) {
        List<DynamicObject> rows = Query.find("bd_bddefctrlstrtgy", new QFilter[] {new QFilter("basedataid", "=", entity)});
        return rows.isEmpty() ? null : rows.get(0).getDynamicObject("ctrlview");
    }

    /** The id of the control view as text, "0" without one. */
    public static String getCtrlStgyViewSchema(String entity) {
        DynamicObject view = getCtrlview(entity);
        return view == null ? "0" : String.valueOf(view.getPkValue());
    }

    /** The strategies of the org's bd_bdctrlstrtgy row for the entity (its first detail row), "" without one. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        QFilter[] filters = {new QFilter("basedataview.basedata", "=", entity), new QFilter("cu", "=", Long.valueOf(orgId))};
        for (DynamicObject row : Query.find("bd_bdctrlstrtgy", filters)) {
            DynamicObjectCollection details = row.getDynamicObjectCollection("entryentity");
            if (!details.isEmpty() && details.get(0).getString("ctrlstrategy") != null) {
                return details.get(0).getString("ctrlstrategy");
            }
        }
        return "";
    }

    /** The rows an org may use; no use range is kept here, so none narrows the query. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return null;
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        QFilter[] filters = {getBaseDataFilter(entity, orgId), filter};
        return QueryServiceHelper.query(entity, selectFields, filters);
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
        String entity = data.getDataEntityType().getName();
        String masterId = getMasterIdPropName(entity);
        if (data.getLong(masterId) == 0L) {
            data.set(masterId, data.getPkValue());
        }
        data.set("id", Store.newId());
        data.set("createorg", useOrgId);
        data.set("org", useOrgId);
        Store.put(entity, data);
        return true;
    }

    public static void saveBaseDataExc(DynamicObject data, Long dataId, Long createOrgId, List<Long> orgIds) {
    }

    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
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
}
