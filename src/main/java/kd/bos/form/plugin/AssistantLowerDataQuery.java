/*
 * Read-only tree list plugin built on the assistant tree list edit plugin. It hides the new, edit
 * and delete buttons and limits rows to data created by a chosen organization and the
 * organizations below it. A createOrg parameter from the calling page is copied into the page
 * cache by setDefaultOrg, and setFilter and the filter panel then read it. An optional groupId
 * parameter focuses that group once, on the first node refresh. Organization choices in the filter
 * panel combo and the createorg F7 are limited to organizations the user holds permission for.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 下游业务引用上游基础资料辅助管理查询界面插件
 */
public class AssistantLowerDataQuery extends AssistantTreeListEdit {

    private static final String DEFAULT_FUNC = "16";

    @Override
    public void setFilter(SetFilterEvent e) {
        // The organization condition is added only once the page cache holds a creating
        // organization; otherwise only the ordering is set here.
        e.setOrderBy("group.number,number,seq");

        String createOrg = getPageCache().get("createOrg");
        if (StringUtils.isNotEmpty(createOrg)) {
            this.setFilter(e, Long.parseLong(createOrg));
        }
    }

    /**
     * 控制范围过滤条件
     *
     * @param currentNodeId 当前节点Id
     * @param orgId         创建组织Id
     */
    @Override
    QFilter getCtrlFilter(String currentNodeId, long orgId) {
        // 根节点只按组织过滤
        if ("myroot".equals(currentNodeId)) {
            // For the root node the rows are narrowed only by the organization and its
            // subordinates under function "16".
            return getSubOrgCtrlFilter(orgId);
        }

        // 云节点
        if (currentNodeId.startsWith("cloud_")) {
            // A cloud node combines the organization condition with an in-condition on the groups
            // found under that cloud.
            QFilter orgFilter = getSubOrgCtrlFilter(orgId);
            List<TreeNode> groupNodes = getGroupNodes(currentNodeId);
            List<Long> groupIds = new ArrayList<>(groupNodes.size());
            // Group node ids must be numeric, or Long.valueOf throws.
            groupNodes.forEach(groupNode -> groupIds.add(Long.valueOf(groupNode.getId())));
            QFilter groupFilter = new QFilter("group.id", QCP.in, groupIds);
            orgFilter.and(groupFilter);
            return orgFilter;
        }
        // Any other node id is taken as a numeric group id, and the subordinates are walked in
        // that group's control view.
        return getSubDataFilter(Long.valueOf(currentNodeId), orgId);
    }

    @Override
    public void initialize() {
        super.initialize();
        // 上游资料引用界面 不需要新增修改按钮
        getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 下游业务引用上游基础资料辅助数据只读 多查里面不需要展示类别
        removeGroupFilterColumn(args.getFilterContainerInitEvent());

        // 默认选中创建组织到创建组织过滤字段
        ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
        Object createOrgParam = lsp.getCustomParam("createOrg");
        if (createOrgParam == null) {
            return;
        }

        IPageCache cache = getPageCache();
        // 只首次触发生效，避免每次多查切换默认填充这个字段了
        if (StringUtils.isBlank(cache.get("kd_bos_assistant_v_first"))) {
            // The cache entry holds the parameter value, so later filter container inits see a
            // non-blank key and leave the user's choice alone.
            cache.put("kd_bos_assistant_v_first", createOrgParam.toString());

            // 默认值
            long createOrgId = Long.parseLong(createOrgParam.toString());
            // 创建组织对应的过滤字段
            FilterColumn createOrgFilterColumn = args.getFilterColumn("createorg.name");
            // The column is used without a null check, so the page must define a createorg.name
            // filter column.
            createOrgFilterColumn.setDefaultValue(Long.toString(createOrgId));
        }
    }

    @Override
    long setDefaultOrg() {
        IPageCache cache = getPageCache();
        // Only while the cache has no createOrg is the calling page's parameter stored, as both
        // createOrg and verifyOrg. Without that parameter, or once the cache is filled, the
        // parent's default applies.
        if (StringUtils.isBlank(cache.get("createOrg"))) {
            // 从父界面获取到给当前组件的参数中获取createorg
            ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
            Object createOrgParam = lsp.getCustomParam("createOrg");
            if (null == createOrgParam) {
                return super.setDefaultOrg();
            }
            String orgId = createOrgParam.toString();
            cache.put("createOrg", orgId);
            cache.put("verifyOrg", orgId);
            // A non-numeric createOrg parameter throws NumberFormatException here.
            return Long.parseLong(orgId);
        }
        return super.setDefaultOrg();
    }

