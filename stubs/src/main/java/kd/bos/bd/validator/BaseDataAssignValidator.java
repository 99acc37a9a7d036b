// Host stand-in: BaseDataAssignValidator, checks an assignment before it is made: the records the
// host setting "assignrefused" lists (data ids) fail for every target org, the others pass.
package kd.bos.bd.validator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.BaseDataResponse;

public class BaseDataAssignValidator {
    private final Set<Long> dataIds;
    private final Set<Long> orgIds;

    public BaseDataAssignValidator(String entity, Long useOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        this.dataIds = dataIds;
        this.orgIds = orgIds;
    }

    public BaseDataResponse assignValidate() {
        BaseDataResponse response = new BaseDataResponse(true, null);
        for (Long dataId : dataIds) {
            if (!Host.listed("assignrefused", dataId)) {
                continue;
            }
            Map<Long, String> errors = new LinkedHashMap<>();
            for (Long orgId : orgIds) {
                DynamicObject org = Store.get("bos_org", orgId);
                errors.put(orgId, String.format(ResManager.loadKDString("不能分配给组织“%s”。", "BaseDataAssignValidator_0", "bos-bd"),
                        org == null ? String.valueOf(orgId) : org.getString("name")));
            }
            response.getResult().put(dataId, errors);
            response.setSuccess(false);
        }
        return response;
    }
}
