// Host stand-in: LargeChangeStrategyTask, the host task of a large strategy change: changes the
// rows through ChangeCtrlStrategyService and returns its response as JSON under "response".
package kd.bos.bd.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import host.Jobs;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.basedata.BaseDataResponse;

public class LargeChangeStrategyTask implements Jobs.Task {

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        Set<Long> ids = new HashSet<>();
        ((Iterable<?>) params.get("dataIds")).forEach(id -> ids.add(Long.valueOf(id.toString())));
        Object org = params.get("opOrgId");
        BaseDataResponse response = new ChangeCtrlStrategyService((String) params.get("entity")).changeCtrlStrategy(ids,
                String.valueOf(params.get("strategy")), (String) params.get("appId"), org == null ? null : Long.valueOf(org.toString()), true);
        Map<String, Object> data = new HashMap<>();
        data.put("response", SerializationUtils.toJsonString(response));
        return data;
    }
}
