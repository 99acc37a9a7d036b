// Host stand-in: BaseDataServiceImpl, the orgs each row is assigned to, from the setting
// "assigned.ROWID" (org ids); rows without assignments are left out.
package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.entity.basedata.AssignQueryResponse;

public class BaseDataServiceImpl {

    public AssignQueryResponse assignQueryByData(List<Long> dataIds, String entity, Long orgId, String appId) {
        Map<Long, List<Long>> data = new LinkedHashMap<>();
        for (Long id : dataIds) {
            List<Long> orgs = new ArrayList<>();
            Host.list("assigned." + id).forEach(o -> orgs.add(Long.valueOf(o)));
            if (!orgs.isEmpty()) {
                data.put(id, orgs);
            }
        }
        AssignQueryResponse response = new AssignQueryResponse();
        response.setData(data);
        return response;
    }
}
