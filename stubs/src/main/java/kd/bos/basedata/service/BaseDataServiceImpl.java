// Host stand-in: BaseDataServiceImpl, the orgs each row is assigned to (host.Assignments); rows
// without assignments are left out.
package kd.bos.basedata.service;

import java.util.List;

import host.Assignments;
import kd.bos.entity.basedata.AssignQueryResponse;

public class BaseDataServiceImpl {

    public AssignQueryResponse assignQueryByData(List<Long> dataIds, String entity, Long orgId, String appId) {
        AssignQueryResponse response = new AssignQueryResponse();
        response.setData(Assignments.assignedOrgs(entity, dataIds));
        return response;
    }
}
