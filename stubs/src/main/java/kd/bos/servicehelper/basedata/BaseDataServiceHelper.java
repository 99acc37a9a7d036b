// Host stand-in: BaseDataServiceHelper, base-data control services: an entity's control view is the
// ctrlview of its bd_bddefctrlstrtgy row in the store; handling new base data keeps no use ranges
// here and does nothing; the rows an org may use are those it created, those shared (control
// strategy 5 or 6) and those assigned to it (its rows in the entity's use-registration table,
// host.Assignments); individualising copies a row for the org under the same master id, and the
// org uses its copy instead of the row assigned to it.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.Assignments;
import host.Query;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;


public class BaseDataServiceHelper {

    public static DynamicObject getCtrlview(String entity) {
        List<DynamicObject> rows = Query.find("bd_bddefctrlstrtgy", new QFilter[] {new QFilter("basedataid", "=", entity)});
        return rows.isEmpty() ? null : rows.get(0).getDynamicObject("ctrlview");
    }

    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }

    /** The entity's rows the org may use, whatever their audit status. */
    public static QFilter getBaseDataFilterNoAudit(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /** The master id property: the entity's bd_bddefctrlstrtgy row's masteridpropname, else "masterid". */
    public static String getMasterIdPropName(String entity) {
        List<DynamicObject> rows = Query.find("bd_bddefctrlstrtgy", new QFilter[] {new QFilter("basedataid", "=", entity)});
        String name = rows.isEmpty() ? null : rows.get(0).getString("masteridpropname");
        return name == null || name.trim().isEmpty() ? "masterid" : name.trim();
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

    /** No base-data control plug-ins are loaded here. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        return null;
    }

    /** No use range is cached here: nothing to refresh. */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
    }

    /**
     * Each row becomes a personalised copy for the org: a new stored row created and managed by the
     * org under the row's master id (its own id when it has none).
     */
    public static BaseDataResponse individualize(String entity, Long orgId, String appId, Set<Long> dataIds) {
        String masterId = getMasterIdPropName(entity);
        for (Long id : dataIds) {
            DynamicObject row = Store.get(entity, id);
            if (row == null) {
                continue;
            }
            if (row.getLong(masterId) == 0L) {
                row.set(masterId, id);
            }
            row.set("id", Store.newId());
            row.set("createorg", orgId);
            row.set("org", orgId);
            Store.put(entity, row);
            Assignments.cancel(entity, id, orgId);
        }
        return new BaseDataResponse(true, null);
    }
}
