/*
 * Runs deletion of tree-structured base data. It loads hierarchy, enable, org and strategy fields,
 * plus source and index fields under the new model. It registers a permission validator and then a
 * delete validator that matches the entity's model. Inside the transaction it runs the base data
 * delete handler. Afterwards it clears the entity's control and API caches. The model check is
 * computed once and kept in newModel, so the field loading and the validator choice agree.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.List;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.validator.TreeBaseDataDeleteValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.impt.ApiServiceLocalCache;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataTreeDeletePlugin extends AbstractOperationServicePlugIn {

    /**
     * Null means the model has not been checked yet. After the first check it holds the cached
     * answer.
     */
    private Boolean newModel = null;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("longnumber");
        fieldKeys.add("parent");
        fieldKeys.add("enable");
        fieldKeys.add("createorg");
        fieldKeys.add("ctrlstrategy");
        // Source and index fields are requested only when the entity uses the new model.
        if (isNewModel(this.billEntityType.getName())) {
            fieldKeys.add("sourcedata");
            fieldKeys.add("srcindex");
            fieldKeys.add("bitindex");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        BaseDataPermValidator permValidator = new BaseDataPermValidator();
        permValidator.setEntityKey(entityKey);
        // The permission validator is always added, and it comes before the model-specific delete
        // validator.
        e.addValidator(permValidator);
        if (isNewModel(entityKey)) {
            //新版本树形基础资料删除校验
            TreeBaseDataDeleteValidator v = new TreeBaseDataDeleteValidator();
            v.setEntityKey(entityKey);
            e.addValidator(v);
        } else {
            //老版本树形基础资料删除校验
            DeleteBaseDataTreeValidator validator = new DeleteBaseDataTreeValidator();
            e.addValidator(validator);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        if (null != entities && entities.length > 0) {
            // The delete handler runs only when the transaction has entities.
            BaseDataServiceHelper.baseDataDeleteHandler(entities);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Both caches are cleared on every delete, whether or not any entity was removed.
        BaseDataCtrlCache.cleanHasGlobalShareData(this.billEntityType.getName());
        ApiServiceLocalCache.clearEntityCache(this.billEntityType.getName());
    }

    private boolean isNewModel(String entity) {
        // Checked on the first call only. Later calls return the cached flag without checking the
        // entity name again.
        if (null == newModel) {
            newModel = BaseDataCommonService.isNewModel(entity);
        }
        return newModel;
    }


}
