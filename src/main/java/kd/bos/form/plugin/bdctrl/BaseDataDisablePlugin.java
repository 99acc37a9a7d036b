/*
 * Configures the disable operation for base data. It loads the fields the disable step uses and
 * registers a permission validator and BaseDataDisableValidator. Inside the transaction it passes
 * the rows to the disable handler. For tree-shaped entities the child nodes of each row are
 * fetched and disabled along with the selected rows, so disabling a parent also disables the
 * children the tree service returns.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料禁用操作插件
 */
public class BaseDataDisablePlugin extends AbstractOperationServicePlugIn {

    private static final String DISABLER = "disabler";
    private static final String DISABLEDATE = "disabledate";

    /**
     * 执行禁用操作，预处理字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The same four fields are added for every entity, tree-shaped or not.
        e.getFieldKeys().add(DISABLER);
        e.getFieldKeys().add(DISABLEDATE);
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("longnumber");
    }

    /**
     * 事务结束前处理禁用的数据,树形基础资料连同下级节点一起处理
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // A null or empty batch returns before any lookup or handler call.
        if (entities == null || entities.length == 0) {
            return;
        }

        String entity = this.billEntityType.getName();
        if (!BaseDataCommonService.isTreeType(entity)) {
            BaseDataServiceHelper.handleDisable(entity, entities);
            return;
        }

        // 树形基础资料查询出所有下级节点一并禁用
        List<Long> dataIds = new ArrayList<>(entities.length);
        for (DynamicObject data : entities) {
            dataIds.add((Long) data.getPkValue());
        }
        // The type of the first row stands for the whole batch. Every field it declares is
        // selected for the child nodes, so they arrive with the same columns as the selected rows;
        // if the type declares no fields, the children carry only id.
        BasedataEntityType dt = (BasedataEntityType) entities[0].getDynamicObjectType();
        Map<String, IDataEntityProperty> fields = dt.getAllFields();
        List<String> selectFields;
        if (CollectionUtils.isEmpty(fields)) {
            selectFields = Collections.singletonList("id");
        } else {
            selectFields = new ArrayList<>(fields.keySet());
        }
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);
        List<DynamicObject> childNodes = service.getChildNodesByParentIds(dataIds, null, selectFields, false);
        // Selected rows come first, then their children; for parent A with children B and C the
        // handler receives A, B, C in one call.
        List<DynamicObject> disableDataList = new ArrayList<>(Arrays.asList(entities));
        disableDataList.addAll(childNodes);
        BaseDataServiceHelper.handleDisable(entity, disableDataList.toArray(new DynamicObject[0]));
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
        BaseDataDisableValidator validator = new BaseDataDisableValidator();
        // 权限校验
        BaseDataPermValidator permValidator = new BaseDataPermValidator();
        permValidator.setEntityKey(entityKey);
        validator.setEntityKey(entityKey);
        // The permission validator is registered before the disable validator and so runs first.
        e.addValidator(permValidator);
        e.addValidator(validator);
    }
}
