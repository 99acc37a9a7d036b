/*
 * Runs the submit operation for base data by reusing the save plugin's logic. It loads extra
 * hierarchy fields for tree entities and registers a submit-specific validator. Before the
 * transaction it prepares each valid entity: it fills entry unique values, copies createorg into
 * org, and gives new tree nodes their parent's control strategy. At transaction end it either
 * writes use-org relations or runs the older submit handler and cache refresh. Afterwards it
 * starts data sync and event subscription. One lazily built validator serves both the validation
 * step and checkFieldRule, so both apply the same submit rules.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.bdctrl.op.AbstractBaseDataOpServicePlugin;
import kd.bos.form.plugin.bdctrl.validator.BaseDataSaveValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 提交，复用保存的绝大部分逻辑
 *
 */
public class BaseDataSubmitPlugin extends AbstractBaseDataOpServicePlugin {

    private static final Log LOGGER = LogFactory.getLog(BaseDataSubmitPlugin.class);

    /**
     * Built on first use by getSaveValidator and reused for the rest of this plugin instance's
     * life.
     */
    private BaseDataSubmitValidator validator;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        super.onPreparePropertys(eventArgs);
        String entityId = billEntityType.getName();
        // setCtrlStrategy reads parent for new tree nodes, so tree entities load it together with
        // the other hierarchy columns.
        if (BaseDataCommonService.isTreeType(entityId)) {
            eventArgs.getFieldKeys().add("parent");
            eventArgs.getFieldKeys().add("longnumber");
            eventArgs.getFieldKeys().add("isleaf");
            eventArgs.getFieldKeys().add("level");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(getSaveValidator());
    }

    private BaseDataSaveValidator getSaveValidator() {
        if (null == validator) {
            validator = new BaseDataSubmitValidator(this, billEntityType.getName());
        }
        return validator;
    }

    @Override
    protected String checkFieldRule(ExtendedDataEntity dataEntity, DynamicObject obj, DynamicObject objFromDb) {
        // Routes the base class's field-rule check through the shared submit validator, so the
        // head unmodifiable rule is skipped here as well.
        return getSaveValidator().checkFieldRule(dataEntity, obj, objFromDb);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        if (CollectionUtils.isEmpty(objs)) {
            return;
        }
        for (ExtendedDataEntity entity : objs) {
            DynamicObject obj = entity.getDataEntity();
            // 分录唯一字段赋值
            generateEntryUniqueFieldValue(obj);
            // An entity not loaded from the database is being created by this submit.
            boolean isNewData = !obj.getDataEntityState().getFromDatabase();
            if (isNewData && isTreeType()) {
                // The base per-entity preparation runs only for new tree nodes, and only after
                // entry unique values have been filled.
                super.beforeExecuteOperationTransaction(e, entity);
            }
            //表头维度，管控组织组织和分配组织赋值
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "createorg");
            Long adminOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "org");
            // Org is forced to createorg whenever it is 0 or different. For example, with
            // createorg 100, an org of 0 or 200 becomes 100, and an org of 100 is left as it is.
            if (adminOrgId == 0 || !adminOrgId.equals(createOrgId)) {
                obj.set("org_id", createOrgId);
            }
            if (isNewData && isTreeType()) {
                // A new tree node inherits its parent's control strategy. This runs after org has
                // been set.
                setCtrlStrategy(obj);
            }
        }
        // Runs once, after every valid entity has been prepared.
        beforeDataSave(e);
    }

    @Override
    protected void collectData(DynamicObject data) {
        // Only entities that already exist are recorded as updates. New ones are left out of
        // updatePks.
        if (data.getDataEntityState().getFromDatabase()) {
            updatePks.add((Long) data.getPkValue());
        }
    }

    private void setCtrlStrategy(DynamicObject obj) {
        Object value = obj.get("parent");
        // A root node has no parent, so it keeps its own strategy.
        if (null == value) {
            return;
        }
        DynamicObject parent = (DynamicObject) value;
        String parentStrategy = parent.getString("ctrlstrategy");
        String objStrategy = obj.getString("ctrlstrategy");
        // The value is overwritten only when it differs from the parent's.
        if (!parentStrategy.equals(objStrategy)) {
            obj.set("ctrlstrategy", parentStrategy);
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null && dataEntities.length > 0) {
            // Under the new model only use-org relations are written. Otherwise the submit handler
            // runs first, then each entity's creating org is sorted into the global or non-global
            // share set for refreshCache.
            if (isNewModel()) {
                writeUseOrgRel(dataEntities);
            } else {
                BaseDataServiceHelper.baseDataSubmitHandler(dataEntities);
                Set<Long> globalDataCreateOrgIds = new HashSet<>(dataEntities.length);
                Set<Long> unGlobalDataCreateOrgIds = new HashSet<>(dataEntities.length);
                Arrays.stream(dataEntities).forEach(r -> collectShareInfo(r, globalDataCreateOrgIds, unGlobalDataCreateOrgIds));
                refreshCache(globalDataCreateOrgIds, unGlobalDataCreateOrgIds);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // Sync runs only when an entity array is present, but event subscription is always
        // triggered.
        if (objs != null) {
            executeDataSync(e);
        }
        triggerEventSubscribe();
    }

    /**
     * 基础资料提交校验器
     */
    private static class BaseDataSubmitValidator extends BaseDataSaveValidator {

        private BaseDataSubmitValidator(AbstractBaseDataOpServicePlugin plugin, String entity) {
            super(plugin, entity);
        }

        @Override
        public void validate() {
            if (null == dataEntities || dataEntities.length == 0) {
                return;
            }
            // Validation is skipped for entities without base-data control or without a control
            // view.
            if (Boolean.FALSE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityKey))
                    || null == BaseDataServiceHelper.getCtrlview(entityKey)) {
                return;
            }
            try {
                //添加校验开关
                boolean isCheckFieldRule = Boolean.parseBoolean(this.getOption().getVariableValue(
                        "bos_bd_check_field_rule", Boolean.TRUE.toString()));
                if(isCheckFieldRule && plugin.isEntryFieldRuleEnable()) {
                    String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(this.getEntityKey());
                    Map<Object, DynamicObject> dbDataMap = getDbDataMap(masterIdPropName);
                    this.cuValidateOnOtherSaveType(dbDataMap, masterIdPropName);
                }
            } catch (Exception e) {
                // Every failure in the block is logged and replaced with one generic message,
                // including business exceptions thrown by the rule check.
                LOGGER.error("提交校验发生异常...", e);
                throw new KDBizException(ResManager.loadKDString("提交数据失败，请联系管理员。",
                        "BaseDataSubmitPlugin_0", "bos-bd-formplugin", new Object[0]));
            }
        }

        /**
         * 提交时不校验表头字段不可修改规则
         */
        @Override
        protected String headUnModifyVerification(DynamicObject obj, DynamicObject objFromDb, BaseDataFieldRuleDTO rule) {
            // Returning null reports no violation, so changes to head fields always pass on
            // submit.
            return null;
        }

    }

}
