// Host stand-in: BaseDataCreateOrgValidator, whether the user may add data in an org: refused when
// the "denied" setting lists the permission item "new"; in a batch of orgs, allowed in the orgs the
// "permorgs" setting lists (every org when it is empty).
package kd.bos.bd.validator;

import kd.bos.context.RequestContext;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import host.Host;
import kd.bos.entity.basedata.BaseDataResponse;

public class BaseDataCreateOrgValidator {

    public static BaseDataResponse validateNewPerm(String entityId, String appNumber, long orgId) {
        BaseDataResponse response = new BaseDataResponse();
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", orgId, appNumber, entityId,
                "new") != 1) {
            response.setSuccess(false);
            response.setErrorMsg("No add-new permission on " + entityId + " in org " + orgId + ".");
        }
        return response;
    }

    public static Map<Long, BaseDataResponse> validateNewPerm(String entityId, String appId, Set<Long> orgIds,
            boolean validatePerm) {
        Map<Long, BaseDataResponse> responses = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            BaseDataResponse r = new BaseDataResponse();
            r.setSuccess(!validatePerm || Host.list("permorgs").isEmpty() || Host.listed("permorgs", orgId));
            if (!r.isSuccess()) {
                r.setErrorMsg("no permission to add " + entityId + " data in org " + orgId);
            }
            responses.put(orgId, r);
        }
        return responses;
    }
}
