// Host stand-in: BaseDataMaintenanceService, clears the bit indexes (ENTITY_u rows) of orgs that are
// not control units in the entity's control view (bos_org_structure rows with isctrlunit false).
package kd.bos.bd.service;

import java.util.List;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataMaintenanceService {
    private final String entity;

    public BaseDataMaintenanceService(String entity) {
        this.entity = entity;
    }

    /** Clears the bits of the org of one structure row; false when the row is a control unit or missing. */
    public boolean clearUnCuOrgBit(Long orgStructureId) {
        DynamicObject structure = Store.get("bos_org_structure", orgStructureId);
        if (structure == null || structure.getBoolean("isctrlunit")) {
            return false;
        }
        clear(structure.getLong("org"));
        return true;
    }

    /** Clears the bits of every non-control-unit org of the control view; false without a view. */
    public boolean clearAllUnCuOrgBit() {
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
        if (view == null) {
            return false;
        }
        List<DynamicObject> rows = Query.find("bos_org_structure", new QFilter[] {new QFilter("view", "=", view.getPkValue())});
        rows.stream().filter(r -> !r.getBoolean("isctrlunit")).forEach(r -> clear(r.getLong("org")));
        return true;
    }

    private void clear(long orgId) {
        String relEntity = BaseDataCommonService.useRelEntity(entity);
        Query.find(relEntity, new QFilter[] {new QFilter("org", "=", orgId)}).forEach(r -> Store.remove(relEntity, r.getPkValue()));
    }
}
