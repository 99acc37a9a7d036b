/*
 * Validates and performs transfers of the create organization for auxiliary data details and
 * groups. Each validate method first runs paramValidate. If that returns a message, it is put
 * under oneStageMessage and the method returns. Otherwise an org-relation check may add a
 * confirmation text under twoStageMessage. Each change method rewrites FCREATEORGID with a direct
 * SQL update inside a required transaction, then clears the entity cache for the affected type so
 * later loads see the new organization. Both relation checks load the group from cache and throw
 * KDBizException when the group or its control view number is missing.
 */
package kd.bos.designer.assistant;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgPermChangeService {
    /**
     * Resource project name passed to every ResManager.loadKDString call so the message keys
     * resolve.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-bd-formplugin";
    /**
     * Map key for a blocking parameter error; when it is present it is the only entry in the
     * result.
     */
    private static final String ONESTAGEMESSAGE = "oneStageMessage";
    /**
     * Map key for a confirmation text, added only after every parameter has passed.
     */
    private static final String TWOSTAGEMESSAGE = "twoStageMessage";
    private static final String ENTITY_ASSISTANT_DATA = "bos_assistantdata_detail";
    private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";
    /**
     * Property path of the group's control view number; a blank value is treated the same as a
     * missing group.
     */
    private static final String CTRL_VIEW_NUMBER = "ctrlview.number";

    @Deprecated
    public static Map<String, Object> assistantDetailOrgChangeServiceValidate(DynamicObject sourceOrg, DynamicObject targetOrg, List<Long> ids, String groupId) {
        Map<String, Object> result = new HashMap(2);
        /* 校验传入参数*/
        String msg = OrgPermChangeService.paramValidate(targetOrg, ids, groupId);
        // A null or empty message means every parameter passed.
        if (!StringUtils.isEmpty(msg)) {
            result.put(ONESTAGEMESSAGE, msg);
            return result;
        }
        /* 校验原组织-目标组织关系*/
        String confirmMsg = getConfirmMsgByOrgRelation(sourceOrg, targetOrg, groupId);
        // No key is put when the relation check returns null, so an empty map means no message at
        // either stage.
        if (!StringUtils.isEmpty(confirmMsg)) {
            result.put(TWOSTAGEMESSAGE, confirmMsg);
        }
        return result;
    }

    /**
     * Checks target org, then ids, then groupId, and returns the first failing message; for
     * example, a null target with empty ids reports only the target message.
     */
    static String paramValidate(DynamicObject targetOrg, List<Long> ids, String groupId) {
        if (targetOrg == null) {
            return ResManager.loadKDString("目标创建组织不能为空。", "OrgPermChangePlugin_assistant_0", BOS_DESIGNER_PLUGIN);
        }
        if (CollectionUtils.isEmpty(ids)) {
            return ResManager.loadKDString("至少选择一条记录。", "OrgPermChangePlugin_assistant_3", BOS_DESIGNER_PLUGIN);
        }
        if (StringUtils.isEmpty(groupId)) {
            return ResManager.loadKDString("请选择分类。", "OrgPermChangePlugin_assistant_4", BOS_DESIGNER_PLUGIN);
        }

        return null;
    }

    static String getConfirmMsgByOrgRelation(DynamicObject originalOrg, DynamicObject targetOrg, String groupId) {

        // Long.valueOf throws NumberFormatException if groupId is not numeric, because
        // paramValidate only checks that it is non-empty.
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(groupId), ENTITY_ASSISTANT_GROUP, "ctrlstrategy, ctrlview.id, ctrlview.number");
        if (null == group || StringUtils.isBlank(group.getString(CTRL_VIEW_NUMBER))) {
            throw new KDBizException(ResManager.loadKDString("类别不存在，或者类别视图不存在，请联系管理员。", "OrgPermChangePlugin_assistant_12", BOS_DESIGNER_PLUGIN));
        }
        //辅助资料下视是需要提示的
        if ("6".equals(group.get("ctrlstrategy"))) {
            String targetOrgName = targetOrg.getString("name");
            String tips = ResManager.loadKDString("转让后的数据，目标组织“%s”及其下级组织可见，是否确认转让？", "OrgPermChangeService_0", BOS_DESIGNER_PLUGIN);
            // The localized template has one %s, which is filled with the target org's name.
            return String.format(tips, targetOrgName);
        }
        // Any other control strategy value needs no confirmation.
        return null;
    }


    /**
     * 辅助管理明细-重分配组织
     *
     * @param targetOrg  目标组织
     * @param ids        选中的明细ID
     */
    @Deprecated
    public static void assistantDetailOrgChange(DynamicObject targetOrg, List<Long> ids) {
        /* 开启事务 */
        try (final TXHandle txHandle = TX.required()) {
            /*
             * 变更创建组织
             * 使用sql语句，变更数据库字段
             */
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Every selected entry row gets the same target primary key in one statement; ids must
            // be non-null because toArray is called on it directly.
            sqlBuilder.append("UPDATE T_BAS_ASSISTANTDATAENTRY SET ").append("FCREATEORGID = ?", targetOrg.getPkValue())
                    .append(" WHERE ").appendIn("FENTRYID", ids.toArray());
            // The rows are changed in SQL rather than through the ORM, which is why the cached
            // entities are cleared afterwards.
            DB.execute(DBRoute.base, sqlBuilder);
        }
        // Cache removal runs after the transaction block closes and covers the whole detail entity
        // type, not just the changed ids.
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_ASSISTANT_DATA);
        new DataEntityCacheManager(dataEntityType).removeByDt();
    }

    @Deprecated
    public static Map<String, Object> assistantGroupOrgChangeServiceValidate(DynamicObject sourceOrg, DynamicObject targetOrg, List<Long> ids, String groupId) {
        Map<String, Object> result = new HashMap(1);
        /* 校验传入参数*/
        String msg = OrgPermChangeService.paramValidate(targetOrg, ids, groupId);
        if (!StringUtils.isEmpty(msg)) {
            result.put(ONESTAGEMESSAGE, msg);
            return result;
        }
        /* 校验目标组织与类别管理视图范围的关系，必要时返回提示*/
        String overRangMsg = overRangValidate(Long.valueOf(groupId), targetOrg);
        if (!StringUtils.isEmpty(overRangMsg)) {
            result.put(TWOSTAGEMESSAGE, overRangMsg);
        }

        return result;
    }

    /**
     * 校验类别的重分配目标组织是否有效
     */
    static String overRangValidate(Long groupId, DynamicObject targetOrg) {
        // Only the control view fields are loaded here, unlike the strategy check above.
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(groupId, ENTITY_ASSISTANT_GROUP, "ctrlview.id, ctrlview.number");
        if (null == group || StringUtils.isBlank(group.getString(CTRL_VIEW_NUMBER))) {
            throw new KDBizException(ResManager.loadKDString("类别不存在，或者类别视图不存在，请联系管理员。", "OrgPermChangePlugin_assistant_12", BOS_DESIGNER_PLUGIN));
        }
        // Collects the target and its subordinates within the group's control view, using the view
        // id as the hierarchy.
        List<Long> subOrgId = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(group.getLong("ctrlview.id")),
                Collections.singletonList((Long) targetOrg.getPkValue()), true);
        //目标组织在类别的管理视图中没有下级组织（含自身）时，无需提示
        if (CollectionUtils.isEmpty(subOrgId)) {
            return null;
        }

        //存在数据明细创建组织不在目标组织的包含的下级范围内，那么需要提示
        QFilter[] filters = {new QFilter("group", "=", groupId), new QFilter("createorg", "not in", subOrgId)
        };
        // Example: target 100 has subordinates {100, 101}. A detail in this group created by 102
        // matches "not in", so the warning is returned. Details created only by 100 or 101 give
        // null.
        if (QueryServiceHelper.exists(ENTITY_ASSISTANT_DATA, filters)) {
            return ResManager.loadKDString("管理权转让失败。该类别的创建组织或创建组织的下级（非转让目标组织）已经维护了辅助资料明细，转让会导致该组织无法看到该类别。建议转让给创建组织的上级。", "OrgPermChangePlugin_assistant_1", BOS_DESIGNER_PLUGIN);
        }
        return null;
    }

    /**
     * 辅助管理主组-重分配组织
     *
     * @param targetOrg  目标组织
     * @param ids        选中的分类ID
     * @param groupId    分类ID
     */
    @Deprecated
    public static void assistantGroupOrgChange(DynamicObject targetOrg, List<Long> ids, String groupId) {
        /* 开启事务 */
        try (final TXHandle txHandle = TX.required()) {
            /*
             * 变更创建组织
             * 使用sql语句，变更数据库字段
             */
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Rewrites the group rows in T_BAS_ASSISTANTDATA by FID, following the same pattern as
            // the detail update.
            sqlBuilder.append("UPDATE T_BAS_ASSISTANTDATA SET ").append(" FCREATEORGID = ?", targetOrg.getPkValue())
                    .append(" WHERE ").appendIn("FID", ids.toArray());
            DB.execute(DBRoute.base, sqlBuilder);
        }
        // Clears the group entity cache, not the detail cache, because only group rows were
        // changed here.
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_ASSISTANT_GROUP);
        new DataEntityCacheManager(dataEntityType).removeByDt();
    }

}
