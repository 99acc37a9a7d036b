/*
 * Runs the control-strategy change service's validation over the selected ids and reports whether
 * it succeeded.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.HashSet;
import java.util.List;

import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;

/**
 * 基础资料控制策略变更的前置校验
 */
public class BaseDataCtrlChangePreValidator {

	/**
	 * 校验所选数据能否变更控制策略
	 * 
	 * @return 是否通过校验
	 */
	@Deprecated
	public boolean beforeItemClickBdctrlChange(BeforeItemClickEvent evt, Long userId, Long orgid, String appId,
			String entityKey, List<Long> ids, IFormView viewPlugin) {
		ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityKey);
		// Duplicate ids collapse in the HashSet before the service validates them with the "1"
		// flag, the app id and the organization.
		BaseDataResponse response = service.validate(new HashSet<>(ids), "1", appId, orgid);
		return response.isSuccess();
	}
}
