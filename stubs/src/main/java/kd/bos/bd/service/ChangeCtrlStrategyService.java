// Host stand-in: ChangeCtrlStrategyService, sets the control strategy of stored base-data rows;
// it fails, changing nothing, when some of the rows are not in the store.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import host.Recorder;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;

public class ChangeCtrlStrategyService {
    private final String entity;

    public ChangeCtrlStrategyService(String entity) {
        this.entity = entity;
    }

    public BaseDataResponse changeCtrlStrategy(Set<Long> ids, String ctrlStrategy, String appId, Long orgId, boolean checkPerm) {
        BaseDataResponse response = new BaseDataResponse();
        List<DynamicObject> rows = new ArrayList<>();
        List<Long> missing = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject row = Store.get(entity, id);
            if (row == null) {
                missing.add(id);
            } else {
                rows.add(row);
            }
        }
        if (!missing.isEmpty()) {
            response.setSuccess(false);
            response.setErrorMsg("no " + entity + " rows " + missing);
            return response;
        }
        for (DynamicObject row : rows) {
            row.set("ctrlstrategy", ctrlStrategy);
            Store.put(entity, row);
        }
        Recorder.add("ctrlstrategy of " + entity + " " + ids + " = " + ctrlStrategy);
        response.setSuccess(true);
        return response;
    }
}