    @Override
    void setFilterColumn(FilterColumn filterColumn) {
        HasPermOrgResult result = getPermOrg();
        List<ComboItem> combos;
        // Users with permission on all organizations get combo items built without a filter.
        // Others get only their permitted organizations, and a null list is replaced by an empty
        // one before the in-condition is built.
        if (result.hasAllOrgPerm()) {
            combos = this.buildComboItems(null);
        } else {
            List<Long> hasPermOrgIds = result.getHasPermOrgs();
            if (null == hasPermOrgIds) {
                hasPermOrgIds = new ArrayList<>(0);
            }
            combos = this.buildComboItems(new QFilter[]{new QFilter("id", QCP.in, hasPermOrgIds)});
        }
        ((CommonFilterColumn) filterColumn).setComboItems(combos);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        super.filterContainerBeforeF7Select(args);

        // Only the createorg.id F7 is narrowed; other fields keep whatever the parent class set.
        if (!"createorg.id".equals(args.getFieldName())) {
            return;
        }

        HasPermOrgResult result = getPermOrg();
        if (result.hasAllOrgPerm()) {
            return;
        }

        List<Long> hasPermOrgIds = result.getHasPermOrgs();
        if (null == hasPermOrgIds) {
            hasPermOrgIds = new ArrayList<>(0);
        }

        // The permitted-id condition is appended to existing F7 filters, or set as the only list
        // when there are none.
        List<QFilter> filters = new ArrayList<>(Collections.singletonList(new QFilter("id", QCP.in, hasPermOrgIds)));
        List<QFilter> f7SelectFilters = args.getQfilters();
        if (f7SelectFilters == null) {
            args.setQfilters(filters);
        } else {
            f7SelectFilters.addAll(filters);
        }
    }

    private HasPermOrgResult getPermOrg() {
        // The app id is resolved like AssistantLisUtil does: from the view's app number, falling
        // back to the entity metadata when the lookup throws, and null when there is no app
        // number.
        String appId = null;
        String appNumber = getView().getFormShowParameter().getAppId();
        if (StringUtils.isNotBlank(appNumber)) {
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                MainEntityType met = EntityMetadataCache.getDataEntityType("bos_assistantdata_detail");
                appId = met.getAppId();
            }
        }
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                appId, "bos_assistantdata_detail", "2AXP/7L+N72=");
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);

        ListShowParameter fsp = (ListShowParameter) getView().getFormShowParameter();
        Object groupId = fsp.getCustomParam("groupId");

        String initCurrentNode = getPageCache().get("initCurrentNode");

        // Focusing runs only when a groupId parameter exists and the initCurrentNode flag is not
        // yet false. Once the flag is stored, later refreshes keep the user's own node selection.
        if (groupId == null || Boolean.FALSE.toString().equals(initCurrentNode)) {
            return;
        }

        TreeNode root = getTreeModel().getRoot();
        TreeNode treeNode = root.getTreeNode(groupId.toString());
        getTreeModel().setCurrentNodeId(groupId.toString());
        getTreeListView().getTreeView().focusNode(treeNode);
        getPageCache().put("initCurrentNode", Boolean.FALSE.toString());
    }


    /**
     * 执行组织及下级选中组织的组织范围表过滤条件
     *
     * @param createOrgId 创建组织Id
     * @return 组织范围控制维度的过滤条件
     */
    private QFilter getSubOrgCtrlFilter(long createOrgId) {
        // The org service's subordinate list for the single organization is used directly as the
        // in-set for createorg.id.
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(createOrgId);
        List<Long> subordinateOrgIds = OrgUnitServiceHelper
                .getAllSubordinateOrgs(DEFAULT_FUNC, orgIds, false);

        return new QFilter("createorg.id", QCP.in, subordinateOrgIds);
    }


    /**
     * 组下级业务组织范围表过滤条件
     *
     * @param currentNodeId 当前选中的分类节点
     * @param createOrgId   创建组织Id
     * @return 表业务组织范围的过滤条件
     */
    private QFilter getSubDataFilter(Long currentNodeId, long createOrgId) {
        // The group's control view decides which organization tree is walked, so one organization
        // can yield different subordinate sets for different groups.
        String viewId = AssistantDataServiceHelper.getAssistantDataCtrlView(currentNodeId);
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(createOrgId);
        List<Long> subordinateOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, orgIds, false);
        return new QFilter("createorg.id", QCP.in, subordinateOrgIds);
    }

    /**
     * 通过选中的云节点找出树中符合条件的分类节点
     *
     * @param currentNodeId 当前选中节点ID
     */
    private List<TreeNode> getGroupNodes(String currentNodeId) {
        Long createOrgId = 0L;
        // The creating organization comes from AssistantLisUtil and is written back to the page
        // cache; 0 stays when it is blank.
        String createOrg = AssistantLisUtil.getCreateOrg(this);
        if (StringUtils.isNotBlank(createOrg)) {
            getPageCache().put("createOrg", createOrg);
            createOrgId = Long.valueOf(createOrg);
        }

        // Only the part after the first underscore is used as the cloud id, e.g. "cloud_83" gives
        // "83".
        QFilter cloudFilter = new QFilter("fbizcloudid", QCP.equals, currentNodeId.split("_")[1]);
        return AssistantTreeUtils.getGroupNodesByQflter(createOrgId, cloudFilter);
    }
}
