/*
 * Decides, row by row, whether base data may be deleted. It reads the operating organisation from
 * the "createOrg" option and gathers the batch's ids in one pass. It then runs two batch lookups
 * up front: derived rows that point at a master, and rows marked assigned in the use-registration
 * table. Finally it reports at most one error per row. Both lookups and their checks run only for
 * entities that checkBaseDataCtrl marks as controlled; otherwise only the creating-organisation
 * check can fail.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料删除校验器:
 * 校验操作组织是否为创建组织,数据是否已被分配,数据是否存在个性化数据
 */
public class BaseDataDeleteValidator extends AbstractValidator {


    /**
     * Appended to the entity's table alias to name the use-registration table read by assignCheck,
     * so table T is read as TUseReg.
     */
    public static final String baseDataUseRegSuffix = "UseReg";

    public static final String MASTERID = "masterid";
    private static final String SYS_TYPE_F = "bos-bd-formplugin";

    /**
     * 额外添加创建组织与主数据id属性,供后续校验使用
     *
     * @return
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        set.add("createOrg");
        set.add(BaseDataServiceHelper.getMasterIdPropName(this.entityKey));
        return set;
    }


    /**
     * 主调用,用于校验各项数据是否合法
     */
    @Override
    public void validate() {
        // A missing or empty option leaves useOrgId null, which turns off the
        // creating-organisation check in the per-row loop.
        String useOrgIdStr = this.getOption().getVariableValue("createOrg", null);
        Long useOrgId = null;
        if (StringUtils.isNotEmpty(useOrgIdStr)) {
            useOrgId = Long.valueOf(useOrgIdStr);
        }

        // 1 先判断操作组织.
        boolean isCtrlType = Boolean.TRUE.equals(BaseDataServiceHelper.checkBaseDataCtrl(this.entityKey));
        // With no operating organisation on a controlled entity, and the global delete-org check
        // switched on, every row fails with the same message and no lookup runs.
        if (null == useOrgId && isCtrlType && BaseDataCommon.isCheckDelOpOrg()) {
            String msg = ResManager.getKDString("BaseDataDeleteValidator_3", SYS_TYPE_F, new Object[0]);
            Arrays.stream(this.dataEntities).forEach(e -> this.addErrorMessage(e, msg));
            return;
        }
        // 2 收集主数据id与全部数据id
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(this.entityKey);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(this.entityKey);
        String table = dt.getAlias();
        Set<Long> masterIdSet = new HashSet<>(this.dataEntities.length);
        Set<Long> dataIdSet = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dynamicObject : this.dataEntities) {
            DynamicObject baseData = dynamicObject.getDataEntity();
            Long dataId = (Long) baseData.getPkValue();
            Long masterId = AbstractBaseDataService.getLongPropertyFromDynamicObject(baseData, masterIdPropName);
            // 只收集主数据的id
            if (masterId.equals(dataId)) {
                masterIdSet.add(masterId);
            }
            dataIdSet.add(dataId);
        }
        Set<Object> personalChkRes = new HashSet<>(8);
        // The table alias t_bd_material is left out of the derived-data check.
        if (!"t_bd_material".equalsIgnoreCase(table) && isCtrlType) {
            this.personalDataCheck(masterIdSet, personalChkRes, masterIdPropName);
        }
        Set<Object> assignChkRes = Collections.emptySet();
        if (isCtrlType) {
            assignChkRes = this.assignCheck(dataIdSet, table, DBRoute.of(dt.getDBRouteKey()));
        }
        // 3 分类校验
        for (ExtendedDataEntity dynamicObject : this.dataEntities) {
            DynamicObject baseData = getDynamicObject(dynamicObject, useOrgId);
            DynamicObject createOrg;
            // Checks are ordered: a creating-organisation mismatch wins, then assignment, then
            // derived data. For example, operating org 100 and createorg 200 give only the
            // BaseDataDeleteValidator_0 error, even if the row is also assigned.
            if (null != useOrgId && (createOrg = baseData.getDynamicObject("createorg")) != null
                    && !Objects.equals(useOrgId, createOrg.getPkValue())) {
                addErrorMessage(dynamicObject, ResManager.getKDString("BaseDataDeleteValidator_0", SYS_TYPE_F, new Object[0]));
            } else if (isCtrlType) {
                if (assignChkRes.contains(baseData.getPkValue())) {
                    addErrorMessage(dynamicObject, ResManager.getKDString("BaseDataDeleteValidator_2", SYS_TYPE_F, new Object[0]));
                } else if (personalChkRes.contains(baseData.getPkValue())) {
                    addErrorMessage(dynamicObject, ResManager.getKDString("BaseDataDeleteValidator_1", SYS_TYPE_F, new Object[0]));
                }
            }
        }
    }

    /**
     * Returns the row itself unless an operating organisation is given and the loaded type lacks
     * createorg; in that case the row is reloaded by primary key with just that field.
     */
    private DynamicObject getDynamicObject(ExtendedDataEntity entity, Long orgId) {
        DynamicObject baseData = entity.getDataEntity();
        DataEntityPropertyCollection properties = baseData.getDataEntityType().getProperties();
        // 数据中没有创建组织属性时,重新加载
        if (null != orgId && null == properties.get("createorg")) {
            return BusinessDataServiceHelper.loadSingle(baseData.getPkValue(), this.entityKey, "createorg");
        }
        return baseData;
    }

    /**
     * 个人数据校验,查询是否存在非(master_id == id)的数据,存在则表示被修饰,反之亦然
     *
     * @param masterIdSet     所有待校验的基础资料ID,在校验前已经排除掉非master的数据
     * @param personalChkRes  不能执行物理删除的数据
     * @param masterIdPropName master_id的属性名称
     */
    private void personalDataCheck(Set<Long> masterIdSet, Set<Object> personalChkRes, String masterIdPropName) {
        // The two filters keep rows whose master id is in the set but differs from their own id,
        // so only derived rows come back, and each adds its master's id to personalChkRes. A
        // master with no derived rows adds nothing.
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter(masterIdPropName, "in", masterIdSet);
        // 排除自身查询
        filters[1] = new QFilter(masterIdPropName, "!=", "id", true);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType(this.entityKey), filters);
        for (DynamicObject obj : map.values()) {
            personalChkRes.add(AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, masterIdPropName));
        }
    }

    /**
     * 借助分配登记表进行批量校验
     *
     * @param dataIdSet        全部待校验数据的id
     * @param baseDataTableName 基础资料对应的表名称
     * @param dbRoute          基础资料对应的数据库
     * @return 返回id列表
     */
    private Set<Object> assignCheck(Set<Long> dataIdSet, String baseDataTableName, DBRoute dbRoute) {
        // Builds "SELECT fdataid from TUseReg where FisAssign = '1' and fdataid in (...)"; each id
        // returned marks a row that has been assigned.
        String dataTableUseName = baseDataTableName + baseDataUseRegSuffix;
        SqlBuilder builder = new SqlBuilder();
        builder.append("SELECT fdataid from", new Object[0]).append(dataTableUseName, new Object[0])
                .append("where FisAssign = '1' and", new Object[0])
                .appendIn("fdataid", dataIdSet.toArray());
        Set<Object> assignIds = new HashSet<>(dataIdSet.size());
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, builder)) {
            ds.forEach(row -> assignIds.add(row.getLong("fdataid")));
        }
        return assignIds;
    }


}
