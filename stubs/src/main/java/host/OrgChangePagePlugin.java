// Host stand-in: the plug-in of the host's transfer page bos_org_change_page. Its OK (operation save)
// validates the transfer of the create org of assistant groups or details, asks where the service
// asks, runs the change and returns the target org to the form that showed the page.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.assistant.OrgPermChangeService;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgChangePagePlugin extends AbstractFormPlugin {
    private static final String GROUP = "bos_assistantdatagroup";
    private static final String CONFIRM = "orgChangeConfirm";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (!"save".equals(e.getOperateKey())) {
            return;
        }
        FormShowParameter p = getView().getFormShowParameter();
        DynamicObject source = BusinessDataServiceHelper.loadSingle(p.getCustomParam("createOrg"), "bos_org");
        DynamicObject target = (DynamicObject) getModel().getValue("targetorg");
        String groupId = p.getCustomParam("groupId");
        Map<String, Object> r = isGroup() ? OrgPermChangeService.assistantGroupOrgChangeServiceValidate(source, target, ids(), groupId)
                : OrgPermChangeService.assistantDetailOrgChangeServiceValidate(source, target, ids(), groupId);
        if (r.containsKey("oneStageMessage")) {
            getView().showErrorNotification((String) r.get("oneStageMessage"));
        } else if (r.containsKey("twoStageMessage")) {
            getView().showConfirm((String) r.get("twoStageMessage"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM, this));
        } else {
            change();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (CONFIRM.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            change();
        }
    }

    private void change() {
        DynamicObject target = (DynamicObject) getModel().getValue("targetorg");
        if (isGroup()) {
            OrgPermChangeService.assistantGroupOrgChange(target, ids(), getView().getFormShowParameter().getCustomParam("groupId"));
        } else {
            OrgPermChangeService.assistantDetailOrgChange(target, ids());
        }
        getView().returnDataToParent(Collections.singletonMap("targetOrg", target.getPkValue()));
        getView().close();
    }

    private boolean isGroup() {
        return GROUP.equals(getView().getFormShowParameter().getCustomParam("entityId"));
    }

    private List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        Object param = getView().getFormShowParameter().getCustomParam("ids");
        // A customParam "ids" that is not a List gives an empty list, and each element is read
        // through toString, so "12" and 12 both become 12L.
        for (Object id : param instanceof List ? (List<?>) param : Collections.emptyList()) {
            ids.add(Long.valueOf(id.toString()));
        }
        return ids;
    }
}
