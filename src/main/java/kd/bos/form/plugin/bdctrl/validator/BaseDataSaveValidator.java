/*
 * Checks base-data records before they are saved. validate first loads the stored copies once
 * through getDbDataMap, which also caches each master record's create org in mId2OrgMap. That
 * stored map is then shared by three checks, run in order: the optional field-rule check, the
 * check that the control strategy and create org did not change, and the control-unit check for
 * the org on the control view. Field rules are cached per org in fieldRuleMap, and both caches
 * live as long as this validator instance. The public checkFieldRule compares header fields first,
 * then entries recursively, and gathers the entry findings in a ValidateContext.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.plugin.bdctrl.op.AbstractBaseDataOpServicePlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 基础资料保存校验器。
 */

public class BaseDataSaveValidator extends AbstractValidator {

    /**
     * Used only when cuValidateOnPageOp cannot read a record's org; the record is logged and left
     * out of the check.
     */
    private static Log LOGGER = LogFactory.getLog(BaseDataSaveValidator.class);

    /**
     * Resource project key passed to ResManager for every message this validator builds.
     */
    private static final String SYSTEM_TYPE_BD_F = "bos-bd-formplugin";

    /**
     * Field rules keyed by the org whose rule applies. The key is 0 for records that are their own
     * master. Each rule is sanitized once and then reused for every record.
     */
    private final Map<Long, BaseDataFieldRuleDTO> fieldRuleMap = new HashMap<>(16);

    /**
     * Maps a master id to that master record's createorg. getDbDataMap fills it in bulk, and
     * checkFieldRule fills in misses one record at a time.
     */
    private final Map<Long, Long> mId2OrgMap = new HashMap<>(16);

    /**
     * Supplies innerCheck, the unique-key field per entry, and the switch that enables entry field
     * rules.
     */
    protected final AbstractBaseDataOpServicePlugin plugin;

    /**
     * Column read back from each row of the org-structure query in getCuOrgIds.
     */
    private static final String FIELD_ORG_ID = "forgid";

    public BaseDataSaveValidator(AbstractBaseDataOpServicePlugin plugin, String entity) {
        this.plugin = plugin;
        // The entity key selects the control settings, master-id property and stored data that
        // every later step looks up.
        this.setEntityKey(entity);
    }

    /**
     * 执行校验。
     */

    public void validate() {

        // Nothing to save means nothing to check, and no lookups are made.
        if (null == dataEntities || dataEntities.length == 0){
            return;
        }

        // Entities that are not under base-data control skip every check below.
        if (!BaseDataServiceHelper.checkBaseDataCtrl(entityKey)){
            return;
        }

        // The control view's primary key is the fviewid used by getCuOrgIds, so without a view no
        // check can run.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityKey);
        if (null == ctrlView){
            return;
        }

        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(getEntityKey());
        // Loaded before any check because it also prefills mId2OrgMap, which checkFieldRule reads.
        Map<Object, DynamicObject> dbDataMap = getDbDataMap(masterIdPropName);

        String checkFieldRuleKey = "bos_bd_check_field_rule";
        // A missing option counts as "true", so this runs unless the variable is set to something
        // that Boolean.parseBoolean does not read as true.
        if (Boolean.parseBoolean(getOption().getVariableValue(checkFieldRuleKey, Boolean.TRUE.toString()))){

            this.cuValidateOnOtherSaveType(dbDataMap, masterIdPropName);
        }

        // Always runs, but it returns early when the skip option is "1" or no stored copy was
        // found.
        validateFieldCannotChanged(dbDataMap);
        String personalDataKey = "isPersonalizeData";
        // Only the presence of this key chooses the page path. A value of "1" checks useorg, and
        // any other value checks createorg, for every record.
        if (getOption().getVariables().containsKey(personalDataKey)){

            String isPersonalizeData = getOption().getVariableValue(personalDataKey);
            String orgField = "createorg";
            if ("1".equals(isPersonalizeData)){

                orgField = "useorg";
            }

            this.cuValidateOnPageOp(orgField, ctrlView);
        }
        else{

            // Without the option, the org to check is chosen per record, and only changed records
            // are checked.
            validateIsCuOrg(ctrlView, dbDataMap);
        }
    }

