/*
 * Server-side operation plugin base for master-data entities. It runs across the phases of a save.
 * Before the transaction it re-resolves a record's parent for its using org and may individualize
 * a leaf parent. When the transaction begins it fills master ids and, for the new model, bitindex
 * and source fields. It can register use-org relations and refresh the control cache. Before
 * saving it compares stored master records with the database under each create org's field rule
 * and records forbidden changes in instance maps; after the operation executeDataSync reads those
 * maps and pushes the recorded head and entry changes into every individualized copy sharing the
 * master id, then saves the changed copies.
 */
package kd.bos.form.plugin.bdctrl.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.service.internal.IndividualizeAdapter;
import kd.bos.bd.ext.IBaseDataSynExtService;
import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 基础资料操作服务端插件抽象类
 *
 */
public abstract class AbstractBaseDataOpServicePlugin extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataOpServicePlugin.class);

    /**
     * 叶子节点ID集合
     */
    private final List<Object> leafDataIds = new ArrayList<>(10);

    /**
     * 修改数据id集合
     */
    protected Set<Long> updatePks = new HashSet<>(16);

    /**
     * 新增数据id集合
     */
    protected Set<Long> addPks = Collections.emptySet();

    /**
     * bitindex=0的数据id集合
     */
    private final Set<Long> bitMissPks = new HashSet<>(0);

    /**
     * 分录唯一标识字段定义
     */
    private Map<String, String> entry2UniqueMap = null;

    /**
     * 是否非自定义实体
     */
    private Boolean noneCustomEntity;

    /**
     * 是否新模型
     */
    private Boolean newModel;

    /**
     * 是否为树模型
     */
    private Boolean treeType;

    /**
     * Filled lazily by getMasterIdPropName from the entity name; null means it has not been looked
     * up yet.
     */
    private String masterIdPropName;

    /**
     * Entry name added to nameVersionProps when a record's option-named head property has changed,
     * so synEntryProperties recopies that entry wholesale.
     */
    private static final String NAME_VERSION_ENTRY = "name$version";

    /**
     * 执行操作事务前，处理上级资料
     *
     * @param e 操作参数
     */
    protected void beforeExecuteOperationTransaction(BeforeOperationArgs e, ExtendedDataEntity entity) {
        String entityNumber = billEntityType.getName();
        DynamicObject obj = entity.getDataEntity();
        // A zero parent id means the record has no parent, so there is nothing to resolve and none
        // of the later steps run.
        Long parentId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "parent");
        if (parentId == 0) {
            return;
        }
        // Entities with versioning enabled skip all parent handling.
        if (BaseDataBusinessServiceUtils.isEnableVersion(entityNumber)) {
            return;
        }
        Long useOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "useorg");
        // The filter limits base data to what useOrgId may use; without a filter the parent cannot
        // be re-resolved, so handling stops.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, useOrgId);
        if (null == baseDataFilter) {
            return;
        }
        // restoreParentData may swap obj's parent for a same-number record usable by useOrgId, or
        // cancel e when none exists; the cancel check must follow it because parent is then only
        // the originally loaded record.
        DynamicObject parent = restoreParentData(obj, parentId, e, baseDataFilter);
        if (e.isCancel()) {
            return;
        }
        // A disabled parent blocks only new records; disableParent returns true after setting the
        // cancel message.
        if (disableParent(e, parent, obj)) {
            return;
        }
        // Parents that are leaves now are remembered so triggerEventSubscribe can later report
        // those that became non-leaf once the child was saved.
        boolean isLeaf = parent.getBoolean("isleaf");
        if (isLeaf) {
            leafDataIds.add(parent.getPkValue());
        }
        String parentStrategy = parent.getString("ctrlstrategy");
        // Only a leaf parent whose strategy is not "5" goes on; in every other case the parent is
        // left as loaded.
        if (!isLeaf || "5".equals(parentStrategy)) {
            return;
        }
        // The child's use org is written onto the parent before handleModify, so the modified
        // parent re-attached to obj carries that org.
        parent.set("useorg", useOrgId);
        Long parentCreateOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(parent, "createorg");
        // Individualization happens only when the parent was created by another org than the
        // child's use org; a zero create org skips it. Example: parent createorg 100 and child
        // useorg 200 goes on, createorg 200 stops here.
        if (parentCreateOrgId != 0L && !parentCreateOrgId.equals(useOrgId)) {
            // Entities flagged as non-custom cannot be individualized, so the whole operation is
            // cancelled with a message instead.
            if (isNoneCustomEntity()) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("资料类型不允许个性化。", "AbstractBaseDataOpServicePlugin_1", "bos-bd-formplugin"));
                return;
            }
            // The deep clone keeps the parent's values from before handleModify changes them; its
            // id is reset to parentId so exception data saved below refers to the original record.
            CloneUtils cloneUtils = new CloneUtils(true, true);
            DynamicObject oldParent = (DynamicObject) cloneUtils.clone(parent);
            oldParent.set("id", parentId);
            BaseDataServiceHelper.handleModify(parent);
            obj.set("parent", parent);
            // 非新模型时，为使用组织的所有下级组织保存上级资料的例外数据
            if ("6".equals(parentStrategy) && !isNewModel()) {
                List<Long> orgIds = new ArrayList<>();
                orgIds.add(useOrgId);
                String ctrlStgyView = BaseDataServiceHelper.getCtrlStgyViewSchema(obj.getDataEntityType().toString());
                // Subordinates are resolved in the control-strategy view schema, whose value is
                // parsed with Long.parseLong and so must be numeric.
                List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong(ctrlStgyView), orgIds,
                    false);
                if (!CollectionUtils.isEmpty(subOrgIds)) {
                    // Exception data is saved only when the use org actually has subordinate orgs.
                    BaseDataServiceHelper.saveBaseDataExc(oldParent, parentId, parentCreateOrgId, subOrgIds);
                }
            }
        }
    }

    /**
     * Records already loaded from the database always pass; only new records are refused under a
     * disabled parent. A parent type without an enable property is never treated as disabled.
     */
    private boolean disableParent(BeforeOperationArgs e, DynamicObject parent, DynamicObject obj) {
        boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
        if (fromDatabase) {
            return false;
        }
        if (existProp(parent, "enable") && !parent.getBoolean("enable")) {
            e.setCancel(true);
            String msg = ResManager.loadKDString("上级%1$s：该数据被禁用，请先启用再新增下级明细。", "AbstractBaseDataOpServicePlugin_2",
                    "bos-bd-formplugin");
            e.setCancelMessage(String.format(msg, parent.getString("number")));
            return true;
        }
        return false;
    }

    /**
     * Loads the stored parent by id, then, when obj carries a parent value, re-resolves it by
     * number under baseDataFilter. A null result cancels e but still returns the loaded parent, so
     * callers must check e.isCancel() before using it.
     */
    protected DynamicObject restoreParentData(DynamicObject obj, Long parentId, BeforeOperationArgs e,
                                              QFilter baseDataFilter) {
        String entityNumber = billEntityType.getName();
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityNumber);
        if (null != obj.get("parent")) {
            DynamicObject newParent = this.restoreParentData(obj, entityNumber, baseDataFilter, parentId, parent);
            if (null != newParent) {
                parent = newParent;
            } else { // 按使用组织查不到同编码的上级资料，中断操作
                cancelOP(e);
            }
        }
        return parent;
    }

    /**
     * Cancel path used when the create org cannot use the entered parent; protected so subclasses
     * can replace the message or behaviour.
     */
    protected void cancelOP(BeforeOperationArgs e) {
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("创建组织无权使用录入的上级资料，不能给该上级资料添加下级。",
                "AbstractBaseDataOpServicePlugin_0", "bos-bd-formplugin"));
    }

    private DynamicObject restoreParentData(DynamicObject obj, String entityNumber, QFilter baseDataFilter,
                                            Long parentId, DynamicObject oldParent) {
        // Looks for a record with the stored parent's number among the data visible through
        // baseDataFilter; loadSingle may find nothing, which the next overload turns into a null
        // result.
        String number = oldParent.getString("number");
        QFilter[] filters = {baseDataFilter, new QFilter("number", "=", number)};
        DynamicObject newParent = BusinessDataServiceHelper.loadSingle(entityNumber, filters);
        return this.restoreParentData(obj, newParent, parentId, oldParent);
    }

    /**
     * Returns null when nothing visible was found. Otherwise obj's ctrlstrategy is first aligned
     * to the found record; if the found id equals parentId the originally loaded parent is kept,
     * else obj's parent is replaced by the found record.
     */
    protected DynamicObject restoreParentData(DynamicObject obj, DynamicObject newParent, Long parentId,
                                              DynamicObject oldParent) {
        if (null == newParent) {
            return null;
        }
        // 控制策略与上级保持一致
        setCtrlStrategy(newParent, obj);
        Long newParenId = newParent.getLong("id");
        if (parentId.equals(newParenId)) { // 上级资料未变，直接使用当前上级资料
            return oldParent;
        }
        // 上级资料已变，使用按使用组织查到的上级资料
        if (!oldParent.getPkValue().equals(newParent.getPkValue())) {
            obj.set("parent", newParent);
        }
        return newParent;
    }

    /**
     * Copies the parent's strategy onto obj only when the two strings differ, so an equal strategy
     * leaves obj's dirty state untouched.
     */
    private void setCtrlStrategy(DynamicObject parent, DynamicObject obj) {
        String parentStrategy = parent.getString("ctrlstrategy");
        String objStrategy = obj.getString("ctrlstrategy");
        if (!parentStrategy.equals(objStrategy)) {
            obj.set("ctrlstrategy", parentStrategy);
        }
    }

    /**
     * 叶子节点变为非叶子节点时，触发事件订阅
     */
    protected void triggerEventSubscribe() {
        // Runs only for tree entities with recorded leaf parents. The query keeps those ids whose
        // stored isleaf is now false, i.e. parents that gained a child; e.g. leafDataIds [10, 11]
        // with only 10 now non-leaf sends [10].
        if (leafDataIds.isEmpty() || !isTreeType()) {
            return;
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", leafDataIds),
                new QFilter("isleaf", "=", Boolean.FALSE)};
        List<Object> dataIds = new ArrayList<>(leafDataIds.size());
        // try-with-resources closes the DataSet after all matching ids are copied into dataIds.
        try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), billEntityType.getName(), "id", filters)) {
            ds.forEach(row -> dataIds.add(row.get("id")));
        }
        if (dataIds.isEmpty()) {
            return;
        }
        // Event failures are logged and swallowed, so a notification error never propagates out of
        // this method.
        try {
            Map<String, Object> eventParam = new HashMap<>(2);
            eventParam.put("dataIds", dataIds);
            eventParam.put("entity", billEntityType.getName());
            EventServiceHelper.triggerEventSubscribe("bd.changeToNonLeafEvent", SerializationUtils.toJsonString(eventParam));
        } catch (Exception ex) {
            LOGGER.error("叶子节点自动变更为非叶子节点时，发送事件通知发生异常。", ex);
        }
    }

    /**
     * Looked up once per plugin instance and cached in the Boolean field; null marks not yet
     * loaded.
     */
    protected boolean isNewModel() {
        if (null == newModel) {
            newModel = BaseDataCommonService.isNewModel(billEntityType.getName());
        }
        return newModel;
    }

    /**
     * Same lazy pattern as isNewModel; the name is read once per instance and reused by every
     * later step.
     */
    private String getMasterIdPropName() {
        if (null == masterIdPropName) {
            masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(billEntityType.getName());
        }
        return masterIdPropName;
    }

    /**
     * Checks the entity type's property collection by name; a missing type or any exception during
     * lookup yields false, with the exception logged.
     */
    protected static boolean existProp(DynamicObject obj, String prop) {
        try {
            IDataEntityType dt = obj.getDataEntityType();
            if (null == dt) {
                return false;
            }
            IDataEntityProperty property = dt.getProperties().get(prop);
            return null != property;
        } catch (Exception e) {
            LOGGER.error(prop + "属性不存在.", e);
            return false;
        }
    }

    /**
     * 操作事务开始后事件，生成主数据id，以及新模型的bitindex和来源数据字段值
     *
     * @param e 操作事务参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The base implementation runs before any field is filled.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        // Unless the master id property is named "masterid", each record whose master id is still
        // 0 gets its own id, making it its own master; records that already have a master id keep
        // it.
        String masterIdProp = getMasterIdPropName();
        for (DynamicObject obj : dataEntities) {
            if (!"masterid".equals(masterIdProp)) {
                Long id = obj.getLong("id");
                if (0L == obj.getLong(masterIdProp)) {
                    obj.set(masterIdProp, id);
                }
            }
        }
        // bitindex and source fields are generated only after master ids are set, since generation
        // is based on the filled packets.
        generateBaseDataBitIndexAndSourceId(dataEntities);
    }

    /**
     * 生成分录唯一标识字段值，取分录主键值写入
     *
     * @param data 数据包
     */
    protected void generateEntryUniqueFieldValue(DynamicObject data) {
        // Loads the config lazily; an empty config means no entry has a unique field and nothing
        // is written.
        getEntryUniqueFieldConfig();
        if (CollectionUtils.isEmpty(entry2UniqueMap)) {
            return;
        }
        // Every collection property of the record is visited; a value that is not a
        // DynamicObjectCollection is treated as an empty collection.
        List<ICollectionProperty> properties = data.getDataEntityType().getProperties().getCollectionProperties(true);
        for (ICollectionProperty property : properties) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            if (property.getValue(data) instanceof DynamicObjectCollection) {
                entries = (DynamicObjectCollection) property.getValue(data);
            }
            // Only EntryProp collections are processed. For an entry with a configured unique
            // field, rows not from the database get the field set to their primary key and every
            // row recurses so nested sub-entries are covered; stored rows keep their existing
            // unique value.
            if (!entries.isEmpty() && property instanceof EntryProp) {
                String uniqueProp = entry2UniqueMap.get(property.getName());
                if (null != uniqueProp) {
                    entries.forEach(en -> {
                        if (!en.getDataEntityState().getFromDatabase()) {
                            setEntryUniqueFieldValue(en, uniqueProp);
                        }
                        generateEntryUniqueFieldValue(en);
                    });
                    continue;
                }
                entries.forEach(this::generateEntryUniqueFieldValue);
            }
        }
    }

    /**
     * Rows lacking the unique property are skipped. A missing primary key (0 for long keys, blank
     * for string keys) is generated first, so the unique field always ends up equal to the row's
     * own pk; e.g. a new row with id 0 gets generated id X and unique X.
     */
    private void setEntryUniqueFieldValue(DynamicObject en, String entryUniqueKey) {
        if (existProp(en, entryUniqueKey)) {
            Object pk = en.get("id");
            ISimpleProperty primaryKey = en.getDataEntityType().getPrimaryKey();
            // 主键未生成时先生成主键
            if (primaryKey instanceof LongProp) {
                if (0L == (Long) pk) {
                    pk = ID.genLongId();
                    en.set("id", pk);
                }
            } else if (StringUtils.isBlank(pk)) {
                pk = ID.genStringId();
                en.set("id", pk);
            }
            en.set(entryUniqueKey, pk);
        }
    }

    /**
     * 分录唯一标识字段定义
     *
     * @return 分录-》分录唯一标识字段键值对
     */
    public Map<String, String> getEntryUniqueFieldConfig() {
        // Null means not loaded yet; the loaded map is reused for the rest of the operation and by
        // every caller in this class.
        if (null == entry2UniqueMap) {
            entry2UniqueMap = new CtrlStrategyConfigService().getEntryUniqueFieldConfig(this.billEntityType.getName());
        }
        return entry2UniqueMap;
    }


    /**
     * 生成数据的bitindex和复制来源数据id：新模型只适用
     *
     * @param dataEntities 数据包
     */
    private void generateBaseDataBitIndexAndSourceId(DynamicObject[] dataEntities) {
        // Old models lack bitindex, so the method does nothing for them or for empty input.
        if (!isNewModel() || null == dataEntities || 0 == dataEntities.length) { // 老模型没有bitindex字段
            return;
        }
        List<DynamicObject> dataList = new ArrayList<>(dataEntities.length);
        Map<Long, DynamicObject> pkData = new HashMap<>(16);
        for (DynamicObject data : dataEntities) {
            // New records have bitindex and srcindex reset to 0 so generation starts fresh, even
            // when values were copied in from another record.
            if (!data.getDataEntityState().getFromDatabase()) {
                dataList.add(data);
                if (existProp(data, "bitindex") && 0 != data.getInt("bitindex")) {
                    data.set("bitindex", 0);
                }
                if (existProp(data, "srcindex") && 0 != data.getInt("srcindex")) {
                    data.set("srcindex", 0);
                }
            } else if (existProp(data, "bitindex") && 0 == data.getInt("bitindex")) {
                pkData.put((Long) data.getPkValue(), data);
            }
        }
        if (!pkData.isEmpty()) {
            String midFieldName = BaseDataServiceHelper.getMasterIdFieldName(this.billEntityType.getName());
            // Only master rows (id equal to the master id column) among those pks are read. Rows
            // stored with bitindex 0 are queued for regeneration and noted in bitMissPks; others
            // have stored bitindex, srcindex and sourcedata copied back into the packet.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.billEntityType.getName(),
                "id, bitindex, srcindex, sourcedata", new QFilter[]{new QFilter("id", "in", pkData.keySet()), QFilter.sqlExpress("id", "=", midFieldName)}, "", -1)) {
                ds.forEach(r -> {
                    Long id = r.getLong("id");
                    Integer bitIndex = r.getInteger("bitindex");
                    DynamicObject data1 = pkData.get(id);
                    if (0 == bitIndex) { // 库中bitindex也为0的，需要重新生成
                        bitMissPks.add(id);
                        dataList.add(data1);
                    } else {
                        data1.set("bitindex", bitIndex);
                        if (existProp(data1, "srcindex")) {
                            data1.set("srcindex", r.getInteger("srcindex"));
                        }
                        if (existProp(data1, "sourcedata")) {
                            data1.set("sourcedata", r.getLong("sourcedata"));
                        }
                    }
                });
            } catch (Exception ex) {
                LOGGER.error("更新数据时，查询数据包中的index为0的数据失败.", ex);
            }
        }
        // New records and repaired stored records are generated together in one call.
        if (!dataList.isEmpty()) {
            new BaseDataCommonService().generateBaseDataBitIndexAndSourceId(dataList.toArray(new DynamicObject[0]),
                    this.billEntityType.getName());
        }
    }

    /**
     * 写入新增数据的使用组织关系并刷新缓存
     *
     * @param dataEntities 基础资料数据包
     */
    protected void writeUseOrgRel(DynamicObject[] dataEntities) {
        // addPks is rebuilt on every call. An id not in updatePks counts as new: it is sent,
        // recorded in addPks and counted for share info. An updated id is resent only when
        // bitMissPks marks it repaired, without share info. Example: ids {1,2,3}, updatePks {2,3},
        // bitMissPks {3} sends [1,3] with addPks {1}.
        addPks = new HashSet<>(16);
        List<DynamicObject> newDataEntities = new ArrayList<>(dataEntities.length);
        Set<Long> globalDataCreateOrgIds = new HashSet<>(dataEntities.length);
        Set<Long> unGlobalDataCreateOrgIds = new HashSet<>(dataEntities.length);
        for (DynamicObject obj : dataEntities) {
            Long id = obj.getLong("id");
            if (!updatePks.contains(id)) {
                newDataEntities.add(obj);
                addPks.add(id);
                collectShareInfo(obj, globalDataCreateOrgIds, unGlobalDataCreateOrgIds);
            } else if (bitMissPks.contains(id)) {
                newDataEntities.add(obj);
                LOGGER.info("数据包中的index为0，数据缺失，补偿数据：" + id);
            }
        }
        this.writeUseOrgRel(newDataEntities, globalDataCreateOrgIds, unGlobalDataCreateOrgIds);
    }

    /**
     * 写入数据的使用组织关系并刷新缓存
     *
     * @param dataList 基础资料数据包
     */
    protected void writeUseOrgRel(List<DynamicObject> dataList) {
        // Unlike the array overload, every record in the list is sent and counted for share info,
        // with no new/updated split.
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        Set<Long> globalDataCreateOrgIds = new HashSet<>(dataList.size());
        Set<Long> unGlobalDataCreateOrgIds = new HashSet<>(dataList.size());
        for (DynamicObject dynamicObject : dataList) {
            collectShareInfo(dynamicObject, globalDataCreateOrgIds, unGlobalDataCreateOrgIds);
        }
        writeUseOrgRel(dataList, globalDataCreateOrgIds, unGlobalDataCreateOrgIds);
    }

    /**
     * 统计数据的全局、非全局下有数据的创建组织
     *
     * @param dynamicObject               基础资料数据行
     * @param globalDataCreateOrgIds      全局下存在数据的创建组织集合
     * @param unGlobalDataCreateOrgIds    非全局下存在数据的创建组织集合
     */
    protected void collectShareInfo(DynamicObject dynamicObject, Set<Long> globalDataCreateOrgIds, Set<Long> unGlobalDataCreateOrgIds) {
        // Records with create org 0 are ignored; strategy "5" puts the create org in the global
        // set, any other strategy in the non-global set.
        Long createOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(dynamicObject, "createorg");
        if (0L != createOrgId) {
            if ("5".equals(dynamicObject.getString("ctrlstrategy"))) {
                globalDataCreateOrgIds.add(createOrgId);
            } else {
                unGlobalDataCreateOrgIds.add(createOrgId);
            }
        }
    }

    /**
     * baseDataAddnewHandler runs only for a non-empty list, but the cache refresh always runs,
     * even when both org sets are empty.
     */
    private void writeUseOrgRel(List<DynamicObject> newDataEntities, Set<Long> globalDataCreateOrgIds, Set<Long> unGlobalDataCreateOrgIds) {
        if (!CollectionUtils.isEmpty(newDataEntities)) {
            BaseDataServiceHelper.baseDataAddnewHandler(newDataEntities.toArray(new DynamicObject[0]));
        }
        refreshCache(globalDataCreateOrgIds, unGlobalDataCreateOrgIds);
    }

    protected void refreshCache(Set<Long> globalDataCreateOrgIds, Set<Long> unGlobalDataCreateOrgIds) {
        String entityId = this.billEntityType.getName();
        // The has-global-share flag is cleared whenever any global create org was collected, in
        // both models.
        boolean existGlobalData = !CollectionUtils.isEmpty(globalDataCreateOrgIds);
        if (existGlobalData) {
            BaseDataCtrlCache.cleanHasGlobalShareData(entityId);
        }
        // The per-org cache updates below apply only to the old model.
        if (!isNewModel()) {
            if (existGlobalData) {
                // Only global create orgs not already cached are added; e.g. cached [1,2] and
                // collected {2,5} adds [5] and marks org 5 as having a use range.
                List<Long> allCreateOrgIds = BaseDataCtrlCache.getGlobalShareDataCreateOrg(entityId);
                List<Long> createOrgIds = globalDataCreateOrgIds.stream().filter(orgId -> !allCreateOrgIds.contains(orgId)).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(createOrgIds)) {
                    BaseDataCtrlCache.updateGlobalShareDataCreateOrg(entityId, createOrgIds);
                    createOrgIds.forEach(orgId -> BaseDataCtrlCache.updateIsHasBaseDataUseRange(entityId, orgId, Boolean.TRUE));
                }
            }
            // Every non-global create org is marked as having a use range, whether or not it
            // already was.
            if (!CollectionUtils.isEmpty(unGlobalDataCreateOrgIds)) {
                unGlobalDataCreateOrgIds.forEach(orgId -> BaseDataCtrlCache.updateIsHasBaseDataUseRange(entityId, orgId, Boolean.TRUE));
            }
        }
    }

    /**
     * Cached per instance; null marks not yet looked up.
     */
    protected boolean isTreeType() {
        if (null == treeType) {
            treeType = BaseDataCommonService.isTreeType(this.billEntityType.getName());
        }
        return treeType;
    }

    /**
     * Cached per instance; the lookup happens only when a parent needs individualizing.
     */
    private boolean isNoneCustomEntity() {
        if (null == noneCustomEntity) {
            this.noneCustomEntity = BaseDataServiceHelper.isNoneCustomEntity(billEntityType.getName());
        }
        return noneCustomEntity;
    }

    /**
     * Master pk to dirty head property names the field rule forbids updating; filled in
     * beforeDataSave and read in executeDataSync. The class itself only adds to these maps.
     */
    private final Map<Object, Set<String>> headChangedPropMap = new HashMap<>(16);
    /**
     * Master pk to a map of entry row pk to changed property names, for entry fields under rule
     * control.
     */
    private final Map<Object, Map<Object, Set<String>>> entryChangedPropMap = new HashMap<>(16);
    /**
     * Master pk to names of entries without a unique key whose content changed under a no-update
     * rule; such entries are recopied wholesale into copies.
     */
    private final Map<Object, Set<String>> nonUniquePropMap = new HashMap<>(16);
    /**
     * Master pk to unique values of rows removed from non-updatable uniquely keyed entries;
     * matching individualized rows in copies are deleted.
     */
    private final Map<Object, Set<Object>> deleteEntryMap = new HashMap<>(16);
    /**
     * Master pk to pks of rows newly added to non-updatable uniquely keyed entries; these rows are
     * cloned into copies.
     */
    private final Map<Object, Set<Object>> addEntryPks = new HashMap<>(16);
    /**
     * Field rules cached by create org id, so records sharing a create org resolve their rule
     * once.
     */
    private final Map<Long, BaseDataFieldRuleDTO> ruleMap = new HashMap<>(16);
    /**
     * Lazily loaded by isEntryFieldRuleEnable; null means not loaded.
     */
    private Boolean entryRuleEnable = null;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        // Forces loading of the org and strategy fields later steps read; unique fields only when
        // entry rule control is on, the master id always, and new-model fields only for new-model
        // entities.
        eventArgs.getFieldKeys().add("ctrlstrategy");
        eventArgs.getFieldKeys().add("org");
        eventArgs.getFieldKeys().add("createorg");
        eventArgs.getFieldKeys().add("useorg");
        eventArgs.getFieldKeys().add("srccreateorg");
        if (isEntryFieldRuleEnable()) {
            eventArgs.getFieldKeys().addAll(getEntryUniqueFieldConfig().values());
        }
        String entityId = this.billEntityType.getName();
        eventArgs.getFieldKeys().add(getMasterIdPropName());
        if (BaseDataCommonService.isNewModel(entityId)) {
            eventArgs.getFieldKeys().add("bitindex");
            eventArgs.getFieldKeys().add("srcindex");
            eventArgs.getFieldKeys().add("sourcedata");
        }
    }

    protected void beforeDataSave(BeforeOperationArgs e) {
        // Works only on records that passed validation; an empty list leaves all change maps
        // empty, so executeDataSync does nothing.
        List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
        if (CollectionUtils.isEmpty(dataEntities)) {
            return;
        }
        String entityId = billEntityType.getName();
        Object[] pks = dataEntities.stream().map(ExtendedDataEntity::getBillPkId).toArray();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        // Loading by pk gives the database state before this save, with references loaded; new
        // records simply have no entry in dbDataMap.
        DynamicObject[] load = BusinessDataServiceHelper.load(pks, type);
        BusinessDataReader.loadRefence(load, type);
        final Map<Object, DynamicObject> dbDataMap = new HashMap<>(load.length);
        Arrays.stream(load).forEach(r -> dbDataMap.put(r.getPkValue(), r));
        final String masterIdProp = getMasterIdPropName();
        // isSyncData decides whether rules come from configuration and whether entry changes are
        // collected at all.
        boolean isSyncData = BaseDataCommonService.isSyncData(entityId);
        try (EntityTraceSpan span = EntityTracer.create("AbstractBaseDataOpServicePlugin", "beforeDataSave")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                // collectData runs for every valid record before any filtering, so subclasses also
                // see new and non-master records.
                collectData(data);
                if (!data.getDataEntityState().getFromDatabase()) {
                    continue;
                }
                String strategy = data.getString("ctrlstrategy");
                boolean notAssignStrategy = !"1".equals(strategy) && !"2".equals(strategy);
                // 非分配型控制策略、非主数据直接跳过
                if (notAssignStrategy || !Objects.equals(data.get("id"), data.get(masterIdProp))) {
                    continue;
                }
                Long createOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, "createorg");
                // The rule is resolved per create org through the ruleMap cache.
                BaseDataFieldRuleDTO rule = getRule(isSyncData, entityId, createOrgId, type);
                // Head changes are collected in both modes, but unModify checks apply only when
                // syncing.
                setHeadChangedProp(data, rule, isSyncData);
                if (isSyncData) {
                    Object pk = data.getPkValue();
                    // Entry comparison needs the stored record; the result is kept only when
                    // something changed.
                    Map<Object, Set<String>> props = collectEntryChangedProps(data, rule, dbDataMap.get(pk), pk);
                    if (!props.isEmpty()) {
                        entryChangedPropMap.put(pk, props);
                    }
                }
            }
            // Trace tags and the rule dump are written only for realtime spans.
            if (span.isRealtime()) {
                span.addLocaleTag("headChangedPropMap", headChangedPropMap);
                span.addLocaleTag("entryChangedPropMap", entryChangedPropMap);
                span.addLocaleTag("nonUniquePropMap", nonUniquePropMap);
                span.addLocaleTag("rule", ruleMap);

                LOGGER.error(String.format("字段规则信息为：%s", SerializationUtils.toJsonString(ruleMap)));
            }
        }
    }

    /**
     * A cached rule wins. Without sync, a default rule built from the entity is cached. With sync,
     * the configured rule for the create org is sanitized, widened with implicit properties when
     * all fields sync, and mapped to entry properties before caching, so each org is configured
     * once.
     */
    private BaseDataFieldRuleDTO getRule(boolean isSyncData, String entity, Long orgId, MainEntityType type) {
        BaseDataFieldRuleDTO dto = ruleMap.get(orgId);
        if (null != dto) {
            return dto;
        }
        if (!isSyncData) {
            dto = new BaseDataFieldRuleDTO(entity).build();
            ruleMap.put(orgId, dto);
            return dto;
        }
        dto = new CtrlStrategyConfigService().getFieldRule(entity, orgId);
        dto.sanitizePropName();
        if (dto.isSynAllField()) {
            dto.addImplicitSynProps(entity);
        }
        dto.mappingEntryProps(type);
        ruleMap.put(orgId, dto);
        return dto;
    }

    /**
     * Hook called for every valid record in beforeDataSave before filtering; empty by default.
     */
    protected void collectData(DynamicObject data) {
    }

    /**
     * Only dirty properties with a column alias are examined. A name ending in "_id" is judged by
     * its base name but stored as is, so "x_id" uses the rule for "x". A property counts when its
     * update flag is explicitly false or, when syncing, when unModify holds; a missing flag does
     * not count.
     */
    private void setHeadChangedProp(DynamicObject data, BaseDataFieldRuleDTO rule, boolean isSyncData) {
        Map<String, Boolean> update = rule.getUpdate();
        Set<String> props = new HashSet<>(16);
        String propSuffix = "_id";
        List<IDataEntityProperty> dirtyProps = data.getDataEntityState().GetDirtyProperties();
        for (IDataEntityProperty property : dirtyProps) {
            if (StringUtils.isEmpty(property.getAlias())) {
                continue;
            }
            String name = property.getName();
            // F7使用存在名称，an$org_id 取an$org
            String tempName = name;
            if (name.endsWith(propSuffix)) {
                tempName = name.substring(0, name.lastIndexOf(propSuffix));
            }
            if (Boolean.FALSE.equals(update.get(tempName))) {
                props.add(name);
                continue;
            }
            if (isSyncData) {
                if (rule.unModify(tempName)) {
                    props.add(name);
                }
            }
        }
        if (!props.isEmpty()) {
            headChangedPropMap.put(data.getPkValue(), props);
        }
    }

    /**
     * For entries with a unique key and rule control on, stored rows are compared per row and new
     * rows tracked; for others, a wholesale change under a no-update rule goes to
     * nonUniquePropMap, else nested sub-entries are compared recursively. Results merge with
     * putAll, so an equal row pk replaces an earlier entry.
     */
    private Map<Object, Set<String>> collectEntryChangedProps(DynamicObject data, BaseDataFieldRuleDTO rule, DynamicObject dbData, Object pk) {
        Map<Object, Set<String>> props = new HashMap<>(16);
        for (ICollectionProperty prop : data.getDataEntityType().getProperties().getCollectionProperties(false)) {
            String entryName = prop.getName();
            String uniqueKey = getEntryUniqueFieldConfig().get(entryName);
            if (null != uniqueKey && isEntryFieldRuleEnable()) { // 有分录唯一键定义的
                if (prop instanceof EntryProp) {
                    // The entry counts as not updatable when its update flag is explicitly false
                    // or unModify holds for its name.
                    boolean isEntryUnModify = Boolean.FALSE.equals(rule.getUpdate().get(entryName)) || rule.unModify(entryName);
                    Map<Object, DynamicObject> originalEntries = new HashMap<>(16);
                    // getCurrEntries also fills originalEntries with stored rows and records
                    // deletions into deleteEntryMap as a side effect.
                    DynamicObjectCollection currEntries = getCurrEntries(prop, data, dbData, isEntryUnModify, pk, uniqueKey, originalEntries);
                    for (DynamicObject value : currEntries) {
                        Object entryPk = value.getPkValue();
                        // A stored row is compared only when the database copy still has a row
                        // with that pk.
                        if (value.getDataEntityState().getFromDatabase()) { // 修改的分录，则收集信息
                            DynamicObject dbEntry = originalEntries.get(entryPk);
                            if (null != dbEntry) {
                                props.putAll(collectEntryProps(value, rule, dbEntry, entryName, pk));
                            }
                        } else {
                            // New rows are tracked only for non-updatable entries, since only
                            // those are cloned into copies later.
                            if (isEntryUnModify) {
                                addEntryPks.computeIfAbsent(pk, k -> new HashSet<>(16)).add(entryPk);
                            }
                        }
                    }
                }
            } else {
                // A non-unique entry changed wholesale is recorded once and its rows are not
                // inspected further.
                if (isPropChanged(data, dbData, rule, prop)) {
                    nonUniquePropMap.computeIfAbsent(pk, k -> new HashSet<>(16)).add(entryName);
                    continue;
                }
                if (prop instanceof EntryProp) { // 收集子分录字段变更信息
                    Map<Object, DynamicObject> originalEntries = new HashMap<>(16);
                    if (prop.getValue(dbData) instanceof DynamicObjectCollection) {
                        DynamicObjectCollection originals = (DynamicObjectCollection) prop.getValue(dbData);
                        originals.forEach(o -> originalEntries.put(o.getPkValue(), o));
                    }
                    DynamicObjectCollection currEntries = new DynamicObjectCollection();
                    if (prop.getValue(data) instanceof DynamicObjectCollection) {
                        currEntries = (DynamicObjectCollection) prop.getValue(data);
                    }
                    // Sub-entry comparison happens only for rows whose type has collections and
                    // which also exist in the database copy.
                    for (DynamicObject entry : currEntries) {
                        List<ICollectionProperty> subEntryProps = entry.getDataEntityType().getProperties().getCollectionProperties(false);
                        if (!CollectionUtils.isEmpty(subEntryProps)) {
                            DynamicObject dbEntry = originalEntries.get(entry.getPkValue());
                            if (null != dbEntry) {
                                props.putAll(collectEntryChangedProps(entry, rule, dbEntry, pk));
                            }
                        }
                    }
                }
            }
        }
        return props;
    }

    /**
     * Returns the current rows and fills originalEntries with pk to stored row. A stored row
     * missing from the current rows is a deletion, recorded by unique value only for non-updatable
     * entries with a non-blank, nonzero unique. Example: stored pks 7 and 8 with uniques 7 and 8,
     * current only 7, gives {8}.
     */
    private DynamicObjectCollection getCurrEntries(ICollectionProperty prop, DynamicObject data, DynamicObject dbData, boolean isEntryUnModify, Object pk, String uniqueKey, Map<Object, DynamicObject> originalEntries) {
        Map<Object, DynamicObject> currEntries = new HashMap<>(16);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        if (prop.getValue(data) instanceof DynamicObjectCollection) {
            entries = (DynamicObjectCollection) prop.getValue(data);
            entries.forEach(e -> currEntries.put(e.getPkValue(), e));
        }
        if (prop.getValue(dbData) instanceof DynamicObjectCollection) {
            DynamicObjectCollection originals = (DynamicObjectCollection) prop.getValue(dbData);
            originals.forEach(o -> {
                Object entryPk = o.getPkValue();
                originalEntries.put(entryPk, o);
                Object unique = o.get(uniqueKey);
                if (isEntryUnModify && null == currEntries.get(entryPk) && StringUtils.isNotBlank(unique) && !Objects.equals(unique, 0L)) {
                    deleteEntryMap.computeIfAbsent(pk, k -> new HashSet<>(16)).add(unique);
                }
            });
        }
        return entries;
    }

    /**
     * Only entries whose rule forbids updating are checked. Different row counts mean changed;
     * otherwise any dirty aliased property in any current row means changed. Equal counts with
     * only unaliased dirty fields count as unchanged.
     */
    private boolean isPropChanged(DynamicObject data, DynamicObject dbData, BaseDataFieldRuleDTO rule, ICollectionProperty prop) {
        String name = prop.getName();
        Boolean allowUpdate = rule.getUpdate().get(name);
        if (Boolean.FALSE.equals(allowUpdate) || rule.unModify(name)) {
            DynamicObjectCollection currEntries = new DynamicObjectCollection();
            if (prop.getValue(data) instanceof DynamicObjectCollection) {
                currEntries = (DynamicObjectCollection) prop.getValue(data);
            }
            DynamicObjectCollection originalEntries = new DynamicObjectCollection();
            if (prop.getValue(dbData) instanceof DynamicObjectCollection) {
                originalEntries = (DynamicObjectCollection) prop.getValue(dbData);
            }
            if (currEntries.size() != originalEntries.size()) {
                return true;
            }
            for (DynamicObject item : currEntries) {
                List<IDataEntityProperty> itemProps = item.getDataEntityState().GetDirtyProperties();
                for (IDataEntityProperty property : itemProps) {
                    if (StringUtils.isNotEmpty(property.getAlias())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Dirty aliased properties of one row are kept when the field may not be updated, or when it
     * is synced and its entry may not be updated; e.g. syncable field "a" in an unModify entry is
     * kept even without its own rule. Sub-entries are then compared and merged.
     */
    private Map<Object, Set<String>> collectEntryProps(DynamicObject entry, BaseDataFieldRuleDTO rule, DynamicObject dbEntry, String entryName, Object pk) {
        Map<Object, Set<String>> props = new HashMap<>(16);
        Map<String, Boolean> update = rule.getUpdate();
        String propSuffix = "_id";
        List<IDataEntityProperty> itemProps = entry.getDataEntityState().GetDirtyProperties();
        for (IDataEntityProperty property : itemProps) {
            String name = property.getName();
            if (StringUtils.isNotEmpty(property.getAlias()) && StringUtils.isNotBlank(name)) {
                // F7使用存在名称，an$org_id 取an$org
                String tempName = name;
                if (name.endsWith(propSuffix)) {
                    tempName = name.substring(0, name.lastIndexOf(propSuffix));
                }
                // 字段不允许更新 || (所在分录不允许更新 && 字段允许同步)
                boolean fieldUnModify = Boolean.FALSE.equals(update.get(tempName)) || rule.unModify(tempName);
                boolean entryUnModify = rule.isPropEnableSyn(tempName) && rule.isEntryUnModify(entryName);
                if (fieldUnModify || entryUnModify) { // 只有字段不允许更新和 所在分录不允许更新 才处理
                    props.computeIfAbsent(entry.getPkValue(), k -> new HashSet<>(16)).add(name);
                }
            }
        }

        List<ICollectionProperty> subEntryProps = entry.getDataEntityType().getProperties().getCollectionProperties(false);
        if (!CollectionUtils.isEmpty(subEntryProps)) {
            // 收集子分录字段变更
            Map<Object, Set<String>> subProps = collectEntryChangedProps(entry, rule, dbEntry, pk);
            props.putAll(subProps);
        }
        return props;
    }

    protected void executeDataSync(AfterOperationArgs e) {
        // Nothing happens unless beforeDataSave recorded some change, or when the operation
        // carries no records.
        boolean noChange = headChangedPropMap.isEmpty() && entryChangedPropMap.isEmpty() && deleteEntryMap.isEmpty()
                && addEntryPks.isEmpty() && nonUniquePropMap.isEmpty();
        DynamicObject[] entities = e.getDataEntities();
        if (noChange || entities == null || entities.length == 0) { // 没有受控字段修改
            return;
        }
        // 名称多版本变更字段从option中获取
        Map<String, String> nameVersionPropertiesMap = new HashMap<>(0);
        // The optional variable is a JSON map from record pk string to a head property name; a
        // missing variable leaves the map empty.
        String nameVersionChangedProperties = this.getOption().getVariableValue("nameVersionChangedProperties", "");

        if (StringUtils.isNotEmpty(nameVersionChangedProperties)) {
            nameVersionPropertiesMap = (Map<String, String>) SerializationUtils.fromJsonString(nameVersionChangedProperties, Map.class);
        }

        String midPropName = getMasterIdPropName();
        List<DynamicObject> syncDataList = new ArrayList<>(10);
        // customDataMap groups non-master records by master id; without copies there is nothing to
        // sync.
        Map<Long, List<DynamicObject>> customDataMap = queryCustomData(this.billEntityType.getName(), midPropName);
        if (customDataMap.isEmpty()) {
            return;
        }
        try {
            DynamicObject[] originals = getOriginalData(e); // 当前单据修改后的数据包
            Map<String, Map<String, String>> controlledPropMap = getControlledPropMap();
            for (DynamicObject data : originals) {
                // remove ensures each master id's copies are processed at most once, even if the
                // data repeats a master.
                List<DynamicObject> customDataList = customDataMap.remove(data.getLong(midPropName));
                if (CollectionUtils.isEmpty(customDataList) || !needSync(data, midPropName)) {
                    continue;
                }
                synAssignProperties(customDataList, data, nameVersionPropertiesMap, syncDataList, controlledPropMap);
            }
            if (!syncDataList.isEmpty()) {
                // Extensions may adjust the copies before the save and see both the masters and
                // the copies.
                List<IBaseDataSynExtService> services = BaseDataBusinessServiceUtils.getExtService(this.billEntityType.getName(), IBaseDataSynExtService.class);
                services.forEach(ext -> {
                    try (EntityTraceSpan span = EntityTracer.create("AbstractBaseDataOpServicePlugin", "beforeSaveIndividualizeData")) {
                        if (span.isRealtime()) {
                            span.addLocaleTag("entityId", this.billEntityType.getName());
                            span.addLocaleTag("IBaseDataSynExtService", ext.getClass());
                        }
                        ext.beforeSaveIndividualizeData(originals, syncDataList);
                    }
                });
                SaveServiceHelper.save(syncDataList.toArray(new DynamicObject[0]));
            }
        } catch (Exception ex) {
            LOGGER.error("保存数据，同步个性化失败...", ex);
            throw new KDBizException(ResManager.loadKDString("同步个性化数据失败，请联系管理员。", "AbstractBaseDataOpServicePlugin_3", "bos-bd-formplugin"));
        }
    }

    private DynamicObject[] getOriginalData(AfterOperationArgs e) {
        // With only head changes the in-memory records are used as is; any entry-level change
        // reloads the saved records so entry rows reflect what was actually stored.
        boolean noChange = entryChangedPropMap.isEmpty() && deleteEntryMap.isEmpty()
                && addEntryPks.isEmpty() && nonUniquePropMap.isEmpty();
        DynamicObject[] entities = e.getDataEntities();
        if (noChange) { // 简单属性变更情况
            return entities;
        }
        Object[] pks = Arrays.stream(entities).map(DataEntityBase::getPkValue).toArray();
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(this.billEntityType.getName()));
    }

    private Map<Long, List<DynamicObject>> queryCustomData(String entityId, String midPropName) {
        // Collects every pk with recorded changes (repeats are harmless in the IN filter), then
        // loads all records of those master ids except the masters themselves, where id differs
        // from the master id column. Result maps master id to its copies.
        List<Object> masterIds = new ArrayList<>(headChangedPropMap.keySet());
        masterIds.addAll(entryChangedPropMap.keySet());
        masterIds.addAll(addEntryPks.keySet());
        masterIds.addAll(deleteEntryMap.keySet());
        masterIds.addAll(nonUniquePropMap.keySet());
        if (masterIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter[] filters = new QFilter[]{new QFilter(midPropName, "in", masterIds),
                QFilter.sqlExpress("id", "!=", BaseDataServiceHelper.getMasterIdFieldName(entityId))};
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityId, filters, "", -1);
        if (CollectionUtils.isEmpty(pks)) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        DynamicObject[] arr = BusinessDataServiceHelper.load(pks.toArray(),
                EntityMetadataCache.getDataEntityType(entityId));
        Arrays.stream(arr).forEach(r -> result.computeIfAbsent(r.getLong(midPropName), k -> new ArrayList<>(10)).add(r));
        return result;
    }

    /**
     * Requires strategy "1" or "2", at least one recorded change for this pk, and pk equal to the
     * record's master id, i.e. the record is a master.
     */
    private boolean needSync(DynamicObject data, String midPropName) {
        String strategy = data.getString("ctrlstrategy");
        boolean isAssignStrategy = "1".equals(strategy) || "2".equals(strategy);
        Object pk = data.getPkValue();
        boolean existFieldRule = !CollectionUtils.isEmpty(headChangedPropMap.get(pk))
                || !CollectionUtils.isEmpty(entryChangedPropMap.get(pk))
                || !CollectionUtils.isEmpty(deleteEntryMap.get(pk))
                || !CollectionUtils.isEmpty(addEntryPks.get(pk))
                || !CollectionUtils.isEmpty(nonUniquePropMap.get(pk));
        return isAssignStrategy && existFieldRule && Objects.equals(pk, data.getLong(midPropName));
    }

    private void synAssignProperties(List<DynamicObject> customDataList, DynamicObject data, Map<String, String> nameVersionPropertiesMap, List<DynamicObject> syncDataList, Map<String, Map<String, String>> controlledPropMap) {
        // For each copy a fresh SynContext tracks whether anything changed. Only head properties
        // recorded as changed are copied; entries follow, and a copy is queued for saving only if
        // something was written.
        IDataEntityType dt = data.getDataEntityType();
        Object pk = data.getPkValue();
        Set<String> headChangedProps = headChangedPropMap.get(pk);
        Set<String> nameVersionProps = new HashSet<>(0);
        // The option map is keyed by pk string, so pk.toString() must match its JSON keys.
        String nameVersionProperty = nameVersionPropertiesMap.get(pk.toString());
        BaseDataFieldRuleDTO rule = ruleMap.get(AbstractBaseDataService.getLongPropertyFromDynamicObject(data, "createorg"));
        for (DynamicObject customDataInfo : customDataList) {
            SynContext context = new SynContext(data, customDataInfo, rule, controlledPropMap, isEntryFieldRuleEnable());
            Map<String, String> controlProps = controlledPropMap.get(this.billEntityType.getName());
            for (IDataEntityProperty sp : dt.getProperties()) {
                // 只考虑字段规则收集的变更属性
                if (!CollectionUtils.isEmpty(headChangedProps) && headChangedProps.contains(sp.getName())) {
                    // When the changed property is the one named for this record, the name$version
                    // entry is queued for full recopy.
                    if (nameVersionProperty != null && nameVersionProperty.equals(sp.getName())) {
                        nameVersionProps.add(NAME_VERSION_ENTRY);
                    }
                    // Org choice: if the org property itself changed, the master's value is used;
                    // otherwise the copy's own org, unless it equals the master's, in which case 0
                    // keeps the master's reference unchanged.
                    setPropValue(data, customDataInfo, sp, dt, controlProps, context, useOrgProp -> {
                        if (headChangedProps.contains(useOrgProp)) {
                            if (existProp(context.main, useOrgProp)) {
                                return AbstractBaseDataService.getLongPropertyFromDynamicObject(context.main, useOrgProp);
                            }
                        } else if (existProp(context.curr, useOrgProp)) {
                            Long orgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(context.curr, useOrgProp);
                            if (existProp(context.main, useOrgProp)) {
                                Long mainOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(context.main, useOrgProp);
                                // 责任组织相同不需要受控处理
                                if (Objects.equals(mainOrgId, orgId)) {
                                    return 0L;
                                }
                            }
                            return orgId;
                        }
                        return 0L;
                    }, headChangedProps);
                }
            }
            synEntryProperties(dt, nameVersionProps, data, customDataInfo, context);
            if (context.isPropChang.get()) {
                syncDataList.add(customDataInfo);
            }
        }
    }

    /**
     * The property is re-resolved by name on dt; read-only or unresolvable properties are skipped
     * and do not mark a change. Without controlled properties the master value is copied directly;
     * otherwise a property with an org property is mapped to the same master-data record visible
     * to the org chosen by fun.
     */
    private void setPropValue(DynamicObject data, DynamicObject customDataInfo, IDataEntityProperty sp, IDataEntityType dt, Map<String, String> controlProps, SynContext context, Function<String, Long> fun, Set<String> changedProps) {
        RefObject<IDataEntityProperty> tempRefDpOldProp = new RefObject<>(null);
        tryGetOldProperty(sp, dt, tempRefDpOldProp);
        if (!sp.getReadOnly() && tempRefDpOldProp.argvalue != null) {
            Object value = tempRefDpOldProp.argvalue.getValue(data);
            if (CollectionUtils.isEmpty(controlProps)) { // 无责任组织的资料，不做任何处理，全字段同步
                sp.setValue(customDataInfo, value);
            } else { // 有责任组织定义的，按其他受控属性的责任组织同步基础资料受控属性
                boolean isSimpleProperty = false;
                String name = sp.getName();
                String useOrgProp = controlProps.get(name);
                String propSuffix = "_id";
                String cp = name;
                // For "x_id" without its own org mapping, the org of base property "x" is used and
                // both "x_id" and "x" are written; e.g. "an$org_id" uses the org property of
                // "an$org".
                if (name.endsWith(propSuffix) && StringUtils.isBlank(useOrgProp)) { // 简单ID属性
                    cp = name.substring(0, name.lastIndexOf(propSuffix));
                    useOrgProp = controlProps.get(cp); // 取简单属性的责任组织属性
                    isSimpleProperty = true;
                }
                if (StringUtils.isBlank(useOrgProp)) { // 没有定义使用组织的
                    sp.setValue(customDataInfo, value);
                } else { // 有使用组织定义的
                    // When both "x" and "x_id" changed, "x" is skipped here so the pair is written
                    // once, from the "_id" side.
                    boolean existSimpleProp = !isSimpleProperty && changedProps.contains(name + propSuffix);
                    if (existSimpleProp) { // F7属性与简单ID属性同时变更时，由简单ID属性处理
                        return;
                    }
                    // An org of 0 makes getRefControlBaseData return the master value unchanged.
                    Long useOrgPk = fun.apply(useOrgProp);
                    Object baseData = getRefControlBaseData(value, useOrgPk, sp, dt, cp);
                    if (isSimpleProperty) { // 简单属性：维护F7属性也维护ID属性
                        if (baseData instanceof DynamicObject) {
                            sp.setValue(customDataInfo, ((DynamicObject) baseData).getPkValue());
                            customDataInfo.set(cp, baseData);
                        } else {
                            sp.setValue(customDataInfo, baseData);
                        }
                    } else { // F7字段，同时维护存在名称的简单ID属性
                        sp.setValue(customDataInfo, baseData);
                        if (existProp(customDataInfo, name + propSuffix) && baseData instanceof DynamicObject) {
                            customDataInfo.set(name + propSuffix, ((DynamicObject) baseData).getPkValue());
                        }
                    }
                }
            }
            // Any write marks the copy for saving.
            if (!context.isPropChang.get()) {
                context.isPropChang.set(true);
            }
            return;
        }
    }

    private void synEntryProperties(IDataEntityType dt, Set<String> nameVersionProps, DynamicObject data, DynamicObject customDataInfo, SynContext context) {
        // For uniquely keyed entries under rule control, copy rows deleted on the master are
        // removed, rows added on the master are cloned in, and matching rows get changed fields
        // and recurse. Other entries are recopied wholesale for name versions or non-unique
        // changes, or else have their sub-entry fields synced.
        Map<Object, Set<String>> entryChangedProps = entryChangedPropMap.get(context.pk);
        for (ICollectionProperty entryProp : dt.getProperties().getCollectionProperties(true)) {
            String propName = entryProp.getName();
            String entryUniqueKey = this.getEntryUniqueFieldConfig().get(propName);
            if (null != entryUniqueKey && context.enableEntryFieldRuleControl) {
                boolean isEntryUnModify = Boolean.FALSE.equals(context.rule.getUpdate().get(propName)) || context.rule.unModify(propName);
                DynamicObjectCollection entries = new DynamicObjectCollection();
                Map<Object, DynamicObject> entryMap = new HashMap<>(16);
                if (entryProp.getValue(data) instanceof DynamicObjectCollection) {
                    entries = (DynamicObjectCollection) entryProp.getValue(data);
                    // Only master rows whose unique equals their own pk are indexed, and only for
                    // non-updatable entries, so entryMap stays empty for updatable ones.
                    entries.forEach(c -> {
                        Object unique = c.get(entryUniqueKey);
                        if (isEntryUnModify && StringUtils.isNotBlank(unique) && !Objects.equals(unique, 0L) && Objects.equals(unique, c.getPkValue())) {
                            entryMap.put(unique, c);
                        }
                    });
                }
                Map<Object, DynamicObject> customEntries = new HashMap<>(16);
                if (entryProp.getValue(customDataInfo) instanceof DynamicObjectCollection) {
                    DynamicObjectCollection os = (DynamicObjectCollection) entryProp.getValue(customDataInfo);
                    for (Iterator<DynamicObject> iterator = os.iterator(); iterator.hasNext(); ) {
                        DynamicObject c = iterator.next();
                        Object unique = c.get(entryUniqueKey);
                        // A copy row whose unique differs from its pk is an individualized row
                        // derived from a master row.
                        boolean isIndividualizeEntry = StringUtils.isNotBlank(unique) && !Objects.equals(unique, 0L) && !Objects.equals(c.getPkValue(), unique);
                        Set<Object> rmEntries = deleteEntryMap.get(context.pk);
                        boolean isRemove = null != rmEntries && rmEntries.contains(unique) && isIndividualizeEntry; // 个性化的才删除
                        // entryMap.remove drops matched master rows, so those left afterwards
                        // exist on the master but not in the copy. A copy row is deleted only when
                        // no master row matches, its unique was recorded as deleted, it is
                        // individualized and the entry is not updatable.
                        if (null == entryMap.remove(unique) && isRemove) { // 主表指定明细删除，且不允许更新时，即删除
                            if (isEntryUnModify) {
                                iterator.remove();
                                context.isPropChang.set(true);
                                continue;
                            }
                        }
                        // customEntries maps unique value to copy row; rows sharing a unique,
                        // blank ones included, overwrite earlier ones.
                        customEntries.put(unique, c);
                    }
                    // 主表新增的分录克隆到个性化数据
                    Set<Object> entryPks = addEntryPks.get(context.pk);
                    // Only unmatched master rows recorded as newly added are cloned; the callback
                    // sets controlled references on each clone, and its result marks the copy
                    // changed when true.
                    if (!entryMap.isEmpty() && !CollectionUtils.isEmpty(entryPks) && isEntryUnModify) {
                        List<DynamicObject> adds = entryMap.values().stream().filter(e -> entryPks.contains(e.getPkValue())).collect(Collectors.toList());
                        IndividualizeAdapter.cloneAddedEntries(entryProp, entryUniqueKey, os, adds, (src, clone) -> {
                            boolean pass = controlPropSetting(clone, src, entryProp, context);
                            if (pass) {
                                context.isPropChang.set(true);
                            }
                            return pass;
                        });
                    }
                }
                // Every master row is matched to a copy row by unique value; rows without a copy
                // are skipped by updateCustomProp, and recursion descends into nested collections
                // with the same context.
                for (DynamicObject entry : entries) {
                    DynamicObject customEntry = customEntries.get(entry.get(entryUniqueKey));
                    updateCustomProp(entry, entryUniqueKey, customEntry, entryChangedProps, context);
                    if (null != customEntry) {
                        // 递归处理
                        synEntryProperties(entry.getDataEntityType(), null, entry, customEntry, context);
                    }
                }
            } else {
                // Name-version entries and entries changed wholesale are replaced by full clones;
                // otherwise only EntryProp entries sync sub-entry fields.
                if (null != nameVersionProps && nameVersionProps.contains(propName)){
                    synEntryProperties(entryProp, dt, data, customDataInfo, context);
                } else {
                    Set<String> nonUniqueProps = nonUniquePropMap.get(context.pk);
                    if (null != nonUniqueProps && nonUniqueProps.contains(propName)) {
                        // 主表信息发生变更，整个分录重新复制
                        synEntryProperties(entryProp, dt, data, customDataInfo, context);
                    } else {
                        if (entryProp instanceof EntryProp) { // 递归处理子分录： 子分录字段变更
                            synSubEntryProperties(data, customDataInfo, entryChangedProps, context, entryProp);
                        }
                    }
                }
            }
        }
    }

    private boolean controlPropSetting(DynamicObject clone, DynamicObject src, IDataEntityProperty entryProp, SynContext context) {
        // For each controlled property (property to org property) an org is chosen with
        // getUseOrgPk; with a nonzero org and a base-data reference, the record visible to that
        // org with the same master id replaces the clone's value. Sub-entries follow recursively;
        // exceptions are logged and return false.
        try (EntityTraceSpan span = EntityTracer.create("AbstractBaseDataOpServicePlugin", "controlPropSetting")) {
            if (span.isRealtime()) {
                span.addLocaleTag("clone", clone);
                span.addLocaleTag("src", src);
                span.addLocaleTag("rule", context.rule);
                span.addLocaleTag("main", context.main);
                span.addLocaleTag("curr", context.curr);
                span.addLocaleTag("controlledPropMap", context.controlledPropMap);
            }
            String name = entryProp.getName();
            Map<String, String> controlPropMap = context.controlledPropMap.get(name);
            // With no controlled properties for this entry, only sub-entries are processed and the
            // result is true.
            if (CollectionUtils.isEmpty(controlPropMap)) {
                subEntryControlPropSetting(clone, src, context);
                if (span.isRealtime()) {
                    span.addLocaleTag("clone.after", clone);
                    span.addLocaleTag("src.after", src);
                    span.addLocaleTag("main.after", context.main);
                }
                return true;
            }
            DataEntityPropertyCollection properties = src.getDataEntityType().getProperties();
            for (Map.Entry<String, String> entry : controlPropMap.entrySet()) {
                String useOrgProp = entry.getValue();
                Long useOrgPk = getUseOrgPk(clone, src, entryProp, context, useOrgProp);
                if (Objects.equals(useOrgPk, 0L)) {
                    continue;
                }
                String controlProp = entry.getKey();
                IDataEntityProperty property = properties.get(controlProp);
                if (!(property instanceof BasedataProp)) {
                    continue;
                }
                String refEntity = ((BasedataProp) property).getBaseEntityId();
                if (StringUtils.isBlank(refEntity)) {
                    continue;
                }
                String mIdProp = BaseDataServiceHelper.getMasterIdPropName(refEntity);
                DynamicObject controlValue = getDynamicObjectValue(src.get(controlProp), refEntity, mIdProp);
                if (null == controlValue) {
                    continue;
                }
                Long mstId = AbstractBaseDataService.getLongPropertyFromDynamicObject(controlValue, mIdProp);
                if (Objects.equals(mstId, 0L)) {
                    continue;
                }
                QFilter filter = new QFilter(mIdProp, "=", mstId);
                Map<Object, DynamicObject> reValues = BaseDataServiceHelper.queryBaseDataFromCache(refEntity, useOrgPk, filter, "id");
                if (null != reValues && !reValues.isEmpty()) {
                    // If several records match, the first one returned is used.
                    clone.set(controlProp, reValues.values().iterator().next());
                }
            }
            subEntryControlPropSetting(clone, src, context);
            if (span.isRealtime()) {
                span.addLocaleTag("clone.after", clone);
                span.addLocaleTag("src.after", src);
                span.addLocaleTag("main.after", context.main);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.error("受控基础资料属性设置发生异常...", ex);
        }
        return false;
    }

    private void subEntryControlPropSetting(DynamicObject clone, DynamicObject src, SynContext context) {
        // Pairs clone rows with source rows by unique value; unmatched clone rows keep their
        // cloned values. Applies only to EntryProp collections with a unique key while rule
        // control is on.
        IDataEntityType dt = src.getDataEntityType();
        for (ICollectionProperty entryProp : dt.getProperties().getCollectionProperties(true)) {
            String name = entryProp.getName();
            String entryUniqueKey = this.getEntryUniqueFieldConfig().get(name);
            // 按分录唯一标识对应克隆行与源行
            if (entryProp instanceof EntryProp && !StringUtils.isBlank(entryUniqueKey) && context.enableEntryFieldRuleControl) {
                Map<Object, DynamicObject> srcMap = new HashMap<>(16);
                src.getDynamicObjectCollection(name).forEach(e -> srcMap.put(e.get(entryUniqueKey), e));
                DynamicObjectCollection entries = clone.getDynamicObjectCollection(name);
                for (DynamicObject entry : entries) {
                    DynamicObject o = srcMap.get(entry.get(entryUniqueKey));
                    if (null != o) {
                        controlPropSetting(entry, o, entryProp, context);
                    }
                }
            }
        }
    }

    private Long getUseOrgPk(DynamicObject clone, DynamicObject src, IDataEntityProperty prop, SynContext context, String useOrgProp) {
        // Order: a clone row with its own org property gives 0; then the copy head's org; then for
        // sub-entries the clone parent's org, the source parent's changed org, or the copy's
        // parent row found by unique value. Anything else gives 0.
        if (existProp(clone, useOrgProp)) { // 克隆行自身有责任组织字段时不处理
            return 0L;
        }
        if (existProp(context.curr, useOrgProp)) { // 基准数据对应的责任组织改变/相同的不需要受控处理
            Long orgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(context.curr, useOrgProp);
            Set<String> headProps = headChangedPropMap.get(context.pk);
            // If the head org property itself changed, the copy's value is used even when equal to
            // the master's.
            if ((null == headProps || !headProps.contains(useOrgProp)) && existProp(context.main, useOrgProp)) {
                Long mainOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(context.main, useOrgProp);
                if (Objects.equals(mainOrgId, orgId)) { // 责任组织相同不需要受控处理
                    return 0L;
                }
            }
            return orgId;
        }
        if (prop instanceof SubEntryProp) {
            Object parent = clone.getParent(); // 先取克隆行父级的责任组织
            if (parent instanceof DynamicObject && existProp((DynamicObject) parent, useOrgProp)) {
                DynamicObject p = (DynamicObject) parent;
                return AbstractBaseDataService.getLongPropertyFromDynamicObject(p, useOrgProp);
            }
            parent = src.getParent();
            IDataEntityType entityType = prop.getParent();
            String entryName = entityType.getName();
            String entryUniqueKey = this.getEntryUniqueFieldConfig().get(entryName);
            if (!(parent instanceof DynamicObject) || !(entityType instanceof EntryType) || StringUtils.isBlank(entryUniqueKey)) {
                return 0L; // 有父级且父级有唯一设置，否则不处理
            } else {
                DynamicObject p = ((DynamicObject) parent);
                Object unique = p.get(entryUniqueKey);
                if (Objects.equals(unique, 0L)) { // 父级唯一标识是0，直接不处理
                    return 0L;
                }
                Set<String> entryProps = Collections.emptySet();
                Map<Object, Set<String>> props = entryChangedPropMap.get(context.pk);
                if (!CollectionUtils.isEmpty(props)) {
                    entryProps = props.get(p.getPkValue());
                }
                // Changes on the parent row are looked up by the parent's pk within this master's
                // entry changes.
                if (null != entryProps && entryProps.contains(useOrgProp) && existProp(p, useOrgProp)) { // 父级分录的受控字段有变更，直接取父级的
                    return AbstractBaseDataService.getLongPropertyFromDynamicObject(p, useOrgProp);
                } else {
                    // 按父级唯一标识从个性化数据中查找对应分录
                    DynamicObjectCollection currEntries = context.curr.getDynamicObjectCollection(entryName);
                    for (DynamicObject currEntry : currEntries) {
                        if (Objects.equals(currEntry.get(entryUniqueKey), unique)) {
                            if (existProp(currEntry, useOrgProp)) {
                                return AbstractBaseDataService.getLongPropertyFromDynamicObject(currEntry, useOrgProp);
                            }
                        }
                    }
                }
            }
        }
        return 0L;
    }

    /**
     * Normalizes a reference to an object carrying the master id property: objects without it are
     * re-queried by pk, Long 0 gives null, a String is parsed as a long id and throws if not
     * numeric, other types give null.
     */
    private DynamicObject getDynamicObjectValue(Object value, String entity, String mIdProp) {
        if (value instanceof DynamicObject) {
            DynamicObject v = (DynamicObject) value;
            if (!existProp(v, mIdProp)) {
                v = QueryServiceHelper.queryOne(entity, mIdProp, new QFilter[]{new QFilter("id", "=", v.getPkValue())});
            }
            return v;
        } else if (value instanceof Long) {
            if (Objects.equals(value, 0L)) {
                return null;
            }
            return QueryServiceHelper.queryOne(entity, mIdProp, new QFilter[]{new QFilter("id", "=", value)});
        } else if (value instanceof String) {
            Long pk = Long.valueOf(value.toString());
            return QueryServiceHelper.queryOne(entity, mIdProp, new QFilter[]{new QFilter("id", "=", pk)});
        }
        return null;
    }

    private Object getRefControlBaseData(Object value, Long useOrgPk, IDataEntityProperty prop, IDataEntityType dt, String cp) {
        try (EntityTraceSpan span = EntityTracer.create("AbstractBaseDataOpServicePlugin", "getRefControlBaseData")) {
            if (span.isRealtime()) {
                span.addLocaleTag("value", value);
                span.addLocaleTag("useOrgPk", useOrgPk);
                span.addLocaleTag("prop", prop);
            }
            // The value is returned unchanged for null, org 0, no referenced entity, an unloadable
            // reference or master id 0; otherwise the record with that master id visible to
            // useOrgPk replaces it, and no match also keeps value.
            if (null == value || Objects.equals(useOrgPk, 0L)) {
                return value;
            }
            String refEntity = getRefEntity(prop, dt, cp);
            if (span.isRealtime()) {
                span.addLocaleTag("refEntity", refEntity);
            }
            if (StringUtils.isBlank(refEntity)) {
                return value;
            }
            String mIdProp = BaseDataServiceHelper.getMasterIdPropName(refEntity);
            DynamicObject controlValue = getDynamicObjectValue(value, refEntity, mIdProp);
            if (null == controlValue) {
                return value;
            }
            Long mstId = AbstractBaseDataService.getLongPropertyFromDynamicObject(controlValue, mIdProp);
            if (span.isRealtime()) {
                span.addLocaleTag("mstId", mstId);
            }
            if (Objects.equals(mstId, 0L)) {
                return value;
            }
            Object refValue = value;
            QFilter filter = new QFilter(mIdProp, "=", mstId);
            Map<Object, DynamicObject> reValues = BaseDataServiceHelper.queryBaseDataFromCache(refEntity, useOrgPk, filter, "id");
            if (null != reValues && !reValues.isEmpty()) {
                refValue = reValues.values().iterator().next();
            }
            if (span.isRealtime()) {
                span.addLocaleTag("refValue", refValue);
            }

            return refValue;
        }
    }

    /**
     * The property itself, or for an "_id" property its base property cp, must be a BasedataProp
     * to yield a referenced entity; otherwise null.
     */
    private String getRefEntity(IDataEntityProperty prop, IDataEntityType dt, String cp) {
        if (prop instanceof BasedataProp) {
            return ((BasedataProp) prop).getBaseEntityId();
        } else {
            IDataEntityProperty property = dt.getProperties().get(cp);
            if (property instanceof BasedataProp) {
                return ((BasedataProp) property).getBaseEntityId();
            }
        }
        return null;
    }

    /**
     * Only rows with a non-blank, nonzero unique, a matching copy row and recorded changes for
     * their pk are updated. The org comes from the copy row (master's if changed, 0 if equal),
     * then the copy head, then for sub-entries the copy parent row.
     */
    private void updateCustomProp(DynamicObject entry, String entryUniqueKey, DynamicObject customEntry, Map<Object, Set<String>> props, SynContext context) {
        Object unique = entry.get(entryUniqueKey); // 唯一字段标识有值时，查看是否有变更
        if (StringUtils.isBlank(unique) || Objects.equals(unique, 0L) || null == customEntry) {
            return;
        }
        // props is null for a record without entry changes, and then nothing is updated.
        Set<String> entryChangedProps = null == props ? Collections.emptySet() : props.get(entry.getPkValue());
        if (!CollectionUtils.isEmpty(entryChangedProps)) {
            IDataEntityType dt = entry.getDataEntityType();
            String entity = dt.getName();
            Map<String, String> controlProps = context.controlledPropMap.get(entity);
            for (IDataEntityProperty sp : dt.getProperties()) {
                if (entryChangedProps.contains(sp.getName())) {
                    setPropValue(entry, customEntry, sp, dt, controlProps, context, useOrgProp -> {
                        if (existProp(customEntry, useOrgProp)) {
                            if (entryChangedProps.contains(useOrgProp)) { // 字段变更时，以其他最新字段为准
                                return AbstractBaseDataService.getLongPropertyFromDynamicObject(entry, useOrgProp);
                            }
                            Long orgId;
                            orgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(customEntry, useOrgProp);
                            if (existProp(entry, useOrgProp)) {
                                Long mainOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(entry, useOrgProp);
                                // 责任组织相同不需要受控处理
                                if (Objects.equals(mainOrgId, orgId)) {
                                    return 0L;
                                }
                            }
                            return orgId;
                        } else if (existProp(context.curr, useOrgProp)) {
                            Long orgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(context.curr, useOrgProp);
                            Set<String> headProps = headChangedPropMap.get(context.pk);
                            if ((null == headProps || !headProps.contains(useOrgProp)) && existProp(context.main, useOrgProp)) {
                                Long mainOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(context.main, useOrgProp);
                                if (Objects.equals(orgId, mainOrgId)) { // 与主数据相同，不需要受控处理
                                    return 0L;
                                }
                            }
                            return orgId;
                        } else {
                            if (dt instanceof SubEntryType) {
                                Object customParent = customEntry.getParent();
                                if (customParent instanceof DynamicObject && existProp((DynamicObject) customParent, useOrgProp)) {
                                    Long orgId = AbstractBaseDataService.getLongPropertyFromDynamicObject((DynamicObject) customParent, useOrgProp);
                                    if (entryChangedProps.contains(useOrgProp)) { // 字段变更时，以其他最新字段为准
                                        return orgId;
                                    }
                                    Object parent = entry.getParent();
                                    if (parent instanceof DynamicObject && existProp((DynamicObject) parent, useOrgProp)) {
                                        Long mainOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject((DynamicObject) parent, useOrgProp);
                                        if (Objects.equals(orgId, mainOrgId)) { // 如果与主数据父级相同，则不需要受控处理
                                            return 0L;
                                        }
                                    }
                                    return orgId;
                                }
                            }
                        }
                        return 0L;
                    }, entryChangedProps);
                }
            }
        }
    }

    /**
     * Gathers individualized sub-entry rows of all copy rows by unique value into one map, then
     * updates, for each master row's sub-entries, the copy row with the same unique. Rows whose
     * unique is 0 or equals their own pk are not indexed.
     */
    private void synSubEntryProperties(DynamicObject data, DynamicObject customDataInfo, Map<Object, Set<String>> entryChangedProps, SynContext context, ICollectionProperty entryProp) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        if (entryProp.getValue(data) instanceof DynamicObjectCollection) {
            entries = (DynamicObjectCollection) entryProp.getValue(data);
        }
        if (entries.isEmpty()) {
            return;
        }
        DynamicObjectCollection customEntries = new DynamicObjectCollection();
        if (entryProp.getValue(customDataInfo) instanceof DynamicObjectCollection) {
            customEntries = (DynamicObjectCollection) entryProp.getValue(customDataInfo);
        }
        Map<Object, DynamicObject> customSubEntries = new HashMap<>(16);
        // The map is shared across all sub-entry properties, so a unique appearing in two
        // sub-entries resolves to the later row.
        List<ICollectionProperty> properties = entries.getDynamicObjectType().getProperties().getCollectionProperties(true);
        for (ICollectionProperty p : properties) {
            String subEntryUniqueKey = getEntryUniqueFieldConfig().get(p.getName());
            if (p instanceof SubEntryProp && null != subEntryUniqueKey && context.enableEntryFieldRuleControl) {
                customEntries.forEach(e -> {
                    DynamicObjectCollection oc = e.getDynamicObjectCollection(p.getName());
                    for (DynamicObject c : oc) {
                        Object unique = c.get(subEntryUniqueKey);
                        // 唯一标识为0或等于自身主键的不记录
                        if (StringUtils.isNotBlank(unique) && !Objects.equals(unique, 0L) && !Objects.equals(c.getPkValue(), unique)) {
                            customSubEntries.put(unique, c);
                        }
                    }
                });
            }
        }
        for (ICollectionProperty subEntryProp : properties) {
            String subEntryUniqueKey = getEntryUniqueFieldConfig().get(subEntryProp.getName());
            if (subEntryProp instanceof SubEntryProp && null != subEntryUniqueKey && context.enableEntryFieldRuleControl) {
                for (DynamicObject entry : entries) {
                    DynamicObjectCollection subEntries = new DynamicObjectCollection();
                    if (subEntryProp.getValue(entry) instanceof DynamicObjectCollection) {
                        subEntries = (DynamicObjectCollection) subEntryProp.getValue(entry);
                    }
                    subEntries.forEach(e -> {
                        DynamicObject ce = customSubEntries.get(e.get(subEntryUniqueKey));
                        updateCustomProp(e, subEntryUniqueKey, ce, entryChangedProps, context);
                    });
                }
            }
        }
    }

    /**
     * Replaces the copy's entry with clones of the master's rows. Extensions are asked first; tree
     * entries get new pks, and sub-entry parent ids are remapped from old to new pks afterwards.
     */
    private void synEntryProperties(ICollectionProperty entryProp, IDataEntityType dt, DynamicObject data, DynamicObject customDataInfo, SynContext context) {
        RefObject<IDataEntityProperty> tempRefDpOldProp = new RefObject<>(null);
        tryGetOldProperty(entryProp, dt, tempRefDpOldProp);

        if (null == tempRefDpOldProp.argvalue) {
            LOGGER.error("哦，真不幸，集合的原始对象空了。");
            return;
        }
        // 由扩展点决定是否默认覆盖
        AtomicBoolean defaultOverwrite = new AtomicBoolean(true);
        List<IBaseDataSynExtService> services = BaseDataBusinessServiceUtils.getExtService(this.billEntityType.getName(), IBaseDataSynExtService.class);
        services.forEach(e -> {
            try (EntityTraceSpan span = EntityTracer.create("AbstractBaseDataOpServicePlugin", "entrySynExt")) {
                if (span.isRealtime()) {
                    span.addLocaleTag("entityId", this.billEntityType.getName());
                    span.addLocaleTag("IBaseDataSynExtService", e.getClass());
                }
                boolean overlay = e.entrySynExt(this.billEntityType.getName(), entryProp.getName(), context.main, context.curr);
                // Results are ANDed across extensions: one false skips the default overwrite, yet
                // the copy is still marked changed.
                defaultOverwrite.set(defaultOverwrite.get() && overlay);
            }
        });
        // 扩展点已处理分录同步时，不再默认覆盖
        if (!defaultOverwrite.get()) {
            context.isPropChang.set(true);
            return;
        }
        Object entryDpValue = tempRefDpOldProp.argvalue.getValue(data);
        //获取集合属性的值
        if (entryDpValue == null) {
            return;
        }
        //集合的值类型必须支持枚举
        Iterable<?> entryDpListValue = entryDpValue instanceof Iterable ? (Iterable<?>) entryDpValue : null;
        if (entryDpListValue == null) {
            LOGGER.error("哦，真不幸，集合的属性返回值不支持枚举。");
            return;
        }
        // The local value is cleared and read back; a null read creates a new instance of the
        // property type, unless the property is read-only.
        customDataInfo.getDataStorage().setLocalValue(entryProp, null);
        Object entryDpNewValue = entryProp.getValue(customDataInfo);//为新对象创建集合属性对象

        if (entryDpNewValue == null) {
            if (entryProp.getReadOnly()) {
                LOGGER.error("哦，真不幸，集合的属性返回值为null。");
                return;
            }
            entryDpNewValue = TypesContainer.createInstance(entryProp.getPropertyType());
            entryProp.setValue(customDataInfo, entryDpNewValue);
            if (!context.isPropChang.get()) {
                context.isPropChang.set(true);
            }
        }
        List<Object> entryDpNewListValue = entryDpNewValue instanceof List ? (List<Object>) entryDpNewValue : null;
        if (entryDpNewListValue == null) {
            LOGGER.error("哦，真不幸，集合的属性返回值不支持IList。");
            return;
        }
        // Existing rows are cleared before clones are appended, so the copy ends up with exactly
        // the master's rows.
        entryDpNewListValue.clear();

        boolean isCurrLayerTree = (entryProp instanceof ITreeEntryProp);
        IDataEntityType itemType = entryProp.getItemType();

        Set<String> treeSubEntryProps = IndividualizeAdapter.getTreeSubEntryProps(itemType);
        //根据旧ID生成新ID
        Map<Object, Object> currLayerOldToNewPkMap = new HashMap<>(16);
        //tree实体的分录
        List<DynamicObject[]> rowPairs = treeSubEntryProps.isEmpty() ? null : new ArrayList<>(10);

        ISimpleProperty pkProp = itemType.getPrimaryKey();
        //对分录内容进行复制
        CloneUtils cloneUtils = new CloneUtils(true, true);
        List<DynamicObject> newValues = new ArrayList<>(10);
        for (Object item : entryDpListValue) {
            IDataEntityBase itemAsEntity = item instanceof IDataEntityBase ? (IDataEntityBase) item : null;
            // Each row is cloned with its own entity type when it has one, else with the declared
            // item type.
            IDataEntityType type = (itemAsEntity == null ? itemType : itemAsEntity.getDataEntityType());
            Object clone = cloneUtils.clone(type, item);
            entryDpNewListValue.add(clone);
            if ((clone instanceof DynamicObject)) {
                DynamicObject cloneRow = (DynamicObject) clone;
                newValues.add(cloneRow);
                setTreeEntryId(itemAsEntity, isCurrLayerTree, pkProp, cloneRow, rowPairs, currLayerOldToNewPkMap);
            }
        }
        // 调整子分录PID字段
        IndividualizeAdapter.fixClonedRowsPid(currLayerOldToNewPkMap, rowPairs, newValues, treeSubEntryProps, entryProp);
        if (!context.isPropChang.get()) {
            context.isPropChang.set(true);
        }
    }

    /**
     * Records original/clone pairs when the item type has tree sub-entries and, for a tree entry,
     * gives the clone a new pk mapped from the old one. Errors are logged and the clone keeps its
     * copied pk.
     */
    private void setTreeEntryId(final IDataEntityBase original, boolean isCurrLayerTree, ISimpleProperty pkProp,
                                DynamicObject cloneRow, List<DynamicObject[]> rowPairs,
                                Map<Object, Object> currLayerOldToNewPkMap) {
        try {
            if (original instanceof DynamicObject) {
                DynamicObject originalRow = (DynamicObject) original;
                if (null != rowPairs) {
                    rowPairs.add(new DynamicObject[]{originalRow, cloneRow});
                }
                if (isCurrLayerTree) {
                    Object newPk = this.getNewPk(pkProp);
                    if (null != newPk) {
                        cloneRow.set(pkProp.getName(), newPk);
                        currLayerOldToNewPkMap.put(original.getPkValue(), newPk);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("生成分录主键值失败.", e);
        }

    }

    /**
     * String keys get a generated string id and primitive long keys a generated long id; any other
     * type gives null, so the clone keeps its pk and no mapping is stored.
     */
    private Object getNewPk(ISimpleProperty pkProp) {
        Class<?> clazz = pkProp.getPropertyType();
        if (clazz == String.class) {
            return ID.genStringId();
        } else if (clazz == long.class) {
            return ID.genLongId();
        }
        return null;
    }

    /**
     * Resolves dp by name on dt, leaving null when either is null or the name is absent from dt.
     */
    private void tryGetOldProperty(IDataEntityProperty dp, IDataEntityType dt, RefObject<IDataEntityProperty> dpOldProperty) {
        dpOldProperty.argvalue = null;
        if (dt != null && dp != null) {
            //根据元数据按属性名重新获取属性：dp可能是其他对象的元数据
            IDataEntityType dataEntityType = dt;
            IDataEntityProperty dataEntityProperty = dp;
            dataEntityType.getProperties().tryGetValue(dataEntityProperty.getName(), dpOldProperty);

        }
    }

    /**
     * Reads entity ids from t_bd_defaultctrlstrategy, then maps, for every entity of this bill,
     * each base-data property referencing one of them and having an org property to that org
     * property's name. Any failure is logged and yields an empty map, so setPropValue then copies
     * values directly.
     */
    private Map<String, Map<String, String>> getControlledPropMap() {
        try {
            Set<String> entities = new HashSet<>(16);
            try (DataSet ds = DB.queryDataSet(AbstractBaseDataOpServicePlugin.class.getName(), DBRoute.basedata, "select fbasedataid from t_bd_defaultctrlstrategy")) {
                ds.forEach(r -> entities.add(r.getString("fbasedataid")));
            }
            Map<String, Map<String, String>> propMap = new HashMap<>(16);
            Map<String, EntityType> allEntities = this.billEntityType.getAllEntities();
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                EntityType entityType = entry.getValue();
                for (IDataEntityProperty property : entityType.getProperties()) {
                    String name = property.getName();
                    if (property instanceof BasedataProp && !StringUtils.isBlank(name)) {
                        BasedataProp prop = (BasedataProp) property;
                        String orgProp = prop.getOrgProp();
                        if (entities.contains(prop.getBaseEntityId()) && !StringUtils.isEmpty(orgProp)) {
                            propMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16)).put(name, orgProp);
                        }
                    }
                }
            }
            return propMap;
        } catch (Exception ex) {
            LOGGER.error("获取管控属性失败", ex);
        }
        return Collections.emptyMap();
    }

    /**
     * 内部用字段规则校验
     *
     * @param dataEntity 数据包
     */
    @SdkInternal
    public String innerCheck(ExtendedDataEntity dataEntity, DynamicObject dbData) {
        // Delegates to checkFieldRule with the data entity held by dataEntity.
        return checkFieldRule(dataEntity, dataEntity.getDataEntity(), dbData);
    }

    /**
     * 后端字段规则校验，默认不校验
     *
     * @param obj 数据包，可以修改值
     */
    protected String checkFieldRule(ExtendedDataEntity dataEntity, DynamicObject obj, DynamicObject dbData) {
        // Returns null by default; obj may be modified by overriding implementations.
        return null;
    }

    /**
     * 子类需要使用的判断方法
     *
     * @return 是否支持受控字段规则分录变更控制
     */
    public boolean isEntryFieldRuleEnable() {
        // Cached per instance; null marks not yet loaded.
        if (null == entryRuleEnable) {
            entryRuleEnable = new CtrlStrategyConfigService().isEnableEntryFieldRuleControl(this.billEntityType.getName());
        }
        return entryRuleEnable;
    }

    /**
     * Per-copy state for one sync pass: the master record and its pk, the copy being updated, the
     * rule of the master's create org, the controlled-property map and the entry rule flag.
     * isPropChang is the only mutable part; once true the copy is queued for saving.
     */
    private static class SynContext {
        private final AtomicBoolean isPropChang = new AtomicBoolean(false);
        private final DynamicObject main;
        private final Object pk;
        private final DynamicObject curr;
        private final BaseDataFieldRuleDTO rule;
        private final Map<String, Map<String, String>> controlledPropMap;
        private final boolean enableEntryFieldRuleControl;

        public SynContext(DynamicObject main, DynamicObject curr, BaseDataFieldRuleDTO rule, Map<String, Map<String, String>> controlledPropMap, boolean entryRuleEnable) {
            this.main = main;
            // The pk is captured once and serves as the key into every change map during the pass.
            this.pk = main.getPkValue();
            this.curr = curr;
            this.rule = rule;
            this.controlledPropMap = controlledPropMap;
            this.enableEntryFieldRuleControl = entryRuleEnable;
        }
    }

}
