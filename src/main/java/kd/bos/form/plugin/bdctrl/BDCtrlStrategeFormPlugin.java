package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.basedata.common.BaseDataCommon;
import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.bd.ext.IBaseDataCtrlStrategyConfigService;
import kd.bos.bd.pojo.FieldRule;
import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.bd.service.BaseDataBitMapUpgradeService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataRelBitRestoreService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

/**
 * Handles tree, grid, search, F7 and confirm events. Apart from isMutexLocked and the two
 * localized captions, every value that must survive between requests is kept in the page cache.
 */
public class BDCtrlStrategeFormPlugin extends AbstractFormPlugin
        implements RowClickEventListener, TreeNodeClickListener, TreeNodeQueryListener, IConfirmCallBack, BeforeF7SelectListener, SearchEnterListener {

    private static final Log logger = LogFactory.getLog(BDCtrlStrategeFormPlugin.class);
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    /**
     * Page-cache key set to "1" once the user agrees to leave with unsaved changes; isConfirm
     * reads it so the second close attempt goes through.
     */
    private static final String IS_CONFIRM = "is_confirm";
    /**
     * Page-cache key of the modify flag, stored as "1" or "0" by setModifyTrue and setModifyfalse.
     */
    private static final String IS_MODIFY = "isModify";
    /**
     * The confirm ids below must equal the literals compared in confirmCallBack, which uses the
     * string values directly rather than these constants.
     */
    private static final String CONFIRM_UPDATE = "confirmUpdate";
    private static final String CONFIRM_ADDNEW = "confirmaddnew";
    private static final String CONFIRM_DELETE = "comfirmdelete";
    private static final String CONFIRM_MODVIEW = "comfirmmodview";

    /**
     * Some callers pass this already-localized text as the default text of another loadKDString
     * call with the same resource key.
     */
    public String getPleaseSelectCtrl() {
        return ResManager.loadKDString("请至少配置一项控制策略。", "BDCtrlStrategeFormPlugin_6", SYSTEM_TYPE, new Object[0]);
    }

    public String getSelectBasedataFirst() {
        return ResManager.loadKDString("请先选择左边的基础数据。", "BDCtrlStrategeFormPlugin_3", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * Entity and field ids shared with other classes; the methods below mostly repeat the same
     * literals inline.
     */
    public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
    public static final String BDCTRSTRATEGE_FORMCARD = "bd_bdctrstratege_formcard";
    public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
    public static final String ENTITY_ORG = "bos_org";
    public static final String ENTITY_DETAIL = "entryentity";

    public static final String ENTITY_RULE = "subentry_fieldstrtgy";
    public static final String ENTITTY_FIELD_RULE = "bd_ctrl_stratege_detail";
    public static final String PROP_BASEDATAVIEW = "basedataview";
    public static final String NUMBER = "number";
    public static final String FAPPID = ":FAPPID";

    public static final String OLDVIEW = "oldView";
    public static final String BASEDATAID = "basedataid";
    public static final String CTRLVIEW = "ctrlview";
    public static final String PLUGIN = "plugin";
    public static final String DATATYPE = "datatype";
    public static final String DEFAULTCTRLSTRATEGY = "defaultctrlstrategy";
    public static final String UPGRADE_STATUS = "upgradestatus";

    public static final String SYNC_DATA = "issyncdata";
    public static final String TREETYPE = "treetype";
    public static final String IS_LOCK_VIEW = "islockview";
    /**
     * String forms of the flag values written to the page cache.
     */
    private static final String NO = "0";
    private static final String YES = "1";
    /**
     * Page-cache key of the comma-joined org ids currently chosen in the grid; addCacheORG writes
     * it and deleteAllCacheORG clears it.
     */
    private static final String CACHE_ALL_ORG = "all_org";
    /**
     * Page-cache key of the org ids that had stored strategies when the entity was loaded or last
     * saved; deleteFieldRule compares it with the saved rows.
     */
    private static final String CACHE_ALL_LODED_ORG = "all_loded_org";

    /**
     * Close-callback id of the field-rule dialog opened from the grid's fieldrule link.
     */
    private static final String SELECTFIELD_RULE = "selectfieldRule";
    /**
     * Grid column holding the detail entry id of a saved row; new rows leave it null, so their
     * field-rule link does nothing until the row is saved.
     */
    private static final String GRID_ENTRYID = "gridentryid";
    private static final String MAIN_BASE_DATA = "basedata";
    private static final String MAIN_APP = "appsystem";
    private static final String MAIN_TYPE = "basetype";
    private static final String MAIN_CONTROL_VIEW = "controlview";
    private static final String MAIN_DEFAULT_STRATEGE = "defaultstratege";
    private static final String MAIN_UPGRADE_STATUS = "upgradestatus";
    private static final String MAIN_SYN_ALL_FIELD = "synallfield";
    private static final String MAIN_AUTO_ASSIGN = "autoassign";
    private static final String MAIN_LIST = "entryentity";
    private static final String GRID_FIELD_RULE = "fieldrule";
    private static final String GRID_CONTROL_STRATEGE = "controlstratege";
    private static final String GRID_MANAGE_ORG = "manageorg";
    /**
     * Loaded per instance in the user's language and used as the text of the root tree node.
     */
    private String ROOT_NAME = ResManager.loadKDString("全部", "BDCtrlStrategeFormPlugin_0", SYSTEM_TYPE, new Object[0]);
    /**
     * Id of the root tree node; cloud nodes use it as their parent id, and treeNodeClick treats it
     * like a cloud or app node.
     */
    private static final String ROOT_ID = "-1";
    /**
     * Page-cache key of the JSON list of cloud ids shown in the tree; isCloudTreeNode reads it.
     */
    private static final String DATA_CLOUD = "DATA_CLOUD";
    /**
     * Page-cache key of the JSON list of app ids loaded so far; it grows each time a cloud is
     * expanded.
     */
    private static final String DATA_APP = "DATA_APP";
    public static final String CTRL_TREEVIEW_CTRLVIEW = "treeview";
    public static final String OP_CLOSE = "close";

    /**
     * Link text written into the fieldrule column of every grid row, whether the row was loaded or
     * newly added.
     */
    private String OPERATION_NAME = ResManager.loadKDString("设置规则", "BDCtrlStrategeFormPlugin_1", SYSTEM_TYPE, new Object[0]);
    private static final String FENTRY_ID = "fentryId";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String TOOLBARAP = "toolbarap";
    private static final String BUTTION_NEW = "advconbaritemnew";
    private static final String BUTTION_DEL = "advconbaritemdel";

    private static final String BUTTON_SAVE = "bu_save";
    private static final String BUTTON_EXITE = "bt_exit";
    private static final String BUTTON_ADDNEW = "bt_addnew";
    private static final String BUTTON_DELETE = "bt_delete";
    private static final String BUTTON_DATA_CHECK = "bt_datacheck";
    private static final String BUTTON_DATA_REPAIR = "bt_datarepair";
    private static final String BUTTON_UPGRADE = "bt_upgrade";
    /**
     * Suffixes appended to the page id to key the cached search results and the last search text.
     */
    public static final String CACHE_KEY_SEARCH_NODES = "_searchNodes";
    public static final String CACHE_KEY_OLD_SEARCH_TEXT = "_oldSearchText";
    private static final String CACHE_DISABLE_APP = "disableApps";
    private static final String CACHE_DISABLE_CLOUD = "disableClouds";
    private static final String CACHE_EXT_APP_REL = "extAppAndOrgnlAppRel";
    private static final String BUTTON_REL_RESTORE = "bt_relbit_restore";
    private static final String PROP_CU = "cu";
    private static final String PROP_CREATOR = "creator";
    private static final String PROP_CREATETIME = "createtime";
    private static final String PROP_MANAGE_STRATEGE = "managestrategy";
    private static final String PROP_CTRLTYPE = "ctrltype";

    private static final String PROP_FIELDNUMBER = "fieldnumber";
    private static final String PROP_ISALLOWSHARE = "isallowshare";
    private static final String PROP_ISALLOWUPDATE = "isallowupdate";
    private static final String PROP_SEQ = "seq";
    private static final String REFLESH = "reflesh";

    /**
     * Result of the last MutexHelper.require call in checkLockField. switchBaseDataById enables
     * check, repair and upgrade only while it is true, and it starts false for each plugin
     * instance.
     */
    private boolean isMutexLocked = false;
    private static final String ORG = "org";
    private static final String OP_NEW = "new";
    private static final String OP_DELETE = "delete";
    private static final String OP_SAVE = "save";

    @Override
    public void initialize() {
        super.initialize();
        // "defruletool" is a third toolbar whose clicks also route to itemClick.
        this.addItemClickListeners(new String[]{ADVCONTOOLBARAP, TOOLBARAP, "defruletool"});
        TreeView treeView = (TreeView)this.getControl(CTRL_TREEVIEW_CTRLVIEW);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);

        // Both a plain click and a hyperlink click on the defrule field open the default-rule
        // form, so either kind of click works.
        TextEdit textEdit = (TextEdit)this.getControl("defrule");
        textEdit.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                showDefRuleViewForm();
            }
        });

        textEdit.addHyperClickListener((evt) -> {
            this.showDefRuleViewForm();
        });

        EntryGrid mainList = (EntryGrid)this.getControl(MAIN_LIST);
        // Only the fieldrule column reacts. A control view and a base-data entity must both be
        // chosen first, otherwise a tip is shown and no dialog opens.
        mainList.addHyperClickListener((evt) -> {
            Object ctrlView = this.getModel().getValue(MAIN_CONTROL_VIEW);
            String fieldName = evt.getFieldName();
            if (ctrlView == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“控制视图”。", "BDCtrlStrategeFormPlugin_2", SYSTEM_TYPE, new Object[0]));
            } else {
                Object baseObject = this.getModel().getValue("basedata");
                if (baseObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString(this.getSelectBasedataFirst(), "BDCtrlStrategeFormPlugin_3", SYSTEM_TYPE, new Object[0]));
                } else {
                    if ("fieldrule".equals(fieldName)) {
                        int rowIndex = evt.getRowIndex();
                        // A null detail id means the row has not been saved, so the dialog is not
                        // opened for it.
                        Object detail = this.getModel().getValue(GRID_ENTRYID, rowIndex);
                        Object orgId = this.getModel().getValue(GRID_MANAGE_ORG, rowIndex);
                        Object baseId = this.getModel().getValue("basedata");
                        if (detail != null) {
                            Map<String, Object> params = new HashMap(4);
                            params.put("fentryid", detail);
                            // The dialog receives the entity number, the org number and the saved
                            // detail entry id.
                            params.put("FBASEID", ((DynamicObject)baseId).get(NUMBER));
                            params.put("FOrgId", ((DynamicObject)orgId).get(NUMBER));
                            // The page cache, keyed by org number, may hold rule text returned
                            // earlier by this dialog and not yet saved. Passing it as FOLDDATA
                            // lets the dialog reopen with those unsaved edits.
                            if (this.getPageCache().get((String)((DynamicObject)orgId).get(NUMBER)) != null) {
                                params.put("FOLDDATA", this.getPageCache().get((String)((DynamicObject)orgId).get(NUMBER)));
                            }

                            // The "selectfieldRule" action id routes the dialog's result to the
                            // matching branch of closedCallBack.
                            CloseCallBack closeCallBack = new CloseCallBack(this, "selectfieldRule");
                            this.showForm("bd_ctrl_stratege_detail", params, closeCallBack, ShowType.Modal);
                        }
                    }

                }
            }
        });
        Search search = (Search)this.getControl("searchap");
        search.addEnterListener(this);
        BasedataEdit ctrlView = (BasedataEdit)this.getControl("controlview");
        // Listeners run in the order they were added. This one clears "flag" before the user picks
        // a view, so viewChanged treats the coming change as a user edit and may ask for
        // confirmation.
        ctrlView.addBeforeF7SelectListener((args) -> {
            this.getPageCache().put("flag", null);
        });
        // The plugin's own beforeF7Select then filters the view list by the entity's org function.
        ctrlView.addBeforeF7SelectListener(this);
    }

    /**
     * Only in the GalaxyUltimate edition: adds an explanatory tip to the grid's strategy column
     * and limits the default-strategy combo to the values "5", "2" and "7", each with its
     * localized caption. setCtrlStrategy later replaces these items when a node is selected.
     */
    private void initCtrlInGalaxyUltimate() {
        if (OrgUnitServiceHelper.isGalaxyUltimate()) {
            Tips tips = new Tips();
            tips.setContent(new LocaleString(ResManager.loadKDString("1.全局共享：基础数据在租户的所有业务单元中共享；\n2.自由分配：不考虑管控视图的组织层级，基础数据都是在管控单元之间进行分配；\n 3.私有：基础数据只能在创建组织使用，不能分配或共享。", "BDCtrlStrategeFormPlugin_42", SYSTEM_TYPE, new Object[0])));
            tips.setType("text");
            EntryGrid entryGrid = (EntryGrid)this.getControl(MAIN_LIST);
            entryGrid.setColumnProperty(GRID_CONTROL_STRATEGE, "tips", tips);
            ComboEdit defaultStrategy = (ComboEdit)this.getControl(MAIN_DEFAULT_STRATEGE);
            List<ComboItem> items = new ArrayList(3);
            ComboItem ci = new ComboItem();
            ci.setValue("5");
            ci.setCaption(new LocaleString(ResManager.loadKDString("全局共享", "BDCtrlStrategeFormPlugin_39", SYSTEM_TYPE, new Object[0])));
            items.add(ci);
            ci = new ComboItem();
            ci.setValue("2");
            ci.setCaption(new LocaleString(ResManager.loadKDString("自由分配", "BDCtrlStrategeFormPlugin_40", SYSTEM_TYPE, new Object[0])));
            items.add(ci);
            ci = new ComboItem();
            ci.setValue("7");
            ci.setCaption(new LocaleString(ResManager.loadKDString("私有", "BDCtrlStrategeFormPlugin_41", SYSTEM_TYPE, new Object[0])));
            items.add(ci);
            defaultStrategy.setComboItems(items);
        }
    }

    @Override
    public void search(SearchEnterEvent event) {
        TreeView treeView = (TreeView)this.getControl(CTRL_TREEVIEW_CTRLVIEW);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        String searchText = event.getText();
        if (StringUtils.isBlank(searchText)) {
            // With unsaved changes the reset is not done. The focused node id becomes the confirm
            // id, so confirmCallBack's default branch saves on Yes and then reloads that node.
            if (this.isModify()) {
                this.showConfirmForm(nodeId, ResManager.loadKDString("存在未保存的基础数据管控策略，是否保存？", "BDCtrlStrategeFormPlugin_4", SYSTEM_TYPE, new Object[0]));
                return;
            }

            // cleanAllValue and cleanAllEntry fire property changes that can set the modify flag,
            // so the flag is read first and written back afterwards.
            String flag = this.getPageCache().get("isModify");
            treeView.deleteAllNodes();
            this.loadAllCloudTree();
            this.cleanAllValue();
            this.cleanAllEntry();
            this.getPageCache().put("isModify", flag);
        } else {
            this.searchAllCloudTreeByText(searchText, treeView);
        }

    }

    /**
     * Each Enter with the same text moves to the next match. For example, with three matches the
     * first search selects index 0 and stores "0", the next two Enters select 1 and 2, and the
     * fourth wraps to 0 and reports that the search has finished.
     */
    public void searchAllCloudTreeByText(String searchText, TreeView systeTtree) {
        List treeNodes = new ArrayList();
        IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
        // Keys are prefixed with the page id, so cached results stay with this page instance.
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison below, so the next call compares against
        // it.
        pageCache.put(oldSearchTextCacheKey, searchText);
        if (searchText.equals(oldSearchText)) {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isNotBlank(searchNodesCache)) {
                // Repeating the same text reuses the JSON-serialized matches instead of querying
                // again. If the cache is blank, the list stays empty and the "does not exist" tip
                // is shown.
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        } else {
            // New text triggers a fresh query, and its result is cached for later Enters.
            // searchTreeNode returns null when nothing matches.
            treeNodes = this.searchTreeNode(searchText);
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }

        String lastCheckNodeIndexKey = "last_check_node_index";
        if (null != treeNodes && !treeNodes.isEmpty()) {
            if (!searchText.equals(oldSearchText)) {
                TreeNode node = (TreeNode)treeNodes.get(0);
                // Loading the parent cloud's children first makes the target node exist in the
                // tree before it is focused and clicked. treeNodeClick then loads the entity into
                // the form.
                systeTtree.queryTreeNodeChildren("", node.getParentid());
                systeTtree.focusNode(node);
                systeTtree.treeNodeClick(node.getParentid(), node.getId());
                this.getPageCache().put(lastCheckNodeIndexKey, "0");
            } else if (treeNodes.size() > 1) {
                // The stored index was written by the earlier search with this same text. newIndex
                // wraps to 0 once lastIndex + 1 reaches the match count.
                int lastIndex = Integer.parseInt(this.getPageCache().get(lastCheckNodeIndexKey));
                int newIndex = lastIndex + 1 >= treeNodes.size() ? 0 : lastIndex + 1;
                TreeNode node = (TreeNode)treeNodes.get(newIndex);
                systeTtree.queryTreeNodeChildren("", node.getParentid());
                systeTtree.focusNode(node);
                systeTtree.treeNodeClick(node.getParentid(), node.getId());
                this.getPageCache().put(lastCheckNodeIndexKey, String.valueOf(newIndex));
                if (lastIndex + 1 == treeNodes.size()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("已搜索完成。", "BDCtrlStrategeFormPlugin_43", SYSTEM_TYPE, new Object[0]));
                }
            } else {
                // With a single match the node is clicked again only if focus has moved away from
                // it, which avoids reloading the entity that is already shown.
                TreeNode node = (TreeNode)treeNodes.get(0);
                if (!node.getId().equals(systeTtree.getTreeState().getFocusNodeId())) {
                    systeTtree.queryTreeNodeChildren("", node.getParentid());
                    systeTtree.focusNode(node);
                    systeTtree.treeNodeClick(node.getParentid(), node.getId());
                }

                this.getView().showSuccessNotification(ResManager.loadKDString("已搜索完成。", "BDCtrlStrategeFormPlugin_43", SYSTEM_TYPE, new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("业务对象不存在。", "BDCtrlStrategeFormPlugin_5", SYSTEM_TYPE, new Object[0]));
            // Removing the index means the next same-text search has no position to advance from.
            this.getPageCache().remove(lastCheckNodeIndexKey);
        }
    }

    /**
     * Finds entities whose name contains the text, keeps only those in enabled apps that are
     * within the user's admin range, then keeps only apps with deploy status '2' whose cloud is
     * not disabled. The result is one node per entity, with the cloud id as parent, the basedataid
     * value as id and the name as text. Returns null when no name matches or no app survives the
     * filters.
     */
    private List<TreeNode> searchTreeNode(String searchText) {
        // Prefers the disabled-app set that getBizCloud cached for this page, and calls the
        // service only when nothing is cached.
        String disableAppCache = this.getPageCache().get("disableApps");
        Set<String> disableApps;
        if (StringUtils.isNotEmpty(disableAppCache)) {
            disableApps = SerializationUtils.fromJsonString(disableAppCache, Set.class);
        } else {
            disableApps = ManageServiceHelper.getDisabledAppIds();
        }

        Map<String, String> entityMap = new HashMap(16);
        Map<String, String> bdAppMap = new HashMap(16);
        // The CONTAINS hint makes the like filter a substring match on the entity name.
        DataSet ds = QueryServiceHelper.queryDataSet("BDCtrlStrategeFormPlugin.searchTreeNode", "bd_bddefctrlstrtgy", "basedataid, appsystem, basedataid.number, basedataid.name", new QFilter[]{new QFilter("basedataid.name", "like", searchText, QFilterHint.CONTAINS)}, "");
        Throwable primary = null;

        try {
            Iterator<Row> rowIterator = ds.iterator();

            while(true) {
                if (!rowIterator.hasNext()) {
                    break;
                }

                Row row = rowIterator.next();
                // Names are keyed by basedataid.number while apps are keyed by basedataid.
                // switchBaseDataById also matches basedataid against entity numbers, so the lookup
                // in the final loop expects the two keys to hold the same value.
                entityMap.put(row.getString("basedataid.number"), row.getString("basedataid.name"));
                String appId = row.getString("appsystem");
                // An empty or missing disabled set keeps every app.
                if (CollectionUtils.isEmpty(disableApps) || !disableApps.contains(appId)) {
                    bdAppMap.put(row.getString("basedataid"), appId);
                }
            }
        } catch (Throwable e1) {
            primary = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (primary != null) {
                    try {
                        ds.close();
                    } catch (Throwable suppressed) {
                        primary.addSuppressed(suppressed);
                    }
                } else {
                    ds.close();
                }
            }

        }

        if (entityMap.isEmpty()) {
            return null;
        } else {
            long userId = RequestContext.get().getCurrUserId();
            AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(userId);
            // Restricted administrators see only the apps they manage. Extension apps whose
            // original app is managed are added to that set as well.
            if (adminAppResult.needAdminAppRange()) {
                Set<String> adminChargeApps = new HashSet(adminAppResult.getAppIds());

                try {
                    Map<String, String> extAppRel;
                    // Uses the extension-to-original app map cached by afterCreateNewData, and
                    // queries it again only if the cache is empty. If reading it fails, the error
                    // is logged and only directly managed apps count.
                    String extAppRelCache = this.getPageCache().getBigObject("extAppAndOrgnlAppRel");
                    if (StringUtils.isNotEmpty(extAppRelCache)) {
                        extAppRel = SerializationUtils.fromJsonString(extAppRelCache, Map.class);
                    } else {
                        extAppRel = AppHelper.getExtAppAndOrgnlAppRel();
                    }

                    List<String> adminChargeExtApps = extAppRel.entrySet().stream().filter((rel) -> {
                        return adminChargeApps.contains(rel.getValue());
                    }).map(Map.Entry::getKey).collect(Collectors.toList());
                    adminChargeApps.addAll(adminChargeExtApps);
                } catch (Exception e1) {
                    logger.error("解析扩展应用异常.", e1);
                }

                // Drops entities whose app is outside the allowed set. The map may become empty,
                // which returns null below.
                bdAppMap = bdAppMap.entrySet().stream().filter((entry) -> {
                    return adminChargeApps.contains(entry.getValue());
                }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            }

            if (bdAppMap.isEmpty()) {
                return null;
            } else {
                Set<String> appSet = new HashSet(bdAppMap.values());
                // Disabled clouds also come from the page cache first, as getBizCloud stores them.
                String disableCloudCache = this.getPageCache().get("disableClouds");
                Set<String> disableClouds;
                if (StringUtils.isNotEmpty(disableCloudCache)) {
                    disableClouds = SerializationUtils.fromJsonString(disableCloudCache, Set.class);
                } else {
                    disableClouds = ManageServiceHelper.getDisabledCloudIds();
                }

                SqlBuilder builder = new SqlBuilder();
                // appendIn adds the app-id IN clause after the trailing AND, binding the ids as
                // parameters.
                builder.append("select app.fid,app.fbizcloudid from t_meta_bizapp app where app.FDEPLOYSTATUS = '2' AND", new Object[0]);
                builder.appendIn("app.fid", appSet.toArray());
                // Builds a map from app id to cloud id, leaving out apps whose cloud is disabled.
                Map<String, String> appCloudMap = DB.query(DBRoute.meta, builder, (rs) -> {
                    Map appCloudMapping = new HashMap(16);

                    while(rs.next()) {
                        String cloudId = rs.getString(2);
                        if (!disableClouds.contains(cloudId)) {
                            appCloudMapping.put(rs.getString(1), rs.getString(2));
                        }
                    }

                    return appCloudMapping;
                });
                List<TreeNode> treeNodes = new ArrayList(32);
                Iterator<Map.Entry<String, String>> entryIterator = bdAppMap.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, String> entry = entryIterator.next();
                    String cloudId = appCloudMap.get(entry.getValue());
                    // An entity whose app has no cloud in the map (not deployed, or in a disabled
                    // cloud) gets no node.
                    if (StringUtils.isNotEmpty(cloudId)) {
                        String entityName = entityMap.get(entry.getKey());
                        treeNodes.add(new TreeNode(cloudId, entry.getKey(), entityName));
                    }
                }

                return treeNodes;
            }
        }
    }

    /**
     * Opens a plain form in the given style. Custom params and the close callback are set only
     * when they are supplied.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (params != null) {
            param.setCustomParams(params);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(param);
    }

    /**
     * Routes dialog results by action id. Any id not named here is taken to come from the org list
     * opened by orgF7Select, whose action id is the chosen entity's primary key.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object baseObject;
        if ("bt_relbit_restore".equals(actionId)) {
            Object data = e.getReturnData();
            // The bitmap-restore progress form returns Boolean true when the restore has
            // completed, and only then is the restore button hidden.
            if (data != null && (Boolean)data) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bt_relbit_restore"});
            }
        } else if ("selectfieldRule".equals(actionId)) {
            baseObject = this.getModel().getValue("basedata");
            if (baseObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString(this.getSelectBasedataFirst(), "BDCtrlStrategeFormPlugin_3", SYSTEM_TYPE, new Object[0]));
            } else if (e.getReturnData() != null) {
                // The field-rule dialog returns its current org under "currentOrg" and that org's
                // rule text under the same key. The text is cached under that key, where the grid
                // link and setFieldEntryInfo look it up by org number, and the page is marked
                // modified so the text is saved later.
                Map<String, String> returnValue = (HashMap)e.getReturnData();
                String orgId = returnValue.get("currentOrg");
                String ruleDefine = returnValue.get(orgId);
                this.getPageCache().put(orgId, ruleDefine);
                this.setModifyTrue();
            }
        } else if ("reflesh".equals(actionId)) {
            // Returned by the add-entity form. The tree is rebuilt, the cloud named under "clould"
            // is expanded, and the new entity node is clicked so it loads immediately.
            Object returnData = e.getReturnData();
            if (returnData instanceof Map) {
                TreeView tree = (TreeView)this.getView().getControl(CTRL_TREEVIEW_CTRLVIEW);
                tree.deleteAllNodes();
                this.loadAllCloudTree();
                Map<String, String> data = (Map)returnData;
                String entityType = data.get("entityType");
                String clould = data.get("clould");
                tree.queryTreeNodeChildren("", clould);
                tree.focusNode(new TreeNode(clould, entityType, ""));
                tree.treeNodeClick(clould, entityType);
            }
        } else {
            baseObject = this.getModel().getValue("basedata");
            if (baseObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString(this.getSelectBasedataFirst(), "BDCtrlStrategeFormPlugin_3", SYSTEM_TYPE, new Object[0]));
            } else {
                // handleOrgSelect also checks the action id against the entity key, so a list
                // result belonging to a different entity is ignored.
                this.handleOrgSelect(e, baseObject, actionId);
            }
        }

    }

    /**
     * Only the first entry of the change set is examined. Strategy and view checks run first, then
     * the auto-assign prompt, and finally the modify flag is set.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("controlstratege".equals(propName)) {
            this.strategyChanged(newValue);
        }

        if ("controlview".equals(propName)) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            this.viewChanged(newValue, oldValue);
        }

        if (MAIN_AUTO_ASSIGN.equals(propName)) {
            // switchBaseDataById sets isIntiNodeData to true before writing the stored autoassign
            // value, so loading a saved true value shows no prompt. The flag is reset on any
            // autoassign change, and setCtrlStrategy resets it too when no change event fires.
            if (!Boolean.parseBoolean(this.getPageCache().get("isIntiNodeData")) && Boolean.TRUE.equals(newValue)) {
                this.showConfirmForm(MAIN_AUTO_ASSIGN, ResManager.loadKDString("开启自动分配之后，组织新增，设置职能和设置管控单元，均会在后台触发自动分配操作，将符合数据分配方案的数据分配给这些组织，确认要开启吗？", "BDCtrlStrategeFormPlugin_56", SYSTEM_TYPE, new Object[0]));
            }

            this.getPageCache().put("isIntiNodeData", Boolean.FALSE.toString());
        }

        // Changes count as unsaved edits only while the selected node is neither a cloud nor an
        // app node, so header values filled while browsing those nodes do not trigger save
        // prompts.
        TreeView treeView = (TreeView)this.getView().getControl(CTRL_TREEVIEW_CTRLVIEW);
        List<String> nodeIds = treeView.getTreeState().getSelectedNodeId();
        if (!CollectionUtils.isEmpty(nodeIds)) {
            boolean isCloud = this.isCloudTreeNode(nodeIds.get(0));
            boolean isApp = this.isAppTreeNode(nodeIds.get(0));
            if (!isCloud && !isApp) {
                this.setModifyTrue();
            }
        }

    }

    /**
     * The strategy value can arrive as a comma-joined string. Removing commas and spaces shows
     * whether anything was chosen; for example ",," becomes empty and a tip is shown. The value
     * itself is left as it is.
     */
    private void strategyChanged(Object newValue) {
        if (null != newValue && !StringUtils.isEmpty(newValue.toString())) {
            String newValueStr = newValue.toString().replace(",", "").trim();
            if (StringUtils.isEmpty(newValueStr)) {
                this.getView().showTipNotification(ResManager.loadKDString(this.getPleaseSelectCtrl(), "BDCtrlStrategeFormPlugin_6", SYSTEM_TYPE, new Object[0]));
            }

        } else {
            this.getView().showTipNotification(this.getPleaseSelectCtrl());
        }
    }

    /**
     * Does nothing when "flag" is set (the change came from code), when either value is null, or
     * when the id did not change. Otherwise, if the grid has rows, it caches the old view id and
     * asks whether to clear the rules. confirmCallBack_CONFIRM_MODVIEW acts on the answer.
     */
    private void viewChanged(Object newValue, Object oldValue) {
        String flag = this.getPageCache().get("flag");
        if (!StringUtils.isNotBlank(flag) && null != newValue && null != oldValue) {
            if (newValue instanceof DynamicObject && oldValue instanceof DynamicObject) {
                String newValueId = ((DynamicObject)newValue).getString("id");
                String oldValueId = ((DynamicObject)oldValue).getString("id");
                if (newValueId.equals(oldValueId)) {
                    return;
                }

                int rowCount = this.getModel().getEntryRowCount(MAIN_LIST);
                if (rowCount >= 1) {
                    this.getPageCache().put("oldView", oldValueId);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("comfirmmodview", this);
                    this.getView().showConfirm(ResManager.loadKDString("修改“控制视图”，将清空控制规则，请确认？", "BDCtrlStrategeFormPlugin_7", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
                }
            }

        }
    }

    /**
     * Makes the grid match the org selection. For example, with rows for A and B and a selection
     * of B and C, row A is deleted, B is kept, and a row for C is appended with the default
     * strategy.
     */
    private void handleOrgSelect(ClosedCallBackEvent e, Object baseObject, String actionId) {
        boolean invalidParam = null == baseObject || !(e.getReturnData() instanceof ListSelectedRowCollection);
        if (!invalidParam && actionId.equals(String.valueOf(((DynamicObject)baseObject).getPkValue()))) {
            ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
            List<Long> orgIds = new ArrayList(col.size());
            List<String> orgIdsToCache = new ArrayList(col.size());
            Iterator<ListSelectedRow> rowIterator = col.iterator();

            while(rowIterator.hasNext()) {
                ListSelectedRow row = rowIterator.next();
                Long orgId = (Long)row.getPrimaryKeyValue();
                orgIds.add(orgId);
                orgIdsToCache.add(String.valueOf(orgId));
            }

            // Adds the selected ids to the all_org list. If any of them are new, addCacheORG also
            // sets the modify flag.
            this.addCacheORG(orgIdsToCache);
            // Collects the org ids of the rows that survive, so that only orgs not already in the
            // grid get new rows below.
            List<Long> currentCtrlStra = new ArrayList(10);

            // restart the scan after every deletion, since row indexes shift
            boolean isDelete = true;
            while(isDelete) {
                isDelete = false;
                int rowNumber = this.getModel().getEntryRowCount(MAIN_LIST);

                for(int i = 0; i < rowNumber; ++i) {
                    DynamicObject currentRecord = (DynamicObject)this.getModel().getValue(GRID_MANAGE_ORG, i);
                    if (currentRecord == null || currentRecord.getPkValue() == null) {
                        this.getModel().deleteEntryRow(MAIN_LIST, i);
                        this.setModifyTrue();
                        isDelete = true;
                        break;
                    }

                    Long oldOrgId = (Long)currentRecord.getPkValue();
                    if (!orgIds.contains(oldOrgId)) {
                        this.getModel().deleteEntryRow(MAIN_LIST, i);
                        this.setModifyTrue();
                        isDelete = true;
                        break;
                    }

                    if (!currentCtrlStra.contains(oldOrgId)) {
                        currentCtrlStra.add(oldOrgId);
                    }
                }
            }

            String defaultStrategy = (String)this.getModel().getValue(MAIN_DEFAULT_STRATEGE);
            String nodeId = e.getActionId();
            // If the entity has no preset field rules, the fieldrule column is shown without a
            // link, since there is nothing to edit.
            List<FieldRule> rules = (new CtrlStrategyConfigService()).getPresetFieldRule(nodeId);
            if (CollectionUtils.isEmpty(rules)) {
                EntryGrid entry = (EntryGrid)this.getView().getControl(MAIN_LIST);
                entry.setColumnProperty(GRID_FIELD_RULE, "ln", Boolean.FALSE);
            }

            Iterator<Long> orgIdIterator = orgIds.iterator();

            while(orgIdIterator.hasNext()) {
                Long orgId = orgIdIterator.next();
                if (!currentCtrlStra.contains(orgId)) {
                    // The new row is appended last, so its index is the row count minus one. A
                    // null entry id marks it as unsaved for the grid link.
                    this.getModel().createNewEntryRow(MAIN_LIST);
                    int currentRow = this.getModel().getEntryRowCount(MAIN_LIST);
                    this.getModel().setValue(GRID_FIELD_RULE, this.OPERATION_NAME, currentRow - 1);
                    this.getModel().setValue(GRID_ENTRYID, null, currentRow - 1);
                    this.getModel().setValue(GRID_CONTROL_STRATEGE, defaultStrategy, currentRow - 1);
                    this.getModel().setValue("manageorg", orgId, currentRow - 1);
                }
            }

            // Rebuilds the combo items so the new rows offer the same strategies as the header.
            this.setCtrlStrategy(nodeId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String appId = this.getView().getFormShowParameter().getAppId();
        String bizAppId = StringUtils.isBlank(appId) ? BizAppServiceHelp.getAppIdByFormNum("bd_bdctrstratege_formcard") : AppMetadataCache.getAppInfo(appId).getId();
        long userId = RequestContext.get().getCurrUserId();
        boolean hasAddData = PermissionServiceHelper.hasSpecificPerm(userId, bizAppId, "bd_bdctrstratege_formcard", "47156aff000000ac");
        if (!hasAddData) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bt_addnew"});
        }

        // These buttons stay disabled until an entity node is clicked, because treeNodeClick is
        // what enables them.
        this.getView().setEnable(Boolean.FALSE, new String[]{"bu_save", "bt_delete", BUTTON_DATA_CHECK, BUTTON_DATA_REPAIR, BUTTON_UPGRADE});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch(evt.getItemKey()) {
            case "advconbaritemnew":
                this.orgF7Select();
                break;
            case "advconbaritemdel":
                if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                    this.deleteRuleEntry();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("管理员才可以设置控制规则。", "BDCtrlStrategeFormPlugin_8", SYSTEM_TYPE, new Object[0]));
                }
                break;
            case "bt_exit":
                this.closePage();
                break;
            case "bt_datacheck":
                this.dataCheck();
                // After each maintenance action its button is disabled. Only switchBaseDataById or
                // checkLockField, run on the next node load, enable it again.
                this.getView().setEnable(Boolean.FALSE, new String[]{BUTTON_DATA_CHECK});
                break;
            case "bt_datarepair":
                this.dataRepair();
                this.getView().setEnable(Boolean.FALSE, new String[]{BUTTON_DATA_REPAIR});
                break;
            case "bt_upgrade":
                this.upgrade();
                // The modify flag is cleared after the upgrade, because a successful upgrade
                // reloads the entity through switchBaseDataById.
                this.setModifyfalse();
                this.getView().setEnable(Boolean.FALSE, new String[]{BUTTON_UPGRADE});
                break;
            // Repairs leaf flags only for entities that have a "fullname" property. Any other
            // entity gets a tip and nothing is changed.
            case "btn_fixleaf":
                BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
                Object baseId = this.getModel().getValue("basedata");
                if (baseId == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一个树形基础资料。", "BDCtrlStrategeFormPlugin_31", SYSTEM_TYPE, new Object[0]));
                } else {
                    DynamicObject baseData = (DynamicObject)baseId;
                    String entityType = baseData.getString("number");
                    IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityType);
                    BasedataEntityType basedataEntityType = (BasedataEntityType)dataEntityType;
                    DynamicProperty property = basedataEntityType.getProperty("fullname");
                    if (null != property) {
                        baseDataRepairService.fixTreeBasedataLeaf(entityType);
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "BDCtrlStrategeFormPlugin_33", SYSTEM_TYPE, new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("只能处理树形基础资料。", "BDCtrlStrategeFormPlugin_32", SYSTEM_TYPE, new Object[0]));
                    }
                }
                break;
            case "bt_clearcache":
                this.clearCache();
                break;
            case "bt_gen_fill":
                this.generateIndexAndFillBit();
                break;
            case "bt_relbit_restore":
                this.orgRelSolidify();
        }

    }

    /**
     * Checks admin rights with the user id parsed from getUserId, runs the relation-bit restore
     * for the entity, then opens a modal progress form. That form's callback hides the restore
     * button once the restore is finished.
     */
    private void orgRelSolidify() {
        if (!PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))) {
            this.getView().showTipNotification(ResManager.loadKDString("只有管理员才可以执行位图还原操作。", "BDCtrlStrategeFormPlugin_51", SYSTEM_TYPE, new Object[0]));
        } else {
            Object baseId = this.getModel().getValue("basedata");
            if (baseId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("受控实体不存在。", "BDCtrlStrategeFormPlugin_52", SYSTEM_TYPE, new Object[0]));
            } else {
                DynamicObject baseData = (DynamicObject)baseId;
                String entity = baseData.getString("number");
                BaseDataRelBitRestoreService service = new BaseDataRelBitRestoreService(entity);
                service.relBitRestore();
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_bitsolidify_progress");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("param_entity", entity);
                parameter.setCloseCallBack(new CloseCallBack(this, "bt_relbit_restore"));
                this.getView().showForm(parameter);
            }

        }
    }

    /**
     * Generates indexes and fills bitmap data, but only for entities that BaseDataCommonService
     * reports as the new model. Otherwise, or with no entity selected, it does nothing and shows
     * no message.
     */
    private void generateIndexAndFillBit() {
        Object value = this.getModel().getValue("basedata");
        if (value != null) {
            DynamicObject entity = (DynamicObject)value;
            BaseDataAutoUpgradeService service = new BaseDataAutoUpgradeService();
            String entityType = entity.getString("number");
            if (BaseDataCommonService.isNewModel(entityType)) {
                service.generateIndexAndFillBitData(entityType);
            }

        }
    }

    /**
     * Submits repairCushare to the pool and does not wait for the Future. The loading mask is
     * hidden and success is shown as soon as submission returns, and a submission failure is only
     * logged.
     */
    private void clearCache() {
        Object baseId = this.getModel().getValue("basedata");
        if (baseId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择左边的基础数据。", "BDCtrlStrategeFormPlugin_3", SYSTEM_TYPE, new Object[0]));
        } else {
            DynamicObject baseData = (DynamicObject)baseId;
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("请稍后。", "BDCtrlStrategeFormPlugin_49", SYSTEM_TYPE, new Object[0])));

            try {
                BaseDataThreadPools.submit(() -> {
                    String entityId = baseData.getString("number");
                    // Finds the entity's control view, takes every org in that view, and narrows
                    // them to control units before the repair runs.
                    DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
                    Long viewId = (Long)ctrlView.getPkValue();
                    List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewId(viewId, false);
                    (new BaseDataRepairService()).repairCushare(entityId, this.getCuOrgs(viewId, orgIds));
                    return null;
                }, BaseDataTaskType.CTRL_REL_UPDATE_TASK, RequestContext.get());
            } catch (Exception e) {
                logger.error("BaseDataRepairService refreshBDUseRangeThread error:", e);
            }

            this.getView().hideLoading();
            this.getView().showSuccessNotification(ResManager.loadKDString("执行成功", "BDCtrlStrategeFormPlugin_50", SYSTEM_TYPE, new Object[0]));
        }

    }

    /**
     * Returns the ids from the given list that are enabled control units in the view, skipping
     * null ids. The DataSet is closed on every path, as in searchTreeNode.
     */
    private List<Long> getCuOrgs(Long viewId, List<Long> orgIds) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("view.id", "=", viewId), new QFilter("isctrlunit", "=", true), new QFilter("enable", "=", true)};
        List<Long> cuOrgIds = new ArrayList(16);
        ORM ormOV = ORM.create();
        DataSet ds = ormOV.queryDataSet(BDCtrlStrategeFormPlugin.class.getName(), "bos_org_structure", "org.id", filters);
        Throwable primary = null;

        try {
            Iterator<Row> rowIterator = ds.iterator();

            while(rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Long orgId = row.getLong("org.id");
                if (orgId != null) {
                    cuOrgIds.add(orgId);
                }
            }
        } catch (Throwable e1) {
            primary = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (primary != null) {
                    try {
                        ds.close();
                    } catch (Throwable suppressed) {
                        primary.addSuppressed(suppressed);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return cuOrgIds;
    }

    /**
     * Waits up to 15 seconds for the repair. A business exception shows its own message. A timeout
     * or any other failure shows a tip that the task continues in the background, while the
     * submitted task keeps running and reports only to the log.
     */
    private void dataRepair() {
        Object baseId = this.getModel().getValue("basedata");
        if (baseId != null) {
            DynamicObject baseData = (DynamicObject)baseId;
            String entityType = baseData.getString("number");
            Future<Map<Boolean, String>> future = BaseDataThreadPools.submit(() -> {
                logger.info("后台独立线程开始执行修复任务");
                Map<Boolean, String> result = new HashMap(1);
                BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
                if (baseDataRepairService.dataRepair(entityType)) {
                    logger.info("数据修复成功");
                    result.put(Boolean.TRUE, ResManager.loadKDString("数据修复成功。", "BDCtrlStrategeFormPlugin_30", SYSTEM_TYPE, new Object[0]));
                } else {
                    result.put(Boolean.FALSE, ResManager.loadKDString("数据修复失败。", "BDCtrlStrategeFormPlugin_29", SYSTEM_TYPE, new Object[0]));
                    logger.info("数据修复失败");
                }

                logger.info("后台独立线程执行修复任务完毕");
                return result;
            }, BaseDataTaskType.CTRL_DATA_REPAIR_TASK, RequestContext.get());

            try {
                Map<Boolean, String> result = (Map)future.get(15000L, TimeUnit.MILLISECONDS);
                this.showNotification(result);
            } catch (KDBizException e) {
                logger.error("数据修复任务运行失败...", e);
                this.getView().showErrorNotification(e.getMessage());
            } catch (ExecutionException e) {
                if (e.getCause() instanceof KDBizException) {
                    logger.error("数据修复任务运行失败...", e);
                    this.getView().showErrorNotification(e.getCause().getMessage());
                } else {
                    logger.error("数据修复任务", e);
                    this.getView().showTipNotification(ResManager.loadKDString("因数据量较大，数据修复任务执行耗时较长，该任务将提交由后台独立线程执行，执行结果请查看日志。", "BDCtrlStrategeFormPlugin_37", SYSTEM_TYPE, new Object[0]));
                }
            } catch (Exception e) {
                logger.error("数据修复任务", e);
                this.getView().showTipNotification(ResManager.loadKDString("因数据量较大，数据修复任务执行耗时较长，该任务将提交由后台独立线程执行，执行结果请查看日志。", "BDCtrlStrategeFormPlugin_37", SYSTEM_TYPE, new Object[0]));
            }

        }
    }

    /**
     * The result map holds a single entry, under TRUE for success and FALSE for failure, so a
     * missing TRUE key means the FALSE text is shown as a tip.
     */
    private void showNotification(Map<Boolean, String> result) {
        String tip = result.get(Boolean.TRUE);
        if (null == tip) {
            this.getView().showTipNotification(result.get(Boolean.FALSE));
        } else {
            this.getView().showSuccessNotification(tip);
        }

    }

    /**
     * Checks for duplicate usage-range data first and for missing usage-range data second; the
     * first failure found becomes the result. The wait is limited to 15 seconds, as for repair.
     */
    private void dataCheck() {
        Object baseId = this.getModel().getValue("basedata");
        if (baseId != null) {
            DynamicObject baseData = (DynamicObject)baseId;
            String entityType = baseData.getString("number");
            Future<Map<Boolean, String>> future = BaseDataThreadPools.submit(() -> {
                logger.info("后台独立线程开始执行检查校验任务...");
                BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
                Map<Boolean, String> result = new HashMap(1);
                if (baseDataRepairService.checkHasDuplicateData(entityType)) {
                    result.put(Boolean.FALSE, ResManager.loadKDString("数据校验失败：存在重复的使用范围数据。", "BDCtrlStrategeFormPlugin_27", SYSTEM_TYPE, new Object[0]));
                    logger.info("数据校验失败：存在重复的使用范围数据，后台独立线程检查校验完毕...");
                    return result;
                } else if (baseDataRepairService.checkIsLackingOfData(entityType)) {
                    logger.info("数据校验失败：缺少使用范围数据...");
                    result.put(Boolean.FALSE, ResManager.loadKDString("数据校验失败：缺少使用范围数据。", "BDCtrlStrategeFormPlugin_34", SYSTEM_TYPE, new Object[0]));
                    logger.info("后台独立线程检查校验完毕...");
                    return result;
                } else {
                    logger.info("数据校验成功：不存在重复的使用范围数据...");
                    result.put(Boolean.TRUE, ResManager.loadKDString("数据校验成功：不存在重复的使用范围数据。", "BDCtrlStrategeFormPlugin_28", SYSTEM_TYPE, new Object[0]));
                    logger.info("后台独立线程检查校验完毕...");
                    return result;
                }
            }, BaseDataTaskType.CTRL_DATA_CHECK_TASK, RequestContext.get());

            try {
                Map<Boolean, String> result = (Map)future.get(15000L, TimeUnit.MILLISECONDS);
                this.showNotification(result);
            } catch (Exception e) {
                logger.error("数据检查任务", e);
                this.getView().showTipNotification(ResManager.loadKDString("因数据量较大，检查任务执行耗时较长，该任务将提交由后台独立线程执行，执行结果请查看日志。", "BDCtrlStrategeFormPlugin_36", SYSTEM_TYPE, new Object[0]));
            }

        }
    }

    /**
     * Refuses to upgrade while duplicate or missing usage-range data exist. Otherwise it runs the
     * bitmap upgrade, and the entity is reloaded once the task succeeds within the wait. The UI
     * waits up to 30 seconds and then reports that the task continues in the background.
     */
    private void upgrade() {
        Object baseId = this.getModel().getValue("basedata");
        if (baseId != null) {
            DynamicObject baseData = (DynamicObject)baseId;
            String entityType = baseData.getString("number");
            Future<Map<Boolean, String>> future = BaseDataThreadPools.submit(() -> {
                logger.info("后台独立线程开始执行升级任务...");
                Map<Boolean, String> result = new HashMap(1);
                BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
                if (baseDataRepairService.checkHasDuplicateData(entityType)) {
                    logger.info("模型升级失败。存在重复的使用范围数据，请先修复");
                    result.put(Boolean.FALSE, ResManager.loadKDString("模型升级失败。存在重复的使用范围数据，请先修复。", "BDCtrlStrategeFormPlugin_26", SYSTEM_TYPE, new Object[0]));
                    return result;
                } else if (baseDataRepairService.checkIsLackingOfData(entityType)) {
                    logger.info("模型升级失败。缺少使用范围数据，请先修复...");
                    result.put(Boolean.FALSE, ResManager.loadKDString("模型升级失败。缺少使用范围数据，请先修复。", "BDCtrlStrategeFormPlugin_55", SYSTEM_TYPE, new Object[0]));
                    return result;
                } else {
                    BaseDataBitMapUpgradeService baseDataBitMapUpgradeService = new BaseDataBitMapUpgradeService();
                    baseDataBitMapUpgradeService.handleBitMapUpgrade(entityType);
                    result.put(Boolean.TRUE, ResManager.loadKDString("模型升级成功。", "BDCtrlStrategeFormPlugin_25", SYSTEM_TYPE, new Object[0]));
                    logger.info("后台独立线程执行升级任务完毕， 模型升级成功");
                    return result;
                }
            }, BaseDataTaskType.CTRL_MODEL_UPGRADE_TASK, RequestContext.get());

            try {
                Map<Boolean, String> result = (Map)future.get(30000L, TimeUnit.MILLISECONDS);
                this.showNotification(result);
                if (result.containsKey(Boolean.TRUE)) {
                    this.switchBaseDataById(entityType);
                    this.setModifyfalse();
                }
            } catch (Exception e) {
                logger.error("模型升级", e);
                this.getView().showTipNotification(ResManager.loadKDString("因数据量较大，模型升级任务执行耗时较长，该任务将提交由后台独立线程执行，执行结果请查看日志。", "BDCtrlStrategeFormPlugin_38", SYSTEM_TYPE, new Object[0]));
            }

        }
    }

    /**
     * Opens the default-strategy form empty. Its "reflesh" callback rebuilds the tree and selects
     * the new entity.
     */
    private void showAddBdViewForm() {
        CloseCallBack closeCallBack = new CloseCallBack(this, "reflesh");
        this.showBaseForm("bd_bddefctrlstrtgy", (Map)null, closeCallBack, ShowType.Modal, (String)null);
    }

    /**
     * A non-blank pkId opens that record for editing; without one the form opens as new.
     */
    private void showBaseForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, String pkId) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (params != null) {
            param.setCustomParams(params);
        }

        if (pkId != null && pkId.trim().length() > 0) {
            param.setPkId(pkId);
            param.setStatus(OperationStatus.EDIT);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(param);
    }

    /**
     * With unsaved changes the page is not closed until the user confirms. After a Yes, isConfirm
     * is true, so the close is no longer intercepted.
     */
    private void closePage() {
        boolean isChanged = this.isModify();
        if (isChanged && !this.isConfirm()) {
            this.showConfirmForm("confirmUpdate");
        } else {
            this.getView().close();
        }

    }

    /**
     * Intercepts closes started elsewhere, such as the window close button, using the same rule as
     * closePage: cancel the close and ask first.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        boolean isChanged = this.isModify();
        if (isChanged && !this.isConfirm()) {
            this.showConfirmForm("confirmUpdate");
            e.setCancel(true);
        }

    }

    private void showConfirmForm(String actionId) {
        this.showConfirmForm(actionId, ResManager.loadKDString("数据已经改变，是否继续退出？", "BDCtrlStrategeFormPlugin_10", SYSTEM_TYPE, new Object[0]));
    }

    private void showConfirmForm(String actionId, String message) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(actionId, this);
        this.getView().showConfirm(message, MessageBoxOptions.YesNo, confirmCallBacks);
    }

    /**
     * Fixed ids are handled first. Any other id is an entity node id from treeNodeClick or search:
     * the data is saved on Yes, then that node is loaded whatever the answer, so a No discards the
     * unsaved edits.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if ("confirmUpdate".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.setConfirmTrue();
                this.getView().close();
            }
        } else if (callBackId.equals("comfirmdelete")) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.deleteBdViewFromView();
            }
        } else if ("confirmaddnew".equals(callBackId)) {
            this.confirmCallBack_CONFIRM_ADDNEW(e);
        } else if ("comfirmmodview".equals(callBackId)) {
            this.confirmCallBack_CONFIRM_MODVIEW(e);
        } else if (MAIN_AUTO_ASSIGN.equals(callBackId)) {
            // Answering No resets autoassign to false. The resulting property change carries
            // false, so it does not prompt again.
            if (e.getResult() == MessageBoxResult.No) {
                this.getModel().setValue(MAIN_AUTO_ASSIGN, Boolean.FALSE);
            }
        } else {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.saveAllData();
            }

            this.switchBaseDataById(callBackId);
            this.setCtrlStrategy(callBackId);
            // switchBaseDataById sets the modify flag through addCacheORG, so the flag is cleared
            // after it. checkLockField then takes the mutex for the new entity.
            this.setModifyfalse();
            this.checkLockField(callBackId);
        }

    }

    /**
     * Saves on Yes, then opens the add form regardless of the answer.
     */
    private void confirmCallBack_CONFIRM_ADDNEW(MessageBoxClosedEvent e) {
        if (e.getResult() == MessageBoxResult.Yes) {
            this.saveAllData();
        }

        this.showAddBdViewForm();
    }

    /**
     * Yes clears the grid for the new view. No restores the cached old view id, and "flag" is set
     * first so viewChanged ignores this restore.
     */
    private void confirmCallBack_CONFIRM_MODVIEW(MessageBoxClosedEvent e) {
        if (e.getResult() == MessageBoxResult.Yes) {
            this.cleanAllEntry();
        } else {
            String oldValueStr = this.getPageCache().get("oldView");
            this.getPageCache().put("flag", "flag");
            this.getModel().setValue(MAIN_CONTROL_VIEW, oldValueStr);
        }

    }

    /**
     * Deletes the configuration of the focused entity node. Preset (issystem) configurations,
     * cloud and app nodes, and entities with no configuration record are refused with an error
     * message.
     */
    private void deleteBdViewFromView() {
        TreeView systeTtree = (TreeView)this.getControl(CTRL_TREEVIEW_CTRLVIEW);
        Map<String, Object> fcousNode = systeTtree.getTreeState().getFocusNode();
        if (null != fcousNode && !fcousNode.isEmpty()) {
            Object nodeId = fcousNode.get("id");
            if (nodeId != null && !StringUtils.isEmpty(nodeId.toString())) {
                QFilter[] filters = new QFilter[]{new QFilter("basedataid", "=", nodeId)};
                DynamicObjectCollection baseDataDels = QueryServiceHelper.query("bd_bddefctrlstrtgy", "id,issystem", filters);
                if (baseDataDels != null && baseDataDels.size() != 0) {
                    boolean isSystem = baseDataDels.get(0).getBoolean("issystem");
                    if (isSystem) {
                        this.getView().showErrorNotification(ResManager.loadKDString("预置数据不能删除。", "BDCtrlStrategeFormPlugin_12", SYSTEM_TYPE, new Object[0]));
                    } else {
                        boolean isCloud = this.isCloudTreeNode(nodeId.toString());
                        boolean isApp = this.isAppTreeNode(nodeId.toString());
                        if (!isCloud && !isApp) {
                            this.deleteBdViewFromView(baseDataDels, nodeId, systeTtree);
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("请选择业务对象。", "BDCtrlStrategeFormPlugin_13", SYSTEM_TYPE, new Object[0]));
                        }

                    }
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("未查询到需要删除的数据。", "BDCtrlStrategeFormPlugin_11", SYSTEM_TYPE, new Object[0]));
                }
            }
        }
    }

    /**
     * Deletes in one new transaction, in this order: the strategy records under the entity's view,
     * the view record, the default-strategy record, then default-rule field configs. It then
     * clears the control caches, rebuilds the tree, resets the form and writes an operation log.
     * Any exception, including one from saving the log, marks the transaction for rollback and
     * shows an error, and the handle is closed on every path.
     */
    private void deleteBdViewFromView(DynamicObjectCollection baseDataDels, Object nodeId, TreeView treeView) {
        TXHandle h = TX.requiresNew();
        Throwable primary = null;

        try {
            try {
                Object baseDataDelId = baseDataDels.get(0).get("id");
                Object baseDataViewId = null;
                List<Object> bdctrlstrtgyIds = new ArrayList(10);
                String selectFields = "id";
                QFilter[] fs = new QFilter[]{new QFilter("basedata", "=", nodeId)};
                DynamicObject viewConfig = QueryServiceHelper.queryOne("bd_basedataview", "id", fs);
                if (viewConfig != null) {
                    baseDataViewId = viewConfig.get("id");
                    DynamicObjectCollection strategyConfig = QueryServiceHelper.query("bd_bdctrlstrtgy", selectFields, new QFilter[]{new QFilter("basedataview", "=", baseDataViewId)});
                    // Strategy ids are gathered only when a view record exists. Without one, only
                    // the default record and field configs are deleted.
                    strategyConfig.forEach((r) -> {
                        bdctrlstrtgyIds.add(r.getLong("id"));
                    });
                }

                if (bdctrlstrtgyIds.size() > 0) {
                    MainEntityType bdctrlstrtgyType = EntityMetadataCache.getDataEntityType("bd_bdctrlstrtgy");
                    DeleteServiceHelper.delete(bdctrlstrtgyType, bdctrlstrtgyIds.toArray(new Object[0]));
                }

                MainEntityType baseDataViewType;
                if (baseDataViewId != null && StringUtils.isNotEmpty(baseDataViewId.toString())) {
                    baseDataViewType = EntityMetadataCache.getDataEntityType("bd_basedataview");
                    DeleteServiceHelper.delete(baseDataViewType, new Object[]{baseDataViewId});
                }

                if (baseDataDelId != null && StringUtils.isNotEmpty(baseDataDelId.toString())) {
                    baseDataViewType = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
                    DeleteServiceHelper.delete(baseDataViewType, new Object[]{baseDataDelId});
                }

                QFilter[] filters = new QFilter[]{new QFilter("basedata", "=", nodeId.toString()), new QFilter("defaultrule", "=", true)};
                DeleteServiceHelper.delete("bd_ctrlstgyfieldcfg", filters);
                // Both the local control cache and the usage-range cache entries prefixed with the
                // entity number are cleared, so later reads do not see the deleted configuration.
                BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
                BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(nodeId.toString());
                treeView.deleteAllNodes();
                this.loadAllCloudTree();
                this.cleanAllValue();
                this.cleanAllEntry();
                this.setModifyfalse();
                logger.info("删除成功后记录上机操作日志。");
                String opDescription = String.format(ResManager.loadKDString("基础资料%1$s，删除成功。", "BDCtrlStrategeFormPlugin_53", SYSTEM_TYPE, new Object[0]), nodeId);
                List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList(1);
                BaseDataCtrlLog log = new BaseDataCtrlLog("base", "bd_bddefctrlstrtgy", "delete", RequestContext.get().getOrgId(), opDescription);
                log.setOpKey("delete");
                log.setOpShowName(BaseDataCommon.getOpName("bd_bddefctrlstrtgy", "delete"));
                log.setMultiLangDesc(new MultiLangEnumBridge("基础资料%1$s，删除成功。", "BDCtrlStrategeFormPlugin_53", SYSTEM_TYPE));
                log.setArgs(new String[]{nodeId.toString()});
                log.setKeyWord(nodeId.toString());
                bdCtrlLogs.add(log);
                BDCtrlLogServiceHelper.saveLogBatch(bdCtrlLogs);
                logger.info("orgid{}，记录上机操作日志成功。", RequestContext.get().getOrgId());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BDCtrlStrategeFormPlugin_14", SYSTEM_TYPE, new Object[0]));
                return;
            } catch (Exception e1) {
                try {
                    h.markRollback();
                } catch (Exception ex) {
                    logger.error(ex.getMessage());
                }

                logger.error(e1);
                this.getView().showErrMessage(ResManager.loadKDString("删除数据错误。", "BDCtrlStrategeFormPlugin_15", SYSTEM_TYPE, new Object[0]), "");
            }

        } catch (Throwable e1) {
            primary = e1;
            throw e1;
        } finally {
            if (h != null) {
                if (primary != null) {
                    try {
                        h.close();
                    } catch (Throwable suppressed) {
                        primary.addSuppressed(suppressed);
                    }
                } else {
                    h.close();
                }
            }

        }

    }

    /**
     * Empties the header after a delete or a search reset. "flag" is set just before the control
     * view is cleared, so viewChanged does not ask for confirmation.
     */
    private void cleanAllValue() {
        this.getModel().setValue("basedata", (Object)null);
        this.getModel().setValue("appsystem", (Object)null);
        this.getPageCache().put("flag", "flag");
        this.getModel().setValue(MAIN_CONTROL_VIEW, (Object)null);
        this.getModel().setValue(MAIN_TYPE, "");
        this.getModel().setValue(MAIN_DEFAULT_STRATEGE, "");
        this.getModel().setValue(MAIN_UPGRADE_STATUS, "");
        this.getModel().setValue(SYNC_DATA, "");
        this.getModel().setValue(MAIN_SYN_ALL_FIELD, "");
    }

    /**
     * Validates the form, lets extensions veto the save, then saves the default record, the view
     * and the per-org strategies in a new transaction, logs the operation and reloads the entity.
     * Any exception marks rollback and is rethrown as a generic business error, so the UI never
     * shows a half-saved state as success.
     */
    private void saveAllData() {
        Object baseId = this.getModel().getValue("basedata");
        if (null != baseId) {
            DynamicObject baseData = (DynamicObject)baseId;
            Object controlView = this.getModel().getValue(MAIN_CONTROL_VIEW);
            Object strategy = this.getModel().getValue(MAIN_DEFAULT_STRATEGE);
            TXHandle h = TX.requiresNew();
            Throwable primary = null;

            try {
                try {
                    Object mainType = this.getModel().getValue(MAIN_TYPE);
                    Object appSystem = this.getModel().getValue(MAIN_APP);
                    int rowNumber = this.getModel().getEntryRowCount(MAIN_LIST);
                    // A failed check has already shown its message, so the method returns with
                    // nothing written.
                    if (!this.saveAllDataVerify(mainType, controlView, strategy, appSystem, rowNumber)) {
                        return;
                    }

                    // When an extension vetoes, nothing is written here, but the combos are
                    // refreshed, the flag is cleared and success is still shown.
                    if (this.beforeSaveStrategyConfig()) {
                        this.setCtrlStrategy(baseData.getString(NUMBER));
                        this.setModifyfalse();
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BDCtrlStrategeFormPlugin_16", SYSTEM_TYPE, new Object[0]), 2000);
                        logger.info("业务扩展取消了后续平台的保存逻辑。");
                        return;
                    }

                    this.saveBaseData(mainType, controlView, strategy, appSystem, baseData);
                    DynamicObject baseView = this.saveBaseView(controlView, baseData);
                    // The caches are cleared after the view is saved and before the strategies are
                    // written.
                    BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
                    BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(baseData.get(NUMBER).toString());
                    // The array is sized to the grid row count, and saveStrategyEntity fills
                    // exactly one element per row.
                    DynamicObject[] controlStrategyArr = new DynamicObject[rowNumber];
                    this.saveStrategyEntity(controlStrategyArr, baseView, rowNumber, baseData);
                    String entity = baseData.getString(NUMBER);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BDCtrlStrategeFormPlugin_16", SYSTEM_TYPE, new Object[0]), 2000);
                    // The log must be written before switchBaseDataById, because it compares the
                    // cached oldView and defaultstratege values, and the modify flag, with the new
                    // values, and the reload overwrites all three.
                    this.recordOpLog(baseData, controlView, strategy);
                    this.switchBaseDataById(entity);
                    this.setCtrlStrategy(entity);
                    this.setModifyfalse();
                } catch (Exception e1) {
                    try {
                        h.markRollback();
                    } catch (Exception ex) {
                        logger.error(ex.getMessage());
                    }

                    logger.error(e1);
                    throw new KDBizException(ResManager.loadKDString("保存管控策略发生失败，请联系管理员。", "BDCtrlStrategeFormPlugin_64", SYSTEM_TYPE, new Object[0]));
                }
            } catch (Throwable e1) {
                primary = e1;
                throw e1;
            } finally {
                if (h != null) {
                    if (primary != null) {
                        try {
                            h.close();
                        } catch (Throwable suppressed) {
                            primary.addSuppressed(suppressed);
                        }
                    } else {
                        h.close();
                    }
                }

            }

        }
    }

    /**
     * Asks every registered IBaseDataCtrlStrategyConfigService extension and returns true if any
     * of them answers FALSE. With no extensions the result list is empty, so the platform save
     * goes ahead.
     */
    private boolean beforeSaveStrategyConfig() {
        PluginProxy<IBaseDataCtrlStrategyConfigService> proxy = PluginProxy.create(IBaseDataCtrlStrategyConfigService.class, "kd.bos.bd.ext.IBaseDataCtrlStrategyConfigService");
        List<Boolean> executes = (List)proxy.callReplace((service) -> {
            return service.beforeSaveStrategyConfig(this.getView());
        });
        return executes.contains(Boolean.FALSE);
    }

    /**
     * Loads the existing strategy records for this view and the grid's orgs, matches each row to
     * one by cu_id, or creates a record stamped with creator and time. The strategy goes into the
     * first detail entry, and field rules are applied. It saves all records at once, drops the
     * cached rule text of the saved orgs, and deletes strategies of orgs that were removed from
     * the grid.
     */
    private void saveStrategyEntity(DynamicObject[] controlStrategyArr, DynamicObject baseView, int rowNumber, DynamicObject baseData) {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(MAIN_LIST);
        List<Long> orgIds = new ArrayList(doc.size());
        Iterator<DynamicObject> docIterator = doc.iterator();

        while(docIterator.hasNext()) {
            DynamicObject obj = docIterator.next();
            // Every row is expected to have a manage org, because its id feeds the cu filter.
            orgIds.add((Long)((DynamicObject)obj.get(GRID_MANAGE_ORG)).getPkValue());
        }

        Date curDate = TimeServiceHelper.now();
        QFilter[] qFilters = new QFilter[]{new QFilter("basedataview", "=", baseView.getString("id")), new QFilter("cu", "in", orgIds)};
        Map<Object, DynamicObject> bdCtrlStrtgys = BusinessDataServiceHelper.loadFromCache("bd_bdctrlstrtgy", qFilters);
        List<String> orgNumberList = new ArrayList(16);
        List<String> orgList = new ArrayList(16);

        for(int controlIndex = 0; controlIndex < rowNumber; ++controlIndex) {
            DynamicObject orgDYObject = doc.get(controlIndex);
            // Reads the row's property at index 3 by position, so manageorg has to stay at that
            // position in the entry type.
            DynamicObject org = (DynamicObject)orgDYObject.get(3);
            Long orgId = (Long)org.getPkValue();
            orgList.add(String.valueOf(orgId));
            String orgNumber = org.getString(NUMBER);
            orgNumberList.add(orgNumber);
            DynamicObject controlStratege = null;
            Collection<DynamicObject> bdCtrlStrtgyObjs = bdCtrlStrtgys.values();
            Iterator<DynamicObject> strtgyIterator = bdCtrlStrtgyObjs.iterator();

            // The scan does not stop at the first hit, so if two records share a cu, the last one
            // wins.
            while(strtgyIterator.hasNext()) {
                DynamicObject bdCtrlStrtgyObj = strtgyIterator.next();
                if (orgId.equals(bdCtrlStrtgyObj.get("cu_id"))) {
                    controlStratege = bdCtrlStrtgyObj;
                }
            }

            if (controlStratege == null) {
                controlStratege = BusinessDataServiceHelper.newDynamicObject("bd_bdctrlstrtgy");
                controlStratege.set(PROP_BASEDATAVIEW, baseView.getString("id"));
                controlStratege.set("cu", orgId);
                controlStratege.set("creator", RequestContext.get().getUserId());
                controlStratege.set("createtime", curDate);
            }

            DynamicObjectCollection detailList = controlStratege.getDynamicObjectCollection("entryentity");
            String ctrlStrategeObject = (String)this.getModel().getValue(GRID_CONTROL_STRATEGE, controlIndex);
            DynamicObject detailStrategy;
            if (detailList != null && detailList.size() > 0) {
                detailStrategy = detailList.get(0);
            } else {
                // A new detail entry starts with managestrategy 2 and ctrltype "S". If the detail
                // collection is missing, a system error is thrown before anything is added.
                detailStrategy = new DynamicObject(detailList != null ? detailList.getDynamicObjectType() : null);
                detailStrategy.set("createorg", orgId);
                detailStrategy.set(PROP_MANAGE_STRATEGE, 2);
                detailStrategy.set(PROP_CTRLTYPE, "S");
                if (detailList == null) {
                    logger.error("detailList == null");
                    throw new KDException(BosErrorCode.systemError, new Object[0]);
                }

                detailList.add(detailStrategy);
            }

            // fillOrgStrategyEntry shows a stored "2" on tree entities as the localized
            // free-assignment caption. Saving such a row unchanged turns that caption back into
            // "2".
            if (ResManager.loadKDString("自由分配", "BDCtrlStrategeFormPlugin_59", SYSTEM_TYPE, new Object[0]).equals(ctrlStrategeObject)) {
                ctrlStrategeObject = "2";
            }

            detailStrategy.set("ctrlstrategy", ctrlStrategeObject);
            this.setFieldEntryInfo(detailStrategy, orgNumber, baseData);
            controlStrategyArr[controlIndex] = controlStratege;
        }

        // The cached rule text of these orgs is removed only after the save call returns.
        SaveServiceHelper.save(controlStrategyArr);
        if (!orgNumberList.isEmpty()) {
            this.getPageCache().batchRemove(orgNumberList);
        }

        this.deleteFieldRule(orgList, controlStrategyArr, baseView);
    }

    /**
     * Applies the org's cached rule text, made of ';'-separated entries. Each entry has three
     * '-'-separated parts, and the value after the first ':' of each part is taken. For example
     * "k:name-k:true-k:false" gives field "name", share "1" and update "0". Values must not
     * contain ';', '-' or ':'.
     */
    private void setFieldEntryInfo(DynamicObject detailStrategy, String orgNumber, DynamicObject baseData) {
        DynamicObjectCollection ruleList = detailStrategy.getDynamicObjectCollection("subentry_fieldstrtgy");
        if (!CollectionUtils.isEmpty(ruleList)) {
            // When rules already exist, only fields named in the cached text are updated or
            // appended; other fields keep their stored settings.
            String lastRule = this.getPageCache().get(orgNumber);
            if (StringUtils.isNotEmpty(lastRule)) {
                String[] fieldArray = lastRule.split(";");

                for(int i = 0; i < fieldArray.length; ++i) {
                    String[] field = fieldArray[i].split("-");
                    String numberValue = field[0].split(":")[1];
                    String allowShare = field[1].split(":")[1];
                    String allowUpdate = field[2].split(":")[1];
                    DynamicObject filedRule = null;
                    boolean needAdd = true;
                    Iterator<DynamicObject> ruleIterator = ruleList.iterator();

                    while(ruleIterator.hasNext()) {
                        DynamicObject rule = ruleIterator.next();
                        if (numberValue.equals(rule.get(PROP_FIELDNUMBER))) {
                            filedRule = rule;
                            needAdd = false;
                            break;
                        }
                    }

                    if (filedRule == null) {
                        filedRule = new DynamicObject(ruleList.getDynamicObjectType());
                    }

                    // seq follows the field's position in the text, so an updated rule may get a
                    // new seq.
                    filedRule.set(PROP_SEQ, i + 1);
                    filedRule.set(PROP_FIELDNUMBER, numberValue);
                    filedRule.set(PROP_ISALLOWSHARE, Boolean.parseBoolean(allowShare) ? "1" : "0");
                    filedRule.set(PROP_ISALLOWUPDATE, Boolean.parseBoolean(allowUpdate) ? "1" : "0");
                    if (needAdd) {
                        ruleList.add(filedRule);
                    }
                }
            }
        } else if (null == ruleList) {
            // The rule collection exists and is empty, which happens for a newly created detail
            // entry.
            throw new KDException(BosErrorCode.systemError, new Object[0]);
        } else {
            String lastRule = this.getPageCache().get(orgNumber);
            if (StringUtils.isNotEmpty(lastRule)) {
                String[] fieldArray = lastRule.split(";");

                for(int i = 0; i < fieldArray.length; ++i) {
                    String[] field = fieldArray[i].split("-");
                    String numberValue = field[0].split(":")[1];
                    String allowShare = field[1].split(":")[1];
                    String allowUpdate = field[2].split(":")[1];
                    DynamicObject filedRule = new DynamicObject(ruleList.getDynamicObjectType());
                    filedRule.set(PROP_SEQ, i + 1);
                    filedRule.set(PROP_FIELDNUMBER, numberValue);
                    filedRule.set(PROP_ISALLOWSHARE, Boolean.parseBoolean(allowShare) ? "1" : "0");
                    filedRule.set(PROP_ISALLOWUPDATE, Boolean.parseBoolean(allowUpdate) ? "1" : "0");
                    ruleList.add(filedRule);
                }
            } else {
                // With no edited text either, the entity's preset field rules are copied in,
                // numbered from 1.
                List<FieldRule> rules = (new CtrlStrategyConfigService()).getPresetFieldRule(baseData.get(NUMBER).toString());
                int i = 0;

                for(Iterator<FieldRule> ruleIterator = rules.iterator(); ruleIterator.hasNext(); ++i) {
                    FieldRule rule = ruleIterator.next();
                    DynamicObject filedRule = new DynamicObject(ruleList.getDynamicObjectType());
                    filedRule.set(PROP_SEQ, i + 1);
                    filedRule.set(PROP_FIELDNUMBER, rule.getNumber());
                    filedRule.set(PROP_ISALLOWSHARE, rule.isShare() ? "1" : "0");
                    filedRule.set(PROP_ISALLOWUPDATE, rule.isModify() ? "1" : "0");
                    ruleList.add(filedRule);
                }
            }

        }
    }

    /**
     * Finds orgs that had strategies when the entity was loaded but are not in the saved rows, and
     * deletes their strategy records for this view. For example, if 101 and 102 were loaded and
     * 102 and 103 were saved, 101 is deleted.
     */
    private void deleteFieldRule(List<String> orgList, DynamicObject[] controlStrategyArr, DynamicObject baseView) {
        // The loaded list is read before addLoadedOrg below, so the comparison uses the orgs as
        // they were before this save.
        List<String> allLoadedOrg = this.getAllLoadedCacheOrg();
        if (!CollectionUtils.isEmpty(orgList) && controlStrategyArr.length > 0) {
            this.addCacheORG(orgList);
            this.addLoadedOrg(orgList);
        }

        List<Long> deleteOrgIds = new ArrayList(16);
        Iterator<String> orgIterator;
        String oldOrg;
        if (!CollectionUtils.isEmpty(allLoadedOrg)) {
            orgIterator = allLoadedOrg.iterator();

            while(orgIterator.hasNext()) {
                oldOrg = orgIterator.next();
                if (StringUtils.isNotEmpty(oldOrg) && !orgList.contains(oldOrg.trim())) {
                    deleteOrgIds.add(Long.valueOf(oldOrg));
                }
            }
        }

        if (!CollectionUtils.isEmpty(deleteOrgIds)) {
            QFilter[] filters = new QFilter[]{new QFilter("basedataview", "=", baseView.getString("id")), new QFilter("cu", "in", deleteOrgIds)};
            DeleteServiceHelper.delete("bd_bdctrlstrtgy", filters);
            // After a deletion the loaded list is rebuilt to exactly the saved orgs, so the next
            // save compares against the current state.
            this.deleteAllLoadedCacheORG();
            this.addLoadedOrg(orgList);
        }

    }

    /**
     * Writes one save log. The text is "no basic change" unless the page is modified, in which
     * case the old view name and old default strategy are compared with the new ones. Any failure,
     * such as a missing cached oldView that cannot be parsed, is only logged, so it never stops
     * the save.
     */
    private void recordOpLog(DynamicObject baseData, Object controlView, Object strategy) {
        try {
            logger.info("保存成功后记录上机操作日志。");
            String msg = ResManager.loadKDString("%s：基本信息无变动。", "BDCtrlStrategeFormPlugin_44", SYSTEM_TYPE, new Object[0]);
            String entityName = baseData.getString("name");
            String opDescription = String.format(msg, entityName);
            if (this.isModify()) {
                String oldViewId = this.getView().getPageCache().get("oldView");
                // oldView is the view id cached by switchBaseDataById or viewChanged, and it is
                // looked up here to get its name.
                QFilter[] filters = new QFilter[]{new QFilter("id", "=", Long.parseLong(oldViewId))};
                DynamicObjectCollection view = QueryServiceHelper.query("bos_org_viewschema_main", "id,name", filters);
                DynamicObject dataEntity = this.getModel().getDataEntity();
                MainEntityType dataEntityType = (MainEntityType)dataEntity.getDataEntityType();
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                ComboProp comboUnitProp = (ComboProp)properties.get(MAIN_DEFAULT_STRATEGE);
                String strategyId = this.getView().getPageCache().get(MAIN_DEFAULT_STRATEGE);
                // Strategy values are turned into their combo captions so the log shows readable
                // names.
                String oldStrategy = comboUnitProp.getItemByName(strategyId);
                Object oldView = CollectionUtils.isEmpty(view) ? "" : view.get(0).get("name");
                String newStrategy = comboUnitProp.getItemByName(strategy.toString());
                String newView = ((DynamicObject)controlView).get("name").toString();
                // If both view and strategy changed, one message covers both; otherwise only the
                // value that changed is reported.
                if (!oldStrategy.equals(newStrategy) && !oldView.equals(newView)) {
                    opDescription = String.format(ResManager.loadKDString("%1$s：控制视图：由“%2$s”变更为“%3$s”，默认控制策略：由“%4$s”变更为“%5$s”。", "BDCtrlStrategeFormPlugin_45", SYSTEM_TYPE, new Object[0]), entityName, oldView, newView, oldStrategy, newStrategy);
                } else if (!oldStrategy.equals(newStrategy)) {
                    opDescription = String.format(ResManager.loadKDString("%1$s：默认控制策略：由“%2$s”变更为“%3$s”。", "BDCtrlStrategeFormPlugin_47", SYSTEM_TYPE, new Object[0]), entityName, oldStrategy, newStrategy);
                } else if (!oldView.equals(newView)) {
                    opDescription = String.format(ResManager.loadKDString("%1$s：控制视图：由“%2$s”变更为“%3$s”。", "BDCtrlStrategeFormPlugin_46", SYSTEM_TYPE, new Object[0]), entityName, oldView, newView);
                }
            }

            List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList(1);
            BaseDataCtrlLog log = new BaseDataCtrlLog("base", "bd_bddefctrlstrtgy", "save", RequestContext.get().getOrgId(), opDescription);
            log.setOpKey("save");
            log.setOpShowName(BaseDataCommon.getOpName("bd_bddefctrlstrtgy", "save"));
            bdCtrlLogs.add(log);
            BDCtrlLogServiceHelper.saveLogBatch(bdCtrlLogs);
        } catch (Exception e) {
            logger.error("记录日志失败", e);
        }

    }

    /**
     * Checks in a fixed order, stopping at the first failure with its own message: admin rights,
     * the form's permission item, data type, control view, default strategy, app, and then every
     * grid row's strategy.
     */
    private boolean saveAllDataVerify(Object mainType, Object controlView, Object stratege, Object appSystem, int rowNumber) {
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isAdminUser(userId)) {
            this.getView().showTipNotification(ResManager.loadKDString("管理员才可以设置管控策略。", "BDCtrlStrategeFormPlugin_17", SYSTEM_TYPE, new Object[0]));
            return false;
        } else {
            String view_main_formnumber = "bd_bdctrstratege_formcard";
            String appId = BizAppServiceHelp.getAppIdByFormNum(view_main_formnumber);
            if (!PermissionServiceHelper.checkPermission(userId, appId, view_main_formnumber, "0=KX5+QVF5+R")) {
                this.getView().showErrorNotification(ResManager.getKDString("BDCtrlStrategeFormPlugin_60", SYSTEM_TYPE, new Object[0]));
                return false;
            } else if (mainType != null && !StringUtils.isEmpty((String)mainType)) {
                if (controlView == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("“控制视图”不能为空。", "BDCtrlStrategeFormPlugin_19", SYSTEM_TYPE, new Object[0]));
                    return false;
                } else if (stratege != null && !StringUtils.isEmpty((String)stratege)) {
                    if (appSystem == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("应用系统不能为空。", "BDCtrlStrategeFormPlugin_21", SYSTEM_TYPE, new Object[0]));
                        return false;
                    } else {
                        DynamicObjectCollection doc = this.getModel().getEntryEntity(MAIN_LIST);

                        for(int controlIndex = 0; controlIndex < rowNumber; ++controlIndex) {
                            String ctrlStrategy = (String)doc.get(controlIndex).get(GRID_CONTROL_STRATEGE);
                            if (null == ctrlStrategy || StringUtils.isEmpty(ctrlStrategy)) {
                                this.getView().showTipNotification(ResManager.loadKDString(this.getPleaseSelectCtrl(), "BDCtrlStrategeFormPlugin_6", SYSTEM_TYPE, new Object[0]));
                                return false;
                            }

                            // A row holding only commas counts as empty, the same way
                            // strategyChanged treats the value.
                            ctrlStrategy = ctrlStrategy.replace(",", "").trim();
                            if (StringUtils.isEmpty(ctrlStrategy)) {
                                this.getView().showTipNotification(ResManager.loadKDString(this.getPleaseSelectCtrl(), "BDCtrlStrategeFormPlugin_6", SYSTEM_TYPE, new Object[0]));
                                return false;
                            }
                        }

                        return true;
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("默认控制策略不能为空。", "BDCtrlStrategeFormPlugin_20", SYSTEM_TYPE, new Object[0]));
                    return false;
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("资料类型不能为空。", "BDCtrlStrategeFormPlugin_18", SYSTEM_TYPE, new Object[0]));
                return false;
            }
        }
    }

    /**
     * Keeps one bd_basedataview record per entity number, updating its control view or creating
     * the record, and returns the saved object for use by saveStrategyEntity.
     */
    private DynamicObject saveBaseView(Object controlView, DynamicObject baseData) {
        QFilter[] filters = new QFilter[]{new QFilter("basedata", "=", baseData.get(NUMBER))};
        DynamicObject baseView = BusinessDataServiceHelper.loadSingle("bd_basedataview", "basedata,ctrlview", filters);
        if (baseView != null) {
            baseView.set("ctrlview", controlView);
        } else {
            baseView = BusinessDataServiceHelper.newDynamicObject("bd_basedataview");
            baseView.set("basedata", baseData.get(NUMBER));
            baseView.set("ctrlview", controlView);
        }

        SaveServiceHelper.save(new DynamicObject[]{baseView});
        return baseView;
    }

    /**
     * Loads or creates the entity's default-strategy record. appsystem and defaultmanagestrategy
     * "1" are set only when the record is created; every other field is copied from the form each
     * time.
     */
    private DynamicObject saveBaseData(Object mainType, Object controlView, Object strategy, Object appSystem, DynamicObject baseData) {
        Object plugin = this.getModel().getValue(PLUGIN);
        QFilter[] filters = new QFilter[]{new QFilter("basedataid", "=", baseData.get(NUMBER))};
        String selectFields = "basedataid,appsystem,datatype,defaultctrlstrategy,ctrlview,plugin,issyncdata,autoassign,synallfield";
        DynamicObject strategyConf = BusinessDataServiceHelper.loadSingle("bd_bddefctrlstrtgy", selectFields, filters);
        if (null == strategyConf) {
            strategyConf = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
            strategyConf.set("basedataid", baseData.get(NUMBER));
            strategyConf.set(MAIN_APP, appSystem);
            strategyConf.set("defaultmanagestrategy", "1");
        }

        strategyConf.set(DEFAULTCTRLSTRATEGY, strategy);
        strategyConf.set(CTRLVIEW, controlView);
        strategyConf.set(DATATYPE, mainType);
        strategyConf.set(SYNC_DATA, this.getModel().getValue(SYNC_DATA));
        strategyConf.set(MAIN_SYN_ALL_FIELD, this.getModel().getValue(MAIN_SYN_ALL_FIELD));
        strategyConf.set(PLUGIN, plugin);
        strategyConf.set(MAIN_AUTO_ASSIGN, this.getModel().getValue(MAIN_AUTO_ASSIGN));
        SaveServiceHelper.save(new DynamicObject[]{strategyConf});
        String type = BaseDataCtrlCacheMrg.getType4BaseDataCtrlPlugin();
        // A non-blank plugin is cached under the entity number for the control-plugin type, and a
        // blank one removes that cache entry, so the cache follows the saved value.
        if (StringUtils.isNotBlank(plugin)) {
            BaseDataCtrlCacheMrg.putCache(type, baseData.getString(NUMBER), plugin.toString());
        } else {
            BaseDataCtrlCacheMrg.clearCache(type, baseData.getString(NUMBER));
        }

        return strategyConf;
    }

    private void deleteRuleEntry() {
        EntryGrid entryGrid = (EntryGrid)this.getControl(MAIN_LIST);
        // Only rows selected in the grid are removed. The deletion stays in the model until save,
        // where deleteFieldRule removes the stored records.
        int[] indexes = entryGrid.getEntryState().getSelectedRows();
        if (indexes.length > 0) {
            this.getModel().deleteEntryRows(MAIN_LIST, indexes);
            this.setModifyTrue();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中待删除行。", "BDCtrlStrategeFormPlugin_22", SYSTEM_TYPE, new Object[0]));
        }

    }

    private void setConfirmTrue() {
        this.getPageCache().put("is_confirm", "1");
    }

    private boolean isConfirm() {
        return "1".equals(this.getPageCache().get("is_confirm"));
    }

    private void setModifyTrue() {
        this.getPageCache().put("isModify", "1");
    }

    private void setModifyfalse() {
        this.getPageCache().put("isModify", "0");
    }

    private boolean isModify() {
        return "1".equals(this.getPageCache().get("isModify"));
    }

    /**
     * Requires admin rights, a control view, an entity and a default strategy. It then opens a
     * multi-select org list limited to control units of the chosen view, with the grid's current
     * orgs preselected.
     */
    private void orgF7Select() {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            this.getView().showTipNotification(ResManager.loadKDString("管理员才可以设置控制规则。", "BDCtrlStrategeFormPlugin_8", SYSTEM_TYPE, new Object[0]));
        } else {
            Object orgObject = this.getModel().getValue("controlview");
            if (orgObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“控制视图”。", "BDCtrlStrategeFormPlugin_2", SYSTEM_TYPE, new Object[0]));
            } else {
                Object baseObject = this.getModel().getValue("basedata");
                if (baseObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString(this.getSelectBasedataFirst(), "BDCtrlStrategeFormPlugin_3", SYSTEM_TYPE, new Object[0]));
                } else {
                    Object stratege = this.getModel().getValue(MAIN_DEFAULT_STRATEGE);
                    if (stratege != null && !StringUtils.isEmpty((String)stratege)) {
                        int rowNumber = this.getModel().getEntryRowCount(MAIN_LIST);
                        // The array has one slot per grid row; rows without an org leave a null
                        // slot.
                        Long[] orgList = new Long[rowNumber];

                        for(int i = 0; i < orgList.length; ++i) {
                            DynamicObject orgDYObject = (DynamicObject)this.getModel().getValue(GRID_MANAGE_ORG, i);
                            if (orgDYObject != null && orgDYObject.getPkValue() != null) {
                                String strOrgId = String.valueOf(orgDYObject.getPkValue());
                                if (StringUtils.isNotEmpty(strOrgId)) {
                                    Long orgId = Long.valueOf(strOrgId);
                                    orgList[i] = orgId;
                                }
                            }
                        }

                        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_org", true);
                        lsp.setSelectedRows(orgList);
                        lsp.setCustomParam("isOrgBaseAdmin", true);
                        Object ctrlView = this.getModel().getValue(MAIN_CONTROL_VIEW);
                        if (null == ctrlView) {
                            return;
                        }

                        ListFilterParameter listFilter = lsp.getListFilterParameter();
                        List<QFilter> filters = listFilter.getQFilters();
                        Object ctrlViewId = ((DynamicObject)ctrlView).getPkValue();
                        // The filters are appended to the list's own filter list, so both apply.
                        filters.add(new QFilter("structure.view", "=", ctrlViewId));
                        filters.add(new QFilter("structure.isctrlunit", "=", true));
                        lsp.setCustomParam("orgFuncId", ((DynamicObject)orgObject).getString(TREETYPE));
                        lsp.setCustomParam("orgViewSchemeNumber", ((DynamicObject)orgObject).getString(NUMBER));
                        lsp.setF7ClickByFilter(true);
                        // The action id is the entity's primary key. closedCallBack and
                        // handleOrgSelect use it to recognise the result.
                        lsp.setCloseCallBack(new CloseCallBack(this, String.valueOf(((DynamicObject)baseObject).getPkValue())));
                        this.getView().showForm(lsp);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("默认控制策略不能为空。", "BDCtrlStrategeFormPlugin_20", SYSTEM_TYPE, new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Filters the control-view F7 by the org function of the entity's createorg field. An empty
     * function means treetype "16"; otherwise the function itself is used, and in GalaxyUltimate
     * only default views are offered. Without a createorg field no filter is added, and without an
     * entity the F7 is cancelled.
     */
    public void beforeF7Select(BeforeF7SelectEvent args) {
        DynamicObject basedata = (DynamicObject)this.getModel().getValue("basedata");
        if (null == basedata) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择基础资料。", "BDCtrlStrategeFormPlugin_23", SYSTEM_TYPE, new Object[0]));
            args.setCancel(true);
        } else {
            String entityName = basedata.getString(NUMBER);
            Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityName).getAllFields();
            OrgProp pro = (OrgProp)map.get("createorg");
            if (pro != null) {
                String orgFunc = pro.getOrgFunc();
                ListShowParameter listShowParameter = (ListShowParameter)args.getFormShowParameter();
                listShowParameter.setCaption(ResManager.loadKDString("控制视图", "BDCtrlStrategeFormPlugin_24", SYSTEM_TYPE, new Object[0]));
                if (StringUtils.isEmpty(orgFunc)) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("treetype", "=", "16"));
                } else {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("treetype", "=", orgFunc));
                    if (OrgUnitServiceHelper.isGalaxyUltimate()) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isdefault", "=", "1"));
                    }
                }
            }

        }
    }

    /**
     * Runs once when the page opens: builds the cloud level of the tree, caches the extension-app
     * map as a big object for search and expansion, adjusts the combos for the edition, hides the
     * restore button and shows autoassign only to admins.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.loadAllCloudTree();
        Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
        this.getPageCache().putBigObject("extAppAndOrgnlAppRel", SerializationUtils.toJsonString(extAppAndOrgnlAppRel));
        this.initCtrlInGalaxyUltimate();
        this.getView().setVisible(Boolean.FALSE, new String[]{"bt_relbit_restore"});
        this.getView().setVisible(PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId()), new String[]{"autoassign"});
    }

    /**
     * Adds the root and one node per visible cloud. Each cloud gets an empty child list so it can
     * be expanded, and queryTreeNodeChildren loads its apps then. The cloud ids are cached so
     * clicks can tell cloud nodes apart from others.
     */
    private void loadAllCloudTree() {
        List<Map<String, String>> bizCloudNodeList = this.getBizCloud();
        TreeNode rootNode = this.createRootNode();
        if (bizCloudNodeList != null && bizCloudNodeList.size() > 0) {
            List<String> cloudDataList = new ArrayList(16);
            Iterator<Map<String, String>> cloudIterator = bizCloudNodeList.iterator();

            while(cloudIterator.hasNext()) {
                Map<String, String> cloud = cloudIterator.next();
                TreeNode treeNode = new TreeNode();
                String cid = cloud.get("id");
                treeNode.setId(cid);
                treeNode.setText(cloud.get("name"));
                treeNode.addChildren(new ArrayList(0));
                treeNode.setParentid("-1");
                rootNode.addChild(treeNode);
                cloudDataList.add(cid);
            }

            // DATA_CLOUD is written only when at least one cloud exists.
            this.getPageCache().put("DATA_CLOUD", SerializationUtils.toJsonString(cloudDataList));
        }

        TreeView tv = (TreeView)this.getControl(CTRL_TREEVIEW_CTRLVIEW);
        // The root node is added and expanded even when there are no clouds, so an empty tree
        // still shows the root.
        tv.addNode(rootNode);
        tv.expand("-1");
    }

    /**
     * Collects the apps used in the default-strategy table, removes disabled ones, and narrows
     * them to the admin range. It then returns visible clouds that contain at least one of those
     * apps that is deployed and visible, with names in the current language, leaving out
     * blacklisted and disabled clouds.
     */
    private List<Map<String, String>> getBizCloud() {
        String dcssql = "select FAPPSYSTEMID from T_BD_DefaultCtrlStrategy ";
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if (!CollectionUtils.isEmpty(disabledAppIds)) {
            // The disabled-app set is cached only when it is non-empty. Readers call the service
            // again when the cache is empty.
            this.getPageCache().put("disableApps", SerializationUtils.toJsonString(disabledAppIds));
        }

        Set<String> appSet = (Set)DB.query(DBRoute.basedata, dcssql, (Object[])null, (rs) -> {
            Set<String> result = new HashSet(16);

            while(rs.next()) {
                String app = rs.getString(1);
                if (!disabledAppIds.contains(app)) {
                    result.add(app);
                }
            }

            return result;
        });
        long userId = RequestContext.get().getCurrUserId();
        AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(userId);
        if (adminAppResult.needAdminAppRange()) {
            Set<String> adminChargeApps = new HashSet(adminAppResult.getAppIds());
            appSet = (Set)appSet.stream().filter(adminChargeApps::contains).collect(Collectors.toSet());
        }

        // No apps means no clouds, so the cloud query is skipped and an empty list is returned.
        if (CollectionUtils.isEmpty(appSet)) {
            return new ArrayList(1);
        } else {
            Map<String, String> cloudBlackListMap = RunModeServiceHelper.getCloudBlacklist();
            Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
            this.getPageCache().put("disableClouds", SerializationUtils.toJsonString(disabledCloudIds));
            String localeId = RequestContext.get().getLang().name();
            SqlBuilder builder = new SqlBuilder();
            // The language enum's name is used as the locale id for the cloud name table.
            builder.append("select c.fid, cl.fname  from t_meta_bizcloud c  inner join t_meta_bizcloud_l cl on c.fid = cl.fid and cl.FLOCALEID = '" + localeId + "'  where c.fvisible = '1'  and exists (  select 1 from t_meta_bizapp a  where a.fbizcloudid = c.fid  and a.FDEPLOYSTATUS = '2' and a.fvisible = '1'  AND ", new Object[0]).appendIn("a.fid", appSet.toArray()).append(")", new Object[0]);
            return (List)DB.query(DBRoute.meta, builder, (rs) -> {
                List<Map<String, String>> result = new ArrayList(16);

                while(rs.next()) {
                    Map<String, String> bizCloudMap = new HashMap(16);
                    bizCloudMap.put("id", rs.getString(1));
                    bizCloudMap.put("name", rs.getString(2));
                    if (!cloudBlackListMap.containsKey(rs.getString(1)) && !disabledCloudIds.contains(rs.getString(1))) {
                        result.add(bizCloudMap);
                    }
                }

                return result;
            });
        }
    }

    /**
     * Enables the editing controls only for entity nodes; the control view stays disabled while
     * the entity's view is locked. Cloud, app and root nodes disable them and hide the restore
     * button. An entity click either asks to save first or takes the mutex and loads the entity.
     */
    public void treeNodeClick(TreeNodeEvent tne) {
        String nodeId = this.getNodeId(tne);
        if (!StringUtils.isEmpty(nodeId)) {
            boolean isCloud = this.isCloudTreeNode(nodeId);
            boolean isApp = this.isAppTreeNode(nodeId);
            if (!isCloud && !isApp && !"-1".equals(nodeId)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"bu_save", "bt_delete", MAIN_AUTO_ASSIGN, MAIN_CONTROL_VIEW, MAIN_DEFAULT_STRATEGE, PLUGIN, BUTTON_DATA_CHECK, BUTTON_DATA_REPAIR, BUTTON_UPGRADE});
                this.getView().setEnable(!this.isCtrlViewLock(nodeId), new String[]{MAIN_CONTROL_VIEW});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"bu_save", "bt_delete", MAIN_AUTO_ASSIGN, MAIN_CONTROL_VIEW, MAIN_DEFAULT_STRATEGE, PLUGIN, BUTTON_DATA_CHECK, BUTTON_DATA_REPAIR, BUTTON_UPGRADE});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bt_relbit_restore"});
            }

            if (!isCloud && !isApp && !"-1".equals(nodeId)) {
                boolean isChanged = this.isModify();
                if (isChanged) {
                    // The node id becomes the confirm id, so confirmCallBack finishes the switch
                    // after the answer.
                    this.showConfirmForm(nodeId, ResManager.loadKDString("存在未保存的基础数据管控策略，是否保存？", "BDCtrlStrategeFormPlugin_4", SYSTEM_TYPE, new Object[0]));
                } else {
                    // checkLockField returns true only when the entity has no default-strategy
                    // record; in that case the form is not reloaded.
                    if (this.checkLockField(nodeId)) {
                        return;
                    }

                    this.switchBaseDataById(nodeId);
                    this.setCtrlStrategy(nodeId);
                    // switchBaseDataById sets the modify flag when it re-caches the loaded orgs,
                    // so it is cleared afterwards.
                    this.setModifyfalse();
                }
            }

        }
    }

    /**
     * Takes the modify mutex on the entity's default-strategy record. If another session holds it,
     * the editing areas and the grid link are disabled and the mutex message is shown; otherwise
     * they are enabled. Returns true only when no record exists, and the lock result is kept in
     * isMutexLocked.
     */
    private boolean checkLockField(String nodeId) {
        StringBuilder errMsg = new StringBuilder();
        DynamicObject config = QueryServiceHelper.queryOne("bd_bddefctrlstrtgy", "id", new QFilter[]{new QFilter("basedataid", "=", nodeId)});
        if (null == config) {
            return true;
        } else {
            this.isMutexLocked = MutexHelper.require(this.getView(), "bd_bddefctrlstrtgy", config.getLong("id"), "modify", errMsg);
            if (!this.isMutexLocked) {
                this.getView().showTipNotification(errMsg.toString());
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap", "advconap1", "bt_addnew", "bu_save", "bt_delete", "fieldsetpanelap", BUTTON_DATA_CHECK, BUTTON_DATA_REPAIR, BUTTON_UPGRADE});
                EntryGrid entry = (EntryGrid)this.getView().getControl(MAIN_LIST);
                entry.setColumnProperty(GRID_FIELD_RULE, "ln", Boolean.FALSE);
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"advconap", "advconap1", "bt_addnew", "bu_save", "bt_delete", "fieldsetpanelap", BUTTON_DATA_CHECK, BUTTON_DATA_REPAIR, BUTTON_UPGRADE});
                EntryGrid entry = (EntryGrid)this.getView().getControl(MAIN_LIST);
                entry.setColumnProperty(GRID_FIELD_RULE, "ln", Boolean.TRUE);
            }

            return false;
        }
    }

    /**
     * Builds the strategy choices from the entity's ctrlstrategy combo and applies the same list
     * to the header combo and the grid column. For a tree entity, "2" is offered only while the
     * default strategy is "2". In GalaxyUltimate, "1" and "6" are left out. If anything fails, the
     * error is logged and the combos keep their previous items.
     */
    private void setCtrlStrategy(String nodeId) {
        try {
            // Resets the auto-assign load flag, including when loading wrote the same autoassign
            // value and no change event fired.
            this.getPageCache().put("isIntiNodeData", Boolean.FALSE.toString());
            MainEntityType dt = EntityMetadataCache.getDataEntityType(nodeId);
            ComboProp property = (ComboProp)dt.getProperty("ctrlstrategy");
            ComboEdit defComboEdit = (ComboEdit)this.getControl(MAIN_DEFAULT_STRATEGE);
            ComboEdit orgStrategyCombo = (ComboEdit)this.getControl(GRID_CONTROL_STRATEGE);
            boolean isTreeBaseData = BaseDataCommonService.isTreeType(nodeId);
            List<ComboItem> comboItems = new ArrayList(5);
            Iterator<ValueMapItem> itemIterator = property.getComboItems().iterator();

            while(itemIterator.hasNext()) {
                ValueMapItem item = itemIterator.next();
                String strategy = item.getValue();
                ComboItem comboItem;
                if (isTreeBaseData && "2".equals(strategy)) {
                    if ("2".equals(defComboEdit.getModel().getValue(MAIN_DEFAULT_STRATEGE))) {
                        comboItem = new ComboItem(item.getImageKey(), item.getName(), strategy, item.isItemVisible());
                        comboItems.add(comboItem);
                    }
                } else {
                    boolean disable = "1".equals(strategy) || "6".equals(strategy);
                    if (OrgUnitServiceHelper.isGalaxyUltimate() && disable) {
                        continue;
                    }

                    comboItem = new ComboItem(item.getImageKey(), item.getName(), strategy, item.isItemVisible());
                    comboItems.add(comboItem);
                }
            }

            defComboEdit.setComboItems(comboItems);
            orgStrategyCombo.setComboItems(comboItems);
        } catch (Exception e) {
            logger.error("动态设置管控策略异常...", e);
        }

    }

    /**
     * Loads an entity into the form. The cached org lists are cleared first. If exactly one
     * default-strategy record exists, the header and cache are filled from it and the grid is
     * rebuilt from the stored strategies. Otherwise only the entity number and its app from
     * metadata are shown, and the rest is cleared.
     */
    private void switchBaseDataById(String nodeId) {
        this.deleteAllCacheORG();
        this.deleteAllLoadedCacheORG();
        QFilter[] filters = new QFilter[]{new QFilter("basedataid", "=", nodeId)};
        String selectFields = "basedataid,appsystem,datatype,defaultctrlstrategy,ctrlview,plugin,autoassign,enablesolidify,solidifystatus,solidifyobj,upgradestatus,masteridfieldname,masteridpropname,issyncdata,synallfield";
        DynamicObjectCollection col = QueryServiceHelper.query("bd_bddefctrlstrtgy", selectFields, filters);
        if (col != null && col.size() == 1) {
            DynamicObject dObject = col.get(0);
            // Set before autoassign is written, so the propertyChanged handler skips the
            // auto-assign prompt for stored values.
            this.getPageCache().put("isIntiNodeData", Boolean.TRUE.toString());
            this.getModel().setValue(MAIN_BASE_DATA, dObject.get(BASEDATAID));
            this.getModel().setValue(MAIN_APP, dObject.get(MAIN_APP));
            this.getModel().setValue(MAIN_TYPE, dObject.get(DATATYPE));
            // "flag" suppresses the view-change confirmation that the setValue below would
            // otherwise trigger.
            this.getPageCache().put("flag", "flag");
            this.getModel().setValue(MAIN_CONTROL_VIEW, dObject.get(CTRLVIEW));
            // The stored view id and default strategy are cached so recordOpLog can describe what
            // changed at the next save.
            this.getPageCache().put("oldView", dObject.get(CTRLVIEW).toString());
            this.getModel().setValue(MAIN_DEFAULT_STRATEGE, dObject.get(DEFAULTCTRLSTRATEGY));
            this.getPageCache().put(MAIN_DEFAULT_STRATEGE, dObject.get(DEFAULTCTRLSTRATEGY).toString());
            this.getModel().setValue(MAIN_UPGRADE_STATUS, dObject.get(UPGRADE_STATUS));
            this.getModel().setValue(PLUGIN, dObject.get(PLUGIN));
            this.getModel().setValue("masteridfieldname", dObject.get("masteridfieldname"));
            this.getModel().setValue("masteridpropname", dObject.get("masteridpropname"));
            this.getModel().setValue(SYNC_DATA, dObject.get(SYNC_DATA));
            this.getModel().setValue(MAIN_SYN_ALL_FIELD, dObject.get(MAIN_SYN_ALL_FIELD));
            this.getModel().setValue(MAIN_AUTO_ASSIGN, dObject.get(MAIN_AUTO_ASSIGN));
            // An upgrade status of "2" sets isNewModel. Check, repair and upgrade are enabled only
            // when the status is not "2" and this page holds the mutex.
            boolean isNewModel = "2".equals(dObject.get(UPGRADE_STATUS));
            if (!isNewModel && this.isMutexLocked) {
                this.getView().setEnable(Boolean.TRUE, new String[]{BUTTON_DATA_CHECK, BUTTON_DATA_REPAIR, BUTTON_UPGRADE});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{BUTTON_DATA_CHECK, BUTTON_DATA_REPAIR, BUTTON_UPGRADE});
            }

            boolean enableSolidify = dObject.getBoolean("enablesolidify");
            boolean solidifyStatus = dObject.getBoolean("solidifystatus");
            boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
            // The relation-bit restore button is shown only to admins, for upgrade status "2",
            // when solidify is enabled and has not been done yet.
            this.getView().setVisible(isNewModel && enableSolidify && !solidifyStatus && isAdmin, new String[]{"bt_relbit_restore"});
            this.getView().setVisible(isAdmin, new String[]{MAIN_AUTO_ASSIGN});
            CommonObject baseDataView = this.getBaseDateViewID(nodeId);
            this.cleanAllEntry();
            if (baseDataView != null) {
                this.fillOrgStrategyEntry(nodeId, baseDataView);
            }
        } else {
            CommonObject commonObject = this.getBaseDataById(nodeId);
            if (commonObject != null) {
                // getBaseDataById stores the app id in the name slot, so that value goes into the
                // app field.
                this.getModel().setValue(MAIN_BASE_DATA, commonObject.getId());
                this.getModel().setValue(MAIN_APP, commonObject.getName());
                this.getPageCache().put("flag", "flag");
                this.getModel().setValue(MAIN_CONTROL_VIEW, (Object)null);
                this.getModel().setValue(MAIN_TYPE, "");
                this.getModel().setValue(MAIN_DEFAULT_STRATEGE, "");
                this.cleanAllEntry();
            }
        }

    }

    /**
     * Adds one grid row per stored org strategy. The values are set on new row objects and pushed
     * with updateEntryCache instead of the model's setValue, and all orgs are loaded from cache in
     * one call. The ids are then recorded as both chosen and loaded for deleteFieldRule.
     */
    private void fillOrgStrategyEntry(String nodeId, CommonObject commonObject) {
        List<FieldRule> rules = (new CtrlStrategyConfigService()).getPresetFieldRule(nodeId);
        if (CollectionUtils.isEmpty(rules)) {
            EntryGrid entry = (EntryGrid)this.getView().getControl(MAIN_LIST);
            entry.setColumnProperty(GRID_FIELD_RULE, "ln", Boolean.FALSE);
        }

        List<CommonObject> strategyList = this.getControlStrategyByViewId(commonObject.getId());
        if (!CollectionUtils.isEmpty(strategyList)) {
            List<String> orgIdsToCache = new ArrayList(strategyList.size());
            List<Long> orgIds = new ArrayList(strategyList.size());
            strategyList.forEach((e) -> {
                orgIds.add(Long.valueOf(e.getId()));
            });
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(), "bos_org");
            DynamicObjectCollection rows = this.getModel().getEntryEntity(MAIN_LIST);
            EntryProp entryProp = (EntryProp)this.getModel().getDataEntityType().getProperties().get(MAIN_LIST);
            EntryType entryType = (EntryType)entryProp.getItemType();
            boolean isTreeBaseData = BaseDataCommonService.isTreeType(nodeId);
            Iterator<CommonObject> strategyIterator = strategyList.iterator();

            while(strategyIterator.hasNext()) {
                CommonObject strategyObject = strategyIterator.next();
                DynamicObject row = new DynamicObject(entryType);
                row.set(GRID_FIELD_RULE, this.OPERATION_NAME);
                row.set(GRID_ENTRYID, strategyObject.getObject("fentryId"));
                // Tree entities show a stored "2" as the localized free-assignment caption;
                // saveStrategyEntity maps it back.
                if (isTreeBaseData && "2".equals(strategyObject.getName())) {
                    row.set(GRID_CONTROL_STRATEGE, ResManager.loadKDString("自由分配", "BDCtrlStrategeFormPlugin_59", SYSTEM_TYPE, new Object[0]));
                } else {
                    row.set(GRID_CONTROL_STRATEGE, strategyObject.getName());
                }

                Long orgId = Long.valueOf(strategyObject.getId());
                row.set("manageorg_id", orgId);
                row.set(GRID_MANAGE_ORG, orgMap.get(orgId));
                rows.add(row);
                orgIdsToCache.add(strategyObject.getId());
            }

            this.getModel().updateEntryCache(rows);
            this.getView().updateView(MAIN_LIST);
            this.addCacheORG(orgIdsToCache);
            this.addLoadedOrg(orgIdsToCache);
        }
    }

    /**
     * Removes the cached rule text of every row's org number, then deletes all rows. The order
     * matters because the numbers are read from the rows.
     */
    private void cleanAllEntry() {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(MAIN_LIST);
        List<String> ruleList = new ArrayList(doc.size());
        Iterator<DynamicObject> entryIterator = doc.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject entryEntity = entryIterator.next();
            Object org = entryEntity.get(GRID_MANAGE_ORG);
            if (null != org) {
                ruleList.add(((DynamicObject)org).getString(NUMBER));
            }
        }

        if (!ruleList.isEmpty()) {
            this.getPageCache().batchRemove(ruleList);
        }

        this.getModel().deleteEntryData(MAIN_LIST);
    }

    /**
     * When a cloud node expands, adds its apps as children, each with its entities. Entities of
     * extension apps are grouped under the app that extAppRel maps them to. The loaded app ids are
     * appended to DATA_APP so isAppTreeNode can recognise them.
     */
    public void queryTreeNodeChildren(TreeNodeEvent tne) {
        String nodeId = this.getNodeId(tne);
        if (!StringUtils.isEmpty(nodeId)) {
            boolean isCloud = this.isCloudTreeNode(nodeId);
            TreeView tv = (TreeView)this.getControl(CTRL_TREEVIEW_CTRLVIEW);
            if (isCloud) {
                Map<String, String> extAppRel;
                String extAppRelCache = this.getPageCache().getBigObject("extAppAndOrgnlAppRel");
                if (StringUtils.isNotEmpty(extAppRelCache)) {
                    extAppRel = SerializationUtils.fromJsonString(extAppRelCache, Map.class);
                } else {
                    extAppRel = AppHelper.getExtAppAndOrgnlAppRel();
                }

                Map<String, String> appMap = this.getAppByCloudId(nodeId, extAppRel);
                if (CollectionUtils.isEmpty(appMap)) {
                    return;
                }

                List<CommonObject> bdList = this.getBaseDataByApps(appMap.keySet());
                if (CollectionUtils.isEmpty(bdList)) {
                    return;
                }

                // group base data nodes under their original (non-extension) app
                Map<String, List<TreeNode>> appBdMap = new HashMap();
                Iterator<CommonObject> bdIterator = bdList.iterator();

                while(bdIterator.hasNext()) {
                    CommonObject basedata = bdIterator.next();
                    TreeNode treeNode = new TreeNode();
                    String appId = (String)basedata.getObject("appId");
                    appId = extAppRel.getOrDefault(appId, appId);
                    treeNode.setParentid(appId);
                    treeNode.setText(basedata.getName());
                    treeNode.setId(basedata.getId());
                    appBdMap.computeIfAbsent(appId, (k) -> {
                        return new ArrayList();
                    }).add(treeNode);
                }

                for (Map.Entry<String, String> appEntry : appMap.entrySet()) {
                    String appId = appEntry.getKey();
                    // An app node is added only when it has grouped entities and extAppRel maps
                    // its id to itself. Apps missing from the relation map are skipped.
                    if (!appBdMap.containsKey(appId) || !appId.equals(extAppRel.get(appId))) {
                        continue;
                    }

                    TreeNode treeNode = new TreeNode(nodeId, appId, appEntry.getValue());
                    treeNode.addChildren(appBdMap.get(appId));
                    tv.addNode(treeNode);
                }

                tv.expand(nodeId);
                if (CollectionUtils.isEmpty(appMap)) {
                    return;
                }

                Set<String> loadAppIds = appMap.keySet();
                String appStr = this.getPageCache().get("DATA_APP");
                if (StringUtils.isEmpty(appStr)) {
                    this.getPageCache().put("DATA_APP", SerializationUtils.toJsonString(loadAppIds));
                } else {
                    // Appends to the existing list rather than replacing it, so apps from earlier
                    // expansions stay recognised.
                    List<String> appIds = SerializationUtils.fromJsonStringToList(appStr, String.class);
                    appIds.addAll(loadAppIds);
                    this.getPageCache().put("DATA_APP", SerializationUtils.toJsonString(appIds));
                }
            }

        }
    }

    /**
     * Returns the cloud's apps with deploy status "2", minus disabled ones, keyed by id. The name
     * comes from the localized runtime table, then the app name, then the app number. For
     * restricted admins, only apps that extAppRel maps to a managed app are kept.
     */
    private Map<String, String> getAppByCloudId(String cloudId, Map<String, String> extAppRel) {
        String appSelectFields = "id,number,name";
        QFilter appFilter = new QFilter("deploystatus", "=", "2");
        appFilter.and("bizcloud.id", "=", cloudId);
        String disableAppStr = this.getPageCache().get("disableApps");
        Set disableApps;
        if (StringUtils.isNotEmpty(disableAppStr)) {
            disableApps = SerializationUtils.fromJsonString(disableAppStr, Set.class);
        } else {
            disableApps = ManageServiceHelper.getDisabledAppIds();
        }

        if (!CollectionUtils.isEmpty(disableApps)) {
            // The not-in filter is added only for a non-empty set, so an empty one does not
            // produce an empty IN list.
            appFilter.and("id", "not in", disableApps);
        }

        DynamicObjectCollection bizApps = QueryServiceHelper.query("bos_devportal_bizapp", appSelectFields, new QFilter[]{appFilter});
        Map<String, String> appNameMap = new HashMap(bizApps.size());
        List<String> bizAppIds = (List)bizApps.stream().map((bizApp) -> {
            return bizApp.getString("id");
        }).collect(Collectors.toList());
        Map<String, String> bizId2NameMap = this.getBizAppNameMap(bizAppIds);
        Iterator<DynamicObject> bizAppIterator = bizApps.iterator();

        while(bizAppIterator.hasNext()) {
            DynamicObject bizApp = bizAppIterator.next();
            String bizAppId = bizApp.getString("id");
            String name = bizId2NameMap.get(bizAppId);
            String bizAppName = StringUtils.isBlank(name) ? bizApp.getString("name") : name;
            if (StringUtils.isBlank(bizAppName)) {
                bizAppName = bizApp.getString(NUMBER);
            }

            if (StringUtils.isNotEmpty(bizAppId) && StringUtils.isNotEmpty(bizAppName)) {
                appNameMap.put(bizAppId, bizAppName);
            }
        }

        long userId = RequestContext.get().getCurrUserId();
        AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(userId);
        if (adminAppResult.needAdminAppRange()) {
            Set<String> adminChargeApps = new HashSet(adminAppResult.getAppIds());
            Set<String> adminChargeExtApps = (Set)extAppRel.entrySet().stream().filter((rel) -> {
                return adminChargeApps.contains(rel.getValue());
            }).map(Map.Entry::getKey).collect(Collectors.toSet());
            appNameMap = (Map)appNameMap.entrySet().stream().filter((entry) -> {
                return adminChargeExtApps.contains(entry.getKey());
            }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

        return appNameMap;
    }

    /**
     * Returns localized runtime names for the given app ids in the current locale; an empty id
     * list returns an empty map without querying.
     */
    private Map<String, String> getBizAppNameMap(List<String> bizAppIds) {
        if (CollectionUtils.isEmpty(bizAppIds)) {
            return Collections.emptyMap();
        } else {
            SqlBuilder sbd = new SqlBuilder();
            sbd.append("select t.fid id,l.fname name from t_meta_appruntime t inner join t_meta_appruntime_l l on t.fappid = l.fappid where ", new Object[0]);
            sbd.appendIn("t.fid", bizAppIds.toArray());
            // The locale string is quoted and appended as a literal, unlike the ids, which are
            // bound by appendIn.
            String lang = String.format("'%s'", RequestContext.get().getLang().getLocale().toString());
            sbd.append(" and l.flocaleid = ", new Object[0]).append(lang, new Object[0]).append(";", new Object[0]);
            return (Map)DB.query(DBRoute.meta, sbd, (rs) -> {
                Map<String, String> idNameMap = new HashMap(bizAppIds.size());

                while(rs.next()) {
                    idNameMap.put(rs.getString("id"), rs.getString("name"));
                }

                return idNameMap;
            });
        }
    }

    /**
     * Returns one entry per configured entity in the given apps, with the entity number as id, the
     * name, and the app id under "appId". Rows with a blank number, name or app are skipped.
     */
    private List<CommonObject> getBaseDataByApps(Set<String> appIds) {
        List<CommonObject> result = new ArrayList();
        String entitySelectFields = "basedataid.number, basedataid.name, appsystem.id";
        QFilter entityFilter = new QFilter("appsystem.id", "in", appIds);
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_bddefctrlstrtgy", entitySelectFields, new QFilter[]{entityFilter});
        Iterator<DynamicObject> configIterator = collection.iterator();

        while(configIterator.hasNext()) {
            DynamicObject config = configIterator.next();
            String entityNum = config.getString("basedataid.number");
            String entityName = config.getString("basedataid.name");
            String appId = config.getString("appsystem.id");
            if (!StringUtils.isBlank(entityName) && !StringUtils.isBlank(entityNum) && !StringUtils.isBlank(appId)) {
                CommonObject obj = new CommonObject();
                obj.setId(entityNum);
                obj.setName(entityName);
                obj.putObject("appId", appId);
                result.add(obj);
            }
        }

        return result;
    }

    /**
     * Returns the event's node id as a String, or null when the event has none; callers treat null
     * and empty the same.
     */
    private String getNodeId(TreeNodeEvent tne) {
        String nodeId = null;
        if (tne.getNodeId() != null) {
            nodeId = (String)tne.getNodeId();
        }

        return nodeId;
    }

    /**
     * Reads the entity design record by number and returns the number as id and the biz app id in
     * the name slot, or null when no row is found.
     */
    private CommonObject getBaseDataById(String nodeId) {
        String sql = "select a.fnumber, a.fbizappid from t_meta_entitydesign a where a.fnumber= ? ";
        String[] filters = new String[]{nodeId};
        CommonObject result = DB.query(DBRoute.meta, sql, filters, (rs) -> {
            if (rs.next()) {
                CommonObject cObject = new CommonObject();
                cObject.setId(rs.getString("fnumber"));
                cObject.setName(rs.getString("fbizappid"));
                return cObject;
            } else {
                return null;
            }
        });
        return result;
    }

    /**
     * Returns the entity's view record with the record id as id and the control view id as name,
     * or null when none exists.
     */
    private CommonObject getBaseDateViewID(String entity) {
        String sql = "select a.fid,a.FCTRLVIEW from t_bd_basedataview a where a.FBASEDATAID= ? ";
        CommonObject result = DB.query(DBRoute.basedata, sql, new String[]{entity}, (rs) -> {
            if (rs.next()) {
                CommonObject baseDataView = new CommonObject();
                baseDataView.setId(rs.getString("fid"));
                baseDataView.setName(rs.getString("FCTRLVIEW"));
                return baseDataView;
            } else {
                return null;
            }
        });
        return result;
    }

    /**
     * Returns one entry per detail row whose create org equals its header's cu, giving the cu id,
     * the strategy and the detail entry id, ordered by header id.
     */
    private List<CommonObject> getControlStrategyByViewId(String baseDataViewId) {
        String sql = "select  a.fcuid ,l.FCtrlStrategy ,l.FENTRYID from  T_BD_CtrlStrategyDetail l ,t_bd_ctrlstrategy a where a.fid=l.fid and a.fcuid=l.FCREATEORGID and  a.FBASEDATAVIEWID=? order by a.fid";
        String[] filters = new String[]{baseDataViewId};
        List<CommonObject> result = (List)DB.query(DBRoute.basedata, sql, filters, (rs) -> {
            List<CommonObject> strategyList = new ArrayList(16);

            while(rs.next()) {
                CommonObject cObject = new CommonObject();
                cObject.setId(rs.getString("fcuid"));
                cObject.setName(rs.getString("FCtrlStrategy"));
                cObject.putObject("fentryId", rs.getString("FENTRYID"));
                strategyList.add(cObject);
            }

            return strategyList;
        });
        return result;
    }

    /**
     * Linear scan of the cached cloud ids; returns false until loadAllCloudTree has cached them.
     */
    private boolean isCloudTreeNode(String nodeId) {
        boolean isCloud = false;
        List cloudList = null;
        if (this.getPageCache().get("DATA_CLOUD") != null) {
            cloudList = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DATA_CLOUD"), String.class);
        }

        if (cloudList != null) {
            List<String> idList = cloudList;
            Iterator<String> idIterator = idList.iterator();

            while(idIterator.hasNext()) {
                String cloudId = idIterator.next();
                if (cloudId.equals(nodeId)) {
                    isCloud = true;
                    break;
                }
            }
        }

        return isCloud;
    }

    /**
     * Only apps whose cloud has been expanded in this page are in DATA_APP, so an app id counts as
     * an app node only after that expansion.
     */
    private boolean isAppTreeNode(String nodeId) {
        String appStr = this.getPageCache().get("DATA_APP");
        if (StringUtils.isEmpty(appStr)) {
            return false;
        } else {
            List<String> appList = SerializationUtils.fromJsonStringToList(appStr, String.class);
            if (CollectionUtils.isEmpty(appList)) {
                return false;
            } else {
                return appList.contains(nodeId);
            }
        }
    }

    /**
     * Merges ids into the all_loded_org set without touching the modify flag. The stored form
     * starts with a comma, for example ",101,102", and order is not kept.
     */
    private void addLoadedOrg(List<String> orgIds) {
        if (!CollectionUtils.isEmpty(orgIds)) {
            String allOrg = this.getPageCache().get("all_loded_org");
            Set<String> orgSet = new HashSet(orgIds.size());
            if (StringUtils.isNotEmpty(allOrg)) {
                String[] orgArray = allOrg.split(",");

                for(String orgId : orgArray) {
                    if (StringUtils.isNotEmpty(orgId)) {
                        orgSet.add(orgId);
                    }
                }
            }

            orgSet.addAll(orgIds);
            StringBuilder sb = new StringBuilder();
            orgSet.forEach((orgId) -> {
                sb.append(',').append(orgId);
            });
            this.getPageCache().put("all_loded_org", sb.toString());
        }
    }

    private void deleteAllLoadedCacheORG() {
        this.getPageCache().remove("all_loded_org");
    }

    /**
     * Returns null when nothing is cached. Empty pieces, such as the one before the leading comma,
     * are skipped.
     */
    private List<String> getAllLoadedCacheOrg() {
        String allOrg = this.getPageCache().get("all_loded_org");
        if (StringUtils.isEmpty(allOrg)) {
            return null;
        } else {
            List<String> returnList = new ArrayList(10);
            String[] orgArray = allOrg.split(",");

            for(String s : orgArray) {
                if (StringUtils.isNotEmpty(s)) {
                    returnList.add(s);
                }
            }

            return returnList;
        }
    }

    /**
     * Merges ids into the all_org set, stored with a trailing comma such as "101,102,". If the set
     * grows, the page is marked modified; for example, a cache of "101," plus [101, 102] grows
     * from 1 to 2.
     */
    private void addCacheORG(List<String> orgIds) {
        if (!CollectionUtils.isEmpty(orgIds)) {
            String allOrg = this.getPageCache().get("all_org");
            Set<String> orgSet = new HashSet(orgIds.size());
            if (StringUtils.isNotEmpty(allOrg)) {
                String[] orgArray = allOrg.split(",");

                for(String orgId : orgArray) {
                    if (StringUtils.isNotEmpty(orgId)) {
                        orgSet.add(orgId);
                    }
                }
            }

            int sizeBefore = orgSet.size();
            orgSet.addAll(orgIds);
            StringBuilder sb = new StringBuilder();
            orgSet.forEach((orgId) -> {
                sb.append(orgId).append(',');
            });
            int sizeAfter = orgSet.size();
            if (sizeBefore != sizeAfter) {
                this.setModifyTrue();
            }

            this.getPageCache().put("all_org", sb.toString());
        }
    }

    /**
     * Removes the page-cache entries keyed by each cached org id, then the list itself.
     */
    private void deleteAllCacheORG() {
        String allOrg = this.getPageCache().get("all_org");
        if (StringUtils.isNotEmpty(allOrg)) {
            String[] orgArray = allOrg.split(",");
            List<String> orgList = new ArrayList(orgArray.length);

            for(String s : orgArray) {
                if (StringUtils.isNotEmpty(s)) {
                    orgList.add(s);
                }
            }

            if (orgList.size() > 0) {
                this.getPageCache().batchRemove(orgList);
            }
        }

        this.getPageCache().remove("all_org");
    }

    /**
     * The root uses "-1" as its id and an empty parent id; loadAllCloudTree and clicks rely on
     * that id.
     */
    public TreeNode createRootNode() {
        return new TreeNode("", "-1", this.ROOT_NAME, true);
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    /**
     * Checks operations before they run. Delete requires admin rights and a selected entity with a
     * table alias, and is refused when that table holds any row; a failing row query is only
     * logged. The record is deleted only later, in confirmCallBack, after the user answers Yes.
     * New and save require admin rights.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        switch(operate.getOperateKey()) {
            case "delete":
                if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("管理员才可以删除管控策略配置。", "BDCtrlStrategeFormPlugin_57", SYSTEM_TYPE, new Object[0]));
                    args.setCancel(true);
                } else {
                    Object baseId = this.getModel().getValue("basedata");
                    if (null == baseId) {
                        args.setCancel(true);
                    } else {
                        DynamicObject baseData = (DynamicObject)baseId;
                        String nodeId = baseData.getString(NUMBER);
                        MainEntityType dt = EntityMetadataCache.getDataEntityType(nodeId);
                        if (StringUtils.isBlank(dt.getAlias())) {
                            args.setCancel(true);
                            return;
                        }

                        try {
                            SqlBuilder builder = new SqlBuilder();
                            builder.append("select top 1 fid from ", new Object[0]).append(dt.getAlias(), new Object[0]);
                            // Any row in the entity's table blocks deletion of its control
                            // configuration.
                            if (DB.query(DBRoute.of(dt.getDBRouteKey()), builder, ResultSet::next)) {
                                this.getView().showTipNotification(ResManager.loadKDString("存在明细的业务资料数据，不可以删除管控策略配置。", "BDCtrlStrategeFormPlugin_58", SYSTEM_TYPE, new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                        } catch (Exception e) {
                            logger.error(e);
                        }

                        this.showConfirmForm("comfirmdelete", ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "BDCtrlStrategeFormPlugin_9", SYSTEM_TYPE, new Object[0]));
                    }
                }
                break;
            case "new":
            case "save":
                if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("管理员才可以设置管控策略。", "BDCtrlStrategeFormPlugin_17", SYSTEM_TYPE, new Object[0]));
                    args.setCancel(true);
                }
        }

    }

    /**
     * The save operation only triggers saveAllData. New opens the add form directly when nothing
     * is unsaved; otherwise it asks to save first through the "confirmaddnew" prompt.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String itemKey = args.getOperateKey();
        switch(itemKey) {
            case "save":
                this.saveAllData();
                break;
            case "new":
                boolean isChanged = this.isModify();
                if (!isChanged) {
                    this.showAddBdViewForm();
                } else {
                    this.showConfirmForm("confirmaddnew", ResManager.loadKDString("存在未保存的基础数据管控策略，是否保存？", "BDCtrlStrategeFormPlugin_4", SYSTEM_TYPE, new Object[0]));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Opens the default field-rule form for the selected entity's number, or shows a tip when no
     * entity is selected.
     */
    private void showDefRuleViewForm() {
        Object value = this.getModel().getValue("basedata");
        if (null != value) {
            DynamicObject baseData = (DynamicObject)value;
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("bd_ctrl_field_defrule");
            fsp.setCustomParam("entity", baseData.getString(NUMBER));
            this.getView().showForm(fsp);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("基础资料不存在。", "BDCtrlStrategeFormPlugin_62", SYSTEM_TYPE, new Object[0]));
        }

    }

    /**
     * Reads islockview from the entity's default-strategy record; a missing record or null value
     * counts as unlocked.
     */
    private boolean isCtrlViewLock(String entity) {
        QFilter filter = new QFilter("basedataid", "=", entity);
        DynamicObject strategy = QueryServiceHelper.queryOne("bd_bddefctrlstrtgy", IS_LOCK_VIEW, new QFilter[]{filter});
        if (Objects.isNull(strategy)) {
            return false;
        } else {
            Object isLockView = strategy.get(IS_LOCK_VIEW);
            if (Objects.isNull(isLockView)) {
                return false;
            } else {
                return (Boolean)isLockView;
            }
        }
    }
}
