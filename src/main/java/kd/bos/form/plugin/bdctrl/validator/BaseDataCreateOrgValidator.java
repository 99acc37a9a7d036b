/*
 * Checks that the current user may create each new basic-data record in its organization. validate
 * collects the app id and each record's organization, gets one result per distinct organization,
 * and attaches a failing result's error to the new records of that organization. getOrgProp
 * chooses whether that organization is read from createorg or useorg.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料校验器<br>
 * 默认处理创建组织，如果修改，同时涉及到使用组织，则使用使用组织进行处理，其他情况下使用创建组织。
 */
public class BaseDataCreateOrgValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 获取基础资料配置
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityKey);
		// Nothing is checked when there are no records, when checkBaseDataCtrl returns FALSE, or
		// when there is no control view; a null from checkBaseDataCtrl does not skip the check.
		if (null == this.dataEntities || this.dataEntities.length == 0
				|| Boolean.FALSE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityKey)) || null == ctrlView) {
			return;
		}
		// The entity name comes from the first record, so all records must share one type.
		String entityId = this.dataEntities[0].getDataEntity().getDataEntityType().getName();
		// The app id falls back from currbizappid to appnumber, then to the app of the entity's
		// metadata.
		String appNumber = getOption().getVariableValue("currbizappid", (String) null);
		if (null == appNumber) {
			appNumber = getOption().getVariableValue("appnumber", (String) null);
			if (null == appNumber) {
				// 获取当前业务应用id
				MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
				appNumber = met.getAppId();
			}
		}
		// The set keeps one entry per organization, so permission is validated once per distinct
		// org.
		Set<Long> createOrgIds = new HashSet<>(this.dataEntities.length);
		// 收集各数据的组织
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			Long orgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, getOrgProp(data));
			createOrgIds.add(orgId);
		}
		// 已校验过功能权限时不再校验
		String isHasRight = getOption().getVariableValue("ishasright", "false");
		// Only the value "true" turns permission checking off; a missing option defaults to
		// "false", so checking stays on.
		boolean isValidatePerm = !"true".equals(isHasRight);
		// 批量校验新增权限
		Map<Long, BaseDataResponse> baseDataResponse = kd.bos.bd.validator.BaseDataCreateOrgValidator
				.validateNewPerm(entityId, appNumber,createOrgIds, isValidatePerm);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			Long orgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, getOrgProp(data));
			BaseDataResponse response = baseDataResponse.get(orgId);
			// Records loaded from the database never get an error here, and an organization
			// without a response is skipped.
			if (!data.getDataEntityState().getFromDatabase() && null != response) {
				if (!response.isSuccess()) {
					addErrorMessage(dataEntity, response.getErrorMsg());
				}
			}
		}
	}

	/**
	 * 判断分录是否有修改。注意性能问题。尽量在之前判断。
	 */
	private static boolean isEntryModify(DynamicObject obj) {
		List<ICollectionProperty> properties = obj.getDataEntityType().getProperties().getCollectionProperties(false);
		for (ICollectionProperty property : properties) {
			DynamicObjectCollection entries = (DynamicObjectCollection) property.getValueFast(obj);
			// Returns on the first dirty entry row of any collection property, so the cost grows
			// with entry count.
			for (DynamicObject item : entries) {
				if (item.getDataEntityState().getDataEntityDirty()) {
					return true;
				}
			}
		}
		return false;
	}

	private String getOrgProp(DynamicObject data) {
		String personalDataKey = "isPersonalizeData";
		// 指定个性化数据产生规则，默认值为：createorg
		if (getOption().getVariables().containsKey(personalDataKey)) {
			String isPersonalizeData = getOption().getVariableValue(personalDataKey);
			String orgField = "createorg";
			// When the option exists it decides alone: "1" picks useorg and any other value picks
			// createorg.
			if ("1".equals(isPersonalizeData)) {
				orgField = "useorg";
			}
			return orgField;
		}
		boolean isEntryModify = data.getDataEntityState().getDataEntityDirty() || isEntryModify(data);
		Long createOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, "createorg");
		Long useOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, "useorg");
		// 原则：useOrg 有变化，用useOrg.
		if (isEntryModify && data.getPkValue() != null && ((long) data.getPkValue()) != 0L
				&& !useOrgId.equals(0L) // useorg无效，按普通的 createorg处理
				&& !createOrgId.equals(useOrgId)) {
			// For example, pk 1001, createorg 10, useorg 20 and an edited entry give useorg; with
			// useorg 0 or equal to createorg, the result is createorg.
			return "useorg";
		}
		return "createorg";// 缺省值
	}

}
