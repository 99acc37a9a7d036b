/*
 * Adds the checks and cache clearing for the unaudit operation on base data. It asks for the
 * creating org and control strategy to be loaded, plus bitindex for entities on the new model, and
 * registers a permission validator and one of two unaudit validators chosen by the model. Cached
 * base data is then cleared in exactly one hook: at transaction end for the new model, or after
 * the transaction for the old model. On the old-model path a failure becomes a per-entity error
 * and a log entry.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料反审核插件
 *
 */
public class BaseDataUnAuditPlugin extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(BaseDataUnAuditPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("ctrlstrategy");
        // The createorg and ctrlstrategy fields are always loaded; bitindex is added only when the
        // entity runs on the new model.
        if (BaseDataCommonService.isNewModel(this.billEntityType.getName())) {
            e.getFieldKeys().add("bitindex");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        String entityKey = this.billEntityType.getName();
        BaseDataPermValidator permValidator = new BaseDataPermValidator();
        permValidator.setEntityKey(entityKey);
        e.addValidator(permValidator);

        // Both validator classes share a simple name. The new model uses the fully qualified
        // kd.bos.bd.validator class, while the unqualified name resolves to the class in this
        // plugin's own package.
        if (BaseDataCommonService.isNewModel(entityKey)) {
            kd.bos.bd.validator.BaseDataUnAuditValidator v = new kd.bos.bd.validator.BaseDataUnAuditValidator();
            v.setEntityKey(entityKey);
            e.addValidator(v);
        } else {
            BaseDataUnAuditValidator validator = new BaseDataUnAuditValidator();
            validator.setEntityKey(entityKey);
            e.addValidator(validator);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        // A null or empty entity array skips clearing. The model check splits the work with
        // afterExecuteOperationTransaction, which handles only the old model.
        if (null != objs && objs.length > 0 && BaseDataCommonService.isNewModel(this.billEntityType.getName())) {
            BaseDataServiceHelper.clearCache(objs);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (null != objs && objs.length > 0) {
            try {
                // Any exception thrown here, including from the model check, is caught and not
                // rethrown. It reaches the caller only through the operation result and the log.
                if (!BaseDataCommonService.isNewModel(this.billEntityType.getName())) {
                    BaseDataServiceHelper.clearCache(objs);
                }
            } catch (Exception exception) {
                addFailOperationResult(objs);
                logger.error("反审核更新使用范围记录发生异常...", exception);
            }
        }
    }

    private void addFailOperationResult(DynamicObject[] objs) {
        // Adds one error per entity, keyed by its primary key, so every entity in the batch is
        // reported as failed. The message text depends on the model.
        boolean isNewModel = BaseDataCommonService.isNewModel(this.billEntityType.getName());
        for (DynamicObject obj : objs) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, obj.getPkValue());
            if (isNewModel) {
                errorInfo.setMessage(ResManager.loadKDString("反审核时更新位图信息失败。", "BaseDataUnAuditPlugin_0",
                    "bos-bd-formplugin", new Object[0]));
            } else {
                errorInfo.setMessage(ResManager.loadKDString("反审核时保存使用范围记录失败。", "BaseDataUnAuditPlugin_1",
                    "bos-bd-formplugin", new Object[0]));
            }
            this.operationResult.addErrorInfo(errorInfo);
        }
    }
}
