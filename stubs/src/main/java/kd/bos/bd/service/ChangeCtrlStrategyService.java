// Host stand-in: ChangeCtrlStrategyService, sets the control strategy of stored base-data rows, and
// of every row below them for a tree entity; it fails, changing nothing, when some of the given rows
// are not in the store. A change may be made only by the org that created each row: validate lists,
// one line a row, those that are missing or created by another org.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.Recorder;
import kd.bos.dataentity.resource.ResManager;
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
        Set<Long> changed = new LinkedHashSet<>(ids);
        if (BaseDataCommonService.isTreeType(entity)) {
            for (DynamicObject row : new TreeBaseDataCommonService(entity).getChildNodesByParentIds(new ArrayList<>(ids), null, null, false)) {
                rows.add(row);
                changed.add(row.getLong("id"));
            }
        }
        for (DynamicObject row : rows) {
            row.set("ctrlstrategy", ctrlStrategy);
            Store.put(entity, row);
        }
        Recorder.add("ctrlstrategy of " + entity + " " + changed + " = " + ctrlStrategy);
        response.setSuccess(true);
        return response;
    }

    public BaseDataResponse validate(Set<Long> ids, String ctrlStrategy, String appId, Long orgId) {
        List<String> errors = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject row = Store.get(entity, id);
            if (row == null) {
                errors.add(String.format(ResManager.loadKDString("%s：数据已不存在。", "ChangeCtrlStrategyService_0", "bos-bd"), id));
            } else if (row.getLong("createorg") != orgId) {
                errors.add(String.format(ResManager.loadKDString("%s：当前组织不是数据的创建组织，不能变更控制策略。",
                        "ChangeCtrlStrategyService_1", "bos-bd"), row.getString("number")));
            }
        }
        BaseDataResponse response = new BaseDataResponse(errors.isEmpty(), null);
        if (!errors.isEmpty()) {
            response.setErrorMsg(String.join("\r\n", errors));
        }
        return response;
    }
}
