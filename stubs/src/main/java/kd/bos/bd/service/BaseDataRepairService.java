// Host stand-in: BaseDataRepairService, checks and repairs of base-data use ranges on the entity's
// use-registration table (host.Assignments): rows registered twice for one use org, and rows missing
// their create org's registration; the repair removes the one and adds the other. Tree leaf flags
// and control unit shares have nothing to repair here.
package kd.bos.bd.service;

import java.util.List;

import host.Assignments;

public class BaseDataRepairService {

    public boolean checkHasDuplicateData(String entity) {
        return Assignments.hasDuplicates(entity);
    }

    public boolean checkIsLackingOfData(String entity) {
        return !Assignments.unregistered(entity).isEmpty();
    }

    public boolean dataRepair(String entity) {
        Assignments.repair(entity);
        return true;
    }

    public void fixTreeBasedataLeaf(String entity) {
    }

    public void repairCushare(String entity, List<Long> cuOrgIds) {
    }
}