    /**
     * A record is checked only when it is dirty itself or isEntryModify finds a change in its
     * entries. The org checked is useorg when the record has a nonzero pk and a nonzero useorg
     * that differs from createorg; otherwise it is createorg. Example: pk 100, createorg 1, useorg
     * 2 checks org 2; a record with pk 0 checks its createorg.
     */
    private void validateIsCuOrg(DynamicObject ctrlView,
                                 Map<Object, DynamicObject> idDataMap) {

        List<Object> orgIds = new ArrayList<>(dataEntities.length);
        Map<ExtendedDataEntity, Long> baseDataMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObject dbData = idDataMap.get(obj.get("id"));
            if (obj.getDataEntityState().getDataEntityDirty() || isEntryModify(obj, dbData)){
                Long useOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "useorg");
                Long createOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "createorg");
                boolean executeIndividualize = (obj.getPkValue() != null && (Long) obj.getPkValue() != 0
                        && !useOrgId.equals(0L)
                        && !createOrgId.equals(useOrgId));
                if (executeIndividualize) {

                    orgIds.add(useOrgId);
                    baseDataMap.put(dataEntity, useOrgId);
                }
                else{

                    orgIds.add(createOrgId);
                    baseDataMap.put(dataEntity, createOrgId);
                }
            }
        }

        // If no record changed, no query is made and no error is raised.
        if (CollectionUtils.isEmpty(orgIds)){
            return;
        }

        Set<Long> cuOrgIds = getCuOrgIds(ctrlView, orgIds);
        for (ExtendedDataEntity dataEntity : dataEntities){
            Long orgId = baseDataMap.get(dataEntity);
            // Records missing from baseDataMap were unchanged and are never flagged.
            if (null != orgId && !cuOrgIds.contains(orgId)){
                this.addErrorMessage(dataEntity);
            }
        }
    }

    /**
     * Groups records by the org id read from orgField. A referenced object gives its pk, and any
     * other value is parsed from its string form. One query then checks all the distinct orgs
     * together.
     */
    private void cuValidateOnPageOp(String orgField, DynamicObject ctrlView) {

        Map<Long, Set<ExtendedDataEntity>> baseDataMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities){
            // Any failure while reading the org, such as a null or non-numeric value, is logged,
            // and that record is left out of the grouping.
            try {

                DynamicObject baseData = dataEntity.getDataEntity();
                Object org = baseData.get(orgField);
                Long orgId;
                if (org instanceof DynamicObject){
                    orgId = (Long) ((DynamicObject) org).getPkValue();
                }else{

                    orgId = Long.valueOf(org.toString());
                }

                Set<ExtendedDataEntity> dataEntitySet = baseDataMap.computeIfAbsent(orgId, k -> new HashSet<>(16));
                dataEntitySet.add(dataEntity);
            }catch (Exception e){

                LOGGER.error("获取数据创建组织失败...", e);
            }
        }

        if (baseDataMap.isEmpty()){
            return;
        }

        Set<Long> orgIds = getCuOrgIds(ctrlView, new ArrayList<>(baseDataMap.keySet()));
        // When none of the orgs is a control unit, every record in dataEntities is flagged,
        // including any whose org could not be read.
        if (CollectionUtils.isEmpty(orgIds)){

            for (ExtendedDataEntity dataEntity : dataEntities){

                this.addErrorMessage(dataEntity);
            }
        }else{

            // Otherwise only the records grouped under an org missing from the result are flagged.
            for (Map.Entry<Long, Set<ExtendedDataEntity>> entry : baseDataMap.entrySet()){
                if (!orgIds.contains(entry.getKey())){
                    Set<ExtendedDataEntity> value = entry.getValue();
                    value.forEach(this::addErrorMessage);
                }
            }
        }
    }

    /**
     * The same message is used by both control-unit checks, whichever org field was examined.
     */
    private void addErrorMessage(ExtendedDataEntity dataEntity) {
        this.addErrorMessage(dataEntity, ResManager.loadKDString("新增数据失败，创建组织不是组织视图上的管控单元。", "BaseDataSaveValidator_4", SYSTEM_TYPE_BD_F));
    }

    /**
     * Collects every record id, plus the master ids of records whose id differs from their master
     * id. It reads the createorg of those masters in one query into mId2OrgMap, then returns the
     * stored records for all ids. Ids with no stored copy have no entry, so later lookups for them
     * return null.
     */
    protected Map<Object, DynamicObject> getDbDataMap(String masterIdPropName) {
        List<Object> dataIds = new ArrayList<>(dataEntities.length);
        Set<Object> mIds = new HashSet<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Long pk = (Long) data.get("id");
            dataIds.add(pk);
            Long mid = data.getLong(masterIdPropName);
            // A record whose id equals its master id is its own master and needs no lookup.
            if (!Objects.equals(pk, mid)) {
                mIds.add(mid);
            }
        }

        if (!mIds.isEmpty()) {
            // The DataSet is closed by try-with-resources once the rows are copied into
            // mId2OrgMap.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    entityKey,
                    "createorg," + masterIdPropName,
                    new QFilter("id", "in", mIds).toArray(), "", -1)) {
                ds.forEach(row -> mId2OrgMap.put(row.getLong(masterIdPropName), row.getLong("createorg")));
            }
        }
        return BusinessDataServiceHelper.loadFromCache(this.getEntityKey(), new QFilter[]{new QFilter("id", "in", dataIds)});
    }

    /**
     * For each dirty or entry-changed record, field rules apply in two cases. The first is when it
     * is individualized: nonzero pk, nonzero useorg, and useorg differs from createorg. The second
     * is when its pk differs from its master id.
     */
    protected void cuValidateOnOtherSaveType(Map<Object, DynamicObject> idDataMap,
                                             String masterIdPropName) {

        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObject dbData = idDataMap.get(obj.get("id"));
            if (obj.getDataEntityState().getDataEntityDirty() ||isEntryModify(obj, dbData)) {
                Long useOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "useorg");
                Long createOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "createorg");
                boolean executeIndividualize = (obj.getPkValue() != null && (Long) obj.getPkValue() != 0
                        && !useOrgId.equals(0L)
                        && !createOrgId.equals(useOrgId));
                boolean modifyIndividualize = !Objects.equals(obj.getPkValue(), obj.getLong(masterIdPropName));
                if (executeIndividualize || modifyIndividualize){

                    // Has no effect for records with no stored copy, because checkFieldRule
                    // ignores a null dbData.
                    checkFieldRule(dbData, dataEntity);
                }
            }
        }
    }

    /**
     * Returns the subset of orgIds that are control units (fisctrlunit '1') in the org structure
     * of the given view. Callers never pass an empty list.
     */
    private Set<Long> getCuOrgIds(DynamicObject ctrlView, List<Object> orgIds) {

        Long viewId = (Long) ctrlView.getPkValue();
        SqlBuilder builder = new SqlBuilder();
        builder.append("select forgid from t_org_structure where fviewid = ").append(viewId.toString());
        builder.append(" and fisctrlunit = '1' and ");
        builder.appendIn("forgid", orgIds);

        // Each row's forgid is collected into a set, so duplicate org ids in the input give one
        // result each.
        return DB.query(DBRoute.basedata, builder, resultSet -> {
            Set<Long> result = new HashSet<>(16);
            while (resultSet.next()) {
                result.add(resultSet.getLong(FIELD_ORG_ID));
            }
            return result;
        });
    }

    /**
     * Delegates the comparison to the plugin; a non-null result becomes the error for this record.
     */
    private void checkFieldRule(DynamicObject dbData, ExtendedDataEntity dataEntity){

        if (null != dbData) {
            String errorMsg = plugin.innerCheck(dataEntity, dbData);
            if (null != errorMsg){
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /* 判断单据体数据是否有修改（递归检查子单据体） */
    private static boolean isEntryModify(DynamicObject obj, DynamicObject dbData) {
        // Returns true as soon as any collection differs. A collection differs if its row count is
        // unlike the stored one, if a current row is dirty, or if a row matched by pk has a
        // changed nested collection. Example: 3 current rows against 2 stored rows returns true at
        // once. With no stored copy, any current row counts as a change.
        List<ICollectionProperty> properties = obj.getDataEntityType().getProperties().getCollectionProperties(false);
        for(ICollectionProperty property : properties) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            if (property.getValueFast(obj) instanceof DynamicObjectCollection) {
                entries = (DynamicObjectCollection) property.getValueFast(obj);
            }

            Map<Object, DynamicObject> dbEntries = new HashMap<>(entries.size());
            if (null != dbData) {
                // A collection the stored type does not have cannot be compared, so it is skipped
                // rather than counted as changed.
                if (!dbData.getDataEntityType().getProperties().containsKey(property.getName())) {
                    continue;
                }
                if (property.getValue(dbData) instanceof DynamicObjectCollection) {
                    DynamicObjectCollection es = (DynamicObjectCollection) property.getValue(dbData);
                    es.forEach(e -> dbEntries.put(e.getPkValue(), e));
                }
            }
            if (entries.size() != dbEntries.size()) {
                return true;
            }

            for (DynamicObject item : entries) {
                if (item.getDataEntityState().getDataEntityDirty()) {
                    return true;
                }
                DynamicObject dbItem = dbEntries.get(item.getPkValue());
                // Recursion reaches sub-entries only through rows that have a stored row with the
                // same pk.
                if (null != dbItem && isEntryModify(item, dbItem)){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 方法描述: 校验字段禁止修改
     */
    private void validateFieldCannotChanged(Map<Object, DynamicObject> idDataMap) {

        // Option "1" skips the whole check. An empty map means no record has a stored copy, so
        // there is nothing to compare.
        String skipValidation = getOption().getVariableValue("bdCtrl_skipValidation", "0");
        if ("1".equals(skipValidation) || CollectionUtils.isEmpty(idDataMap)){
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String ctrlStrategy = obj.getString("ctrlstrategy");
            DynamicObject createOrg = obj.getDynamicObject("createorg");
            long createOrgId = null != createOrg ? createOrg.getLong("id") : 0;
            DynamicObject data = idDataMap.get(dataEntity.getDataEntity().get("id"));

            // Any difference from the stored control strategy is rejected, even when the new value
            // was set legitimately elsewhere.
            if (null != ctrlStrategy && null != data && !data.getString("ctrlstrategy").equals(ctrlStrategy)) {
                  String errorMsg = ResManager.loadKDString("“控制策略”不能直接修改，请通过“变更控制策略”功能变更。",
                          "BaseDataSaveValidator_1", SYSTEM_TYPE_BD_F);
                  this.addErrorMessage(dataEntity, errorMsg);
            }
            long oldCreateOrgId = null != data && null != data.getDynamicObject("createorg") ? data.getDynamicObject("createorg").getLong("id") : 0;
            // Flagged only when both ids are nonzero. Example: stored 5 and new 7 is rejected,
            // while stored 0 and new 7, or stored 5 and new 0, passes.
            if (createOrgId != oldCreateOrgId && createOrgId != 0 && oldCreateOrgId != 0) {
                String errorMsg = ResManager.loadKDString("“创建组织”不能直接修改，请通过“管理权转让”功能变更。",
                "BaseDataSaveValidator_2", SYSTEM_TYPE_BD_F);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 校验字段禁止修改
     *
     * @param dataEntity 实体数据
     * @param obj 修改后的数据包
     * @param objFromDb 数据库所查
     */
    @SdkInternal
    public String checkFieldRule(ExtendedDataEntity dataEntity, DynamicObject obj, DynamicObject objFromDb) {

        // Finds the org whose field rule applies, compares header fields, then compares entries.
        // It returns null when nothing locked changed; otherwise it returns the message text.
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityKey);
        Long oriOrgId = 0L;
        Long masterId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, masterIdPropName);
        Object id = obj.get("id");

        // When id or master id is null, or the record is its own master, oriOrgId stays 0 and the
        // rule for org 0 is used.
        boolean notEquals = id == null || obj.get(masterIdPropName) == null || id.equals(masterId);
        if (!notEquals) {

            Long orgId = mId2OrgMap.get(masterId);
            // On a cache miss the master is loaded individually and memoized. If it cannot be
            // loaded, oriOrgId stays 0 and nothing is cached, so the next call tries again.
            if (null == orgId) {

                DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache(masterId, entityKey, "createorg");
                if (originalData != null) {

                    oriOrgId  = AbstractBaseDataService.getLongPropertyFromDynamicObject(originalData, "createorg");
                    mId2OrgMap.put(masterId, oriOrgId);
                }

            }else{

                oriOrgId = orgId;
            }
        }

        // Each rule is prepared once, by sanitizePropName and addImplicitSynProps, before caching;
        // a cached rule is reused without repeating those steps.
        BaseDataFieldRuleDTO rule = fieldRuleMap.get(oriOrgId);
        if (null == rule) {

            rule = new CtrlStrategyConfigService().getFieldRule(entityKey, oriOrgId);
            rule.sanitizePropName();
            rule.addImplicitSynProps(entityKey);
            fieldRuleMap.put(oriOrgId, rule);
        }

        // Header violations return at once, so entry rows are not compared for that record.
        String message = this.headUnModifyVerification(obj, objFromDb, rule);
        if (null != message) {
            return message;
        }

        // When the rule reports no rule, entries are not compared at all.
        if (rule.isExistRule()) {
            ValidateContext context = new ValidateContext();

            this.entryUnModifyVerification(obj, objFromDb, rule, context);
            return context.msg();
        }
        return null;
    }

    /**
     * Walks the entry-type collections of obj. If the plugin names a unique-key field and entry
     * field rules are enabled, rows are matched by pk and checked one field at a time against the
     * rule. Otherwise the whole collection is compared and any change counts. Findings collect in
     * context across the recursive calls.
     */
    private void entryUnModifyVerification(DynamicObject obj, DynamicObject objFromDb, BaseDataFieldRuleDTO rule, ValidateContext context) {

        Map<String, String> entryUniqueFieldConfig = plugin.getEntryUniqueFieldConfig();
        for (ICollectionProperty property : obj.getDataEntityType().getProperties().getCollectionProperties(true)) {

            if (!(property instanceof EntryProp)){
                continue;
            }

            String propertyName = property.getName();
            String entryUniqueKey = entryUniqueFieldConfig.get(propertyName);
            if (null != entryUniqueKey && plugin.isEntryFieldRuleEnable()) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                Map<Object, DynamicObject> entryMap = new HashMap<>(16);
                if (property.getValue(obj) instanceof DynamicObjectCollection) {
                    entries = (DynamicObjectCollection) property.getValue(obj);
                    entries.forEach(c -> entryMap.put(c.getPkValue(), c));
                }

                StringBuilder msg = new StringBuilder();
                // Deleted stored rows are checked first. If one is reported, the rows of this
                // collection are not compared and the loop moves to the next collection.
                Map<Object, DynamicObject> dbEntryMap = this.entryDelVerification(entryUniqueKey, property, msg, entryMap, objFromDb);

                if (msg.length() > 0){

                    context.entryMsg.add(msg.toString());
                    continue;
                }

                for (DynamicObject entry : entries){

                    Object pk = entry.getPkValue();
                    DynamicObject dbEntry = dbEntryMap.get(pk);
                    List<IDataEntityProperty> dirtyProperties = entry.getDataEntityState().GetDirtyProperties();

                    // Only rows loaded from the database that have a stored counterpart, and whose
                    // unique-key value differs from their own pk, are compared.
                    if (entry.getDataEntityState().getFromDatabase() && dbEntry != null &&
                            !Objects.equals(entry.get(entryUniqueKey), pk)) {

                        // A row with no dirty fields can still hold changed sub-entries, so the
                        // check recurses into it.
                        if (CollectionUtils.isEmpty(dirtyProperties)){

                            this.entryUnModifyVerification(entry, dbEntry, rule, context);
                        }else{

                            boolean isBreak = false;

                            for (IDataEntityProperty dirtyProp : dirtyProperties){
                                // Dirty properties without an alias are ignored.
                                if (!StringUtils.isNotEmpty(dirtyProp.getAlias())){
                                    continue;
                                }

                                String name = dirtyProp.getName();
                                // A field is locked when the rule's update map holds FALSE for it
                                // or rule.unModify reports it. A dirty field whose value still
                                // equals the stored value is not reported.
                                boolean unModify = Boolean.FALSE.equals(rule.getUpdate().get(name)) || rule.unModify(name);
                                if (unModify && !this.equals(name, entry.get(name), dbEntry.get(name))){

                                    context.fields.add(null == dirtyProp.getDisplayName() ? dirtyProp.getName() : dirtyProp.getDisplayName().toString());
                                     //一旦有一个不允许修改
                                    isBreak = true;
                                    break;
                                }
                            }
                            if (isBreak){
                                // Stops the row loop for this collection once one locked field
                                // changed, so the remaining rows are not compared; the outer loop
                                // goes on to the next collection.
                                break;
                            }
                            this.entryUnModifyVerification(entry, dbEntry, rule, context);
                        }
                    }
                }
            }
            else {
                // The name of the collection is returned when any of its rows changed; only when
                // it is unchanged are its sub-entries examined.
                Set<String> props = this.entryUnModifyVerification(property, obj, objFromDb, rule);
                if (props.isEmpty()) {

                    this.subEntryUnModifyVerification(property, obj, objFromDb, rule, context);
                }else{
                    context.fields.addAll(props);
                }
            }
        }
    }

    /**
     * Pairs current rows with stored rows by pk. It recurses only for rows whose type has entry
     * collections and that have a stored match; new rows are not examined here.
     */
    private void subEntryUnModifyVerification(ICollectionProperty property, DynamicObject obj,
                                              DynamicObject objFromDb, BaseDataFieldRuleDTO rule,
                                              ValidateContext context) {

        Map<Object, DynamicObject> originalEntries = new HashMap<>(16);
        if (property.getValue(objFromDb) instanceof DynamicObjectCollection) {
            DynamicObjectCollection originals = (DynamicObjectCollection)property.getValue(objFromDb);
            originals.forEach(o -> originalEntries.put(o.getPkValue(), o));
        }

        DynamicObjectCollection currEntries = new DynamicObjectCollection();
        if (property.getValue(obj) instanceof DynamicObjectCollection) {
            currEntries = (DynamicObjectCollection)property.getValue(obj);
        }

        for (DynamicObject entry : currEntries) {
            List<ICollectionProperty> subEntryProps = entry.getDataEntityType().getProperties().getCollectionProperties(true);
            if (!CollectionUtils.isEmpty(subEntryProps)) {
                DynamicObject dbEntry = originalEntries.get(entry.getPkValue());
                if (null != dbEntry) {
                    this.entryUnModifyVerification(entry, dbEntry, rule, context);
                }
            }
        }
    }

    /**
     * Builds the pk map of stored rows that the caller uses to match current rows. While doing so
     * it writes one message naming the collection if a stored row, whose unique-key value differs
     * from its pk, is missing from the current rows.
     */
    private Map<Object, DynamicObject> entryDelVerification(String entryUniqueKey, ICollectionProperty property, StringBuilder builder, Map<Object, DynamicObject> entryMap, DynamicObject objFromDb) {

        DynamicObjectCollection dbEntries = objFromDb.getDynamicObjectCollection(property.getName());
        Map<Object, DynamicObject> dbEntryMap = new HashMap<>(16);
        for (DynamicObject entry : dbEntries) {
            Object pk = entry.getPkValue();
            dbEntryMap.put(pk, entry);

            // The empty-builder test keeps the message to a single entry even when several rows
            // were removed.
            if (null == entryMap.get(pk) && !Objects.equals(entry.get(entryUniqueKey), pk) && builder.length() <= 0){

                String entryDisplayName =
                        property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
                builder.append(ResManager.getKDString("BaseDataSaveValidator_3", SYSTEM_TYPE_BD_F, entryDisplayName));
            }
        }
        return dbEntryMap;
    }

    /**
     * Returns the collection's display name (or its name) if the collection changed, or an empty
     * set if not. A TRUE update flag for the collection allows any change. Otherwise any change
     * counts: a different row count, a dirty row with no stored pk match, or a dirty field with an
     * alias whose value differs. Example: 2 rows against 3 stored rows reports the collection at
     * once.
     */
    private Set<String> entryUnModifyVerification(ICollectionProperty colProperty, DynamicObject obj,
                                                  DynamicObject objFromDb,
                                                  BaseDataFieldRuleDTO rule) {

        Set<String> changedProperties = new HashSet<>(16);
        Map<String, Boolean> mapUpdate = rule.getUpdate();
        String propertyName = colProperty.getName();
        Boolean isUpdate = mapUpdate.get(propertyName);
        if (Boolean.TRUE.equals(isUpdate)) {
            return changedProperties;
        }

        DynamicObjectCollection entries = obj.getDynamicObjectCollection(propertyName);
        DynamicObjectCollection dbEnes = null == objFromDb ? new DynamicObjectCollection() : objFromDb.getDynamicObjectCollection(propertyName);
        if (entries.size() != dbEnes.size()) {

            changedProperties.add(colProperty.getDisplayName() == null ? propertyName : colProperty.getDisplayName().toString());
            return changedProperties;
        }

        for (DynamicObject item : entries) {

            List<IDataEntityProperty> dirtyProperties = item.getDataEntityState().GetDirtyProperties();
            if (dirtyProperties != null && !dirtyProperties.isEmpty()) {
                DynamicObject dbItem = null;
                // Linear search by pk, repeated for each dirty row.
                for (DynamicObject tempObj : dbEnes) {
                    if (tempObj != null && tempObj.getPkValue().equals(item.getPkValue())) {
                        dbItem = tempObj;
                        break;
                    }
                }
                if (dbItem == null) {

                    changedProperties.add(colProperty.getDisplayName() == null ? propertyName : colProperty.getDisplayName().toString());
                    continue;
                }

                boolean isBreak = false;
                for (IDataEntityProperty dirtyProp : dirtyProperties){
                    if (StringUtils.isEmpty(dirtyProp.getAlias())) {
                        continue;
                    }

                    String name = dirtyProp.getName();
                    if (!this.equals(name, item.get(name), dbItem.get(name))){

                        changedProperties.add(colProperty.getDisplayName() == null ? colProperty.getName() : colProperty.getDisplayName().toString());
                        //一旦有一个不允许修改
                        isBreak = true;
                        break;
                    }
                }
                // The first changed field ends the scan, since the collection is reported only
                // once.
                if (isBreak){
                    return changedProperties;
                }
            }
        }

        return changedProperties;
    }

    /**
     * Collects the display names of dirty header fields that have an alias, do not end in "_id",
     * are locked by the rule, and differ from the stored value. The names are joined with commas
     * into one message, in set order; with no stored copy nothing is reported.
     */
    protected String headUnModifyVerification(DynamicObject obj,DynamicObject objFromDb,
                                              BaseDataFieldRuleDTO rule) {
        Map<String, Boolean> mapUpdate = rule.getUpdate();
        Set<String> props = new HashSet<>(16);
        List<IDataEntityProperty> dirtyProperties = obj.getDataEntityState().GetDirtyProperties();
        for (IDataEntityProperty property : dirtyProperties) {
            String name = property.getName();
            String alias = property.getAlias();
            if (!StringUtils.isEmpty(alias) && !name.endsWith("_id")){
                boolean unModify = Boolean.FALSE.equals(mapUpdate.get(name)) || rule.unModify(name);
                if (unModify && objFromDb != null && !this.equals(name, obj.get(name), objFromDb.get(name))){

                    String fldName = (property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString());
                    props.add(fldName);
                }
            }
        }
        return props.isEmpty()? null : ResManager.getKDString("BaseDataSaveValidator_0",
                SYSTEM_TYPE_BD_F,String.join(",", props));
    }

    /**
     * Compares maps by content, referenced objects by primary key, and anything else with
     * Objects.equals. Example: two separately loaded references to org 5 are equal. Tags are added
     * to the trace span only for unequal values and only when the span is realtime.
     */
    private boolean equals(String prop, Object currData, Object dbData){

        try(EntityTraceSpan span = EntityTracer.create("BaseDataSaveValidator", "equals")){

            boolean isEqual;
            if (currData instanceof Map && dbData instanceof Map){

                Map map1 = (Map) currData;
                Map map2 = (Map) dbData;
                isEqual = isEqualMap(map1, map2);
            }
            else if (currData instanceof DynamicObject && dbData instanceof DynamicObject){

                isEqual = Objects.equals(((DynamicObject) currData).getPkValue(), ((DynamicObject) dbData).getPkValue());
            }
            else{

                isEqual = Objects.equals(currData, dbData);
            }
            if (!isEqual && span.isRealtime()){
                span.addLocaleTag("prop", prop);
                span.addLocaleTag("currData", currData);
                span.addLocaleTag("dbData", dbData);
            }
            return isEqual;
        }
    }

    /**
     * Matches by size and then entry by entry. A null value needs the same key present with a null
     * value. Example: {a=null} against {b=null} is unequal, because the second map has no key a.
     */
    private static boolean isEqualMap(Map mapa, Map mapb) {
        if (mapa.size() != mapb.size()) {
            return false;
        }

        for (Object key : mapa.entrySet()) {
            Map.Entry entry = (Map.Entry) key;
            Object k = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                if (mapb.get(k) != null || !mapb.containsKey(k)) {
                    return false;
                }
            } else {
                if (!value.equals(mapb.get(k))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Accumulates findings across the recursive entry checks of one record. It holds the names of
     * locked fields that changed, plus whole messages from the deletion checks.
     */
    protected static class ValidateContext {
        private final Set<String> fields = new HashSet<>(16);
        private final Set<String> entryMsg = new HashSet<>(0);

        /**
         * Builds one message listing all the changed field names, followed by each deletion
         * message, separated by CRLF. It returns null when nothing was found, which the caller
         * reads as a pass.
         */
        private String msg() {
            List<String> msgList = new ArrayList<>(16);
            if (!fields.isEmpty()){
                msgList.add(ResManager.getKDString("BaseDataSaveValidator_0", SYSTEM_TYPE_BD_F,
                        String.join(",", fields)));
            }

            msgList.addAll(this.entryMsg);
            return msgList.isEmpty() ? null : String.join("\r\n", msgList);
        }
    }
}
