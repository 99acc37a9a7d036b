/*
 * Handles saves of base-data control-field configuration records and keeps the related master-data
 * control strategies in line with them. Before the transaction, the save is cancelled when any
 * record's field code is "number". After the transaction, every configuration row for each
 * saved record's base data is reloaded. Each bd_bdctrlstrtgy bound to that base data then has its
 * field-strategy sub-entries reconciled: rules for fields that are no longer configured are
 * removed, and configured fields that have no rule are appended. Only strategies that actually
 * changed are saved, all in one batch call.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @Description 主数据控制字段配置保存插件
 */
public class CtrlStrtgyFieldCfgSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * Resource project used when loading localized messages for this plugin.
     */
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    private static final String ENTITY_CTRLSTGYFIELDCFG = "bd_ctrlstgyfieldcfg";
    private static final String PROP_SEQ = "seq";
    private static final String PROP_FIELDNUMBER = "fieldnumber";
    private static final String PROP_ISALLOWSHARE = "isallowshare";
    private static final String PROP_ISALLOWUPDATE = "isallowupdate";

    /**
     * Rules live two levels down: strategy, then the entryentity rows (only the first row is
     * used), then that row's subentry_fieldstrtgy collection.
     */
    private static final String ENTITY_DETAIL = "entryentity";
    private static final String ENTITY_RULE = "subentry_fieldstrtgy";

    /**
     * Flags written into rule rows as text rather than as booleans.
     */
    private static final String NO = "0";
    private static final String YES = "1";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads basedata.number with the saved entities so the after-transaction step can read the
        // base-data number from them.
        fieldKeys.add("basedata.number");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length == 0) {
            return;
        }

        // Every data entity in the batch is inspected.
        for (DynamicObject obj : objs) {
            String number = obj.getString("number");//字段编码
            if ("number".equals(number)) {
                e.setCancelMessage(
                        ResManager.loadKDString("不能添加编码为“number”的字段。", "CtrlStrtgyFieldCfgSavePlugin_0", SYSTEM_TYPE));
                // Cancelling here stops the whole operation before its transaction starts.
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * @Description 保存后，将该基础资料的控制字段配置同步到其主数据控制策略的字段策略分录中
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length == 0) {
            return;
        }

        // 第一步、查询保存时保存的数据
        Set<String> entityIds = new HashSet<>(objs.length);
        for (DynamicObject obj : objs) {
            entityIds.add(obj.getString("basedata.number"));
        }
        for (String entityId : entityIds) {
            String selectProperties = "name ,number ,isallowshare ,isallowupdate";
            // Queries all configuration rows for this base data, not just the rows being saved, so the
            // set reflects everything persisted after this save.
            QFilter[] filters = {new QFilter("basedata", "=", entityId)};
            DynamicObject[] initFields = BusinessDataServiceHelper.load(ENTITY_CTRLSTGYFIELDCFG, selectProperties, filters);

            // When no configuration rows remain, no strategy is touched and existing rules stay as
            // they are.
            if (initFields != null && initFields.length != 0) {
                // 第二步、查询出该实体下所有主数据控制策略。修改其分录-同步策略
                Set<String> initFieldSet = new HashSet<>(initFields.length);
                for (DynamicObject field : initFields) {
                    initFieldSet.add(field.getString("number"));
                }
                // 根据主数据视图查询主数据控制策略
                List<Object> pkArray = new ArrayList<>(16);
                // The cached load is used only to collect primary keys; the full objects, including
                // their entry collections, are loaded at the next step through the complete entity
                // type.
                Map<Object, DynamicObject> bdCtrlStrtgyMap = BusinessDataServiceHelper.loadFromCache("bd_bdctrlstrtgy", "id"
                        , new QFilter[]{new QFilter("basedataview.basedata", "=", entityId)});
                for (DynamicObject bdCtrlStrtgy : bdCtrlStrtgyMap.values()) {
                    pkArray.add(bdCtrlStrtgy.getPkValue());
                }
                List<DynamicObject> needUpdateCtrlStrtgys = new ArrayList<>(bdCtrlStrtgyMap.size());
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bdctrlstrtgy");
                DynamicObject[] bdctrlstrtgys = BusinessDataServiceHelper.load(pkArray.toArray(), dt);

                //遍历主数据控制策略，更新策略分录
                for (DynamicObject bdctrlstrtgy : bdctrlstrtgys) {
                    boolean isNeedUpdate = false;

                    // Strategies with no entry rows, or whose first entry row has no rules, are
                    // skipped entirely, so no new rules are appended to them either.
                    DynamicObjectCollection detailList = bdctrlstrtgy.getDynamicObjectCollection(ENTITY_DETAIL);
                    if (!CollectionUtils.isEmpty(detailList)) {
                        DynamicObject detailStratege = detailList.get(0);
                        DynamicObjectCollection ruleList = detailStratege.getDynamicObjectCollection(ENTITY_RULE);
                        if (!CollectionUtils.isEmpty(ruleList)) {
                            // 现有分录行数，作为新增行序号的起点
                            int seq = ruleList.size();
                            Set<String> fieldSet = new HashSet<>(ruleList.size());

                            // 字段配置中已不存在的字段要删除
                            Iterator<DynamicObject> fieldRuleIterator = ruleList.iterator();
                            while (fieldRuleIterator.hasNext()) {
                                DynamicObject fieldRule = fieldRuleIterator.next();
                                String fieldNumber = fieldRule.getString("fieldnumber");
                                //如果配置的字段未保存，则删除
                                if (!initFieldSet.contains(fieldNumber)) {
                                    fieldRuleIterator.remove();
                                    isNeedUpdate = true;
                                } else {
                                    // Collects the field codes of the rules that are kept, so the next
                                    // loop appends only the configured fields that have no rule yet.
                                    fieldSet.add(fieldNumber);
                                }
                            }

                            // 初始化新字段规则附加
                            for (DynamicObject initField : initFields) {
                                String fieldNumber = initField.getString("number");
                                String allowShare = initField.getString("isallowshare");
                                String allowUpdate = initField.getString("isallowupdate");
                                //配置的字段在策略分录中不存在，则添加
                                if (!fieldSet.contains(fieldNumber)) {
                                    // The new row is built from the rule collection's own type so it
                                    // has the same properties as the existing rows.
                                    DynamicObject filedRule = new DynamicObject(ruleList.getDynamicObjectType());
                                    seq++;
                                    filedRule.set(PROP_SEQ, seq);
                                    filedRule.set(PROP_FIELDNUMBER, fieldNumber);
                                    // Boolean.parseBoolean is true only for the text "true", ignoring
                                    // case; any other text, including null, gives "0".
                                    filedRule.set(PROP_ISALLOWSHARE, Boolean.parseBoolean(allowShare) ? YES : NO);
                                    filedRule.set(PROP_ISALLOWUPDATE, Boolean.parseBoolean(allowUpdate) ? YES : NO);
                                    ruleList.add(filedRule);
                                    isNeedUpdate = true;
                                }
                            }
                            // A strategy is saved only if at least one rule was removed or added.
                            if (isNeedUpdate) {
                                needUpdateCtrlStrtgys.add(bdctrlstrtgy);
                            }
                        }
                    }
                }
                // 第三步、保存
                if (needUpdateCtrlStrtgys.size() > 0) {
                    // All changed strategies are saved together in one call.
                    SaveServiceHelper.save(needUpdateCtrlStrtgys.toArray(new DynamicObject[0]));
                }
            }
        }
    }
}
