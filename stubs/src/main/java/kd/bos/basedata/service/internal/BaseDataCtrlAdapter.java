// Host stand-in: BaseDataCtrlAdapter, the orgs in which the user may view an entity's data: the
// permitted orgs (setting "permorgs"), or every stored bos_org row when all are permitted.
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataCtrlAdapter {

    public static List<Long> queryHasViewPermOrg(IFormView view, String entity) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getAppId(), entity, "47150e89000000ac");
        if (!perm.hasAllOrgPerm()) {
            return perm.getHasPermOrgs();
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : Store.rows("bos_org")) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
