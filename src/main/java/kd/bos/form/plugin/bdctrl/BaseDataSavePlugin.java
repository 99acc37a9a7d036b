/*
 * Runs during the base-data save operation to check organisation ownership, fill organisation and
 * control-strategy fields, and turn edits made by a using organisation into personalised copies
 * before the save transaction. beforeExecuteOperationTransaction reads the "isPersonalizeData"
 * option variable to choose a path. The value "1", or no value, goes through handleModify; "0"
 * goes through the list-based overload. Both paths end in handleCtsyIndividualize, and they drop
 * diverted or rejected entities through the list iterator. collectData puts loaded objects into
 * updatePks and new ones into newDataList, which afterExecuteOperationTransaction then reads. The
 * option variable "dataId" is reset to "0" on each save and overwritten with the key of a
 * personalised record.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.ctsy.service.CtsyCommonService;
import kd.bos.bd.ctsy.service.CtsyCompensateService;
import kd.bos.bd.ctsy.service.CtsyIndividualizeService;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.op.AbstractBaseDataOpServicePlugin;
import kd.bos.form.plugin.bdctrl.validator.BaseDataSaveValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Adds the save validator, prepares entities before the transaction, and writes use-organisation
 * relations and compensation after it.
 */
public class BaseDataSavePlugin extends AbstractBaseDataOpServicePlugin {

    /**
     * 参数中存放的使用组织字段
     */
	private static final String USEORGID = "useOrgID";
    /**
     * 国际化资源文件名
     */
	private static final String SYSTEM_TYPE = "bos-bd-formplugin";
	/**
	 * Holds the unsaved objects passed to collectData during the current save. It is replaced on
	 * every save that reaches the org checks, so objects from an earlier run of this instance do
	 * not carry over.
	 */
	private List<DynamicObject> newDataList = new ArrayList<>(10);
    /**
     * 保存操作校验器
     */
	private BaseDataSaveValidator validator;
	
