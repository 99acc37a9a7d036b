/*
 * Guards the assign operation on basic data. It supplies the assign operation's name and
 * permission item to the base pre-validator, and its permValidate asks PermissionServiceHelper
 * whether the current user holds the assign item in the organization, showing a captioned error
 * when the user does not.
 */
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.bd.validator.AbstractBaseDataPreValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 基础资料分配预校验
 */
public class BaseDataAssignPreValidator extends AbstractBaseDataPreValidator {

    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    private static final String PERM_ASSIGN = "80513208000000ac";// assign

    public BaseDataAssignPreValidator(IFormView view, String entity, String type) {
        init(view, entity, type);
    }

    @Override
    protected String generateOpMsg() {
        return ResManager.loadKDString("分配", "BaseDataAssignPreValidator_0", SYSTEM_TYPE);
    }

    @Override
    protected String getPermItemId() {
        return PERM_ASSIGN;// assign
    }

    @Override
    protected boolean permValidate(String appId, Long orgId) {
        long userId = RequestContext.get().getCurrUserId();
        // Only a result of 1 counts as granted; the error names the entity by its form caption.
        boolean hasAssignPerm = 1 == PermissionServiceHelper.checkPermission(userId, orgId, appId, entity,
                PERM_ASSIGN);
        if (!hasAssignPerm) {
            String caption = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
            String msg = ResManager.loadKDString("您没有“%s”的“分配”操作的功能权限。", "BaseDataAssignPreValidator_1",
                    SYSTEM_TYPE);
            getView().showErrorNotification(String.format(msg, caption));
        }
        return hasAssignPerm;
    }
}
