/*
 * Builds the assistant-data tree shown under a fixed root: one node per enabled, non-blacklisted
 * business cloud from bos_devportal_bizcloud, with assistant data groups from
 * bos_assistantdatagroup hung beneath them. buildAssistantTree loads both node lists, adds the
 * clouds to the root, then links every node to its parent by id through a map built from both
 * lists. Each group row passes through filterGroup, which shares per-call caches of control-view
 * checks and superior-org lists, so each control view is looked up once per build. When an app id
 * is given, the group query is narrowed by the user's data rule for that app.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

public class AssistantTreeUtils {

    private static Log log = LogFactory.getLog(AssistantTreeUtils.class);

    private static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";
    private static final String MYROOT = "myroot";

    private static final String PREFIX_APP = "app_";
    private static final String GROUP_FIELD_FID = "group";
    // 业务云节点id前缀
    private static final String PREFIX_CLOUD = "cloud_";
    // 树节点id字段名称
    private static final String ID = "id";
    private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";
    private static final String ASSISTANT_DETAIL_ENTITYID = "bos_assistantdata_detail";
    private static final String PARENT = "parent";

    /**
     * The root has id myroot and an empty parent id; the caller passes it to buildAssistantTree,
     * which attaches the cloud nodes to it.
     */
    public static TreeNode getAssistantRootNode() {
        TreeNode root = new TreeNode();
        root.setId(MYROOT);
        root.setText(ResManager.loadKDString("辅助资料", "AssistantTreeListEdit_14", BOS_FORM_BUSINESS));
        root.setParentid("");
        return root;
    }

    /**
     * 构建辅助资料树
     */
    public static void buildAssistantTree(TreeNode root, long orgId) {
        // An empty app id makes the three-argument overload skip the permission rule and load
        // groups with no query filter.
        buildAssistantTree(root, orgId, "");
    }

    /**
     * 构建辅助资料树
     */
    public static void buildAssistantTree(TreeNode root, long orgId, String appId) {
        List<TreeNode> cloudNodes = getCloudNodes();
        List<TreeNode> groupNodes;
        if (StringUtils.isEmpty(appId)) {
            groupNodes = getGroupNodes(orgId);
        } else {
            // With an app id, the current user's data rule for the group entity, limited to the
            // single given org, becomes the query filter for the groups.
            long currUserId = RequestContext.get().getCurrUserId();
            PermissionService service = ServiceFactory.getService(PermissionService.class);
            List<Long> orgIdList = new ArrayList<>(1);
            orgIdList.add(orgId);
            QFilter dataRuleFilter =
                service.getDataRuleWithoutDim(currUserId, appId, "bos_assistantdatagroup", "47150e89000000ac", orgIdList);

            groupNodes = getGroupNodesByQflter(orgId, dataRuleFilter);
        }
        // Only cloud nodes go directly under the root; groups reach the tree through the parent
        // linking below.
        root.addChildren(cloudNodes);

        List<TreeNode> tmpList = new ArrayList<>();
        tmpList.addAll(cloudNodes);
        tmpList.addAll(groupNodes);

        Map<String, TreeNode> idMap = new HashMap<>();
        tmpList.forEach(node -> idMap.put(node.getId(), node));

        // A node is attached only when its parent id is in the map. Cloud nodes carry parent 0 and
        // are skipped, a top-level group points at cloud_ plus its cloud id, and a nested group
        // points at its parent group's id. A group whose parent was filtered out is attached to
        // nothing and so does not appear.
        tmpList.forEach(node -> {
            if (idMap.containsKey(node.getParentid())) {
                TreeNode treeNode = idMap.get(node.getParentid());
                treeNode.addChild(node);
            }
        });
    }

    /**
     * 获取启用的业务云过滤条件
     */
    private static List<QFilter> getEnableCloudFilter() {
        // Returns zero, one or two not-in filters on the cloud id; an empty list means every cloud
        // is queried.
        List<QFilter> filterList = new ArrayList<>(2);
        // 过滤不展示的业务云
        Map<String, String> cloudBlackMap = RunModeServiceHelper.getCloudBlacklist();
        if (!CollectionUtils.isEmpty(cloudBlackMap)) {
            filterList.add(new QFilter(ID, "not in", cloudBlackMap.keySet()));
        }
        // 过滤禁用的业务云
        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        if (!CollectionUtils.isEmpty(disabledCloudIds)) {
            filterList.add(new QFilter(ID, "not in", disabledCloudIds));
        }
        return filterList;
    }

    private static List<TreeNode> getCloudNodes() {
        List<TreeNode> cloudNode = new ArrayList<>(10);
        String fields = "id, number, name";
        String orderby = "sequence asc";
        List<QFilter> filters = getEnableCloudFilter();
        DynamicObjectCollection objects =
            QueryServiceHelper.query("bos_devportal_bizcloud", fields, filters.toArray(new QFilter[0]), orderby);
        // Clouds with an empty name are skipped; each kept node gets the id cloud_ plus the row
        // id, which is the key that group nodes use to find their cloud.
        for (DynamicObject object : objects) {
            TreeNode node = new TreeNode();
            String name = object.getString("name");
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            node.setText(name);
            node.setParentid("0");
            node.setId(PREFIX_CLOUD + object.getString(ID));
            node.setData("cloud");
            cloudNode.add(node);
        }
        return cloudNode;
    }

    protected static List<TreeNode> getGroupNodes(Long createOrgId) {
        return getGroupNodes(createOrgId, null);
    }

    protected static List<TreeNode> getGroupNodesByQflter(Long createOrgId, QFilter qFilter) {
        return getGroupNodes(createOrgId, qFilter);
    }

    private static List<TreeNode> getGroupNodes(Long createOrgId, QFilter qFilter) {
        List<TreeNode> groupNodes = new ArrayList<>(10);
        String fields = "id, number, name, parent, fbizcloudid,createorg,ctrlview.number";
        // The caller's filter, if any, is the only query filter; visibility by org is decided per
        // row in filterGroup.
        DynamicObjectCollection objects = QueryServiceHelper.query(ASSISTANT_GROUP_ENTITYID, fields, new QFilter[] {qFilter});

        // These three collections are shared by all rows of this call and act as caches for
        // filterGroup.
        HashMap<String, List<Long>> viewSuperiorMap = new HashMap<>();
        List<String> allViewFunclist = new ArrayList<>();
        List<String> allNotHaveView = new ArrayList<>();
        for (DynamicObject object : objects) {

            if (filterGroup(object, createOrgId, viewSuperiorMap, allViewFunclist, allNotHaveView)) {
                continue;
            }
            TreeNode node = new TreeNode();
            String name = object.getString("name");
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            node.setText(name);
            node.setId(object.getString(ID));
            node.setData(GROUP_FIELD_FID);
            String bizCloudId = object.getString("fbizcloudid");
            // Groups without a business cloud id are never added. A group with parent 0 is top
            // level and hangs under its cloud node; otherwise it points to its parent group. For
            // example, parent 0 and cloud 12 give the parent id cloud_12.
            if (StringUtils.isNotEmpty(bizCloudId)) {
                // 判断父节点是否是0
                Long parent = object.getLong(PARENT);
                if (parent != 0) {
                    node.setParentid(String.valueOf(parent));
                } else {
                    node.setParentid(PREFIX_CLOUD + bizCloudId);
                }
                groupNodes.add(node);
            }
        }
        return groupNodes;
    }

    /**
     * 判断分组是否需要过滤，返回true表示不展示
     */
    private static boolean filterGroup(DynamicObject object, Long orgId, HashMap<String, List<Long>> viewSuperiorMap,
        List<String> allViewFunclist, List<String> allNotHaveView) {
        // 数据创建组织
        Long groupOrgId = object.getLong("createorg");
        // Rows with no creating org (0) or a blank control view number are hidden.
        if (groupOrgId == 0) {
            return true;
        }
        // 控制视图
        String ctrlViewNumber = object.getString("ctrlview.number");
        if (StringUtils.isBlank(ctrlViewNumber)) {
            return true;
        }
        // 第一步
        if (!allViewFunclist.contains(ctrlViewNumber) && allNotHaveView.contains(ctrlViewNumber)) {
            return true;
        } else if (!allViewFunclist.contains(ctrlViewNumber) && !allNotHaveView.contains(ctrlViewNumber)) {
            // 判断是否配置组织功能关系
            if (!OrgUnitServiceHelper.checkOrgFunction(orgId, ctrlViewNumber)) {
                allNotHaveView.add(ctrlViewNumber);
                return true;
            }
            allViewFunclist.add(ctrlViewNumber);
        }
        // 当前组织即创建组织时直接展示
        if (groupOrgId.equals(orgId)) {
            return false;
        }
        // 第二步
        List<Long> allSuperorIds = viewSuperiorMap.get(ctrlViewNumber);
        if (CollectionUtils.isEmpty(allSuperorIds)) {
            // 当前查看组织的所有的上级组织的id集合
            allSuperorIds = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlViewNumber, orgId);
            allSuperorIds.add(orgId);
            log.info("查询视图", "当前组织" + orgId + "控制视图" + ctrlViewNumber + "上级组织 【" + SerializationUtils.toJsonString(allSuperorIds) + "】");
            viewSuperiorMap.put(ctrlViewNumber, allSuperorIds);
        }
        // 创建组织为当前组织或其上级组织时展示
        if (allSuperorIds.contains(groupOrgId)) {
            return false;
        }
        return true;
    }
}
