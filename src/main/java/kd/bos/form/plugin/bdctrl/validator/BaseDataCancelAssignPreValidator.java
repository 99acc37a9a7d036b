/*
 * Guards the cancel-assign operation on basic data. permValidate and preValidate both ask
 * PermissionServiceHelper whether the current user holds the unassign item in an organization, and
 * both show a captioned error when the user does not. preValidate also requires a non-empty data
 * set and a non-empty organization set before the operation may go ahead.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.List;
import java.util.Set;

import kd.bos.bd.validator.AbstractBaseDataPreValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataCancelAssignPreValidator extends AbstractBaseDataPreValidator {
    
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
	private static final String PERM_UN_ASSIGN = "80513209000000ac";// unassign

	public BaseDataCancelAssignPreValidator(IFormView view, String entity, String type) {
		init(view, entity, type);
	}

	@Override
	protected String generateOpMsg() {
		return ResManager.loadKDString("取消分配", "BaseDataCancelAssignPreValidator_0",SYSTEM_TYPE);
	}
	
	@Override
	protected String getPermItemId() {
		return PERM_UN_ASSIGN;// unassign
	}

	@Override
	protected boolean permValidate(String appId, Long orgId) {
		RequestContext context = RequestContext.get();
		long userId = context.getCurrUserId();
		// Only a result of 1 counts as granted here, and the error is shown before false is
		// returned.
		boolean hasCancelAssignPerm = 1 == PermissionServiceHelper.checkPermission(userId, orgId, appId, entity,
				PERM_UN_ASSIGN);
		if (!hasCancelAssignPerm) {
			String caption = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("您没有“%s”的“取消分配”操作的功能权限。", "BaseDataCancelAssignPreValidator_1",SYSTEM_TYPE),
					caption));
		}
		return hasCancelAssignPerm;
	}
	
	/**
	 * Adds nothing over the base implementation and returns its result unchanged.
	 */
	@Override
	public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
		return super.otherBusinessValidate(currentOrgId, collection, dataIds);
	}

	/**
	 * 执行取消分配前的检测：校验功能权限，并确认已选择数据和组织。不通过时显示提示。
	 * 
	 * @return 是否通过检测
	 */
	public boolean preValidate(String entity, long currentOrgId, Set<Long> dataIds, Set<Long> orgIds) {
		// The app id comes from the view's show parameter rather than from the caller.
		String appId = getView().getFormShowParameter().getAppId();
		// 执行前的权限校验
		RequestContext context = RequestContext.get();
		// Here only a result of 0 blocks, whereas permValidate passes only on 1, so any other
		// return value passes this check but fails that one.
		if (0 == PermissionServiceHelper.checkPermission((Long) context.getCurrUserId(), (Long) currentOrgId, appId,
				entity, PERM_UN_ASSIGN)) {
			String formName = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("您没有“%s”的“取消分配”操作的功能权限。", "BaseDataCancelAssignPreValidator_1",SYSTEM_TYPE),
					formName));
			return false;
		}
		// 数据和组织都不能为空
		if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(orgIds)) {
			// The same tip appears whether the data ids or the org ids are empty. The permission
			// check runs first, so a user without permission sees only the permission error.
			getView().showTipNotification(
					ResManager.loadKDString("请选择要取消分配的数据。", "BaseDataCancelAssignPreValidator_2",SYSTEM_TYPE));
			return false;
		}

		return true;
	}

}
