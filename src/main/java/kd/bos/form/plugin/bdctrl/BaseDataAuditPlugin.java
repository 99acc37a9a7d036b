/*
 * Runs during the audit operation on base data to write the data's bitmap information or its
 * usage-range records. It makes the organisation, control-strategy and creating-organisation
 * fields available to the operation, and also bitindex for entities that use the new model. It
 * also adds a permission validator. After the transaction it passes all audited entities to the
 * audit handler. Any exception is logged and turned into one error per entity instead of being
 * thrown, with wording that depends on whether the entity uses the new model.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料审核时，生成位图信息或保存使用范围记录
 */
public class BaseDataAuditPlugin extends AbstractOperationServicePlugIn {
	
	private static Log logger = LogFactory.getLog(BaseDataAuditPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs preparepropertyseventargs) {
		
		preparepropertyseventargs.getFieldKeys().add("org");
		preparepropertyseventargs.getFieldKeys().add("ctrlstrategy");
		preparepropertyseventargs.getFieldKeys().add("createorg");
		// The bitindex field exists only for new-model entities, so it is requested only in that
		// case.
		if(BaseDataCommonService.isNewModel(this.billEntityType.getName()))
			preparepropertyseventargs.getFieldKeys().add("bitindex");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		
		String entityKey = this.billEntityType.getName();
		
		BaseDataPermValidator permValidator = new BaseDataPermValidator();
		permValidator.setEntityKey(entityKey);
		e.addValidator(permValidator);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {

		DynamicObject[] dataEntitys = args.getDataEntities();
		if(null==dataEntitys || dataEntitys.length<=0)
			return;
		
		try {
			
			// The handler receives the whole batch at once, so one failure marks every entity in
			// the batch as failed.
			BaseDataServiceHelper.baseDataAuditHandler(dataEntitys);
		} catch (Exception e) {
			
			this.addFailOperationResult(dataEntitys);
			logger.error("审核生成位图信息或者使用范围记录发生异常...",e);
		}
	}

	private void addFailOperationResult(DynamicObject[] dataEntitys) {
		
		boolean isNewModel = BaseDataCommonService.isNewModel(this.billEntityType.getName());
		for (DynamicObject dy : dataEntitys) {
			// Each error has an empty error code and is tied to the entity's primary key.
			OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, dy.getPkValue());
			if(isNewModel)
				errorInfo.setMessage(ResManager.loadKDString("生成位图信息失败。", "BaseDataAuditPlugin_0", "bos-bd-formplugin"));
			else
				errorInfo.setMessage(ResManager.loadKDString("保存使用范围记录失败。", "BaseDataAuditPlugin_1", "bos-bd-formplugin"));
			this.operationResult.addErrorInfo(errorInfo);			
		}
	}
}