    @Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(getSaveValidator());
	}


    /**
     * 获取保存操作校验器
     */
	private BaseDataSaveValidator getSaveValidator() {
		// Created lazily and cached, so onAddValidators and checkFieldRule always share one
		// validator instance.
		if(null == validator) {
			validator = new BaseDataSaveValidator(this, this.billEntityType.getName());
		}
		return validator;
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
		// Returning here leaves "dataId" and newDataList as an earlier run left them.
		if (CollectionUtils.isEmpty(objs)) {
			return;
		}
        // 获取实体名称，启用版本化的资料不做处理
		ExtendedDataEntity entity = objs.get(0);
		DynamicObject obj = entity.getDataEntity();	
		String entityNumber = obj.getDataEntityType().getName();
		if(BaseDataBusinessServiceUtils.isEnableVersion(entityNumber)) {
		    return ;
        }

        getOption().setVariableValue("dataId", "0");
        String personalDataKey = "isPersonalizeData";
        // Any value other than "0" or "1" runs neither path. A missing variable runs handleModify
        // with "0", which skips the other-user personalisation check but still allows
        // individuation.
        if (getOption().getVariables().containsKey(personalDataKey)) {
			String isPersonalizeData = getOption().getVariableValue(personalDataKey);
			if("1".equals(isPersonalizeData)) {
				handleModify(e, isPersonalizeData);
			}else if("0".equals(isPersonalizeData)) {				
				beforeExecuteOperationTransaction(objs, e);
			}
		} else {
			handleModify(e, "0");
		}
		// Cleared after the org checks and before beforeDataSave, so the list holds only objects
		// gathered in this operation.
		newDataList = new ArrayList<>(10);
		beforeDataSave(e);
	}
	
	@Override
	protected void collectData(DynamicObject data) {
		// Loaded objects are tracked only by their primary key, which is cast to Long. New objects
		// are kept whole so they can be passed to writeUseOrgRel and the compensation service
		// later.
		if(data.getDataEntityState().getFromDatabase()) {
			updatePks.add((Long)data.getPkValue());
		}else {
			newDataList.add(data);
		}
	}

	/**
	 * Used when isPersonalizeData is "0". A rejected entity adds an error to operationResult
	 * instead of cancelling, so the other entities can still be saved.
	 */
	private void beforeExecuteOperationTransaction(List<ExtendedDataEntity> objs, BeforeOperationArgs e) {
		Iterator<ExtendedDataEntity> iter = objs.iterator();
		while (iter.hasNext()) {
			ExtendedDataEntity entity = iter.next();
			DynamicObject obj = entity.getDataEntity();
            // 生成分录唯一标识字段值
			generateEntryUniqueFieldValue(obj);
			Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "createorg");
			String value = getOption().getVariableValue(USEORGID, "0");
			// A missing variable becomes "0" and an empty one becomes 0. Either way, 0 turns off
			// the ownership check below.
			Long useOrgId = StringUtils.isEmpty(value) ? 0 : Long.parseLong(value);
			// 修改场景，不允许修改非本组织创建的数据
			boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
			// Example: useOrgID 200, createorg 100, and a loaded object produce an error, and the
			// entity is removed. useOrgID 0, or useOrgID 100, keeps it.
			if(fromDatabase && !useOrgId.equals(0L) && !useOrgId.equals(createOrgId)) {
				OperateErrorInfo info = new OperateErrorInfo();
				info.setLevel(ErrorLevel.Error);
				info.setMessage(ResManager.loadKDString("不能修改非本组织创建的数据。", "BaseDataSavePlugin_1", SYSTEM_TYPE));
				this.operationResult.addErrorInfo(info);
				iter.remove();
				continue;
			}else {
				// 组织间使用，源组织为空时，用创建组织填充
				if (!fromDatabase && existProp(obj, "srccreateorg")) {
					if (null == obj.get("srccreateorg")) {
						obj.set("srccreateorg", obj.get("createorg"));
					}
				}
			}
			
			handleCtsyIndividualize(e, iter, obj, createOrgId);		
		} 		
	}

	/**
	 * Acts only for a sub-tenant, when the type has srccreateorg and the object is new. For loaded
	 * objects it returns at once, so an entity already removed by executeIndividuation is never
	 * removed twice.
	 */
	private static void handleCtsyIndividualize(BeforeOperationArgs e, Iterator<ExtendedDataEntity> iter,
			DynamicObject obj, Long createOrgId) {
		boolean isSubTenant = CtsyCommonService.ifCurrentIsSubTenant();		
		boolean existProp = existProp(obj, "srccreateorg");
		if(existProp && isSubTenant) {			
			if(obj.getDataEntityState().getFromDatabase()) {
				return;
			}
			Long srcCreateOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "srccreateorg");
			//源组织不为组织本身才个性化处理
			if(null != srcCreateOrgId && !srcCreateOrgId.equals(0L) && !srcCreateOrgId.equals(createOrgId)) {
				String entity = obj.getDataEntityType().getName();
				BaseDataResponse response = new CtsyIndividualizeService(entity, createOrgId).handleIndividualizeBeforeSave(obj);
				// Removed whether or not individualising succeeded. On failure the whole operation
				// is cancelled.
				iter.remove();
				if(!response.isSuccess()) {
					StringBuilder errorMsg = new StringBuilder();
					// The message is the localised prefix, a full-width comma and the response
					// message, followed by every non-null string in the nested result map, joined
					// with no separator.
					errorMsg.append(ResManager.loadKDString("个性化失败", "BaseDataSavePlugin_18", SYSTEM_TYPE, new Object[0])).append('，').append(response.getErrorMsg());
					Map<Long, Map<Long,String>> errorResult = response.getResult();
					if(!CollectionUtils.isEmpty(errorResult)) {
						Collection<Map<Long,String>> errorList = errorResult.values();
						if(!CollectionUtils.isEmpty(errorList)) {
							errorList
							.stream()
							.filter(Objects::nonNull)
							.map(Map::values)
							.flatMap(Collection::stream)
							.filter(Objects::nonNull)
							.forEach(errorMsg::append);
						}						
					}
					e.setCancel(true);
					e.setCancelMessage(errorMsg.toString());
				}
			}
		}
	}

	/**
	 * 控制策略为个性化的修改场景，且使用组织和创建组织不相同，则修改对应个性化数据
	 */
	private void handleModify(BeforeOperationArgs e, String isPersonalizeData) {
		List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
		// Only null is guarded. An empty list just skips the loop.
		if (objs == null) {
			return;
		}
		Iterator<ExtendedDataEntity> iter = objs.iterator();
		while (iter.hasNext()) {
			ExtendedDataEntity dataEntity = iter.next();
			DynamicObject obj = dataEntity.getDataEntity();
            // 生成分录唯一标识字段值
			generateEntryUniqueFieldValue(obj);
			Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "useorg");
			String ctrlStrategy = obj.getString("ctrlstrategy");
			// Only strategies "1" and "2" count as assign strategies here. Together with
			// isPersonalizeData "1", they trigger the check for another user's personalisation.
			boolean isAssignStrategy = "1".equals(ctrlStrategy) || "2".equals(ctrlStrategy);
			
			String entityNumber = obj.getDataEntityType().getName();
			if(!BaseDataBusinessServiceUtils.isEnableVersion(entityNumber)) {
                // 控制策略为个性化、分配型的修改场景，判断是否存在其他用户个性化数据，存在则提示
			    if(isAssignStrategy && "1".equals(isPersonalizeData)) {
			    	if (BaseDataCommonServiceHelper.havePersonaliedData(obj, String.valueOf(useOrgId))) {
			    		// Cancelling returns at once, so later entities in the list get no entry
			    		// ids, org fill or individuation.
			    		e.setCancel(true);
			    		e.setCancelMessage(ResManager.loadKDString("该数据已被其他用户个性化，请刷新列表。", "BaseDataSavePlugin_13", SYSTEM_TYPE));
			    		return;
			    	}
			    }
			}

			Long adminOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "org");
			Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "createorg");

			// 归属组织为空或与创建组织不一致时，用创建组织填充
			if (adminOrgId == 0 || !adminOrgId.equals(createOrgId)) {
				obj.set("org_id", createOrgId);
			}
			// Runs after the org fix and looks up the strategy configured for the creating
			// organisation.
			if(StringUtils.isEmpty(obj.getString("ctrlstrategy"))) {
				setCtrlStrategy(createOrgId.toString(), obj);
			}
			
			boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
			// Only loaded objects can be individualised. New ones have srccreateorg filled here
			// when it is null or 0, which is broader than the null-only check in the other path.
			if (fromDatabase) {
				executeIndividuation(e, obj, iter, createOrgId, useOrgId);
			}else {
                // 组织间使用，源组织字段为空，用创建组织填充
				if (existProp(obj, "srccreateorg")) {
					if ((null == obj.get("srccreateorg")) || (0 == BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "srccreateorg"))) {
						obj.set("srccreateorg", obj.get("createorg"));
					}
				}
			}
			
			handleCtsyIndividualize(e, iter, obj, createOrgId);
		}	
	}

	/**设置控制策略*/
	private void setCtrlStrategy(String createOrgId,DynamicObject obj) {
		// A blank result leaves ctrlstrategy unset. A single element is stored as returned.
		// Otherwise the first non-empty element wins, so ",3,4" splits to ["", "3", "4"] and
		// stores "3".
		String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(obj.getDynamicObjectType().getName(), createOrgId);
		if(StringUtils.isBlank(ctrlStrategy)) {
			return;
		}
		String[] strategyArr = ctrlStrategy.split(",");
		if(strategyArr.length==1) {
			obj.set("ctrlstrategy", ctrlStrategy);
			return;
		}
		for (String ctr : strategyArr) {
			if(StringUtils.isNotEmpty(ctr)) {
				obj.set("ctrlstrategy", ctr);
				break;
			}
		}
	}
	
	private void executeIndividuation(BeforeOperationArgs e, DynamicObject data, Iterator<ExtendedDataEntity> iter,
			Long createOrgId, Long useOrgId) {
		
		// An edit counts if the header is dirty or any entry row is dirty (see isEntryModify).
		boolean isEntryModify = data.getDataEntityState().getDataEntityDirty() || isEntryModify(data);
		String entityNumber = data.getDataEntityType().getName();
        // 判断当前是否为修改操作，判断使用组织和创建组织不同，执行个性化
		if(isEntryModify && (data.getPkValue() != null) && (Long)data.getPkValue() != 0L && !useOrgId.equals(0L) && !createOrgId.equals(useOrgId)) {
			// 该资料类型不能个性化
			if(BaseDataServiceHelper.isNoneCustomEntity(entityNumber)) {
				// Each rejection below cancels the whole operation and returns before anything is
				// written.
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("该资料类型不能个性化。", "BaseDataSavePlugin_9",SYSTEM_TYPE));
				return;
			}
			
			String ctrlStrategy = data.getString("ctrlstrategy");			
			boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entityNumber);
			// 共享型策略不能个性化
			boolean shareStrategy = "5".equals(ctrlStrategy) || "6".equals(ctrlStrategy);
			// Versioned types skip both the shared ("5", "6") and the private ("7") strategy
			// checks.
			if(!enableVersion && shareStrategy) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("“共享型”策略不允许个性化。", "BaseDataSavePlugin_5", SYSTEM_TYPE));
				return;
			}
			// 私有型不允许个性化，提示不允许个性化
			if(!enableVersion && "7".equals(ctrlStrategy) ) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("“私有型”策略不允许个性化。", "BaseDataSavePlugin_7", SYSTEM_TYPE));
				return;
			}
			// 树形资料校验是否允许个性化
			if(BaseDataCommonService.isTreeType(entityNumber) && individuationValidateOnTreeType(e, data, useOrgId, entityNumber)) {
				return;
			}	
			
			// The submitted key is kept, so the success entry below uses it even if handleModify
			// gives the data a different key.
			Object oldPk = data.getPkValue();
			boolean isModify = BaseDataServiceHelper.handleModify(data);
			if(isModify) {
				new CtsyIndividualizeService(entityNumber,useOrgId).ctsyIndividualize(Collections.singleton(data.getLong("id")));
				// 记录个性化后的数据ID
				getOption().setVariableValue("dataId", String.valueOf(data.getPkValue()));
				// Removed from the valid list, so the regular save does not process the edited
				// record.
				iter.remove();			
				List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList<>(1);
				String opDescription = String.format(ResManager.loadKDString("%s:个性化成功。", "BaseDataSavePlugin_6", SYSTEM_TYPE, new Object[0]), data.getString("number"));
				
				// The log's entity name comes from the first entity of the operation, not from
				// this object.
				String name = e.getDataEntities()[0].getDataEntityType().getName();
				BaseDataCtrlLog log = new BaseDataCtrlLog("basedata", name, "individuation", useOrgId, opDescription);
				log.setOpKey("individuation");
				log.setOpShowName(BaseDataCommon.getOpName(entityNumber, "individuation"));
				log.setMultiLangDesc(new MultiLangEnumBridge("%s:个性化成功。", "BaseDataSavePlugin_6", SYSTEM_TYPE));
				log.setArgs(new String[] {data.getString("number")});
				log.setKeyWord(data.getString("number"));
				bdCtrlLogs.add(log);				
				BDCtrlLogServiceHelper.saveLogBatch(bdCtrlLogs);
			}
			// The success key is added even when handleModify returns false. Only the message is
			// set, and the cancel flag is left unchanged.
			getOperationResult().addSuccessPkId(oldPk);
            // 使用组织与创建组织不一致，创建个性化记录
			e.setCancelMessage(ResManager.loadKDString("使用组织与创建组织不一致，创建个性化记录。", "BaseDataSavePlugin_2", SYSTEM_TYPE));
		}		
	}

	/**
	 * 树形资料个性化校验
	 *
	 * @return 是否不能执行个性化
	 */
	private boolean individuationValidateOnTreeType(BeforeOperationArgs e, DynamicObject data, Long useOrgId, String entity) {
		// Assign-type trees allow only nodes that are last in useorg's visible range. Other trees
		// allow only leaf nodes.
		if(TreeBaseDataCommonService.isAssignUnDetail(entity)) {
			List<Long> dataIds = Collections.singletonList((Long) data.getPkValue());
			Collection<DynamicObject> coll = new TreeBaseDataCommonService(entity).getUnLastVisibleNodeByIds(useOrgId, dataIds, "number");		
			if(!coll.isEmpty()) {
				String msg = ResManager.loadKDString("%1$s：不是组织可见范围的末级资料，不能个性化。", "BaseDataSavePlugin_14", SYSTEM_TYPE);
				// Only the first offending node's number is reported.
				e.setCancelMessage(String.format(msg, coll.iterator().next().getString("number")));
				e.setCancel(true);
				return true;
			}
		}else if(!data.getBoolean("isleaf")){
			String number = data.getString("number");
			e.setCancel(true);			
			e.setCancelMessage(
					String.format(
							ResManager.loadKDString("%1$s：存在下级资料，不允许个性化。", "BaseDataSavePlugin_12", SYSTEM_TYPE), 
							number));
			return true;
		}
		return false;
	}

	private static boolean isEntryModify(DynamicObject obj) {
		// Scans every collection property and stops at the first dirty row.
		List<ICollectionProperty> properties = obj.getDataEntityType().getProperties().getCollectionProperties(false);
		for (ICollectionProperty property : properties) {
			DynamicObjectCollection entries = (DynamicObjectCollection) property.getValueFast(obj);
			for (DynamicObject item : entries) {
				if (item.getDataEntityState().getDataEntityDirty()) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Relations for all saved entities are written inside the transaction.
		if(dataEntities!=null && dataEntities.length>0) {
			writeUseOrgRel(dataEntities);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		if (objs == null || objs.length == 0) {
			return;
		}
		// After the transaction, only collected new objects whose id is absent from addPks get
		// relations written. The compensation service below still receives every collected new
		// object.
		List<DynamicObject> dataList = newDataList.stream().filter(v->!addPks.contains(v.getLong("id"))).collect(Collectors.toList());		
		writeUseOrgRel(dataList);
		
		if(!CollectionUtils.isEmpty(newDataList)) {
			new CtsyCompensateService().compensate(billEntityType.getName(), newDataList.toArray(new DynamicObject[0]));
		}
		executeDataSync(e);
	}
	
	@Override
	protected String checkFieldRule(ExtendedDataEntity dataEntity, DynamicObject obj, DynamicObject objFromDb) {
		// Field rules are checked by the same cached validator that onAddValidators registers.
		return getSaveValidator().checkFieldRule(dataEntity, obj, objFromDb);
	}
}
