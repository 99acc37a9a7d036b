/*
 * Configures the delete operation for base data entities. It widens the set of loaded fields and
 * registers a permission validator followed by a delete validator. Inside the transaction it hands
 * the deleted rows to the base data delete handler, and it clears per-entity caches once the
 * transaction is done. Both the extra fields and the delete validator depend on whether
 * BaseDataCommonService reports the entity as the new model, so the two hooks must stay in step.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.List;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.impt.ApiServiceLocalCache;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料删除操作插件
 */
public class BaseDataDeletePlugin extends AbstractOperationServicePlugIn {

    /**
     * 执行删除操作，预处理字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加控制策略字段
        List<String> lstField = e.getFieldKeys();
        lstField.add("ctrlstrategy");
        String entityName = this.billEntityType.getName();
        // The master id field name is looked up per entity rather than fixed, because the delete
        // validator in this package compares it with the primary key to tell master rows from
        // derived ones.
        String fieldName = BaseDataServiceHelper.getMasterIdPropName(entityName);
        lstField.add(fieldName);
        if(BaseDataCommonService.isNewModel(entityName)){
        	lstField.add("sourcedata");
        	lstField.add("srcindex");
        	lstField.add("bitindex");
        	lstField.add("ctrlstrategy");
        }
        DynamicProperty createorgProp = billEntityType.getProperty("createorg");
        // 如果有createorg属性 也需要添加
        if(null != createorgProp && StringUtils.isNotBlank(createorgProp.getAlias())){
            lstField.add("createorg");
        }
    }

    /**
     * 添加校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        String entityKey = this.billEntityType.getName();
        // 权限校验
        BaseDataPermValidator permValidator = new BaseDataPermValidator();
        permValidator.setEntityKey(entityKey);
        e.addValidator(permValidator);

        // The permission validator is added first, so it runs ahead of whichever delete validator
        // is picked here.
        if (BaseDataCommonService.isNewModel(entityKey)) {
            kd.bos.bd.validator.BaseDataDeleteValidator validator = new kd.bos.bd.validator.BaseDataDeleteValidator();
            validator.setEntityKey(entityKey);
            e.addValidator(validator);
        } else {
            BaseDataDeleteValidator validator = new BaseDataDeleteValidator();
            validator.setEntityKey(entityKey);
            e.addValidator(validator);
        }
    }

    /**
     * 事务结束前处理被删除的基础资料
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        // A null or empty batch skips the handler entirely.
        if (null == entities || entities.length <= 0) {
            return;
        }

        BaseDataServiceHelper.baseDataDeleteHandler(entities);
    }

    /**
     * 事务提交后清理可能存在的本地缓存
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the operation's transaction, so cache entries for this entity are dropped
        // only after the delete has gone through.
        BaseDataCtrlCache.cleanHasGlobalShareData(this.billEntityType.getName());
        ApiServiceLocalCache.clearEntityCache(this.billEntityType.getName());
    }
}
