// Host stand-in: BaseDataRepairService, checks and repairs of base-data use ranges, which have no
// data behind them here: the checks find nothing wrong, and the repairs are done at once.
package kd.bos.bd.service;

import java.util.List;

public class BaseDataRepairService {

    public boolean checkHasDuplicateData(String entity) {
        return false;
    }

    public boolean checkIsLackingOfData(String entity) {
        return false;
    }

    public boolean dataRepair(String entity) {
        return true;
    }

    public void fixTreeBasedataLeaf(String entity) {
    }

    public void repairCushare(String entity, List<Long> cuOrgIds) {
    }
}
