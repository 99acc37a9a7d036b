/*
 * Validates deletion of tree-structured base data. If the entity is controlled master data, no
 * createOrg option is given, and delete-org checking is enabled, every entity fails at once.
 * Otherwise the entities are sorted deepest-first by long number, and references and assignments
 * are fetched in batch. The entities are then walked while a failSet of long numbers is built from
 * nodes that are disabled, created by another org, or referenced, together with their parents'
 * long numbers. Because children are visited before parents, an ancestor whose long-number
 * segments all appear in a failed number gets a "child not deleted" error. Rejected entries are
 * cleared from dataEntities.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料树形删除校验：校验创建组织、分配情况和引用；子节点未通过校验时，其上级节点也不允许删除。
 */
public class DeleteBaseDataTreeValidator extends AbstractValidator {

    /**
     * 基础资料使用关系后缀
     */
    public final static String BASEDATAUSEREGSUFFIX = "UseReg";
    /**
     * 实体属性-长编码
     */
    public final static String LONGNUMBER = "longnumber";
    private static final String SYS_TYPE_F = "bos-bd-formplugin";

    /**
     * The entity type of the first entity is used for the whole batch.
     */
    @Override
    public void validate() {

        // 基础资料树
        if (dataEntities != null && dataEntities.length > 0) {
            IDataEntityType type = dataEntities[0].getDataEntity().getDataEntityType();
            deleteValidate((BasedataEntityType) type);
        }
    }

