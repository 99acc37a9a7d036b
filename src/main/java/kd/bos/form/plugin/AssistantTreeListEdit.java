/*
 * Drives the assistant-data tree list page and its F7 lookup variant: a left tree of cloud and
 * category nodes, or in lookup mode a lazily loaded tree of the data records themselves, beside a
 * list whose filter follows the focused node and the chosen create organisation. That organisation
 * id lives in the page cache under the createOrg key, and it is written when the form opens in
 * single-org mode, when the tree refreshes and when the org filter is searched. Almost every
 * toolbar handler, permission check and operation option reads it back from there. Transfer of
 * management runs in stages: beforeDoOperation checks data rules, afterDoOperation validates the
 * selection and may ask for confirmation, confirmCallBack collects descendant ids, a modal form
 * opens, and closedCallBack refreshes the list. The tree and list are rebuilt through refreshNode,
 * afterFreshNode and closedCallBack after group edits, imports and filter changes.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Handles every event itself. The right-hand list is never filtered by the standard tree grouping,
 * because buildTreeListFilter cancels it for root, cloud and app nodes and for every lookup node;
 * setFilter supplies the real list filter instead.
 */
public class AssistantTreeListEdit
        extends StandardTreeListPlugin {
    private static final Log LOGGER = LogFactory.getLog(AssistantTreeListEdit.class);
    private static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";

    /**
     * Package-visible entity id of the assistant data records; used for every data query,
     * permission rule and parameter lookup in this class.
     */
    static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
    /**
     * Entity id of the category (group) records shown as non-cloud nodes in the left tree; tree
     * toolbar permission checks and import/export target this entity.
     */
    private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";
    private static final String ORG_PERM_CHANGE_ENTITYID = "bos_org_change_page";
    /**
     * 辅助资料F7表单
     **/
    private static final String TEMP_TREELIST_F7 = "bos_treelistf7";

    /**
     * Key of the main list toolbar whose clicks are registered in registerListener; DISABLE,
     * DELETE and NEW below are item keys on it.
     */
    private static final String TOOLBAR = "tbmain";
    private static final String DISABLE = "tbldisable";
    private static final String DELETE = "tbldel";
    private static final String NEW = "tblnew";


    /**
     * Item key of the transfer-of-management button, and also the action id that
     * showOrgPermChangeForm gives its close callback as the literal "tborgchange", so
     * closedCallBack can refresh the list after a transfer.
     */
    private static final String ORG_CHANGE = "tborgchange";
    /**
     * Operation key compared case-insensitively in beforeItemClick for the permission check, but
     * with exact equals in afterDoOperation before the query page opens.
     */
    private static final String LOWERDATAQUERY_OPKEY = "lowerdataquery";
    private static final String OPERATE_DELETE = "delete";
    private static final String OPERATE_DISABLE = "disable";


    /**
     * Buttons on the left tree's own toolbar, dispatched by treeToolbarClick; initTree and the F7
     * tree rebuild disable them, and treeNodeClick enables them again once a node is picked.
     */
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDI = "btnedit";
    private static final String BTN_DEL = "btndel";

    /**
     * Export and import of categories; the import key also matches the literal close-callback id
     * set in itemClick, so closedCallBack refreshes the tree from the root after an import.
     */
    private static final String BTN_EXPORT_GROUP = "exportgroup";
    private static final String BTN_IMPORT_GROUP = "importgroup";

    /**
     * Node id prefixes. Cloud nodes carry ids such as "cloud_5", and getCtrlFilter takes the part
     * after the underscore as the cloud id, e.g. "5". App-prefixed ids are only matched in
     * beforeShowBill and buildTreeListFilter.
     */
    private static final String PREFIX_APP = "app_";
    static final String PREFIX_CLOUD = "cloud_";

    /**
     * 根节点
     **/
    static final String MYROOT = "myroot";

    /**
     * Root id of the F7 data tree when the caller passes no parent record id; refreshNodeOnF7 then
     * loads records whose parent id is 0.
     */
    private static final String F7_ROOT_NODE = "0";

    /**
     * Custom parameters an F7 caller may pass: whether the field is a parent or child assistant
     * field, and the parent record's id and name, which root the lookup tree at that record.
     */
    private static final String PARAM_IS_PARENT = "isParentAsst";
    private static final String PARAM_IS_CHILD = "isChildAsst";
    private static final String PARAM_ASST_PARENT_ID = "assistantParentId";
    private static final String PARAM_ASST_PARENT_NAME = "assistantParentName";

    private static final String PARAM_EXPORT_GROUP = "exportGroup";

    /**
     * Category reference field on the data entity, used bare in equality filters and with ".id" or
     * ".name" in filter column names.
     */
    private static final String GROUP_FIELD_FID = "group";
    static final String GROUP_ID = GROUP_FIELD_FID + ".id";
    private static final String PARENT_ID = "parent.id";

    /**
     * 创建组织
     **/
    static final String CREATEORG_FILEDNAME = "createorg.id";
    /**
     * Field name matched against common filter columns in filterContainerInit, to replace the org
     * combo items.
     */
    static final String CREATEORG_NAME_FILEDNAME = "createorg.name";

    private static final String TREEVIEW = "treeview";
    /**
     * Model field and control key of the "show disabled" checkbox. enableFilter adds enable = true
     * only while the control exists and the box is unchecked.
     */
    private static final String PROP_SHOW_DISABLED = "isshowdisabled";


    /**
     * Callback ids: the confirm dialog in transferOfManagement, and the close callback of the
     * category edit form.
     */
    private static final String CONFIRM_ORGCHANGE = "confirmOrgChange";
    private static final String EDIT_GROUP = "editGroup";

    /**
     * Operate option variable carrying the cached create org id into every list operation, set in
     * beforeDoOperation.
     */
    private static final String OPTION_USEORG = "useOrg";
    /**
     * Page-cache key holding the selected create organisation id as a string; a blank value makes
     * most toolbar actions stop with a "choose a valid business org" tip.
     */
    static final String CREATEORG = "createOrg";
    /**
     * Always written together with CREATEORG and holds the same org id; this class never reads it
     * back.
     */
    static final String VERIFY_ORG = "verifyOrg";
    /**
     * Page-cache key where getListSelectedRows stores the selected rows' numbers as JSON each time
     * it runs with a non-empty selection.
     */
    private static final String LOG_NUMBERS = "logNumbers";

    private static final String VALUE = "value";
    private static final String PARENTID = "parentid";
    private static final String TREE_PARENT_ID = "tree_parent_id";
    /**
     * One-shot page-cache flag. While blank under category isolation, a root refresh in
     * afterFreshNode rebuilds the tree and selects the first category node.
     * filterContainerSearchClick clears it when the org changes, so the next refresh selects a
     * category again.
     */
    private static final String KEY_SELECT_COMMON_ORG = "kd_bos_assistant_init_common_org";
    /**
     * Set from the license service in initializeTree and filterContainerInit. When true, setFilter
     * adds no filters, org columns are removed from the filter panel, and afterBindData hides the
     * transfer and control-strategy buttons.
     */
    private boolean isSingleOrgManageMode = false;

    /**
     * One-shot switch for the F7 tree. beforePropertyChanged clears it so that a node refresh
     * arriving before propertyChanged returns no children and flips it back. propertyChanged sets
     * it to true itself before refreshing the rebuilt root.
     */
    private boolean needQueryChildNode = true;


    /*
     * 单组织管控模式下需要隐藏的组织相关过滤字段
     */
    private static final List<String> HIDE_FIELDS_LIST = new ArrayList<>(10);

    static {
        HIDE_FIELDS_LIST.add("createorg.number");
        HIDE_FIELDS_LIST.add("createorg.name");
        HIDE_FIELDS_LIST.add("org.number");
        HIDE_FIELDS_LIST.add("org.name");
        HIDE_FIELDS_LIST.add("useorg.number");
        HIDE_FIELDS_LIST.add("useorg.name");
        HIDE_FIELDS_LIST.add("useorg.id");
    }

    /**
     * Lookup opens only: falls back to the plain list F7 form when the system parameter turns the
     * left tree off, or when the caller gave no category id, because the data tree cannot be built
     * without a category.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if (!listShowParameter.isLookUp()) {
            return;
        }
        //如有辅助资料分组，按照用户设置决定是否展示左树
        if (showF7LeftTree()) { // 是否使用左树
            String groupId = AssistantLisUtil.getGroupId(listShowParameter);
            if (StringUtils.isEmpty(groupId)) {
                listShowParameter.setFormId("bos_listf7");
            }
        } else {
            // 不显示左树时使用普通列表F7
            listShowParameter.setFormId("bos_listf7");
        }
    }

    /**
     * Registers click handling for the main list toolbar on top of the base plugin's listeners.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        addClickListeners(TOOLBAR);
    }

    /**
     * Builds the starting root with initTree, and can then re-root a non-lookup tree. A non-blank
     * treeRootNodeId parameter names an existing node, which is detached from its parent, opened
     * and made both root and current node. In single-org mode the context organisation is cached
     * as the create org, because no org filter is offered there to choose one.
     */
    @Override
    public void initializeTree(EventObject e) {

        super.initializeTree(e);
        initTree();

        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
        String treeNodeId = (String) parameter.getCustomParam("treeRootNodeId");
        if (StringUtils.isNotBlank(treeNodeId) && !parameter.isLookUp()) {
            TreeNode node = getTreeModel().getRoot().getTreeNode(treeNodeId, 10);
            node.setParentid("");
            node.setIsOpened(true);
            getTreeListView().getTreeModel().setRoot(node);
            getTreeModel().setCurrentNodeId(node.getId());
        }

        isSingleOrgManageMode = ((ILicenseService) ServiceFactory.getService(ILicenseService.class)).isSingleOrgManageMode();
        if (isSingleOrgManageMode) {
            Long orgId = RequestContext.get().getOrgId();
            getPageCache().put(CREATEORG, String.valueOf(orgId));
            getPageCache().put(VERIFY_ORG, String.valueOf(orgId));
        }

    }

    /**
     * Dispatches left-tree toolbar clicks by control key; clicks on other keys are ignored.
     */
    public void treeToolbarClick(EventObject e) {

        Control ctl = (Control) e.getSource();
        if (ctl.getKey().equals(BTN_NEW)) {
            treeToolBarAddClick();
        } else if (ctl.getKey().equals(BTN_EDI)) {
            treeToolBarEditClick();
        } else if (ctl.getKey().equals(BTN_DEL)) {
            treeToolBarDeleteClick();
        }
    }

    /**
     * Adds a category under the root or a cloud node. The checks run in this order: node position,
     * a non-blank create org, the add permission on the category entity, and the org status in the
     * view whose id is passed to isOrgDisableOrFreeze. Only when all pass is the add form opened.
     */
    private void treeToolBarAddClick() {

        String createOrg = AssistantLisUtil.getCreateOrg(this);
        long createOrgId = StringUtils.isBlank(createOrg) ? 0L : Long.parseLong(createOrg);

        GroupProp prop = getTreeModel().getGroupProp();
        String entityId = prop.getBaseEntityId();
        String currentNodeId = (String) getTreeModel().getCurrentNodeId();

        //只允许在根节点或云节点下新增分类
        if (!Objects.equals(currentNodeId, getTreeModel().getRoot().getId()) && !currentNodeId.contains(PREFIX_CLOUD)) {
            getView().showTipNotification(ResManager.loadKDString("请在云节点下新增分类。", "AssistantTreeListEdit_18", BOS_FORM_BUSINESS, new Object[0]));
            return;
        }
        if (StringUtils.isBlank(createOrg)) {
            getView().showTipNotification(getChoseValidBusinessOrg());
            return;
        }
        if (!AssistantLisUtil.validateUserPerm(this, "47156aff000000ac", createOrgId, ASSISTANT_GROUP_ENTITYID)) {
            getView().showTipNotification(
                    ResManager.loadKDString("您没有“辅助资料分类”的“新增”操作的功能权限。", "AssistantTreeListEdit_7",
                            "bos-bd-formplugin", new Object[0]));
            return;
        }
        if (isOrgDisableOrFreeze(createOrgId, 15L)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前组织为禁用/封存状态。", "AssistantTreeListEdit_46", BOS_FORM_BUSINESS,
                            new Object[0]));
            return;
        }

        addGroupNode(entityId, currentNodeId, createOrg);
    }

    /**
     * Shared tip text for a missing or invalid create organisation, used by several handlers.
     */
    private static String getChoseValidBusinessOrg() {
        return ResManager.loadKDString("请先选择有效的业务组织。", "AssistantTreeListEdit_17", BOS_FORM_BUSINESS, new Object[0]);
    }

    /**
     * Edits the focused category. The permission check comes first, then the root and cloud nodes
     * are refused, then a blank id, then a tree whose group property has tree refresh switched
     * off. editGroupNode may still open the form read-only.
     */
    private void treeToolBarEditClick() {

        String createOrg = AssistantLisUtil.getCreateOrg(this);
        long createOrgId = Long.parseLong(createOrg);
        GroupProp prop = getTreeModel().getGroupProp();
        String entityId = prop.getBaseEntityId();
        String currentNodeId = (String) getTreeModel().getCurrentNodeId();
        if (!AssistantLisUtil.validateUserPerm(this, "4715a0df000000ac", createOrgId, ASSISTANT_GROUP_ENTITYID)) {
            getView().showTipNotification(
                    ResManager.loadKDString("您没有“辅助资料分类”的“修改”操作的功能权限。", "AssistantTreeListEdit_8",
                            "bos-bd-formplugin", new Object[0]));
            return;
        }
        if (getTreeModel().getRoot().getId().equals(currentNodeId) || currentNodeId.contains(PREFIX_CLOUD)) {
            getView().showTipNotification(
                    ResManager.loadKDString("不允许编辑云节点。", "AssistantTreeListEdit_0", "bos-bd-formplugin",
                            new Object[0]));
            return;
        }
        if (StringUtils.isBlank(currentNodeId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择有效的分组节点。", "AssistantTreeListEdit_1", "bos-bd-formplugin",
                            new Object[0]));
            return;
        }

        if (!prop.isNeedRefreshTree()) {
            getView().showTipNotification(
                    ResManager.loadKDString("禁用刷新情况不允许修改节点。", "AssistantTreeListEdit_2", "bos-bd-formplugin",
                            new Object[0]));
            return;
        }

        editGroupNode(entityId, currentNodeId, createOrg);
    }

    /**
     * Deletes the focused category after a confirmation. On top of the edit checks, the category
     * must have been created by the current org, must still be present in the tree model, and must
     * have no assistant data referencing it. The answer returns through the confirm callback id
     * "group_bar_del".
     */
    private void treeToolBarDeleteClick() {

        String createOrg = AssistantLisUtil.getCreateOrg(this);
        long createOrgId = Long.parseLong(createOrg);
        GroupProp prop = getTreeModel().getGroupProp();
        String currentNodeId = (String) getTreeModel().getCurrentNodeId();
        if (!AssistantLisUtil.validateUserPerm(this, "4715e1f1000000ac", createOrgId, ASSISTANT_GROUP_ENTITYID)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("您没有“辅助资料分类”的“删除”操作的功能权限。", "AssistantTreeListEdit_9",
                            "bos-bd-formplugin", new Object[0]));
            return;
        }
        if (getTreeModel().getRoot().getId().equals(currentNodeId) || currentNodeId.contains(PREFIX_CLOUD)) {
            getView().showTipNotification(
                    ResManager.loadKDString("不允许删除云节点。", "AssistantTreeListEdit_3", "bos-bd-formplugin",
                            new Object[0]));
            return;
        }
        if (StringUtils.isBlank(currentNodeId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择有效的分组节点。", "AssistantTreeListEdit_1", "bos-bd-formplugin",
                            new Object[0]));
            return;
        }
        if (!prop.isNeedRefreshTree()) {
            getView().showTipNotification(
                    ResManager.loadKDString("禁用刷新情况不允许删除节点。", "AssistantTreeListEdit_4", "bos-bd-formplugin",
                            new Object[0]));
            return;
        }
        List<Long> ids = new ArrayList<>();
        // By this point root and cloud ids have been refused and the id is not blank, so it is
        // expected to be a numeric category id.
        ids.add(Long.parseLong(currentNodeId));
        if (!isAssistantDataCreatorOrg(ASSISTANT_GROUP_ENTITYID, createOrgId, ids)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前组织不是分类的创建组织，禁止操作。", "AssistantTreeListEdit_10",
                            "bos-bd-formplugin", new Object[0]));
            return;
        }
        TreeNode currentNode = getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
        if (currentNode == null) {
            return;
        }
        // 校验
        QFilter groupFilter = new QFilter(GROUP_ID, QCP.equals, Long.valueOf(currentNodeId));
        // Any data record whose group equals this category blocks the delete, whatever its enable
        // state or create org.
        if (QueryServiceHelper.exists(ASSISTANT_DATA_ENTITYID, new QFilter[]{groupFilter})) {
            getView().showTipNotification(
                    ResManager.loadKDString("该类别下存在辅助资料，不允许删除。", "AssistantTreeListEdit_6",
                            "bos-bd-formplugin", new Object[0]));
            return;
        }
        String text = currentNode.getText();
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("group_bar_del",
                this);
        String confirmMsg = String.format(ResManager.loadKDString("您确认删除辅助资料类别“%s”？", "AssistantTreeListEdit_5",
                "bos-bd-formplugin", new Object[0]), text);
        getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);

    }

    /**
     * Opens the category form in add mode with the create org. When adding below a non-root node,
     * the entity's first ParentBasedataProp name and the node id are passed as tree_parent_id.
     * beforeShowBill later drops that parameter when the value is a cloud or app id, so a category
     * added under a cloud node gets no parent.
     */
    private void addGroupNode(String entityId, String currentNodeId, String createOrg) {

        BillShowParameter formShowParameter = createFormShowParameter(entityId, currentNodeId,
                "group_bar_add");
        formShowParameter.setCustomParam("operate", "addnew"); //新增类别参数
        formShowParameter.setCustomParam(CREATEORG, createOrg);
        BasedataEntityType basedataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityId);
        if (!currentNodeId.equals(getTreeModel().getRoot().getId()) && basedataEntityType != null) {
            Map<String, Object> parentInfo = new HashMap<>(2);
            for (IDataEntityProperty pro : basedataEntityType.getProperties()) {
                if (pro instanceof ParentBasedataProp) {
                    parentInfo.put("key", pro.getName());
                    parentInfo.put(VALUE, currentNodeId);
                    formShowParameter.setCustomParam(TREE_PARENT_ID, parentInfo);
                    break;
                }
            }
            getView().showForm(formShowParameter);
            return;
        }
        getView().showForm(formShowParameter);
    }

    /**
     * Opens the focused category in edit mode, keyed by the tree's current node id. The status
     * falls back to VIEW when the current org did not create it. The EDIT_GROUP close callback
     * routes the result through closedCallBack for a tree refresh.
     */
    private void editGroupNode(String entityId, String currentNodeId, String createOrg) {

        BillShowParameter formShowParameter = createFormShowParameter(entityId, currentNodeId,
                "group_bar_edit");
        formShowParameter.setPkId(getTreeModel().getCurrentNodeId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("operate", "edit");
        formShowParameter.setCustomParam(CREATEORG, createOrg);
        Map<String, Object> parentInfo = new HashMap<>(1);
        parentInfo.put(VALUE, currentNodeId);
        formShowParameter.setCustomParam("tree_curr_id", parentInfo);

        List<Long> ids = new ArrayList<>();
        ids.add(Long.parseLong(currentNodeId));
        long createOrgId = Long.parseLong(createOrg);
        if (!isAssistantDataCreatorOrg(ASSISTANT_GROUP_ENTITYID, createOrgId, ids)) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, EDIT_GROUP);
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }


    /**
     * Lookup-mode list filter. Sorting follows the configured F7 sort field. The user's data rule,
     * for the use orgs resolved from the parent view, is added as a custom filter. The category
     * filter becomes the main org filter, narrowed by use range and by the focused tree node. With
     * no category id only the data rule applies.
     */
    private void setFilterOnF7(SetFilterEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (!listShowParameter.isLookUp()) {
            return;
        }

        //数据权限
        e.setOrderBy(this.getF7SortProp());
        String parentViewPageId = listShowParameter.getParentPageId();
        IFormView parentView = null;
        // The parent page may be absent, for example when the F7 has no opener id;
        // AssistantLisUtil then resolves use orgs from the show parameter alone.
        if (StringUtils.isNotEmpty(parentViewPageId)) {
            parentView = this.getView().getViewNoPlugin(parentViewPageId);
        }
        List<Long> useOrgIds = AssistantLisUtil.getUseOrgIds(listShowParameter, parentView);
        long currUserId = RequestContext.get().getCurrUserId();
        PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);
        QFilter dataRule = service.getDataRuleWithoutDim(currUserId, getAppId(), ASSISTANT_DATA_ENTITYID, "47150e89000000ac", useOrgIds);
        if (Objects.nonNull(dataRule)) {
            List<QFilter> customFilters = e.getCustomQFilters();
            customFilters.add(dataRule);
            e.setCustomQFilters(customFilters);
        }

        String groupId = AssistantLisUtil.getGroupId(listShowParameter);

        QFilter groupFilter = null != groupId ? new QFilter(GROUP_FIELD_FID, QCP.equals, Long.valueOf(groupId)) : null;
        if (null == groupFilter) {
            return;
        }

        QFilter useRangeFilter = getUseRangeFilter(groupId, useOrgIds);
        // ANDs the use-range filter in only when getUseRangeFilter returned one, which needs a
        // non-zero category id and at least one use org.
        Optional.ofNullable(useRangeFilter).ifPresent(groupFilter::and);

        TreeView tv = this.getView().getControl(TREEVIEW);
        if (tv != null) {
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();

            // Narrows to the focused record and its descendants through a long-number prefix.
            // Example with delimiter "!": focusing a record whose long number is "01" keeps id =
            // that record or longnumber like "01!%", so "01!02" and "01!02!03" match and "010"
            // does not.
            if (!CollectionUtils.isEmpty(focusNode) && !this.getF7RootNodeId().equals(focusNode.get("id"))) {
                Object nodeId = focusNode.get("id");
                String dlm = BaseDataCommonService.getLongNumberDLM(ASSISTANT_DATA_ENTITYID);
                Long dataId = Long.valueOf(nodeId.toString());
                DynamicObject data = QueryServiceHelper.queryOne(ASSISTANT_DATA_ENTITYID, "longnumber", new QFilter[]{
                        new QFilter("id", QCP.equals, dataId)});

                if (data != null) {
                    QFilter dataFilter = new QFilter("id", QCP.equals, dataId).or("longnumber", QCP.like,
                            data.get("longnumber") + dlm + "%");

                    groupFilter = groupFilter.and(dataFilter);
                }
            }

        }
        e.setMainOrgQFilter(groupFilter);
    }

    /**
     * Standard list filter. It runs the base filter, then hands lookups to setFilterOnF7.
     * Otherwise, with a cached create org, it adds that org's data rule and a main filter chosen
     * by the current node. With no cached org the base filter is all that applies.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 单组织不需要设置过滤条件
        if (isSingleOrgManageMode) {
            return;
        }
        super.setFilter(e);
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            setFilterOnF7(e);
            return;
        }
        IPageCache pageCache = (IPageCache) getView().getService(IPageCache.class);
        String createOrg = pageCache.get(CREATEORG);
        if (StringUtils.isBlank(createOrg)) {
            return;
        }
        long createOrgId = Long.parseLong(createOrg);

        long currUserId = RequestContext.get().getCurrUserId();
        PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(createOrgId);
        QFilter dataRule = service.getDataRuleWithoutDim(currUserId, getAppId(), ASSISTANT_DATA_ENTITYID, "47150e89000000ac", orgIdList);
        if (Objects.nonNull(dataRule)) {
            List<QFilter> customQFilters = e.getCustomQFilters();
            customQFilters.add(dataRule);
            e.setCustomQFilters(customQFilters);
        }

        setFilter(e, createOrgId);

    }

    /**
     * Chooses the main filter for the current node. No current node means the always-false "1 !=
     * 1", so the list is empty. Under category isolation the root and cloud nodes also get the
     * always-false filter, so only a concrete category shows data; otherwise getCtrlFilter
     * decides.
     */
    void setFilter(SetFilterEvent e, long createOrgId) {
        String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();

        if (null == currentNodeId) {
            e.setMainOrgQFilter(new QFilter("1", QCP.not_equals, 1));
            return;
        }
        // 按类别隔离时，根节点和云节点下不显示数据
        if (isTypeIsolation()) {
            if (!MYROOT.equals(currentNodeId) && !currentNodeId.startsWith(PREFIX_CLOUD)) {
                e.setMainOrgQFilter(getCtrlFilter(currentNodeId, createOrgId));
            } else {
                e.setMainOrgQFilter(new QFilter("1", QCP.not_equals, 1));
            }

        } else {
            e.setMainOrgQFilter(getCtrlFilter(currentNodeId, createOrgId));

        }
    }

    /**
     * Builds the node filter. The root returns null, meaning no restriction. A cloud node collects
     * the category nodes AssistantTreeUtils finds for the org under that cloud and filters by
     * those group ids. A category node delegates to AssistantDataServiceHelper for that category
     * and org.
     */
    QFilter getCtrlFilter(String currentNodeId, long orgId) {

        if (MYROOT.equals(currentNodeId)) {
            //根节点不加过滤，显示所有辅助资料
            return null;
        } else if (currentNodeId.startsWith(PREFIX_CLOUD)) {
            // Example: node "cloud_5" yields cloud id "5", matched against fbizcloudid when the
            // category nodes are looked up.
            QFilter cloudFilter = new QFilter("fbizcloudid", QCP.equals, currentNodeId.split("_")[1]);
            List<TreeNode> groupNodes = AssistantTreeUtils.getGroupNodesByQflter(orgId, cloudFilter);


            List<Long> groupIds = new ArrayList<>(groupNodes.size());
            groupNodes.forEach(groupNode -> groupIds.add(Long.valueOf(groupNode.getId())));

            //云节点对应组织的全部辅助资料（云节点对应的所有分组）
            return new QFilter(GROUP_ID, QCP.in, groupIds);


        } else {
            //当前分组对应组织的辅助资料
            return AssistantDataServiceHelper.getAssistantDataFilter(Long.valueOf(Long.parseLong(currentNodeId)),
                    Long.valueOf(orgId));
        }
    }

    /**
     * Clears the list selection and enables the tree buttons on every click. In lookup mode, a
     * non-root node whose child list exists but is empty has its children loaded on demand.
     * refreshNodeOnF7 gives exactly those nodes an empty list, to mark that they have descendants
     * not yet loaded.
     */
    public void treeNodeClick(TreeNodeEvent e) {
        BillList billList = (BillList) getView().getControl("billlistap");
        billList.setClearSelection(true);
        getView().setEnable(true, BTN_NEW, BTN_EDI, BTN_DEL);

        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        TreeNode root = getTreeModel().getRoot();
        if (!listShowParameter.isLookUp() || null == root || null == e.getNodeId()) {
            return;
        }

        if (!Objects.equals(root.getId(), e.getNodeId())) {
            TreeNode node = root.getTreeNode(e.getNodeId().toString());
            if (null == node) {
                return;
            }

            List<TreeNode> children = node.getChildren();
            if (null != children && children.isEmpty()) {
                // treeview控件的节点事件里如果返回子节点，树节点展开时会出现重复的数据现象
                treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), e.getNodeId().toString());
            }

        }
    }

    /**
     * 显示已禁用条件
     *
     * @return 过滤条件
     */
    private QFilter enableFilter() {
        if (null == getView().getControl(PROP_SHOW_DISABLED)) {
            return null;
        }

        boolean isShowDisabled = (boolean) getModel().getValue(PROP_SHOW_DISABLED);
        if (!isShowDisabled) { // 不显示已禁用
            return new QFilter("enable", QCP.equals, true);
        }
        return null;
    }

    /**
     * Non-lookup refresh rebuilds the whole category tree for the cached org, from a fresh root.
     * The model root is replaced only when the one-shot isManualRefresh flag is "1", and the flag
     * is then cleared. afterFreshNode returns the children and restores focus. Lookup refreshes go
     * to refreshNodeOnF7 instead.
     */
    public void refreshNode(RefreshNodeEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            refreshNodeOnF7(e);
            return;
        }
        TreeNode root = AssistantTreeUtils.getAssistantRootNode();
        root.setIsOpened(true);
        long createOrgId = setDefaultOrg();

        AssistantTreeUtils.buildAssistantTree(root, createOrgId, getAppId());

        String isManualRefresh = getPageCache().get("isManualRefresh");
        if ("1".equals(isManualRefresh)) {
            getPageCache().put("isManualRefresh", null);
            getTreeModel().setRoot(root);
        }
        this.afterFreshNode(root, e);
    }

    /**
     * Caches the create org resolved by AssistantLisUtil under both org keys and returns it as a
     * long. When none is resolved the cache is left untouched and 0 is returned, so
     * buildAssistantTree runs with org id 0.
     */
    long setDefaultOrg() {
        String createOrg = AssistantLisUtil.getCreateOrg(this);
        if (StringUtils.isNotBlank(createOrg)) {
            this.getPageCache().put(CREATEORG, createOrg);
            this.getPageCache().put(VERIFY_ORG, createOrg);
            return Long.parseLong(createOrg);
        }

        return 0;
    }

    /**
     * Applies only in the F7 left-tree form with the tree parameter on. Before "show disabled"
     * changes, the current node is cleared and needQueryChildNode is set false. A node refresh
     * fired before propertyChanged then returns no children instead of loading them with the old
     * enable filter.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();

        // 在F7左树右列表界面中处理isshowdisabled字段改变事件
        boolean existF7Left = parameter.isLookUp() && "bos_templatetreelistf7".equals(parameter.getFormId()) && showF7LeftTree();
        if (existF7Left && PROP_SHOW_DISABLED.equals(name)) {
            needQueryChildNode = false;
            getTreeModel().setCurrentNodeId("");
        }
    }

    /**
     * After "show disabled" changes in the F7 left-tree form, the tree is rebuilt with a new root,
     * because the enable filter changes which records appear. Nodes are deleted first, the root is
     * added back so it can be clicked and focused, needQueryChildNode is set true, and then the
     * root is refreshed and expanded to load children under the new filter.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String field = e.getProperty().getName();
        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
        // 在F7左树右列表界面中处理isshowdisabled字段改变事件，重建左树
        boolean existF7Left = parameter.isLookUp() && "bos_templatetreelistf7".equals(parameter.getFormId()) && showF7LeftTree();
        if (existF7Left && PROP_SHOW_DISABLED.equals(field)) {
            TreeView treeView = treeListView.getTreeView();
            //先删除树节点，然后再做节点定位等操作
            treeView.deleteAllNodes();

            getView().setEnable(false, BTN_NEW, BTN_EDI, BTN_DEL);

            String nodeText = ResManager.loadKDString("全部", "AssistantTreeListEdit_42", "bos-bd-formplugin",
                    new Object[0]);
            String rootNodeId = this.getF7RootNodeId();
            // When the F7 is rooted at a parent record, the root shows that record's name from the
            // caller's parameter instead of the "all" text.
            if (!F7_ROOT_NODE.equals(rootNodeId)) {
                nodeText = (String) parameter.getCustomParam(PARAM_ASST_PARENT_NAME);
            }

            TreeNode root = new TreeNode("", rootNodeId, nodeText);
            root.setIsOpened(true);

            treeListView.getTreeView().deleteAllNodes();
            getTreeModel().setRoot(root);
            getTreeModel().setCurrentNodeId(root.getId());
            // 需要加节点，否则没法做节点定位等操作
            treeView.addNode(root);
            treeView.treeNodeClick(root.getParentid(), root.getId());
            needQueryChildNode = true;
            treeListView.getTreeModel().refreshNode(root.getId());
            treeListView.getTreeView().focusNode(root);
            treeListView.getTreeView().expand(root.getId());

        }
    }

    /**
     * Loads the direct children of a lookup tree node. It returns an empty list once after
     * needQueryChildNode was cleared, and whenever the category is missing or a child-type field
     * got no parent id. A second distinct query on parent.id then marks which children have
     * children of their own, so the tree shows them as expandable.
     */
    private void refreshNodeOnF7(RefreshNodeEvent e) {
        if (!needQueryChildNode) {
            needQueryChildNode = true;
            return;
        }

        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        Object group = AssistantLisUtil.getGroupId(listShowParameter);
        if (group == null) {
            e.setChildNodes(new ArrayList<>(0));
            return;
        }

        Object isChildAsst = listShowParameter.getCustomParam(PARAM_IS_CHILD);
        String assistantParentId = (String) listShowParameter.getCustomParam(PARAM_ASST_PARENT_ID);
        // 子资料F7未传入父资料Id时，不返回子节点
        if (Boolean.TRUE.equals(isChildAsst) && StringUtils.isBlank(assistantParentId)) {
            e.setChildNodes(new ArrayList<>(0));
            return;
        }

        // Node ids in the F7 tree are record ids, or "0" for the default root, so they parse as
        // longs; children are records whose parent id equals this value and that pass
        // getTreeFilter.
        Long currNodeId = Long.valueOf(e.getNodeId().toString());
        QFilter treeFilter = getTreeFilter(group);
        QFilter[] filters = {new QFilter(PARENT_ID, QCP.equals, currNodeId), treeFilter};
        List<Object> parentIds = new ArrayList<>(10);
        List<TreeNode> nodes = new ArrayList<>(10);

        // Both DataSets are closed by try-with-resources. A row limit of -1 is passed, and the
        // order follows the configured F7 sort field.
        try (DataSet ds = QueryServiceHelper
                .queryDataSet(getClass().getName(), ASSISTANT_DATA_ENTITYID, "id, name", filters,
                        getF7SortProp(), -1)) {
            ds.forEach((r) -> {
                Long id = r.getLong("id");
                parentIds.add(id);
                nodes.add(new TreeNode(currNodeId.toString(), id.toString(), r.getString("name")));
            });
        }

        e.setChildNodes(nodes);

        // 是否有子节点
        // 用集合是为了减少查询
        if (!parentIds.isEmpty()) {

            filters = new QFilter[]{new QFilter(PARENT_ID, QCP.in, parentIds), treeFilter};

            Set<Long> pIds = new HashSet<>(parentIds.size());
            try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), ASSISTANT_DATA_ENTITYID, PARENT_ID, filters,
                    null, -1, WithDistinctable.get())) {
                ds.forEach((r) -> pIds.add(r.getLong("parent.id")));
            }

            if (!pIds.isEmpty()) {
                nodes.forEach((node) -> {
                    if (pIds.contains(Long.valueOf(node.getId()))) {
                        node.addChildren(new ArrayList<>(0));
                    }
                });
            }

        }

    }

    /**
     * 获取左侧树树条件
     * <p>
     * 组织、启用、显示下级设置
     *
     * @param group 组别ID
     * @return QFilter
     */
    private QFilter getTreeFilter(Object group) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();

        String parentViewPageId = listShowParameter.getParentPageId();
        IFormView parentView = null;
        if (StringUtils.isNotEmpty(parentViewPageId)) {
            parentView = this.getView().getViewNoPlugin(parentViewPageId);
        }
        List<Long> useOrgIds = AssistantLisUtil.getUseOrgIds(listShowParameter, parentView);

        QFilter filter = new QFilter(GROUP_FIELD_FID, QCP.equals, Long.valueOf(group.toString()));

        QFilter useRangeFilter = getUseRangeFilter(group.toString(), useOrgIds);
        Optional.ofNullable(useRangeFilter).ifPresent(filter::and);

        QFilter enableFilter = this.enableFilter();
        Optional.ofNullable(enableFilter).ifPresent(filter::and);

        // 显示下级处理
        Object isParentAsst = listShowParameter.getCustomParam(PARAM_IS_PARENT);
        String assistantParentId = (String) listShowParameter.getCustomParam(PARAM_ASST_PARENT_ID);

        // Example: a child-type field (isParentAsst not true) rooted at a parent id shows only
        // isleaf records under it. A parent-type field, or no parent id, shows every level.
        if (!Boolean.TRUE.equals(isParentAsst) && StringUtils.isNotBlank(assistantParentId)) {
            filter.and(new QFilter("isleaf", QCP.equals, Boolean.TRUE));

        }
        return filter;
    }

    /**
     * 获取节点组织过滤条件
     *
     * @param useOrgIds 使用组织
     * @return 过滤条件
     */
    private QFilter getUseRangeFilter(String groupId, List<Long> useOrgIds) {
        if (null == groupId || CollectionUtils.isEmpty(useOrgIds)) {
            return null;
        }
        Long typeId = Long.valueOf(groupId);
        return typeId.equals(Long.valueOf(0)) ? null
                : AssistantDataServiceHelper.getAssistantDataFilter(Long.valueOf(Long.parseLong(groupId)), useOrgIds);

    }

    /**
     * Finishes a non-lookup refresh against the freshly built root. If the focused node no longer
     * exists, focus moves to its parent. When the root itself is refreshed, the root's children
     * are returned and one of three view updates runs. Otherwise the rebuilt children are attached
     * to the model node and that node is redrawn and expanded.
     */
    private void afterFreshNode(TreeNode root, RefreshNodeEvent e) {
        TreeView tv = this.getView().getControl(TREEVIEW);
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        if (focusNode != null) {
            TreeNode node = getTreeModel().getRoot().getTreeNode((String) focusNode.get("id"), 10);
            if (node == null) {
                TreeNode parent = getTreeModel().getRoot().getTreeNode((String) focusNode.get(PARENTID), 10);
                focusNode.put("id", parent.getId());
                focusNode.put(PARENTID, parent.getParentid());
                focusNode.put("text", parent.getText());
            }
        }

        // Describes the node to keep focused: the tree state's focus node when there is one, with
        // its text looked up in the rebuilt tree, or else the root with the default caption.
        String parentId = "";
        String id = "";
        String text = "";
        if (focusNode != null) {
            parentId = parentId + focusNode.get(PARENTID);
            id = id + focusNode.get("id");
            text = text + getTreeNodeName(root, id);
        } else {
            parentId = "";
            id = MYROOT;
            text = ResManager.loadKDString("辅助资料", "AssistantTreeListEdit_14", "bos-bd-formplugin", new Object[0]);
        }

        TreeNode treeNode = new TreeNode(parentId, id, text);
        // A null event node id counts as the root; the children to return are copied from the
        // matching node of the rebuilt tree, or stay empty when that node is missing.
        String currNodeId = Objects.toString(e.getNodeId(), MYROOT);
        TreeNode currNode = root.getTreeNode(currNodeId);
        List<TreeNode> childNodes = new ArrayList<>(10);
        if (null != currNode && !CollectionUtils.isEmpty(currNode.getChildren())) {
            childNodes.addAll(currNode.getChildren());
        }
        if (MYROOT.equals(currNodeId)) {
            e.setChildNodes(childNodes);

            // First root refresh per org under category isolation: the view is rebuilt and the
            // first category node is focused and clicked, so the list opens on real data instead
            // of the always-false root filter. The flag stops this from repeating until the org
            // changes.
            if (isTypeIsolation() && StringUtils.isBlank(getPageCache().get(KEY_SELECT_COMMON_ORG))) {
                getPageCache().put(KEY_SELECT_COMMON_ORG, Boolean.TRUE.toString());
                tv.deleteAllNodes();
                tv.addNode(root);
                TreeNode node = getFirstGroupNode(root.getChildren(), root);

                getTreeListView().getTreeModel().setRoot(root);
                getTreeModel().setCurrentNodeId(node.getId());

                tv.focusNode(node);
                tv.treeNodeClick(node.getParentid(), node.getId());
            } else if (id.equals(currNodeId)) {
                // 在添加类别后会与自身节点id相同。
                tv.deleteAllNodes();
                tv.addNode(root);
                // 定位到根节点
                tv.treeNodeClick(parentId, root.getId());
                tv.focusNode(root);

                getTreeModel().setRoot(root);
            } else {
                tv.updateNode(treeNode);
                tv.focusNode(treeNode);
                tv.expand(id);
                getTreeModel().setCurrentNodeId(id);
            }
            return;
        }
        // Refresh of a non-root node: its rebuilt children are attached to the node in the current
        // model, which must contain that id, before the view node is updated.
        String freshNodeId = e.getNodeId() == null ? MYROOT : (String) e.getNodeId();
        TreeNode freshNode = getTreeModel().getRoot().getTreeNode(freshNodeId, 10);

        if (!childNodes.isEmpty()) {
            freshNode.addChildren(childNodes);
        }

        e.setChildNodes(childNodes);
        tv.updateNode(freshNode);
        tv.focusNode(treeNode);
        tv.expand(freshNodeId);
        getTreeModel().setCurrentNodeId(id);
    }

    /**
     * Depth-first search for the first category node. Cloud nodes are skipped but searched
     * recursively, and nodes with a null id are skipped. Example: children [cloud_1 with none,
     * cloud_2 with categories 9 and 10] return category 9. When no category exists the default
     * node, the root, comes back.
     */
    private TreeNode getFirstGroupNode(List<TreeNode> nodes, TreeNode defaultNode) {
        if (CollectionUtils.isEmpty(nodes)) {
            return defaultNode;
        }
        for (TreeNode node : nodes) {
            String currentNodeId = node.getId();
            if (null == currentNodeId) {
                continue;
            }
            if (currentNodeId.startsWith(PREFIX_CLOUD)) {
                TreeNode firstGroupNode = getFirstGroupNode(node.getChildren(), defaultNode);
                if (firstGroupNode != defaultNode) {
                    return firstGroupNode;
                }
            } else {
                return node;
            }

        }
        return defaultNode;
    }

    /**
     * Depth-first text lookup by id over the whole subtree; returns null when no node matches,
     * which afterFreshNode then concatenates into the focus text.
     */
    private String getTreeNodeName(TreeNode curNode, Object nodeId) {
        if (curNode == null) {
            return null;
        }
        if (Objects.equals(nodeId, curNode.getId())) {
            return curNode.getText();
        }
        if (curNode.getChildren() != null) {
            for (TreeNode node : curNode.getChildren()) {
                String name = getTreeNodeName(node, nodeId);
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * Before a data form opens from the list, a tree_parent_id pointing at a cloud or app node is
     * dropped so the form can open, and the cached create org is passed on. For an existing record
     * the form is forced to VIEW when its creator differs from the cached org, or from the root
     * org when no org is cached.
     */
    public void beforeShowBill(BeforeShowBillFormEvent evt) {

        BillShowParameter billShowParameter = evt.getParameter();

        //父节点为云节点或应用节点时清空父节点参数，否则表单无法打开
        Map<String, Object> parentInfo = (Map<String, Object>) billShowParameter.getCustomParam(TREE_PARENT_ID);
        if (parentInfo != null && parentInfo.containsKey("key") && parentInfo.containsKey(VALUE)) {
            String groupId = (String) parentInfo.get(VALUE);
            if (StringUtils.isNotBlank(groupId) && (groupId.startsWith(PREFIX_CLOUD) || groupId.startsWith(PREFIX_APP))) {
                billShowParameter.setCustomParam(TREE_PARENT_ID, null);
            }
        }


        String createOrg = getPageCache().get(CREATEORG);
        billShowParameter.setCustomParam(CREATEORG, createOrg);
        if (billShowParameter.getPkId() != null) {
            Long pkId = (Long) billShowParameter.getPkId();
            long createOrgId = StringUtils.isBlank(createOrg) ? OrgUnitServiceHelper.getRootOrgId() : Long.parseLong(createOrg);
            List<Long> ids = new ArrayList<>();
            ids.add(pkId);
            if (!isAssistantDataCreatorOrg(ASSISTANT_DATA_ENTITYID, createOrgId, ids)) {
                billShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }


    /**
     * Cancelling here stops the base tree list from adding its own node filter for root, cloud and
     * app nodes, and for every node in lookup mode; those cases are filtered only by setFilter.
     * For category nodes in the normal list the base filter still applies.
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (!nodeId.startsWith(PREFIX_CLOUD) && !nodeId.startsWith(PREFIX_APP) && !MYROOT.equals(nodeId)
                && !listShowParameter.isLookUp()) {
            return;
        }
        evt.setCancel(true);
    }

    /**
     * Single-org mode has no other organisation to transfer to, so the transfer and
     * control-strategy buttons are hidden.
     */
    @Override
    public void afterBindData(EventObject e) {

        // 单组织管控模式下隐藏管理权转让和控制策略
        if (isSingleOrgManageMode) {
            getView().setVisible(false, ORG_CHANGE);
            getView().setVisible(false, "ctrlstrategy");
            return;
        }

    }

    /**
     * After a child form closes, the same handler covers several cases. When the list reports
     * changed data, page data is dropped and the tree is refreshed, at the node id returned as a
     * non-blank string or else at the root. A transfer with selected rows or a category import
     * refreshes as well. The list is then always refreshed and the current node expanded.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String key = e.getActionId();
        String dataChanged = getPageCache().get("listdatachanged");
        if ("1".equals(dataChanged)) {
            BillList billList = this.getView().getControl("billlistap");
            if (billList != null) {
                billList.getEntryState().setKeepPageData(false);
            }
            getPageCache().remove("listdatachanged");
            String refreshNodeId = getTreeModel().getRoot().getId();
            if (e.getReturnData() instanceof String && StringUtils.isNotBlank((String) e.getReturnData())) {
                refreshNodeId = (String) e.getReturnData();
            }
            treeListView.getTreeModel().refreshNode(refreshNodeId);
            TreeNodeEvent event = new TreeNodeEvent(this);
            event.setNodeId(getTreeModel().getRoot().getId());
            treeListView.focusRootNode();
        }
        if (ORG_CHANGE.equals(key) && (this.getView() instanceof ListView)) {
            ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
            if (rows != null && !rows.isEmpty()) {
                ((ListView) this.getView()).refresh();
            }
        }
        if (BTN_IMPORT_GROUP.equals(key)) {
            String refreshNodeId = getTreeModel().getRoot().getId();
            treeListView.getTreeModel().refreshNode(refreshNodeId);
            TreeNodeEvent event = new TreeNodeEvent(this);
            event.setNodeId(getTreeModel().getRoot().getId());
            treeListView.focusRootNode();
        }
        ((ListView) this.getView()).refresh();
        Object currentNode = getTreeListView().getTreeModel().getCurrentNodeId();

        if (currentNode != null) {
            this.getTreeListView().getTreeView().expand(currentNode.toString());
        }

    }

    /**
     * When cross-tenant master data control is on for this entity, the listed create, delete,
     * import, transfer and name-history items are refused with a tip. It returns true for them
     * even if the event was already cancelled, so beforeItemClick skips its own checks, and the
     * tip is not shown twice.
     */
    private boolean cancelClick(BeforeItemClickEvent evt) {
        Set<String> itemKeys =
                new HashSet<>(Arrays.asList(DELETE, ORG_CHANGE, NEW, ORG_CHANGE, "importdata", "importdetails", "importexport_userset", BTN_IMPORT_GROUP, "tblnamehistory", "tblnamehistoryview"));
        if (itemKeys.contains(evt.getItemKey())) {
            // 集团打开则跨租户操作界面按钮全部不可用
            if (CtsyDBUtils.ctsyBaseDataUseOnly(ASSISTANT_DATA_ENTITYID)) {
                if (!evt.isCancel()) {
                    getView().showTipNotification(ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。", "AssistantTreeListEdit_52", BOS_FORM_BUSINESS, new Object[0]));
                    evt.setCancel(true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Permission and state gate run before each list toolbar item. The lower-org data query needs
     * its own permission and returns at once. The switch then checks, per key: transfer, new,
     * delete, disable, category export and category import, cancelling the event with a message on
     * failure.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (cancelClick(evt)) {
            return;
        }
        super.itemClick(evt);

        String key = evt.getItemKey();
        String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
        String createOrg = getPageCache().get(CREATEORG);
        // A blank create org fails this check before the permission service is asked, so the query
        // page never opens without an org.
        if (LOWERDATAQUERY_OPKEY.equalsIgnoreCase(evt.getOperationKey())) {
            if (StringUtils.isBlank(createOrg)
                    || !AssistantLisUtil.validateUserPerm(this, "2AXP/7L+N72=", Long.parseLong(createOrg), ASSISTANT_DATA_ENTITYID)) {
                getView().showErrorNotification(
                        ResManager.loadKDString("无“辅助资料”的“查询下级组织数据”权限，请联系管理员。", "AssistantTreeListEdit_47",
                                BOS_FORM_BUSINESS, new Object[0]));
                evt.setCancel(true);
            }
            return;
        }

        if (StringUtils.isBlank(createOrg)
                && Arrays.asList(DELETE, DISABLE, BTN_EXPORT_GROUP, BTN_IMPORT_GROUP).contains(key)) {
            getView().showTipNotification(getChoseValidBusinessOrg());
            evt.setCancel(true);
            return;
        }

        switch (key) {
            case ORG_CHANGE:
                beforeOrgChangeClick(evt);
                break;
            case NEW:
                // New data must go into a concrete category, so the root, cloud nodes and an unset
                // node are refused.
                if (StringUtils.isBlank(currentNodeId) || currentNodeId.equals(getTreeModel().getRoot().getId())
                        || currentNodeId.contains(PREFIX_CLOUD)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("新增辅助资料需选中云节点下的具体类别。如需增加类别，请选择左树的“+”新增。",
                                    "AssistantTreeListEdit_15", BOS_FORM_BUSINESS, new Object[0]));
                    evt.setCancel(true);
                } else {
                    if (StringUtils.isBlank(createOrg)) {
                        getView().showTipNotification(getChoseValidBusinessOrg());
                        evt.setCancel(true);
                        return;
                    }

                    // Reads the category's control view and group-control flag. A missing category
                    // returns without cancelling, so the click continues without the later
                    // org-status and permission checks.
                    String selectFields = "id,ctrlview.id,isgroupcontrol";
                    DynamicObject group = QueryServiceHelper.queryOne(ASSISTANT_GROUP_ENTITYID, selectFields,
                            new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(currentNodeId))});

                    if (null == group) {
                        return;
                    }
                    Long viewId = group.getLong("ctrlview.id");
                    if (isOrgDisableOrFreeze(Long.valueOf(createOrg), viewId)) {
                        getView().showTipNotification(
                                ResManager.loadKDString("当前组织为禁用/封存状态。", "AssistantTreeListEdit_46", BOS_FORM_BUSINESS,
                                        new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    if (!AssistantLisUtil.validateUserPerm(this, "47156aff000000ac", Long.parseLong(createOrg), ASSISTANT_DATA_ENTITYID)) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("无“辅助资料”的“新增”权限，请联系管理员。", "AssistantTreeListEdit_20",
                                        BOS_FORM_BUSINESS, new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    // Group-controlled categories accept new data only from the root org of the
                    // category's control view. Example: root org 100 and cached org 200 cancels
                    // with a tip naming org 100; cached org 100 continues.
                    boolean isGroupControl = group.getBoolean("isgroupcontrol");
                    Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewId);
                    boolean isRootOrg = Long.valueOf(createOrg).equals(rootOrgId);
                    if (isGroupControl && !isRootOrg) {
                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(rootOrgId, "bos_org", "name");
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("新增失败。该类别属于集团管控的资料，辅助资料只能由“%1$s”组织创建。",
                                        "AssistantTreeListEdit_22", BOS_FORM_BUSINESS, new Object[0]),
                                null == org ? "" : org.getString("name")));
                        evt.setCancel(true);
                        return;
                    }
                }
                break;
            case DELETE:
                if (!AssistantLisUtil.validateUserPerm(this, "4715e1f1000000ac", Long.parseLong(createOrg),
                        ASSISTANT_DATA_ENTITYID)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("无“辅助资料”的“删除”权限，请联系管理员。", "AssistantTreeListEdit_44",
                                    BOS_FORM_BUSINESS, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case DISABLE:
                if (!AssistantLisUtil.validateUserPerm(this, "47160c2b000000ac", Long.parseLong(createOrg),
                        ASSISTANT_DATA_ENTITYID)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("无“辅助资料”的“禁用”权限，请联系管理员。", "AssistantTreeListEdit_43",
                                    BOS_FORM_BUSINESS, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case BTN_EXPORT_GROUP:
                if (!AssistantLisUtil.validateUserPerm(this, "4730fc9f000004ae", Long.parseLong(createOrg),
                        ASSISTANT_GROUP_ENTITYID)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("无”辅助资料类别“的”导出“权限，请联系管理员。",
                                    "AssistantTreeListEdit_50", BOS_FORM_BUSINESS, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case BTN_IMPORT_GROUP:
                if (!AssistantLisUtil.validateUserPerm(this, "4730fc9f000003ae", Long.parseLong(createOrg),
                        ASSISTANT_GROUP_ENTITYID)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("无”辅助资料类别“的”导入“权限，请联系管理员。",
                                    "AssistantTreeListEdit_51", BOS_FORM_BUSINESS, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
        }
    }

    /**
     * Before a transfer starts, the user needs the transfer permission for the cached org. The
     * selection must then pass checkData and must not contain rows with level 0 or a blank long
     * number; any failure cancels the click.
     */
    private void beforeOrgChangeClick(BeforeItemClickEvent evt) {
        String createOrg = getPageCache().get(CREATEORG);
        if (StringUtils.isBlank(createOrg)
                || !AssistantLisUtil.validateUserPerm(this, "4730fc9f000000ac", Long.parseLong(createOrg),
                ASSISTANT_DATA_ENTITYID)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("无“辅助资料”的“管理权转让”权限，请联系管理员。", "AssistantTreeListEdit_48",
                            BOS_FORM_BUSINESS, new Object[0]));
            evt.setCancel(true);
            return;
        }
        if (!checkData()) {
            evt.setCancel(true);
            return;
        }
        if (longNumberLevelIsNull()) {
            evt.setCancel(true);
        }
    }

    /**
     * Transfer pre-check on the selected list rows. Any row whose creator differs from the cached
     * org is reported by number, as a tip for one row or a message box listing all of them. The
     * rows must also belong to a single category. Views that are not list views pass unchecked.
     */
    private boolean checkData() {
        if (!(this.getView() instanceof ListView)) {
            return true;
        }
        List<Long> ids = getListSelectedRows();
        String createOrg = getPageCache().get(CREATEORG);
        if (StringUtils.isBlank(createOrg)) {
            getView().showTipNotification(getChoseValidBusinessOrg());
            return false;
        }

        long createOrgId = Long.parseLong(createOrg);
        QFilter[] filters = new QFilter[]{new QFilter("createorg", QCP.not_equals, createOrgId),
                new QFilter("id", QCP.in, ids)};
        List<String> numbers = new ArrayList<>(10);
        try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), ASSISTANT_DATA_ENTITYID, "number", filters)) {
            ds.forEach((r) -> numbers.add(r.getString("number")));
        }

        if (!numbers.isEmpty()) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(createOrgId, "bos_org", "name");
            String orgName = null == org ? "" : org.getString("name");
            String tip = ResManager.loadKDString("编码“%1$s”：组织“%2$s”不是资料的创建组织，不能管理权转让。",
                    "AssistantTreeListEdit_12", BOS_FORM_BUSINESS, new Object[0]);
            if (numbers.size() == 1) {
                getView().showTipNotification(String.format(tip, numbers.get(0), orgName));
            } else {
                StringJoiner joiner = new StringJoiner("\r\n");
                numbers.forEach((number) -> joiner.add(String.format(tip, number, orgName)));
                getView().showMessage(ResManager.loadKDString("操作失败", "AssistantTreeListEdit_49", BOS_FORM_BUSINESS,
                        new Object[0]), joiner.toString(), MessageTypes.Default);
            }
            return false;
        }
        filters = new QFilter[]{new QFilter("id", QCP.in, ids)};
        // Counts distinct group values among the selected ids; more than one category in the
        // selection refuses the transfer.
        if (ORM.create().count(getClass().getName(), ASSISTANT_DATA_ENTITYID, GROUP_FIELD_FID, filters,
                WithDistinctable.get()) > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("同一个类别下的辅助资料才能管理权转让。", "AssistantTreeListEdit_31",
                            BOS_FORM_BUSINESS, new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 判断所选数据的级次或长编码是否有误
     *
     * @return boolean
     */
    private boolean longNumberLevelIsNull() {
        if (this.getView() instanceof ListView) {
            List<Long> ids = getListSelectedRows();
            String selectProperties = "id,number,level,longNumber";
            QFilter[] filters = new QFilter[]{new QFilter("id", QCP.in, ids)};
            DynamicObjectCollection nodes = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID, selectProperties, filters);
            return !permChangeValidate(new HashSet<>(nodes.size()), nodes);
        }
        return false;
    }

    /**
     * Runs after the base handling. Export opens the category tree F7 in lookup mode, limited to
     * the cached org as use org and with the export list plugin added. Import opens the import
     * start form modally for the category entity, with a close callback that refreshes the tree.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);

        String key = evt.getItemKey();
        if (BTN_EXPORT_GROUP.equals(key)) {
            ListShowParameter lsp = ShowFormHelper.createShowListForm(ASSISTANT_GROUP_ENTITYID, true);
            lsp.setFormId(TEMP_TREELIST_F7);
            lsp.setLookUp(true);
            String createOrg = getPageCache().get(CREATEORG);
            lsp.setUseOrgId(Long.parseLong(createOrg));
            lsp.setCustomParam(PARAM_EXPORT_GROUP, "true");
            lsp.addCustPlugin("kd.bos.form.plugin.AssistantGroupExportListPlugin");
            this.getView().showForm(lsp);
        } else if (BTN_IMPORT_GROUP.equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_importstart");
            showParameter.setCustomParam("BillFormId", ASSISTANT_GROUP_ENTITYID);
            showParameter.setCustomParam("ListName",
                    ResManager.loadKDString("辅助资料分类", "AssistantTreeListEdit_21", BOS_FORM_BUSINESS, new Object[0]));
            showParameter.setCustomParam("dataType", ASSISTANT_GROUP_ENTITYID);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "importgroup"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Returns the primary keys of the selected list rows, or an empty list when the view is not a
     * list view or nothing is selected. As a side effect it caches the selected numbers as JSON
     * under LOG_NUMBERS, overwriting earlier values.
     */
    private List<Long> getListSelectedRows() {
        ArrayList<Long> rowsList = new ArrayList<>();
        if (this.getView() instanceof ListView) {
            ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
            if (rows != null && !rows.isEmpty()) {
                List<String> numbers = new ArrayList<>(rows.size());
                for (ListSelectedRow row : rows) {
                    rowsList.add((Long) row.getPrimaryKeyValue());
                    numbers.add(row.getNumber());
                }
                getPageCache().put(LOG_NUMBERS, SerializationUtils.toJsonString(numbers));
            }
        }
        return rowsList;
    }

    /**
     * Opens the lower-org data query list in a new main tab, passing the current node as groupId
     * and the source org.
     */
    private void lowerDataQuery(Long sourceOrg, String currentNodeId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bos_assistantdata_query");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("groupId", currentNodeId);
        showParameter.setCustomParam(CREATEORG, sourceOrg);
        this.getView().showForm(showParameter);
    }

    /**
     * Runs after the orgchange operation succeeds. A concrete category is needed; group-controlled
     * categories and selections holding rows that match havePrivateCtrl are refused. Categories
     * whose strategy passes groupIsCtrlStrategyCuShare ask for confirmation first, because all
     * levels of the selection move together. Others open the transfer form at once with an empty
     * allIds.
     */
    private void transferOfManagement(Long sourceOrg, String currentNodeId, List<Long> ids) {
        String rootId = getTreeModel().getRoot().getId();
        if (StringUtils.isBlank(currentNodeId) || currentNodeId.equals(rootId)
                || currentNodeId.contains(PREFIX_CLOUD)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择云节点下的具体类别。", "AssistantTreeListEdit_27", BOS_FORM_BUSINESS,
                            new Object[0]));
        } else {
            if (AssistantLisUtil.isGroupControl(Long.parseLong(currentNodeId))) {
                getView().showTipNotification(
                        ResManager.loadKDString("“集团管控”的资料不能进行管理权转让，如需转让，请先去除集团管控的勾选。",
                                "AssistantTreeListEdit_24", BOS_FORM_BUSINESS, new Object[0]));
                return;
            }
            if (havePrivateCtrl(currentNodeId, ids)){
                getView().showTipNotification(
                        ResManager.loadKDString("“私有”型数据不支持管理权转让。",
                                "AssistantTreeListEdit_25", BOS_FORM_BUSINESS, new Object[0]));
                return;
            }
            if (groupIsCtrlStrategyCuShare(Long.parseLong(currentNodeId))){
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_ORGCHANGE, this);
                getView().showConfirm(
                        ResManager.loadKDString("管理权转让将转让选中资料的所有层级。确定执行？",
                                "AssistantTreeListEdit_26", BOS_FORM_BUSINESS, new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBacks);
            } else {
                showOrgPermChangeForm(currentNodeId, sourceOrg, ids , new ArrayList<>(1));
            }
        }
    }

    /**
     * 选中的数据中有控制策略为私有的项
     * */
    private boolean havePrivateCtrl(String currentNodeId, List<Long> ids){
        if (CollectionUtils.isEmpty(ids)){
            return false;
        }
        QFilter[] filters = new QFilter[]{
                new QFilter(GROUP_FIELD_FID, QCP.equals, Long.parseLong(currentNodeId)),
                new QFilter("group.ctrlstrategy", QCP.equals,"7"),
                new QFilter("id", QCP.in, ids)
        };

        return QueryServiceHelper.exists(ASSISTANT_DATA_ENTITYID, filters);
    }


    /**
     * 分类的控制策略是否为“6”
     * */
    private boolean groupIsCtrlStrategyCuShare(long groupId){
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(groupId, ASSISTANT_GROUP_ENTITYID, "id,ctrlstrategy");
        return "6".equals(group.getString("ctrlstrategy"));
    }

    /**
     * On the transfer confirmation, the cached org is the source; a blank org only logs and stops.
     * The selected ids seed allIds, which validateLevelAndLongNumber fills with every descendant
     * before the transfer form opens. Invalid levels or long numbers stop with messages instead.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        super.confirmCallBack(event);
        String key = event.getCallBackId();
        if (CONFIRM_ORGCHANGE.equals(key) && (event.getResult() == MessageBoxResult.Yes)) {
            String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
            String createOrg = getPageCache().get(CREATEORG);
            Long sourceOrg;
            if (!StringUtils.isBlank(createOrg)) {
                sourceOrg = Long.parseLong(createOrg);
            } else {
               LOGGER.info("无操作组织.");
               return;
            }

            List<Long> ids = getListSelectedRows();
            Set<Long> allIds = new HashSet<>(ids);
            if (validateLevelAndLongNumber(currentNodeId, ids, allIds, sourceOrg)) {
                showOrgPermChangeForm(currentNodeId, sourceOrg, ids , allIds);
            }
        }
    }

    /**
     * 弹出界面
     *
     * @param currentNodeId 当前节点
     * @param sourceOrg     源组织
     * @param ids           所有选择行id
     * @param allIds        带所有子集id
     */
    private void showOrgPermChangeForm(String currentNodeId, Long sourceOrg, List<Long> ids, Collection<Long> allIds) {
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId(ORG_PERM_CHANGE_ENTITYID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("groupId", currentNodeId);
        showParameter.setCustomParam(CREATEORG, sourceOrg);

        showParameter.setCustomParam("ids", ids);
        if (!CollectionUtils.isEmpty(allIds)) {
            showParameter.setCustomParam("allIds", allIds);
        }
        // 传入实体
        showParameter.setCustomParam("entityId", ASSISTANT_DATA_ENTITYID);
        CloseCallBack closeCallBack = new CloseCallBack(this, "tborgchange");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 判断是否选中的数据父子层结构及层级长编码正确
     *
     * @param currentNodeId 当前节点
     * @param ids           所有选择行id
     * @param allIds        带所有子集id
     * @param sourceOrg     源组织
     * @return boolean
     */
    private boolean validateLevelAndLongNumber(String currentNodeId, List<Long> ids, Set<Long> allIds,
                                               Long sourceOrg) {
        Set<String> rootNumbers = new HashSet<>(ids.size());
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        DynamicObjectCollection assistantDataCol = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID,
                "longnumber", new QFilter[]{idFilter});
        String dlm = BaseDataCommonService.getLongNumberDLM(ASSISTANT_DATA_ENTITYID);
        // Example: long numbers made of segments A, B, C give root number A, and a single-segment
        // long number A is used whole; selecting any row of the A hierarchy therefore brings in
        // every record under A.
        for (DynamicObject obj : assistantDataCol) {
            String tempNumber = obj.getString("longnumber");
            String[] longNumberArr = tempNumber.split(dlm);
            if (longNumberArr.length > 1) {
                rootNumbers.add(longNumberArr[0]);
            } else if (longNumberArr.length == 1) {
                rootNumbers.add(tempNumber);
            } else {
                break;
            }
        }
        QFilter groupFilter = new QFilter(GROUP_FIELD_FID, QCP.equals, Long.parseLong(currentNodeId));
        QFilter orgFilter = new QFilter(CREATEORG_FILEDNAME, QCP.equals, sourceOrg);
        QFilter numberFilter = new QFilter("number", "in", rootNumbers);
        QFilter[] filters = new QFilter[]{groupFilter, orgFilter, numberFilter};
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(ASSISTANT_DATA_ENTITYID, filters, "", -1);
        Set<Long> rootIds = pks.stream().mapToLong(value -> Long.parseLong(value.toString())).boxed()
                .collect(Collectors.toSet());

        QFilter filter = groupFilter.and(orgFilter);
        List<DynamicObject> dataList = new TreeBaseDataCommonService(ASSISTANT_DATA_ENTITYID)
                .getChildNodesByParentIds(rootIds, filter, Collections.singletonList("level"));

        return permChangeValidate(allIds, dataList);
    }

    /**
     * 管理权转让验证：级次不能为0，长编码不能为空
     *
     * @param ids      收集所有数据id
     * @param dataList 层级树集合
     * @return boolean 是否通过
     */
    private boolean permChangeValidate(Set<Long> ids, List<DynamicObject> dataList) {
        List<String> errorInfo = new ArrayList<>(10);
        for (DynamicObject data : dataList) {
            ids.add(data.getLong("id"));
            String number = data.getString("number");
            if (0 == data.getInt("level")) {
                errorInfo.add(String.format(
                        ResManager.loadKDString("%s：级次不能为0。", "AssistantTreeListEdit_28", BOS_FORM_BUSINESS,
                                new Object[0]),
                        number));
            } else if (StringUtils.isBlank(data.getString("longnumber"))) {
                errorInfo.add(
                        String.format(ResManager.loadKDString("%s：长编码不能为空。", "AssistantTreeListEdit_29", BOS_FORM_BUSINESS,
                                new Object[0]), number));
            }

        }
        if (errorInfo.size() == 1) {
            getView().showTipNotification(errorInfo.get(0));
        } else if (errorInfo.size() > 1) {
            getView().showMessage(
                    ResManager.loadKDString("管理权转让失败。", "AssistantTreeListEdit_32", BOS_FORM_BUSINESS, new Object[0]),
                    String.join("\n", errorInfo), MessageTypes.Default);
        }
        return errorInfo.isEmpty();
    }

    /**
     * Turns the form's app number into an app id through the metadata cache. When that lookup
     * throws, it falls back to the data entity's own app id and logs the error. A blank app number
     * returns an empty string, which is then passed to the data-rule queries.
     */
    private String getAppId() {

        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appId = "";
        if (!StringUtils.isBlank(appNumber)) {
            MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITYID);
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception e) {
                appId = met.getAppId();
                LOGGER.error("AssistantTreeListEdit getAppId error:", e);
            }
        }

        return appId;
    }

    /**
     * Builds the starting root. Lookups get a bare root: id "0" with the "all" caption, or the
     * parent record's id and name when given. The normal list gets the standard category tree
     * root. The root is opened and made current, and the tree buttons stay disabled until a node
     * is clicked.
     */
    private void initTree() {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        TreeNode root;
        if (listShowParameter.isLookUp()) {
            String nodeText = ResManager.loadKDString("全部", "AssistantTreeListEdit_42", BOS_FORM_BUSINESS,
                    new Object[0]);
            String rootNodeId = this.getF7RootNodeId();
            if (!F7_ROOT_NODE.equals(rootNodeId)) {
                nodeText = (String) listShowParameter.getCustomParam(PARAM_ASST_PARENT_NAME);
            }
            root = new TreeNode("", rootNodeId, nodeText);
        } else {
            root = AssistantTreeUtils.getAssistantRootNode();
        }
        root.setIsOpened(true);
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        getView().setEnable(false, BTN_NEW, BTN_EDI, BTN_DEL);
    }

    /**
     * After a search, the superior orgs of the first selected main org are appended to the
     * selected main org list, using the org-service call with the type argument "16". Searching
     * one org then also matches data held by its superiors.
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        List<Long> orgIdList = args.getSelectMainOrgIds();
        if (!orgIdList.isEmpty()) {
            // 追加所选主组织的全部上级组织
            Long mainOrgId = orgIdList.get(0);
            IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
            List<Long> orgIds = orgService.getAllSuperiorOrgs("16", mainOrgId);
            orgIdList.addAll(orgIds);
            FilterContainer filtercontainer = getControl("filtercontainerap");
            filtercontainer.setSelectedMainOrgIds(orgIdList);
        }
    }

    /**
     * Re-reads the single-org flag, because this event can run before initializeTree sets it. In
     * single-org mode the org columns are removed from all three lists and the base handler is
     * skipped. Otherwise the category fast filter may be removed, and a common createorg.name
     * column gets permitted-org combo items. The base handler runs only when no such column
     * exists.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
        isSingleOrgManageMode = licenseService.isSingleOrgManageMode();

        // 单组织管控情况下，隐藏组织字段
        if (isSingleOrgManageMode) {
            hideFields(args.getFilterContainerInitEvent().getCommonFilterColumns().iterator());
            hideFields(args.getFilterContainerInitEvent().getSchemeFilterColumns().iterator());
            hideFields(args.getFilterContainerInitEvent().getFastFilterColumns().iterator());
            return;
        }

        FilterContainerInitEvent containerInitEvent = args.getFilterContainerInitEvent();
        removeGroupFilterColumn(containerInitEvent);

        List<FilterColumn> filterColumnList = containerInitEvent.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            if (CREATEORG_NAME_FILEDNAME.equals(filterColumn.getFieldName())) {
                setFilterColumn(filterColumn);
                return;
            }
        }

        super.filterContainerInit(args);
    }

    /**
     * Under category isolation the left tree already fixes the category, so the first group.name
     * fast filter column is removed; the list is edited in place through its iterator.
     */
    void removeGroupFilterColumn(FilterContainerInitEvent containerInitEvent) {
        List<FilterColumn> fastFilterColumns = containerInitEvent.getFastFilterColumns();
        if (!isTypeIsolation() || CollectionUtils.isEmpty(fastFilterColumns)) {
            return;
        }
        @SuppressWarnings({"rawtypes"})
        Iterator iterator = fastFilterColumns.iterator();

        while (iterator.hasNext()) {
            FilterColumn next = (FilterColumn) iterator.next();
            if ("group.name".equals(next.getFieldName())) {
                iterator.remove();
                break;
            }
        }

    }

    /**
     * Only columns that already have default values are changed. With permitted orgs, the combo
     * lists just those orgs and defaults to the cached org, or to the column's first default when
     * none is cached. Without them, the default becomes the cached org, which may be null.
     */
    @SuppressWarnings("unchecked")
    void setFilterColumn(FilterColumn filterColumn) {
        if (filterColumn.getDefaultValues().isEmpty()) {
            return;
        }
        String createOrg = AssistantLisUtil.getCreateOrg(this);

        // 有辅助资料查询权限的组织
        List<Long> hasPermOrgs = AssistantLisUtil.getAssistantQueryPermissionOrgId(this);
        if (!CollectionUtils.isEmpty(hasPermOrgs)) {
            QFilter[] filters = new QFilter[]{new QFilter("id", QCP.in, hasPermOrgs)};
            List<ComboItem> combos = buildComboItems(filters);

            ((CommonFilterColumn) filterColumn).setComboItems(combos);
            filterColumn.setDefaultValue(
                    createOrg != null ? createOrg : filterColumn.getDefaultValues().get(0).toString());
        } else {
            filterColumn.setDefaultValue(createOrg);
        }
    }

    /**
     * Queries orgs sorted by id; each becomes an item with the org name as caption and the id as
     * string value, skipping null rows.
     */
    List<ComboItem> buildComboItems(QFilter[] filters) {
        List<ComboItem> combos = new ArrayList<>(20);

        DynamicObjectCollection col = QueryServiceHelper.query("bos_org", "id,name", filters, "id");

        for (DynamicObject org : col) {
            if (org == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(String.valueOf(org.get("id")));
            combos.add(item);
        }
        return combos;
    }

    /**
     * Removes matching columns through the iterator, so the event's own column lists shrink in
     * place.
     */
    private void hideFields(Iterator<FilterColumn> filterColumns) {
        while (filterColumns.hasNext()) {
            FilterColumn filterColumn = filterColumns.next();
            if (HIDE_FIELDS_LIST.contains(filterColumn.getFieldName())) {
                filterColumns.remove();
            }
        }
    }


    /**
     * Reacts to a common filter on createorg.id, using only the first such entry and its first
     * value as the new org. It clears the tree search caches, caches the org, and under category
     * isolation resets or refreshes the tree depending on whether the org changed. The base search
     * handler always runs afterwards.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValues.get("customfilter");
        List<Map<String, List<Object>>> fastFilter = filterValues.get("fastfilter");

        if (customFilterList == null) {
            return;
        }

        for (Map<String, List<Object>> customFilter : customFilterList) {
            List<Object> fieldNames = customFilter.get("FieldName");
            if (fieldNames == null || fieldNames.isEmpty() || !CREATEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }

            ITreeModel treeModel = treeListView.getTreeModel();
            boolean isTypeIsolation = isTypeIsolation();
            // Under category isolation the tree model is told not to jump back to the root on
            // search, so a selected category stays focused.
            if (isTypeIsolation) {
                ((TreeListModel) treeModel).setGobackToRoot(false);
            }

            List<Object> orgIds = customFilter.get("Value");
            if (orgIds == null || orgIds.isEmpty()) {
                continue;
            }
            String orgId = String.valueOf(orgIds.get(0));

            // 清除树搜索缓存
            String searchNodesCacheKey = getView().getPageId() + "_searchNodes";
            String matchNodesCacheKey = getView().getPageId() + "_matchNodes";
            String oldSearchTextCacheKey = getView().getPageId() + "_oldSearchText";
            String searchIndexCacheKey = getView().getPageId() + "_searchIndex";

            getPageCache().remove(searchNodesCacheKey);
            getPageCache().remove(matchNodesCacheKey);
            getPageCache().remove(oldSearchTextCacheKey);
            getPageCache().remove(searchIndexCacheKey);

            // An org change is detected only under category isolation. It clears the
            // first-category flag so afterFreshNode selects a category of the new org.
            boolean isOrgChange = isTypeIsolation && !Objects.equals(getPageCache().get(CREATEORG), orgId);

            // 组织切换时需要重新选中初始分类节点
            if (isOrgChange) {
                getPageCache().remove(KEY_SELECT_COMMON_ORG);
            }

            getPageCache().put(CREATEORG, String.valueOf(orgId));
            getPageCache().put(VERIFY_ORG, String.valueOf(orgId));

            TreeView tv = this.getView().getControl(TREEVIEW);

            if (isTypeIsolation) {
                Object currentNodeId = treeModel.getCurrentNodeId();

                String nodeId = String.valueOf(currentNodeId);

                // 选中根节点或云节点且有快速过滤条件时，提示选择具体的类别
                boolean needCheckGroup = !fastFilter.isEmpty()
                        && (MYROOT.equals(nodeId) || nodeId.startsWith(PREFIX_CLOUD));
                if (needCheckGroup && !isOrgChange) {
                    getView().showTipNotification(
                            ResManager.getKDString("AssistantTreeListEdit_53", BOS_FORM_BUSINESS, new Object[0]));
                }

                // On an org change, or with no current node, the tree restarts from a fresh root.
                // Fast filters are cleared on an org change, both in the event values and in the
                // built QFilters. Otherwise only the current node is refreshed.
                if (isOrgChange || StringUtils.isBlank(currentNodeId)) {
                    TreeNode root = AssistantTreeUtils.getAssistantRootNode();
                    if (null != tv) {
                        tv.focusNode(root);
                    }
                    if (!fastFilter.isEmpty() && isOrgChange) {
                        fastFilter.clear();
                        args.getFastQFilters().clear();
                    }
                    treeModel.setRoot(root);

                    treeModel.refreshNode(getTreeModel().getRoot().getId());
                } else {
                    treeModel.refreshNode(currentNodeId);
                }
            } else if (fastFilter.isEmpty() && null != tv) {
                TreeNode root = AssistantTreeUtils.getAssistantRootNode();
                tv.focusNode(root);
                treeModel.setRoot(root);
                treeModel.refreshNode(getTreeModel().getRoot().getId());
            }

            break;
        }

        super.filterContainerSearchClick(args);
    }

    /**
     * In the normal list, clicking a row moves the tree to that record's category. The group value
     * may be a raw id or a loaded object; either way its id is searched in the tree, and the
     * node's parent and the node are expanded, focused and made current. Nothing happens if the
     * record or node is missing.
     */
    public void listRowClick(ListRowClickEvent evt) {

        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        if (listShowParameter.isLookUp() || row == null) {
            return;
        }

        // 点击行后树展开到该辅助资料所在的组
        Object assistantDataId = row.getPrimaryKeyValue();
        assistantDataId = Long.parseLong(assistantDataId.toString());
        DynamicObject assistantData = BusinessDataServiceHelper.loadSingleFromCache(assistantDataId,
                ASSISTANT_DATA_ENTITYID);
        Long assistantTypeId = 0L;
        if (assistantData == null) {
            return;
        }
        if (assistantData.get(GROUP_FIELD_FID) instanceof Long) {
            assistantTypeId = (Long) assistantData.get(GROUP_FIELD_FID);
        } else if (assistantData.get(GROUP_FIELD_FID) instanceof DynamicObject) {
            assistantTypeId = (Long) (((DynamicObject) assistantData.get(GROUP_FIELD_FID)).getPkValue());
        }

        TreeNode node = getTreeModel().getRoot().getTreeNode(assistantTypeId.toString(), 10);
        if (node == null) {
            return;
        }

        getTreeListView().getTreeView().expand(node.getParentid());

        getTreeListView().getTreeView().expand(node.getId());
        getTreeListView().getTreeView().focusNode(node);
        getTreeListView().getTreeModel().setCurrentNodeId(node.getId());

    }

    /**
     * Prepares every list operation. A cached create org is required, and it is passed as the
     * useOrg option with the current app id for server-side permission checks. orgchange skips the
     * server data-permission check and runs its own data-rule check here instead. Delete and
     * disable need the current org to have created all selected rows, and disable is widened to
     * descendants.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        if (!(source instanceof AbstractOperate)) {
            return;
        }

        String useOrg = getPageCache().get(CREATEORG);
        if (StringUtils.isEmpty(useOrg)) {
            getView().showTipNotification(getChoseValidBusinessOrg());
            args.setCancel(true);
            return;
        }
        OperateOption option = ((AbstractOperate) source).getOption();
        option.setVariableValue(OPTION_USEORG, useOrg);
        // 传入当前应用，供服务端数据权限校验使用
        String appId = this.getView().getFormShowParameter().getAppId();
        option.setVariableValue("currbizappid", appId);

        String operateKey = ((AbstractOperate) source).getOperateKey();
        if ("orgchange".equals(operateKey)) {
            // 所有选择的数据在数据规则设置下是否均可以管理转让校验逻辑
            option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
            checkTransferOfManagementDataRule(args, appId, Long.valueOf(useOrg));
            return;
        }

        if (OPERATE_DISABLE.equals(operateKey) || OPERATE_DELETE.equals(operateKey)) {
            String operationName = ((AbstractOperate) source).getOperateName().toString();

            if (!checkCreateOrgIsCurrentOrg(args.getListSelectedData(), Long.valueOf(useOrg), operationName)) {
                args.setCancel(true);
                return;
            }
        }
        // 禁用时选中行一并包含其下级数据
        if (OPERATE_DISABLE.equals(operateKey)) {
            // The selection is replaced with rows built only from ids, the selected records and
            // their descendants as returned by the tree service, so the disable operation receives
            // those rows.
            args.setListSelectedData(getSelectRowsContainsChildren(args.getListSelectedData()));
        }

    }

    /**
     * 校验所选数据是否都满足管理权转让的数据规则
     *
     * @param args   参数
     * @param appId  应用ID
     * @param orgId  权限来源组织
     */
    private void checkTransferOfManagementDataRule(BeforeDoOperationEventArgs args, String appId, Long orgId) {
        PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);

        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = new ArrayList<>(Collections.singletonList(orgId));
        QFilter filter = service.getDataRuleWithoutDim(userId, appId, ASSISTANT_DATA_ENTITYID, "4730fc9f000000ac", orgIds);
        // 无数据规则时不需要校验
        if (null == filter) {
            return;
        }

        Set<Object> pks = args.getListSelectedData().stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toSet());

        QFilter[] filters = new QFilter[]{
                new QFilter("id", QCP.in, pks),
                filter
        };

        Set<Object> dataIds = new HashSet<>(
                QueryServiceHelper.queryPrimaryKeys(ASSISTANT_DATA_ENTITYID, filters, "", -1));
        if (dataIds.size() != pks.size()) {
            args.setCancel(true);
            if (pks.size() == 1) {
                this.getView().showErrorNotification(
                        ResManager.getKDString("AssistantTreeListEdit_54", BOS_FORM_BUSINESS, new Object[0]));
            } else {
                pks.removeAll(dataIds);
                filters = new QFilter[]{new QFilter("id", QCP.in, pks)};
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), ASSISTANT_DATA_ENTITYID,
                        "number", filters, "", -1)) {
                    List<String> messages = new ArrayList<>(pks.size());
                    ds.forEach((r) -> {
                        String number = r.getString("number");
                        messages.add(ResManager.getKDString("AssistantTreeListEdit_55", BOS_FORM_BUSINESS, new Object[]{number}));
                    });

                    String msg = ResManager.getKDString("AssistantTreeListEdit_32", BOS_FORM_BUSINESS, new Object[0]);
                    this.getView().showMessage(msg, String.join(System.lineSeparator(), messages), MessageTypes.Permission);
                }
            }
        }
    }

    /**
     * The lower-org query page opens only after its operation succeeds. A successful orgchange
     * starts the interactive transfer through transferOfManagement for the selected rows, with the
     * root org as source when none is cached. A failed orgchange shows the operation result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        if (LOWERDATAQUERY_OPKEY.equals(opKey) && operationResult.isSuccess()) {
            String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
            String createOrg = getPageCache().get(CREATEORG);
            Long sourceOrg = StringUtils.isBlank(createOrg) ? OrgUnitServiceHelper.getRootOrgId()
                    : Long.parseLong(createOrg);

            lowerDataQuery(sourceOrg, currentNodeId);
        } else if ("orgchange".equals(opKey)) {
            if (operationResult.isSuccess()) {
                String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
                String createOrg = getPageCache().get(CREATEORG);
                Long sourceOrg = StringUtils.isBlank(createOrg) ? OrgUnitServiceHelper.getRootOrgId()
                        : Long.parseLong(createOrg);
                List<Long> ids = getListSelectedRows();
                if (!ids.isEmpty()) {
                    transferOfManagement(sourceOrg, currentNodeId, ids);
                }
            } else {
                getView().showOperationResult(operationResult);
            }
        }
    }

    /**
     * 是否组织自己创建的资料
     *
     * @param entity    实体
     * @param createOrg 创建组织;
     * @param ids       数据ID列表;
     * @return 结果;
     */
    private boolean isAssistantDataCreatorOrg(String entity, Long createOrg, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return true;
        }

        Map<Object, DynamicObject> assistantDataMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), entity);
        for (Map.Entry<Object, DynamicObject> entry : assistantDataMap.entrySet()) {
            DynamicObject obj = entry.getValue();
            Long createOrgId = obj != null && obj.get(CREATEORG_FILEDNAME) != null
                    ? obj.getLong(CREATEORG_FILEDNAME)
                    : 0L;
            if (!createOrg.equals(createOrgId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 禁用选中行包含子节点处理
     */
    private ListSelectedRowCollection getSelectRowsContainsChildren(ListSelectedRowCollection selectedRows) {
        List<Long> selectedDataIds = selectedRows.stream().map(v -> Long.valueOf(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());

        TreeBaseDataCommonService svc = new TreeBaseDataCommonService(ASSISTANT_DATA_ENTITYID);
        List<Long> dataIds = svc.getChildNodeIdsByParentIds(selectedDataIds, null, true);

        ListSelectedRowCollection result = new ListSelectedRowCollection();

        for (Long dataId : dataIds) {
            ListSelectedRow selectRow = new ListSelectedRow(dataId);

            result.add(selectRow);
        }

        return result;
    }

    /**
     * 禁用或删除时，判断所选数据的创建组织是否是当前选择的组织
     *
     * @param selectedRows  选中的行
     * @param useOrgId      当前选择的组织
     * @param operationName （禁用或删除）
     * @return boolean
     */
    private boolean checkCreateOrgIsCurrentOrg(ListSelectedRowCollection selectedRows, Long useOrgId, String operationName) {
        Object[] selectedDataIds = selectedRows.getPrimaryKeyValues();
        QFilter filter = new QFilter("id", QCP.in, selectedDataIds);
        filter.and(CREATEORG_FILEDNAME, QCP.not_equals, useOrgId);

        DynamicObject selectedData = QueryServiceHelper.queryOne(ASSISTANT_DATA_ENTITYID, "number", new QFilter[]{filter});
        if (selectedData == null) {
            // 不存在不是本组织创建的，允许向下执行
            return true;
        }

        DynamicObject useOrg = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{
                new QFilter("id", QCP.equals, useOrgId)});
        if (useOrg == null) {
            return false;
        }

        String number = selectedData.getString("number");
        String msg = ResManager.loadKDString("%1$s：组织”%2$s“不是辅助资料的创建组织，不能%3$s。", "AssistantTreeListEdit_45", BOS_FORM_BUSINESS, new Object[0]);
        this.getView().showTipNotification(String.format(msg, number, useOrg.getString("name"), operationName));

        return false;
    }

    /**
     * 判断创建组织的视图在组织模型中是否被禁用或封存
     *
     * @param createOrg 创建组织
     * @param viewId    视图ID
     * @return 是否被禁用或封存
     */
    private boolean isOrgDisableOrFreeze(Long createOrg, Long viewId) {
        QFilter filter = new QFilter("view.id", QCP.equals, viewId);
        filter.and("org.id", QCP.equals, createOrg);
        QFilter statusFilter = new QFilter("org.enable", QCP.equals, false);
        statusFilter.or("isfreeze", QCP.equals, true);

        return QueryServiceHelper.exists("bos_org_structure", new QFilter[]{filter, statusFilter});
    }

    /**
     * Root id of the lookup tree: the parent record id from the caller, or "0" when blank.
     */
    private String getF7RootNodeId() {
        ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
        String parentId = (String) lsp.getCustomParam(PARAM_ASST_PARENT_ID);
        if (!StringUtils.isBlank(parentId)) {
            return parentId;
        }
        return F7_ROOT_NODE;
    }

    /**
     * 左树列表F7 是否显示左树
     */
    private boolean showF7LeftTree() {
        Object showLeftTree = SystemParamServiceHelper.getBillParameter(ASSISTANT_DATA_ENTITYID, "displayf7listlefttree");
        return Boolean.parseBoolean(Objects.toString(showLeftTree));
    }

    /**
     * Sort expression for F7 queries from the bill parameter, or null when unset.
     */
    private String getF7SortProp() {
        Object sortProp = SystemParamServiceHelper.getBillParameter(ASSISTANT_DATA_ENTITYID, "assistantf7sortfield");
        return null == sortProp ? null : sortProp.toString();
    }

    // 是否按类别隔离
    private boolean isTypeIsolation() {

        Object showLeftTree = SystemParamServiceHelper.getBillParameter(ASSISTANT_DATA_ENTITYID, "isolationbycategory");
        return Boolean.parseBoolean(Objects.toString(showLeftTree));
    }


}
