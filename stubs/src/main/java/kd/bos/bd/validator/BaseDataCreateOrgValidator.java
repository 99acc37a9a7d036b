// Host stand-in: BaseDataCreateOrgValidator, the add-new permission of an org: the permission item
// "new" of the entity, refused when the "denied" setting lists it.
package kd.bos.bd.validator;

import kd.bos.context.RequestContext;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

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
}
