// Host stand-in: BaseDataServiceHelper, base-data control services: an entity's control view (the
// bos_org_viewschema row its bd_bddefctrlstrtgy row names under "ctrlview"); handling new base data
// keeps no use ranges here and does nothing; the rows an org may use are those it created; the
// cancel of assignments (host.Assignments), which fails for the data ids the setting "cancelrefused"
// lists.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import host.Assignments;
import host.Host;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.orm.query.QFilter;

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
}
