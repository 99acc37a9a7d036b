/*
 * Supplies the assign-query operation's name, tip text and permission item to the base
 * pre-validator, and uses its assignPermValidate for the permission check.
 */
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.bd.validator.AbstractBaseDataPreValidator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class BaseDataAssignQueryPreValidator extends AbstractBaseDataPreValidator {

    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	public BaseDataAssignQueryPreValidator(IFormView view, String entity, String type) {
		init(view, entity, type);
	}

	@Override
	protected String generateOpMsg() {
		return ResManager.loadKDString("分配查询", "BaseDataAssignQueryPreValidator_0",SYSTEM_TYPE);
	}
	
	@Override
	protected String getPermTis() {
		return ResManager.getKDString("BaseDataAssignQueryPreValidator_1", SYSTEM_TYPE);
	}
	
	@Override
	protected String getPermItemId() {
		return "47150e89000000ac";// assign query
	}

	/**
	 * Delegates to the base class's assign check, passing the app id and organization through
	 * unchanged.
	 */
	@Override
	protected boolean permValidate(String appId, Long orgId) {
		return assignPermValidate(appId, orgId);
	}


	
}