    /**
     * 基础资料删除树形方法
     **/
    public void deleteValidate(BasedataEntityType entityType) {

        // 业务组织ID
        String useOrgIdStr = this.getOption().getVariableValue("createOrg", null);
        Long useOrgId = null;
        if (StringUtils.isNotEmpty(useOrgIdStr)) {
            // Long.valueOf throws NumberFormatException if createOrg is not numeric text.
            useOrgId = Long.valueOf(useOrgIdStr);
        }
        // 是否为主数据类型
        boolean isCtrlType = Boolean.TRUE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityKey));
        // 主数据未传入业务组织且需校验删除组织时，全部报错
        if (null == useOrgId && isCtrlType && BaseDataCommon.isCheckDelOpOrg()) {
            String msg = ResManager.getKDString("DeleteBaseDataTreeValidator_3", SYS_TYPE_F);
            // Every entity gets the same message, and no reference or tree checks run.
            Arrays.stream(dataEntities).forEach(e -> addErrorMessage(e, msg));
            return;
        }
        // The entity name is used later to ask whether versioning is enabled for this entity.
        String entityNumber = entityType.getName();
        // 失败名单
        Set<String> failSet = new HashSet<>();
        // 引用校验工具类
        BaseDataCheckRefrence check = new BaseDataCheckRefrence();
        // 校验实体引用
        addIgnoreRefEntityIds(check);
        // 实体主键标识
        String primaryKey = entityType.getPrimaryKey().getName();
        // 长编码分隔符
        String regex = "\\" + BaseDataCommonService.getLongNumberDLM(getEntityKey());
        // 先对数组排序，子级元素排在父级元素前面
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityKey);
        // Sorting must come before the loop: failure spreads upward only because a child is always
        // visited before its ancestors. The sort also fixes the order of the ids passed to the
        // reference check.
        quickSortInternally(regex, useOrgId, isCtrlType, dt);
        // 批量查询引用结果
        Object[] dataIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(data -> data.getLong("id"))
                .toArray();
        // A single batch reference check, keyed by primary-key value, avoids one query per entity.
        Map<Object, BaseDataCheckRefrenceResult> referenceResultMap = check.checkRef(entityType, dataIds);
        // 若是主数据、获取被分配集合
        Map<Long, List<Long>> assignResultMap = new HashMap<>(0);
        // For non-controlled entities the map stays empty, so assignment lookups find nothing.
        if (isCtrlType) {
            assignResultMap = getAssignMap(dataIds);
        }
        // 长编码分隔符，'.' 需转义后用于拆分
        String dlm = BaseDataCommonService.getLongNumberDLM(entityKey);
        // Only '.' is escaped here; any other delimiter is passed to split as is.
        if (".".equals(dlm)) {
            dlm = "\\.";
        }
        // 是否含有特殊字段长编码
        boolean hasLnProp = null != dt.getProperty(LONGNUMBER);
        //是否含有上级
        boolean hasParentLnProp = null != dt.getProperty("parent");
        // 是否含有启用字段
        boolean hasEnableProp = null != dt.getProperty("enable");

        // ================== 遍历集合校验引用
        for (int i = 0; i < dataEntities.length; i++) {
            // Can return a copy reloaded from cache when the loaded entity lacks a needed
            // property.
            DynamicObject dynamicObject = getDynamicObject(dataEntities[i], useOrgId, isCtrlType, dt);
            // 长编码
            String longNumber = "";
            if (hasLnProp) {
                longNumber = dynamicObject.getString(LONGNUMBER);
            }
            // 上级长编码
            String parentLongNumber = "";
            if (hasParentLnProp) {
                parentLongNumber = dynamicObject.getString("parent.longnumber");
            }
            boolean flag = false;
            // 遍历失败的长编码，进行拆分
            for (String failedNumber : failSet) {
                if (failedNumber == null) {
                    continue;
                }
                if (!hasLnProp) {
                    continue;
                }
                // Segments are compared as a set, ignoring order. Example: failSet holds "01.02"
                // (the parent of a referenced "01.02.03"). Node "01.02" gives [01,02], which is
                // contained in {01,02}, so it is flagged; "01" is also flagged, while sibling
                // "01.05" is not.
                List<String> numberSplit = Arrays.asList(longNumber.split(dlm.toLowerCase()));
                Set<String> failedSplit = new HashSet<>(Arrays.asList(failedNumber.split(dlm)));
                if (!StringUtils.isBlank(failedNumber) && failedSplit.containsAll(numberSplit)) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                // The node's own long number is added so that its ancestors, visited later, are
                // flagged too.
                failSet.add(longNumber);
                this.addErrorMessage(dataEntities[i],
                        ResManager.loadKDString("子节点未能删除。", "DeleteBaseDataTreeValidator_0", SYS_TYPE_F));
                dataEntities[i] = null;
                continue;
            }

            // ================== 禁用的数据记入失败名单，其上级不允许删除
            if (hasEnableProp && !dynamicObject.getBoolean("enable")) {
                if (hasLnProp) {
                    failSet.add(longNumber);
                }
                if (hasParentLnProp) {
                    failSet.add(parentLongNumber);
                }
            }

            // ================== 传入业务组织时，校验其是否为数据的创建组织
            if (null != useOrgId) {
                DynamicObject createorg = dynamicObject.getDynamicObject("createorg");
                // 创建组织与当前组织不一致
                if (null != createorg && (!Objects.equals(useOrgId, createorg.getPkValue()))) {
                    if (hasLnProp) {
                        failSet.add(longNumber);
                    }
                    if (hasParentLnProp) {
                        failSet.add(parentLongNumber);
                    }
                    this.addErrorMessage(dataEntities[i], ResManager.loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。",
                            "DeleteBaseDataTreeValidator_1", SYS_TYPE_F));
                    dataEntities[i] = null;
                    continue;
                }
            }
            // ================== 主数据且未启用版本时，已分配的数据不允许删除
            if (isCtrlType && !BaseDataBusinessServiceUtils.isEnableVersion(entityNumber)) {
                // The key is converted through toString to a Long so it matches the Long keys
                // built in getAssignMap.
                Long dataId = Long.valueOf(dynamicObject.get(primaryKey).toString());
                List<Long> assignResult = assignResultMap.get(dataId);
                if (!CollectionUtils.isEmpty(assignResult)) {
                    if (hasLnProp) {
                        failSet.add(longNumber);
                    }
                    if (hasParentLnProp) {
                        failSet.add(parentLongNumber);
                    }
                    this.addErrorMessage(dataEntities[i],
                            ResManager.loadKDString("当前数据已被分配，不允许删除。",
                                    "DeleteBaseDataTreeValidator_2", SYS_TYPE_F));
                    continue;
                }
            }
            // ================== 校验引用并记录异常数据
            BaseDataCheckRefrenceResult result = referenceResultMap.get(dynamicObject.get(primaryKey));
            // 如果该实体数据被引用、记录子父节点
            if (null != result && result.getRefenceKey() != null) {
                if (hasLnProp) {
                    failSet.add(longNumber);
                }
                if (hasParentLnProp) {
                    failSet.add(parentLongNumber);
                }
            }
        }
    }

    /**
     * 查询已分配的数据，返回 数据ID -> 使用组织ID列表
     */
    private Map<Long, List<Long>> getAssignMap(Object[] dataIdArr) {
        // 使用关系表
        String baseDataTableName = dataEntities[0].getDataEntity().getDataEntityType().getAlias();
        // The use-registration table name is built from the entity's table alias plus the UseReg
        // suffix, and the query uses the entity's own database route.
        String dataTableUseName = baseDataTableName + BASEDATAUSEREGSUFFIX;
        String dbRouteKey = dataEntities[0].getDataEntity().getDataEntityType().getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" SELECT  mu.fuseorgid,mu.fdataid uoid from ", new Object[0]);
        sqlBuilder.append(dataTableUseName, new Object[0]).append(" mu where ", new Object[0]);
        // Restricts the query to the batch ids; FisAssign = '1' keeps only rows marked as
        // assigned.
        sqlBuilder.appendIn("mu.fdataid", dataIdArr);
        sqlBuilder.append(" and mu.FisAssign = '1' ", new Object[0]);
        return DB.query(dbRoute, sqlBuilder, rs -> {
            Map<Long, List<Long>> resultMap = new HashMap<>(dataEntities.length);
            while (rs.next()) {
                Long useOrgId = rs.getLong(1);
                Long dataId = rs.getLong(2);
                // Groups use-org ids under their data id; a data id with no assigned rows gets no
                // key, so a lookup for it returns null.
                resultMap.computeIfAbsent(dataId, k -> new ArrayList<>(10)).add(useOrgId);
            }
            return resultMap;
        });
    }

    /**
     * 按长编码层级降序排序，子级元素在父级元素的前面
     * @param regex 长编码分割符
     */
    private void quickSortInternally(String regex, Long orgId, boolean isCtrlType, MainEntityType dt) {
        // Sorts by comparing dest with src, so more segments come first: "01.02.03" (3 segments)
        // sorts before "01" (1 segment). Without a longnumber property all lengths are 0, and the
        // stable object sort leaves the order unchanged. Each comparison may reload an entity from
        // cache.
        Arrays.parallelSort(dataEntities, (src, pivot) -> {
            DynamicObject dynamicObject = getDynamicObject(src, orgId, isCtrlType, dt);
            DynamicObject dest = getDynamicObject(pivot, orgId, isCtrlType, dt);
            int srcLength = 0;
            int destLength = 0;
            if (null != dt.getProperty(LONGNUMBER)) {
                srcLength = dynamicObject.getString(LONGNUMBER).split(regex).length;
                destLength = dest.getString(LONGNUMBER).split(regex).length;
            }
            return Integer.compare(destLength, srcLength);
        });
    }

    /**
     * 查询完整数据，缺少所需字段时从缓存重新加载
     */
    private DynamicObject getDynamicObject(ExtendedDataEntity entity, Long orgId, boolean isCtrlType,
                                           MainEntityType dt) {
        DynamicObject baseData = entity.getDataEntity();
        // Checks the properties the entity was loaded with, not the full metadata.
        DataEntityPropertyCollection properties = baseData.getDataEntityType().getProperties();
        List<String> fields = new ArrayList<>(5);
        // createorg is required only when an org is passed, and ctrlstrategy only for controlled
        // types.
        if (null != orgId && null == properties.get("createorg")) {
            fields.add("createorg");
        }
        if (isCtrlType && null == properties.get("ctrlstrategy")) {
            fields.add("ctrlstrategy");
        }
        // 是否含有特殊字段长编码
        if (null != dt.getProperty(LONGNUMBER)) {
            if (null == properties.get(LONGNUMBER)) {
                fields.add(LONGNUMBER);
            }
        }
        // 是否含有启用字段
        if (null != dt.getProperty("enable")) {
            if (null == properties.get("enable")) {
                fields.add("enable");
            }
        }
        // 是否含有上级
        if (null != dt.getProperty("parent")) {
            if (null == properties.get("parent")) {
                fields.add("parent.longnumber");
            }
        }
        // The list is only tested for emptiness: any missing field triggers a reload of the whole
        // object from cache by primary key.
        if (!fields.isEmpty()) {
            return BusinessDataServiceHelper.loadSingleFromCache(baseData.getPkValue(), entityKey);
        }
        return baseData;
    }

    /**
     * 比较两个实体长编码的层级
     */
    public int compare(ExtendedDataEntity entity1, ExtendedDataEntity entity2, BasedataEntityType entityType) {
        DynamicObject dynamicObject1 = entity1.getDataEntity();
        DynamicObject dynamicObject2 = entity2.getDataEntity();
        String longNumberDLM = ".";

        IDataEntityProperty property;
        // The delimiter comes from the last ParentBasedataProp found and defaults to ".".
        Iterator propertiesIterator = entityType.getProperties().iterator();
        while (propertiesIterator.hasNext()) {
            property = (IDataEntityProperty) propertiesIterator.next();
            if (property instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp) property).getLongNumberDLM();
            }
        }

        // Never returns 0: for equal depth, -1 is returned whichever argument comes first.
        if (dynamicObject1.getString("longnumber").split("\\" + longNumberDLM).length
                > dynamicObject2.getString("longnumber").split("\\" + longNumberDLM).length) {
            return 1;
        }
        return -1;
    }

    /**
     * 读取option中的变量{key:ignorerefentityids,checkrefentityids,value:{entityids}}， 判断结果是否要忽略该实体的引用
     */
    private void addIgnoreRefEntityIds(BaseDataCheckRefrence checker) {
        RefObject<String> opValue = new RefObject<>();
        // The value is a comma-separated list of entity ids; blank items are skipped, and the rest
        // go into the checker's ignore set.
        if (this.getOption().tryGetVariableValue("ignorerefentityids", opValue)) {
            if (StringUtils.isNotBlank(opValue.getValue())) {
                String[] entityIds = StringUtils.split(opValue.getValue(), ",");
                for (String entityId : entityIds) {
                    if (!StringUtils.isNotBlank(entityId)) {
                        continue;
                    }
                    checker.getIgnoreRefEntityIds().add(entityId);
                }
            }
        }
        // A fresh holder keeps the ignore value from carrying over when checkrefentityids is not
        // set.
        opValue = new RefObject<>();
        if (this.getOption().tryGetVariableValue("checkrefentityids", opValue)) {
            if (StringUtils.isNotBlank(opValue.getValue())) {
                String[] entityIds = StringUtils.split(opValue.getValue(), ",");
                for (String entityId : entityIds) {
                    if (!StringUtils.isNotBlank(entityId)) {
                        continue;
                    }
                    // These ids fill the checker's check set; both sets must be filled before
                    // checkRef runs in deleteValidate.
                    checker.getCheckRefEntityIds().add(entityId);
                }
            }
        }
    }
}
