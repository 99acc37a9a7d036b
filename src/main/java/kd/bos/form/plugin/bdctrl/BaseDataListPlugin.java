/*
 * Runs a base-data list page whose rows are visible per business organization under control
 * strategies. The current single organization is kept in the page cache under "createOrg" and
 * "verifyOrg". filterContainerInit, createTreeListView, cacheCustomFilter and
 * filterContainerSearchClick write it; setFilter, beforeItemClick and the form-opening helpers
 * read it. setFilter turns the cached "customfilter" use-org entry into an organization filter
 * plus a data-rule filter, and common-search fuzzy filters are cached as a big object and reused.
 * Toolbar clicks pass through beforeItemClick, which may cancel, then itemClick opens assignment,
 * management-transfer, strategy-change or individualization forms whose callbacks refresh the
 * list; checkAssignDatas must run first because it sets assignQueryCtrlStrategy, which those forms
 * pass on.
 */
package kd.bos.form.plugin.bdctrl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.bd.validator.AbstractBaseDataPreValidator;
import kd.bos.bd.validator.BaseDataChangeOrgValidator;
import kd.bos.bd.validator.ChangeManageRightValidator;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.PinnedCondition;
import kd.bos.filter.PinnedConditionCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerSearchType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignQueryPreValidator;
import kd.bos.form.plugin.bdctrl.validator.BaseDataCancelAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.BaseDataIndividualizePreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataCancelAssignPreValidator;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 基础资料列表界面插件
 * 
 *
 */
public class BaseDataListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {
	private static final Log LOGGER = LogFactory.getLog(BaseDataListPlugin.class);

	/**
	 * Custom-parameter key that carries the control view's number to organization F7 and picker
	 * forms. When an F7 event already carries it, filterContainerBeforeF7Select leaves that
	 * event's filters untouched.
	 */
	private static final String ORGVIEWSCHEMENUMBER = "orgViewSchemeNumber";// 视图方案编码

	/**
	 * Permission item passed when listing the user's permitted organizations in getPermOrg and
	 * when building the query data-rule filter in setFilter.
	 */
	private static final String QUERY_PERM = "47150e89000000ac";// 基础资料-查询的权限项

	private static final String ORG_ENTITY = "bos_org";

	/**
	 * Organization structure entity. It is queried by view id to find control-unit organizations
	 * and to read an organization's frozen flag in a view.
	 */
	public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure"; // 组织机构视图

	/**
	 * Field name of the use-org filter column. It identifies that column in the filter panel and
	 * in the cached customfilter list, and setFilter drops any incoming QFilter on this property
	 * before adding its own.
	 */
	private static final String USEORG_FILEDNAME = "useorg.id"; // 使用组织，业务组织

	private static final String CTRLSTRATEGY_FILEDNAME = "ctrlstrategy"; // 控制策略字段名

	// 常用过滤条件,
	private Map<String, List<Map<String, List<Object>>>> filterValues = null;

	/**
	 * Deserialized in setFilter from the "customfilter" page-cache string that cacheCustomFilter
	 * writes. Each entry maps "FieldName" and "Value" to lists.
	 */
	private List<Map<String, List<Object>>> customFilterList = null;

	/**
	 * Use-org column captured by a filterContainerInit call that finds filterValues still null.
	 * multiOrgHandle later resets its default value to the cached single organization.
	 */
	private CommonFilterColumn filterColumn;

	// 回调标识
	private static final String ORGPERM_CHANGE_CALLBACK = "permChangeCallBack"; // 管理权转让回调

	private static final String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack"; // 分配关系查询回调

	private static final String LOWERDATA_PERMISSION_ITERMID = "0Q0ZY9JU=CYF";// 基础资料-查询下级数据的权限项

	private static final String BD_CTRLCHANGE_CHANGE_CONFIRM = "bdctrlchangeConfirm";// 变更控制策略确认对话框回调对话框

	/**
	 * Set from the license service in initialize. When true, organization filter fields are hidden
	 * and setFilter uses the login organization instead of the filter panel.
	 */
	boolean isSingleOrgManageMode = false;// 是否单组织应用模式

	// 控制策略常量
	public static final String CTRLSTRATEGY_CU_ASSIGN = "1"; // 管控单元分配

	public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2"; // 管控单元自由分配

	public static final String CTRLSTRATEGY_OU_ASSIGN = "3"; // 业务单元分配

	public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4"; // 业务单元自由分配

	/**
	 * Code 5, like codes 6 and 7, marks data that personalizeData refuses to individualize.
	 * isAllGlobalShare counts rows with this value to decide whether a tree management transfer
	 * must include lower levels.
	 */
	public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5"; // 全局共享

	public static final String CTRLSTRATEGY_CU_SHARE = "6"; // 管控单元共享

	public static final String CTRLSTRATEGY_PRIVATE = "7"; // 私有

	/**
	 * Page-cache key for the chosen single business organization id, stored as a string. A missing
	 * or empty value means no single organization is chosen, either because several are selected
	 * or because none is available, and most row operations then stop in beforeItemClick.
	 */
	public static final String PRO_CREATEORG = "createOrg"; // 创建组织

	public static final String CREATEORG = "createorg";// 创建组织

	/**
	 * Page-cache key that this class always writes and removes together with createOrg.
	 */
	public static final String VERIFYORG = "verifyOrg"; // 使用组织

	public final static String BASEDATALISTPLUGIN_0 = "BaseDataListPlugin_0";

	public final static String BILLLISTAP = "billlistap";

	public final static String BDCTRLCHANGE = "bdctrlchange"; // 控制策略变更

	public final static String PERSONALIZEDMODIFY = "personalizedmodify"; // 个性化修改

	public final static String TBLASSIGN = "tblassign";

	private static final String BTN_BD_UN_ASSIGN = "btn_bd_unassign"; // 取消分配

	public final static String BAR_INDIVIDUATION = "bar_individuation"; // 生成个性化数据

	public final static String ORGPERMCHANGE = "orgpermchange";

	public final static String TBLASSIGN_SEARCH = "tblassign_search"; // 分配关系查询

	public final static String TBLUNASSIGN_SEARCH = "tblunassign_search"; // 待分配关系查询

	public final static String TBLASSIGN_SEARCHORG = "tblassign_searchorg"; // 分配关系查询（按数据）

	public final static String USEORG = "useorg";

	public final static String USEORGID = "useOrgId";

	public final static String ENTITYNUMBER = "entityNumber";

	public final static String ASSIGN = "assign";

	public final static String ASSIGN_NEW = "assign_new";

	public final static String MASTERID = "masterid";

	public final static String VIEWID = "view.id";

	public final static String ISCTRLUNIT = "isctrlunit";

	public final static String CUSTOMFILTER = "customfilter";

	public final static String FIELDNAME = "FieldName";

	public final static String VALUE = "Value";

	public final static String OP_PERSONALIZE = "personalize";

	public final static String TBLASSIGNIMPORT = "tbl_assign_import";

	private static final String ASSIGN_SEARCH = "assign_search";

	private static final String ASSIGN_CANCEL = "assign_cancel";

	/**
	 * Custom-parameter key under which the picker forms receive assignQueryCtrlStrategy.
	 */
	private static final String KEY_DATA_STRATEGY = "bd_ctrl_strategy"; // 当前控制策略

	private static final String PARAM_CANCEL_DATA = "cancel_data"; // 待取消分配数据对象

	/**
	 * Written by checkAssignDatas from its validator after each assign, cancel-assign or
	 * assign-query check. It is read by showCancelAssignForm, showNewAssignForm and
	 * showAssignQueryForm, so it holds whatever the most recent check set.
	 */
	private String assignQueryCtrlStrategy;// 管控策略,查询指令时获取

	// 有权限的业务组织缓存
	private Map<Long, String> allUseOrg = null;

	/**
	 * Filled lazily by getPermOrg on first use, then reused for this instance whatever appId and
	 * entity later calls pass.
	 */
	private HasPermOrgResult permOrg = null;

	/**
	 * Null until isNewModel first asks BaseDataCommonService; after that it holds that answer.
	 */
	private Boolean newModel = null;

	/**
	 * Fields that hideFields removes from the common, scheme and fast filter lists when the
	 * license runs in single-organization mode.
	 */
	private static final List<String> hideFieldsList = new ArrayList<>(10);

	static {
		// 隐藏字段:控制策略，创建组织，组织，使用组织
		hideFieldsList.add("ctrlstrategy");
		hideFieldsList.add("createorg.number");
		hideFieldsList.add("createorg.name");
		hideFieldsList.add("org.number");
		hideFieldsList.add("org.name");
		hideFieldsList.add("useorg.id");
	}

	private static final String NUMBER = "number";

	private static final String TBL_NEW = "tblnew"; // 新增

	private static final String TBL_COPY = "tblcopy"; // 复制

	private static final String TBL_DELETE = "tbldel"; // 删除

	private static final String TBL_SUBMIT = "tblsubmit";// 提交

	private static final String TBL_UNSUBMIT = "tblunsubmit";// 撤销

	private static final String TBL_AUDIT = "tblaudit";// 审核

	private static final String TBL_UNAUDIT = "tblunaudit";// 反审核

	private static final String TBL_ENABLE = "tblenable";// 启用

	private static final String TBL_DISABLE = "tbldisable";// 禁用

	private static final String TBL_NAMEHISTORY = "tblnamehistory";// 名称修改历史

	private static final String TBL_IMPORT_DATA = "importdata"; // 导入数据

	private static final String TBL_REFRESH = "tblrefresh"; // 刷新

	/**
	 * Permission item checked before a control-strategy change. A permission result of 0 cancels
	 * the click.
	 */
	private static final String BD_CTRL_CHANGE_PERMITERM = "/IN0GIK354+3"; // 基础资料管控策略变更权限项

	private static final String ORG_CHANGE_CONFRIM = "org_change_confirm";

	private static final String INDIVIDUAL_CONFRIM = "individualConfirm";

	private static final String OPERATE_AUTO_ASSIGN = "auto_assign";// 查看自动分配情况

	private static final String BAR_INDIVIDUATION_SINGLE = "bar_individuation_single";

	private static final String SERVICE_APP_ID = "ServiceAppId";

	private static final String TBL_LOWERDATA_SEARCH = "tbl_lowerdata_search";// 查询下级数据

	private static final String TBL_CLEARCACHE = "tbl_clearcache";// 清除缓存

	private static final String SYSTEM_TYPE = "bos-bd-formplugin";// 系统类型

	private static final String TREE_TYPE = "treetype";// 树类型

	private static final String APP_ID = "appId";

	private static final String ORG_ID = "org.id";

	private static final String STRUCTURE_ISCTRLUNIT = "structure.isctrlunit";

	private static final String IS_PERSONALIZED_MODIFY = "isPersonalizedModify";
	
	//是否多选组织
	private static final String IS_MULTI_USEORG = "bos_bd_ctrl_isMultiUseOrg";

	/**
	 * Registers listeners and seeds organization state before the page is used. In
	 * single-organization mode, createOrg and verifyOrg are both set to the login organization, so
	 * checks that need a cached organization pass without any choice in the filter panel.
	 */
	@Override
	public void initialize() {
		FilterContainer fc = this.getControl("filtercontainerap");
		fc.addBeforeF7SelectListener(this);

		// 添加树listener
		TreeView treeview = this.getControl("treeview");
		if (null != treeview) {
			treeview.addTreeNodeClickListener(new TreeNodeClickListener() {
				@Override
				public void treeNodeClick(TreeNodeEvent evt) {
					// Every tree-node click except on the node with this fixed id clears the
					// cached fast filters through clearFastFilters.
					if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(evt.getNodeId())) {
						clearFastFilters();
					}
				}
			});
		}
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);

		isSingleOrgManageMode = licenseService.isSingleOrgManageMode();

		if (isSingleOrgManageMode) {
			Long orgId = RequestContext.get().getOrgId();
			this.getPageCache().put(PRO_CREATEORG, String.valueOf(orgId));
			this.getPageCache().put(VERIFYORG, String.valueOf(orgId));
		}
	}

	/**
	 * Returns true when the click must stop: the key is in the blocked set and CtsyDBUtils reports
	 * the entity as use-only. It returns true even when an earlier handler already cancelled, so
	 * beforeItemClick still stops, but the tip appears only when this call does the cancelling.
	 */
	private boolean ctysCancelClick(BeforeItemClickEvent evt) {
		// 跨租户主数据域管控下不支持的操作
		Set<String> itemKeys = new HashSet<>(Arrays.asList(BDCTRLCHANGE, ORGPERMCHANGE, TBLASSIGN, PERSONALIZEDMODIFY,
				BAR_INDIVIDUATION, BAR_INDIVIDUATION_SINGLE, BTN_BD_UN_ASSIGN, TBL_DELETE, TBL_AUDIT, TBL_UNAUDIT,
				TBL_SUBMIT, "baritemap", TBL_IMPORT_DATA, "importdetails", "importexport_userset", TBL_NAMEHISTORY,
				TBL_UNSUBMIT, TBL_COPY, "tbl_auto_assign", TBLASSIGNIMPORT));
		if (itemKeys.contains(evt.getItemKey()) && CtsyDBUtils.ctsyBaseDataUseOnly(getEntityNumber())) {
			if (!evt.isCancel()) {
				getView().showTipNotification(ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。",
						"BaseDataListPlugin_65", SYSTEM_TYPE, new Object[0]));
				evt.setCancel(true);
			}
			return true;
		}
		return false;
	}

	private boolean multiOrgCancelClick(BeforeItemClickEvent evt) {

		// Blocks nothing once "isSwitchedMultiOrg" is set, or while the multi-org flag is not the
		// string "true"; a missing flag parses as false. Otherwise only keys from getReleaseOpKes
		// pass, and every other key is cancelled with a tip.
		if (StringUtils.isNotEmpty(this.getPageCache().get("isSwitchedMultiOrg"))) {
			return false;
		}

		// 判断是否支持多选组织
		if (!Boolean.parseBoolean(this.getPageCache().get(IS_MULTI_USEORG))) {
			return false;
		}

		// 获取多选组织状态可放开的按钮
		Set<String> enableOpKeys = getReleaseOpKes();
		// 查看当前选中按钮是否支持操作
		if (enableOpKeys.contains(evt.getItemKey())) {
			return false;
		}
		// 不支持选中操作，提示用户切换单组织操作方可
		if (!evt.isCancel()) {
			getView().showTipNotification(
					ResManager.loadKDString("多选组织状态下，不支持该操作。", "BaseDataListPlugin_59", SYSTEM_TYPE, new Object[0]));
			evt.setCancel(true);
		}
		return true;
	}

	/**
	 * 获取多选组织状态可操作的按钮
	 * 
	 * @return
	 */
	private Set<String> getReleaseOpKes() {
		// 获取多选组织状态可放开的按钮
		Set<String> enableOpKeys = new HashSet<>(
				Arrays.asList("baritemap", "tblrefresh", "tblclose", "importdata", "importdetails", "exportdata_expt",
						"exportbylist", "exportdata", "exportlog", "importexport_userset"));
		// Any failure while reading operation or toolbar metadata is logged, and the fixed base
		// set is returned. Multi-org mode then allows only those keys.
		try {
			// 导出、导入、刷新、关闭、设置类操作
			Set<String> opTypes = new HashSet<>(Arrays.asList("exportlist", "exportlist_expt", "exportdetails",
					"refresh", "close", "importdata", "importdetails", "importexport_userset"));
			Set<String> opNumbers = new HashSet<>(16);
			String entity = this.getEntityNumber();
			// Collects the keys of entity operations whose type is an export, import, refresh,
			// close or user-setting type. Toolbar items bound to these keys become allowed.
			List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(entity);
			for (Map<String, Object> operation : operations) {
				Object opType = operation.get("type");
				Object opNumber = operation.get("key");
				if (null != opType && null != opNumber && opTypes.contains(opType.toString())) {
					opNumbers.add(opNumber.toString());
				}
			}
			// Loads the toolbar's runtime metadata as JSON. A blank result leaves only the fixed
			// keys.
			String toolBar = new MetadataServiceImpl().loadFormRuntimeMeta(entity, (short) 8, "ToolBar");
			if (StringUtils.isNotBlank(toolBar)) {
				JSONObject toolJson = JSONObject.parseObject(toolBar);
				JSONArray items = toolJson.getJSONArray("items");

				setEnableOpKeys(items, opNumbers, enableOpKeys);
			}
		} catch (Exception e) {
			LOGGER.error(e);
		}
		return enableOpKeys;
	}

	/**
	 * Walks the toolbar item tree depth first. An item whose "opk" or "operationKey" is in
	 * opNumbers adds both its id and its key, so a click matches whichever identifier the event
	 * carries. Children are visited even when their parent did not match.
	 */
	private void setEnableOpKeys(JSONArray items, Set<String> opNumbers, Set<String> enableOpKeys) {
		// 若items为空,当前按钮不支持多选组织
		if (CollectionUtils.isEmpty(items)) {
			return;
		}
		for (Object item : items) {
			// Each element is re-parsed from its string form, so every element is read as a
			// JSONObject in the same way.
			JSONObject itemJson = JSONObject.parseObject(item.toString());
			// 查看当前按钮的opk或operationKey是否在opNumbers中
			if (opNumbers.contains(itemJson.getString("opk")) || opNumbers.contains(itemJson.getString("operationKey"))) {
				// 按钮id
				String controlId = itemJson.getString("id");
				if (StringUtils.isNotBlank(controlId)) {
					enableOpKeys.add(controlId);
				}
				// 按钮key
				String controlKey = itemJson.getString("key");
				if (StringUtils.isNotBlank(controlKey)) {
					enableOpKeys.add(controlKey);
				}
			}
			// 处理下级items
			setEnableOpKeys(itemJson.getJSONArray("items"), opNumbers, enableOpKeys);
		}
	}

	/**
	 * Runs before every toolbar click and cancels it when a rule fails. The order is: multi-org
	 * and cross-tenant blocks; the empty-organization check for new; row selection and row
	 * existence; a missing cached organization; a disabled organization; then per-key permission
	 * and validator checks. itemClick acts only when this leaves the event uncancelled.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		if (multiOrgCancelClick(evt)) {
			return;
		}

		if (ctysCancelClick(evt)) {
			return;
		}

		String itemKey = evt.getItemKey();
		// New is checked for an empty organization only when the organization manage mode is not
		// 1. In that case beforeItemClickNew cancels and shows the organization caption.
		if (TBL_NEW.equals(itemKey) && 1 != OrgUnitServiceHelper.getOrgmanageMode()) {
			// 新增按钮
			boolean orgIsNull = beforeItemClickNew(evt);
			if (orgIsNull) {
				return;
			}
		}
		// The selection is read once and reused by every branch below.
		BillList billList = getView().getControl(BILLLISTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// 判断这些键值操作对象是否需要明确的数据
		Set<String> itemKeys = new HashSet<>(Arrays.asList(BDCTRLCHANGE, ORGPERMCHANGE, TBLASSIGN, PERSONALIZEDMODIFY,
				BAR_INDIVIDUATION, BAR_INDIVIDUATION_SINGLE, BTN_BD_UN_ASSIGN, TBL_DELETE, TBL_ENABLE, TBL_DISABLE,
				TBL_AUDIT, TBL_UNAUDIT, TBL_SUBMIT, TBL_UNSUBMIT, TBL_COPY));
		// These keys act on specific rows, so an empty selection cancels the click with a tip.
		if (itemKeys.contains(itemKey) && rows.isEmpty()) { // 必须要选中数据
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", BASEDATALISTPLUGIN_0, SYSTEM_TYPE, new Object[0]));
			evt.setCancel(true);
			return;
		} else if (itemKeys.contains(itemKey) || itemKey.equals(TBLASSIGN_SEARCHORG)) { // 选中的数据必须仍然存在
			if (!rows.isEmpty()) {
				Object[] pks = rows.getPrimaryKeyValues();
				// Counts how many selected ids still exist. Example: three rows are selected and
				// one was deleted elsewhere, so the count is 2, which differs from 3, and the
				// click is cancelled with a refresh message.
				int count = ORM.create().count(this.getClass().getName(), getEntityNumber(),
						new QFilter[] { new QFilter("id", "in", pks) });
				if (count != pks.length) {
					this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
							"BaseDataListPlugin_1", SYSTEM_TYPE, new Object[0]));
					evt.setCancel(true);
					return;
				}
			}
		}

		// Without a cached single organization, organization-dependent keys are cancelled. When no
		// permitted organizations are known, checkBizOrgEmpty may cancel further keys with a
		// message naming the business-organization caption. The method returns here in every case,
		// so the permission switch below never runs without an organization.
		String orgCache = this.getPageCache().get(PRO_CREATEORG);
		if (StringUtils.isEmpty(orgCache)) {
			Set<String> checkItemKeys = new HashSet<>(Arrays.asList(TBL_NEW, TBLASSIGN_SEARCH, TBLASSIGN_SEARCHORG,
					TBLUNASSIGN_SEARCH, TBLASSIGNIMPORT));
			checkItemKeys.addAll(itemKeys);
			if (checkItemKeys.contains(itemKey)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择业务组织。", "BaseDataListPlugin_2", SYSTEM_TYPE, new Object[0]));
				evt.setCancel(true);
			}
			if (CollectionUtils.isEmpty(allUseOrg) && checkBizOrgEmpty(itemKey)) {
				evt.setCancel(true);
			}
			return;
		}
		// orgCache is non-empty at this point, so orgId is always set below.
		Long orgId = null;
		if (StringUtils.isNotEmpty(orgCache)) {
			orgId = Long.valueOf(orgCache);
		}

		// Only new and copy are refused for a disabled or frozen organization;
		// checkAvailableOpWithOrgDisable passes every other key.
		if (null != orgId && !checkAvailableOpWithOrgDisable(orgId, itemKey)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前组织为禁用/封存状态。", "BaseDataListPlugin_3", SYSTEM_TYPE, new Object[0]));
			evt.setCancel(true);
			return;
		}

		// 获取用户Id,组织ID, 获取当前应用下该组织对该功能的权限项
		String appId = getView().getFormShowParameter().getAppId();
		String entityName = getEntityNumber();
		long userId = RequestContext.get().getCurrUserId();
		int permRes = 0;

		// Keys are lower-cased before matching, and every case constant is lower case, so keys
		// with upper-case letters still reach their branch.
		switch (itemKey.toLowerCase(Locale.ENGLISH)) {
		case TBL_NEW:
		case TBL_COPY:
			// New and copy are cancelled only when the entity has neither a control view nor any
			// stored rows.
			checkHasCtrlView(entityName, evt);
			break;
		case ORGPERMCHANGE:
			// For tree entities where not every selected row is globally shared, validation is
			// deferred. itemClick shows a confirmation, and confirmCallBack runs
			// checkOrgPermChangeDatas before expanding to the whole node set.
			Object[] pks = rows.getPrimaryKeyValues();
			if (BaseDataCommonService.isTreeType(this.getEntityNumber())
					&& !isAllGlobalShare(entityName, pks)) {
				return;
			}
			// For other entities, the management-transfer validator and the data rule run now.
			evt.setCancel(!checkOrgPermChangeDatas(rows));
			break;
		// 控制策略变更
		case BDCTRLCHANGE:
			// A permission result of 0 means no permission; the click is cancelled with a message
			// naming the form caption.
			permRes = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityName,
					BD_CTRL_CHANGE_PERMITERM);
			// 若没有指定权限，提示。
			if (permRes == 0) {
				String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
				this.getView().showErrorNotification(String
						.format(ResManager.loadKDString("您没有“%s”的“变更控制策略”操作的功能权限。", "BaseDataListPlugin_4", SYSTEM_TYPE, new Object[0]), caption));
				// 取消操作
				evt.setCancel(true);
				return;
			}
			// Tree entities skip ChangeCtrlStrategyService validation here.
			if (BaseDataCommonService.isTreeType(entityName)) {
				return;
			}

			Set<Long> dataIds = new HashSet<>(rows.size());
			rows.forEach(r -> dataIds.add((Long) r.getPrimaryKeyValue()));

			ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityName);
			// Validates the selected ids for a change against strategy code 1, in the current app
			// and organization.
			BaseDataResponse response = service.validate(dataIds, CTRLSTRATEGY_CU_ASSIGN, appId, orgId);
			if (!response.isSuccess()) {
				// Errors with several lines go to a message box; single-line errors go to a tip.
				if (response.getErrorMsg().contains("\r\n")) {
					this.getView().showMessage(response.getErrorMsg());
				} else {
					this.getView().showTipNotification(response.getErrorMsg());
				}
				evt.setCancel(true);
			}
			break;
		// The assign query and the pending-assign query both require the assign permission item
		// and a configured control view.
		case TBLASSIGN_SEARCH:
			beforeItemClickAssignSearch(evt, orgId, appId, entityName);
			break;
		// Personalized modify needs exactly one row, an organization other than the row's creator,
		// and the modify permission.
		case PERSONALIZEDMODIFY: // 个性化修改
			evt.setCancel(!checkPersonalizedModifyDatas(rows));
			break;
		// 生成个性化数据
		case BAR_INDIVIDUATION:
		case BAR_INDIVIDUATION_SINGLE:
			// Both individualization keys use BaseDataIndividualizePreValidator; a false result
			// cancels the click.
			BaseDataIndividualizePreValidator validator = new BaseDataIndividualizePreValidator();
			if (!validator.beforeIndividualizeValidate(orgId, entityName, rows, this.getView())) {
				evt.setCancel(true);
			}
			break;
		case TBLUNASSIGN_SEARCH:
			beforeItemClickUNAssignSearch(evt, orgId, appId, entityName);
			break;
		// 分配关系查询（按数据）
		case TBLASSIGN_SEARCHORG:
			// 未选中数据
			if (rows.isEmpty()) {
				// With no rows selected, only the assign permission is checked. With rows, the
				// assign-query validator runs, and it also records the control strategy that
				// showAssignQueryForm passes on.
				boolean hasAssignPerm = 1 == PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId,
						appId, this.getEntityNumber(), "80513208000000ac");
				if (!hasAssignPerm) {
					String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
					this.getView().showErrorNotification(String
							.format(ResManager.loadKDString("您没有“%s”的“分配”操作的功能权限。",
									"BaseDataListPlugin_7", SYSTEM_TYPE, new Object[0]), caption));
					evt.setCancel(true);
				}
				return;
			} else {
				List<Long> ids = new ArrayList<>(rows.size());
				rows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));
				evt.setCancel(!checkAssignDatas(ids, ASSIGN_SEARCH));
			}
			break;
		// 查询下级数据
		case TBL_LOWERDATA_SEARCH:
			// The lower-data query requires its own permission item.
			permRes = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", orgId,
					appId, entityName, LOWERDATA_PERMISSION_ITERMID);
			// 若没有指定权限，提示。
			if (permRes == 0) {
				String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
				this.getView().showErrorNotification(String
						.format(ResManager.loadKDString("您没有“%s”的“查询下级数据”操作的功能权限。", "BaseDataListPlugin_8", SYSTEM_TYPE, new Object[0]), caption));
				// 取消操作
				evt.setCancel(true);
			}
			break;
		case TBLASSIGN:
			List<Long> rowIds = new ArrayList<>(rows.size());
			rows.forEach(r -> rowIds.add((Long) r.getPrimaryKeyValue()));
			// Rows whose master id is 0 block assignment before the validator runs.
			if (!checkMasterIdNotEmpty(rows)) {
				evt.setCancel(true);
				break;
			}
			// checkAssignDatas picks the tree or plain assign validator and records the strategy
			// that the assign picker later receives.
			evt.setCancel(!checkAssignDatas(rowIds, ASSIGN));
			break;
		// 取消分配
		case BTN_BD_UN_ASSIGN:
			List<Long> rowPks = new ArrayList<>(rows.size());
			rows.forEach(r -> rowPks.add((Long) r.getPrimaryKeyValue()));

			// Cancel assign uses the tree or plain cancel validator. On success, the recorded
			// strategy is passed to the cancel form.
			evt.setCancel(!checkAssignDatas(rowPks, ASSIGN_CANCEL));
			break;
		default:
			break;
		}
	}

	/**
	 * 校验数据规则
	 *
	 * @param useOrgId   使用组织id
	 * @param appId      操作应用id
	 * @param dataIds    待校验的数据id
	 * @param permItemId 操作的对应权限项
	 * @param opName     操作名称
	 * @return true-校验通过, false-校验未通过
	 */
	private boolean checkDataRule(Long useOrgId, String appId, Object[] dataIds, String permItemId, String opName) {
		QFilter dataRuleFilter = getDataRuleFilter(appId, Collections.singletonList(useOrgId), permItemId);
		if (null == dataRuleFilter) {
			return true;
		}
		// The rule filter is evaluated over the whole entity, not only over the selected ids;
		// membership is then checked row by row.
		Set<Long> idsMatchDataRule = selectMatchDataRuleIds(dataRuleFilter);
		QFilter filter = new QFilter("id", "in", dataIds);
		// Rows deleted since selection are missing from this result, so they produce no message.
		DynamicObjectCollection doc = QueryServiceHelper.query(this.getEntityNumber(), "id,number", filter.toArray());
		List<String> messages = new ArrayList<>(10);
		for (DynamicObject data : doc) {
			long dataId = data.getLong("id");
			if (idsMatchDataRule.contains(dataId)) {
				continue;
			}
			String number = data.getString(NUMBER);
			String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。", "BaseDataListPlugin_9",
					SYSTEM_TYPE, new Object[0]);
			messages.add(String.format(msg, number, opName));
		}
		if (!messages.isEmpty()) {
			StringJoiner stringJoiner = new StringJoiner("\r\n");
			messages.forEach(stringJoiner::add);
			if (messages.size() == 1) {
				this.getView().showTipNotification(stringJoiner.toString());
			} else {
				this.getView().showMessage(stringJoiner.toString());
			}
			return false;
		}
		return true;
	}

	/**
	 * 获取数据规则
	 *
	 * @param appId        应用id
	 * @param useOrgIds    使用组织ids
	 * @param permItemNum 操作的对应权限项
	 * @return 返回查询过滤条件
	 */
	private QFilter getDataRuleFilter(String appId, List<Long> useOrgIds, String permItemNum) {
		// Asks the permission service for the current user's data rule on this entity and
		// permission item, limited to the given organizations. A null result means no rule
		// applies.
		long currUserId = RequestContext.get().getCurrUserId();
		PermissionService service = ServiceFactory.getService(PermissionService.class);
		return service.getDataRuleWithoutDim(currUserId, appId, this.getEntityNumber(), permItemNum, useOrgIds);
	}

	/**
	 * 查询符合数据规则的id
	 *
	 * @param dataRuleFilter 数据规则过滤参数
	 * @return 符合数据规则的id集合
	 */
	private Set<Long> selectMatchDataRuleIds(QFilter dataRuleFilter) {
		DynamicObjectCollection doc = QueryServiceHelper.query(this.getEntityNumber(), "id", new QFilter[] { dataRuleFilter });
		Set<Long> ids = doc.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
		return ids;
	}

	/**
	 * 校验基础资料是否有控制视图
	 *
	 * @param entityName
	 *            实体标识
	 * @param evt
	 *            新增按钮事件
	 */
	private void checkHasCtrlView(String entityName, BeforeItemClickEvent evt) {
		// Passes silently when a control view exists. Without one, new or copy is cancelled if the
		// entity's table has no rows. If rows exist, the action proceeds and the parent page gets
		// a one-time tip.
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityName);
		// 如果没有控制视图
		if (null != ctrlView) {
			return;
		}
		// 判断是否有数据,如果没有数据则不允许操作
		BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityName);
		// Runs raw SQL against the entity's table alias on the entity's DB route. ResultSet::next
		// yields true when at least one row exists.
		String sql = String.format("select top 1 fid from %s;", dt.getAlias());
		boolean haveData = DB.query(DBRoute.of(dt.getDBRouteKey()), sql, new Object[0], ResultSet::next);
		if (!haveData) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前基础资料没有配置控制视图和默认控制策略，请联系管理员在【基础服务云】->【企业建模】->【管控策略】->【基础数据管控策略】中新增加入该资料，"
							+ "并设置控制视图和默认控制策略。", "BaseDataListPlugin_10", SYSTEM_TYPE, new Object[0]));

			evt.setCancel(true);
			return;
		}
		// 已有数据时只在父页面提示一次
		String noticeAddCtrlstrategy = this.getPageCache().get("noticeAddCtrlstrategy");
		// The page-cache flag limits the parent-page tip to once per page.
		if (StringUtils.isEmpty(noticeAddCtrlstrategy)) {
			this.getPageCache().put("noticeAddCtrlstrategy", "1");
			String pageId = this.getView().getFormShowParameter().getParentPageId();
			IFormView parentView = this.getView().getViewNoPlugin(pageId);
			if (null != parentView) {
				parentView.showTipNotification(ResManager.loadKDString("当前基础资料没有配置控制视图和默认控制策略，如有组织隔离需求，"
						+ "请联系管理员在【基础服务云】->【企业建模】->【管控策略】->【基础数据管控策略】中新增配置。", "BaseDataListPlugin_11", SYSTEM_TYPE,
						new Object[0]));
			}
		}
	}

	/**
	 * 检查选中数据的主档ID是否为空
	 * 
	 * @param rows
	 *            选中的数据行
	 */
	private boolean checkMasterIdNotEmpty(ListSelectedRowCollection rows) {
		// 获取主档字段
		String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(this.getEntityNumber());
		// Matches selected ids whose master-id property equals 0. Any match blocks the click and
		// shows a tip asking for the data to be repaired.
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", rows.getPrimaryKeyValues()),
				new QFilter(masterIdPropName, "=", 0) };
		if (QueryServiceHelper.exists(this.getEntityNumber(), filters)) {
			this.getView().showTipNotification(ResManager.loadKDString("存在masterid为0的异常数据，请联系管理员修复数据。",
					"BaseDataListPlugin_12", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 校验单据的创建组织是否为当前业务组织
	 * 
	 * @param args
	 * @param msg
	 */
	private void checkCreateOrgIsCurrentOrg(final BeforeDoOperationEventArgs args, String msg) {
		// Skips the check when no organization is cached. Otherwise, any selected row whose create
		// organization differs from the cached one cancels the operation with the given message.
		if (null == this.getPageCache().get("createOrg")) {
			return;
		}
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// Parsing cannot meet null here because of the check above.
		long useOrgId = Long.parseLong(this.getPageCache().get("createOrg"));
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", rows.getPrimaryKeyValues()),
				new QFilter("createorg", "!=", useOrgId) };
		if (QueryServiceHelper.exists(this.getEntityNumber(), filters)) {
			this.getView().showTipNotification(msg);
			args.setCancel(true);
		}
	}

	/**
	 * 待分配关系查询
	 * 
	 * @param evt
	 * @param orgid
	 * @param appId
	 * @param entityName
	 */
	private void beforeItemClickUNAssignSearch(BeforeItemClickEvent evt, Long orgid, String appId, String entityName) {
		// Applies the same rules as beforeItemClickAssignSearch, with its own message resource
		// key: the assign permission first, then a control view.
		int permRes = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
				orgid, appId, entityName, "80513208000000ac");
		if (permRes == 0) {
			String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
			this.getView().showErrorNotification(String
					.format(ResManager.loadKDString("您没有“%s”的“分配”操作的功能权限。", "BaseDataListPlugin_13", SYSTEM_TYPE, new Object[0]), caption));
			evt.setCancel(true);
			return;
		}
		if (!checkCtrlStrategy()) {
			evt.setCancel(true);
		}
	}

	/**
	 * 新增之前操作
	 *
	 * @param evt
	 *            BeforeItemClickEvent
	 * @return 业务组织是否为空
	 */
	private boolean beforeItemClickNew(BeforeItemClickEvent evt) {
		// Returns true and cancels when no organization is cached. The message uses the use-org
		// field's display name, or a default caption.
		boolean orgIsNull = false;
		String createOrg = this.getPageCache().get(PRO_CREATEORG);
		if (StringUtils.isEmpty(createOrg)) {
			LocaleString orgPropertyName = getOrgPropertyName();
			if (orgPropertyName == null) {
				orgPropertyName = new LocaleString(
						ResManager.loadKDString("业务组织", "BaseDataListPlugin_14", SYSTEM_TYPE, new Object[0]));
			}
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("%s为空不能执行新增操作。",
							"BaseDataListPlugin_15", SYSTEM_TYPE, new Object[0]), orgPropertyName));
			evt.setCancel(true);
			orgIsNull = true;
		}
		return orgIsNull;
	}

	/**
	 * 分配关系查询
	 * 
	 * @param evt
	 * @param orgid
	 * @param appId
	 * @param entityName
	 */
	private void beforeItemClickAssignSearch(BeforeItemClickEvent evt, Long orgid, String appId, String entityName) {
		int permRes = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
				orgid, appId, entityName, "80513208000000ac");
		if (permRes == 0) {
			String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
			this.getView().showErrorNotification(String
					.format(ResManager.loadKDString("您没有“%s”的“分配”操作的功能权限。",
							"BaseDataListPlugin_7", SYSTEM_TYPE, new Object[0]), caption));
			evt.setCancel(true);
			return;
		}

		if (!checkCtrlStrategy()) {
			evt.setCancel(true);
		}
	}

	/**
	 * 检查当前基础资料的控制视图配置
	 * 
	 * @return
	 */
	private boolean checkCtrlStrategy() {
		// Shows an error and returns false when the entity has no control view.
		DynamicObject view = BaseDataServiceHelper.getCtrlview(this.getEntityNumber());
		if (view == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。",
							"BaseDataListPlugin_56", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 根据当前基础资料使用组织字段取字段名,字段名为基础资料业务组织的显示名称
	 *
	 * @return 字段名称
	 */
	private LocaleString getOrgPropertyName() {
		// Returns null in lookup mode, when the entity type id is empty, or when the metadata or
		// the useorg property is missing; callers then substitute a default caption.
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		LocaleString orgPropertyName = null;
		// 查找视图返回组织是业务组织
		if (listShowParameter.isLookUp()) {
			return orgPropertyName;
		}
		// 实体类型
		String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
		// 如果实体类型为空则返回默认值
		if (StringUtils.isEmpty(entityType)) {
			return orgPropertyName;
		}
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
		if (dt == null || dt.getProperties() == null) {
			return orgPropertyName;
		}
		// Assumes that useorg, when present, is a BasedataProp.
		BasedataProp orgProp = (BasedataProp) dt.getProperties().get(USEORG);
		if (orgProp != null) {
			orgPropertyName = orgProp.getDisplayName();
		}
		return orgPropertyName;
	}

	/**
	 * Runs after beforeItemClick has let the click through, and opens the matching form or dialog.
	 * The selection is read again; row keys with no selection return quietly because
	 * beforeItemClick already showed the tip.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Here the key is lower-cased with the default locale, unlike in beforeItemClick.
		String itemKey = evt.getItemKey().toLowerCase();
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// 判断这些键值操作对象是否需要明确的数据
		Set<String> itemKeys = new HashSet<>(Arrays.asList(BDCTRLCHANGE, ORGPERMCHANGE, TBLASSIGN, PERSONALIZEDMODIFY,
				BAR_INDIVIDUATION, BAR_INDIVIDUATION_SINGLE, BTN_BD_UN_ASSIGN));
		if (itemKeys.contains(itemKey) && rows.isEmpty()) {
			return;
		}
		switch (itemKey) {
		// 管理权转让
		case ORGPERMCHANGE:
			String entityId = getEntityNumber();
			// Tree entities whose selection is not all globally shared get a confirmation first,
			// because the transfer covers every level, and confirmCallBack expands the node set.
			// Otherwise the form opens for the selected ids.
			Object[] pks = rows.getPrimaryKeyValues();
			// 树类型
			if (BaseDataCommonService.isTreeType(this.getEntityNumber()) && !isAllGlobalShare(entityId, pks)) {
				String showMsg = ResManager.loadKDString("管理权转让将转让选中资料的所有层级，确定吗？", "BaseDataListPlugin_17",
						SYSTEM_TYPE, new Object[0]);
				this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(ORG_CHANGE_CONFRIM, this));
				break;
			}
			List<Long> ids = new ArrayList<>(rows.size());
			rows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));
			showOrgPermChangeForm(ids);
			break;
		case BDCTRLCHANGE:
			// Both confirmations use the same callback id. Only the wording differs for tree
			// entities, whose change covers all lower levels.
			if (BaseDataCommonService.isTreeType(this.getEntityNumber())) {
				this.getView().showConfirm(
						ResManager.loadKDString(
								"变更控制策略将会影响基础资料的使用，请谨慎考虑。\r\n本次变更将变更所有的下级资料，是否继续？",
								"BaseDataListPlugin_18", SYSTEM_TYPE, new Object[0]),
						MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(BD_CTRLCHANGE_CHANGE_CONFIRM, this));
				break;
			}
			this.getView().showConfirm(ResManager.loadKDString("变更控制策略将影响基础资料的使用，请谨慎考虑。是否确认变更？",
					"BaseDataListPlugin_19", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(BD_CTRLCHANGE_CHANGE_CONFIRM, this));
			break;
		// Opens the assign query with a close callback, so this list is notified when it closes.
		case TBLASSIGN_SEARCH:
			showAssignForm(rows, "bd_assign_query_new");
			break;
		// 个性化修改
		case PERSONALIZEDMODIFY:
			showPersonalForm(rows);
			break;
		// 生成个性化数据
		case BAR_INDIVIDUATION:
			personalizeData(rows);
			break;
		case BAR_INDIVIDUATION_SINGLE:
			itemClickIndividuation(rows);
			break;
		case TBLUNASSIGN_SEARCH:
			showAssignForm(rows, "bd_unassign_query");
			break;
		case TBLASSIGN_SEARCHORG:
			showAssignQueryForm(rows);
			break;
		// 清除缓存
		case TBL_CLEARCACHE:
			itemClickClearCache();
			break;
		// 查询下级数据
		case TBL_LOWERDATA_SEARCH:
			Map<String, Object> params = new HashMap<>(16);
			// Reads the cached organization directly, so it must be set when this branch runs.
			params.put(USEORGID, Long.valueOf(this.getPageCache().get(PRO_CREATEORG)));
			params.put(ENTITYNUMBER, getEntityNumber());
			showForm("bd_lowerdata_query", params, null, ShowType.Modal);
			break;
		case BTN_BD_UN_ASSIGN:// 取消分配
			showCancelAssignForm(rows);
			break;
		case TBLASSIGN: // 分配操作
			// Only the operation key assign_new opens the picker here; other keys on this item
			// open nothing in this method.
			String operationKey = evt.getOperationKey();
			if (ASSIGN_NEW.equals(operationKey)) {
				showNewAssignForm();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 选中数据的控制策略都是全局共享的时候，管理权转让不需要连同下级
	 * 
	 * @param entityId
	 * @param pks
	 * @return
	 */
	private boolean isAllGlobalShare(String entityId, Object[] pks) {
		// Returns true when every selected id has strategy 5. Example: four ids with three
		// globally shared give a count of 3, not 4, so the result is false. An empty array gives
		// 0, which equals 0, so the result is true.
		QFilter[] filters = new QFilter[] { new QFilter(CTRLSTRATEGY_FILEDNAME, "=", CTRLSTRATEGY_GLOBAL_SHARE),
				new QFilter("id", "in", pks) };
		int count = ORM.create().count(this.getClass().getName(), entityId, filters);
		return pks.length == count;
	}

	/**
	 * 显示分配标签页
	 * 
	 * @param rows
	 * @param formId
	 */
	private void showAssignForm(ListSelectedRowCollection rows, String formId) {
		// Passes the selected ids, the app id, the cached organization and the entity. For the
		// pending-assign form it also passes a serialized filter that limits the organization view
		// to permitted organizations; with none known, the filter is "id in" an empty list.
		Map<String, Object> params = new HashMap<>(16);
		// 分配查询传参
		List<Long> ids = new ArrayList<>(rows.size());
		rows.forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
		String entityNumber = this.getEntityNumber();
		params.put("ids", ids);
		params.put(APP_ID, getAppId());
		params.put(USEORGID, Long.valueOf(this.getPageCache().get(PRO_CREATEORG)));
		params.put(ENTITYNUMBER, entityNumber);
		if ("bd_unassign_query".equals(formId)) {
			List<Long> orgIds = new ArrayList<>(10);
			// Loads the permitted organizations on demand when no earlier step filled allUseOrg.
			if (null == allUseOrg) {
				allUseOrg = this.getAllUseOrg();
			}
			if (null != allUseOrg) {
				orgIds.addAll(allUseOrg.keySet());
			}
			params.put("viewOrgFilter", new QFilter("id", "in", orgIds).toSerializedString());
		}
		CloseCallBack callBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
		showForm(formId, params, callBack, ShowType.Modal);
	}

	/**
	 * 显示取消分配标签页
	 * 
	 * @param rows
	 */
	private void showCancelAssignForm(ListSelectedRowCollection rows) {
		String entity = this.getEntityNumber();
		// Without a control view the form does not open and no message is shown.
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		if (null == ctrlView) {
			return;
		}
		List<Long> dataIds = new ArrayList<>(rows.size());
		rows.forEach(row -> dataIds.add((Long) row.getPrimaryKeyValue()));
		Long currentOrgId = Long.valueOf(this.getPageCache().get(PRO_CREATEORG));
		// Opens an organization tree-list F7 configured from the control view: the view's number
		// names the view scheme and its tree type names the organization function.
		ListShowParameter parameter = ShowFormHelper.createShowListForm(ORG_ENTITY, true);
		parameter.setFormId("bos_bd_orgtreelistf7");
		parameter.setCustomParam(ORGVIEWSCHEMENUMBER, ctrlView.getString(NUMBER));
		parameter.setCustomParam("isOrgF7TitleCustomized", Boolean.TRUE);
		parameter.setCustomParam("orgFuncId", ctrlView.getString(TREE_TYPE));
		parameter.setCustomParam(USEORGID, currentOrgId);
		// 当前控制策略
		parameter.setCustomParam(KEY_DATA_STRATEGY, assignQueryCtrlStrategy);
		// 传参需要取消分配的数据对象id
		parameter.setCustomParam(PARAM_CANCEL_DATA, dataIds);
		parameter.setCustomParam(ENTITYNUMBER, entity);
		parameter.setCustomParam("bos_bd_ctrl_perm_appId", getAppId());
		parameter.setF7ClickByFilter(true);
		parameter.setCustomParam(SERVICE_APP_ID, this.getView().getFormShowParameter().getAppId());
		// For strategy code 1, the picker is rooted at the current organization.
		if (CTRLSTRATEGY_CU_ASSIGN.equals(assignQueryCtrlStrategy)) {
			parameter.setCustomParam("rootId", currentOrgId);
		}
		ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
		if (null == listFilterParameter) {
			listFilterParameter = new ListFilterParameter();
			parameter.setListFilterParameter(listFilterParameter);
		}
		// Overwrites any existing list filter, so only control-unit organizations are offered.
		listFilterParameter.setFilter(new QFilter(STRUCTURE_ISCTRLUNIT, "=", Boolean.TRUE));
		this.getView().showForm(parameter);
	}

	/**
	 * 按数据查询分配关系
	 * 
	 * @param rows
	 */
	private void showAssignQueryForm(ListSelectedRowCollection rows) {
		List<Long> ids = new ArrayList<>(rows.size());
		rows.forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
		Map<String, Object> params = new HashMap<>(16);
		params.put("ids", ids);
		params.put(APP_ID, getAppId());
		params.put(USEORGID, Long.valueOf(this.getPageCache().get(PRO_CREATEORG)));
		params.put(ENTITYNUMBER, this.getEntityNumber());
		// Passes the strategy recorded by the assign-query validator in beforeItemClick.
		params.put("ctrlstrategy", assignQueryCtrlStrategy);

		String appId = this.getView().getFormShowParameter().getAppId();
		FormShowParameter param = new FormShowParameter();
		params.put(SERVICE_APP_ID, appId);
		param.setCustomParams(params);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bd_assign_query_by_data");
		param.setCloseCallBack(new CloseCallBack(this, ASSIGN_QUERY_CALLBACK));
		this.getView().showForm(param);
	}

	/**
	 * 个性化修改
	 * 
	 * @param rows
	 */
	private void showPersonalForm(ListSelectedRowCollection rows) {
		// Opens the first selected row in edit mode in a new main tab, flagged as personalized
		// modify. checkPersonalizedModifyDatas has already ensured exactly one row.
		BaseShowParameter para = new BaseShowParameter();
		para.setBillStatus(BillOperationStatus.ADDNEW);
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.setFormId(this.getEntityNumber());
		Map<String, Object> params = new HashMap<>(16);
		params.put(IS_PERSONALIZED_MODIFY, Boolean.TRUE);
		para.setCustomParams(params);
		para.setPkId(rows.get(0).getPrimaryKeyValue().toString());
		para.setStatus(OperationStatus.EDIT);
		this.getView().showForm(para);
	}

	/**
	 * 新增分配层级组织作用域
	 */
	private void showNewAssignForm() {
		// Uses the same setup as showCancelAssignForm, but opens the assign picker and passes this
		// list's page id instead of the data ids. Nothing opens without a control view.
		String entity = this.getEntityNumber();
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		if (null == ctrlView) {
			return;
		}
		Long currentOrgId = Long.valueOf(this.getPageCache().get(PRO_CREATEORG));
		ListShowParameter parameter = ShowFormHelper.createShowListForm(ORG_ENTITY, true);
		parameter.setFormId("bos_orgtreelistf7_assign");
		parameter.setCustomParam(ORGVIEWSCHEMENUMBER, ctrlView.getString(NUMBER));
		parameter.setCustomParam("orgFuncId", ctrlView.getString(TREE_TYPE));
		parameter.setCustomParam("isOrgF7TitleCustomized", Boolean.TRUE);
		parameter.setCustomParam(USEORGID, currentOrgId);
		parameter.setCustomParam(KEY_DATA_STRATEGY, assignQueryCtrlStrategy);
		// 当前数据列表页面标识
		parameter.setCustomParam("dataListPageId", this.getView().getPageId());
		parameter.setCustomParam(ENTITYNUMBER, entity);
		parameter.setCustomParam(SERVICE_APP_ID, this.getView().getFormShowParameter().getAppId());
		parameter.setF7ClickByFilter(true);
		if (CTRLSTRATEGY_CU_ASSIGN.equals(assignQueryCtrlStrategy)) {
			parameter.setCustomParam("rootId", currentOrgId);
		}
		ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
		if (null == listFilterParameter) {
			listFilterParameter = new ListFilterParameter();
			parameter.setListFilterParameter(listFilterParameter);
		}
		listFilterParameter.setFilter(new QFilter(STRUCTURE_ISCTRLUNIT, "=", Boolean.TRUE));
		this.getView().showForm(parameter);
	}

	/**
	 * 清除缓存操作
	 */
	private void itemClickClearCache() {
		// 当前业务组织
		long useOrgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
		// Clears the cached base-data filter for the entity and organization, refreshes that
		// organization's use range, reloads the whole page, then reports success.
		BaseDataService baseDataService = new BaseDataService();
		baseDataService.clearBaseDataFilterCache(this.getEntityNumber(), useOrgId);
		List<Long> orgIDList = new ArrayList<>(1);
		orgIDList.add(useOrgId);
		// 刷新使用范围
		BaseDataServiceHelper.refreshBaseDataUseRange(this.getEntityNumber(), orgIDList);
		// 强制全部刷新
		reload();
		this.getView().showSuccessNotification(ResManager.loadKDString("清除缓存完成。", "BaseDataListPlugin_20", SYSTEM_TYPE,
				new Object[0]));
	}

	/**
	 * 生成个性化数据
	 * 
	 * @param rows
	 */
	private void itemClickIndividuation(ListSelectedRowCollection rows) {
		// Counts distinct primary keys, so several rows with the same key are treated as one
		// record. Example: two selected rows with key 7 give a set of size 1 and proceed; keys 7
		// and 8 give size 2 and stop with a tip.
		if (rows.size() > 1) {
			Set<Object> rowCount = new HashSet<>();
			for (ListSelectedRow row : rows) {
				rowCount.add(row.getPrimaryKeyValue());
				// 超过一条数据提示不支持同时个性化多条数据
				if (rowCount.size() > 1) {
					this.getView().showTipNotification(
							ResManager.loadKDString("不支持同时个性化多条数据，请选择一条数据。","BaseDataListPlugin_27",SYSTEM_TYPE, new Object[0]));
					return;
				}
			}
		}
		ListSelectedRow row = rows.get(0);
		this.personalizeData(row.getPrimaryKeyValue());
	}

	/**
	 * 生成个性化数据
	 * 
	 * @param id
	 */
	private void personalizeData(Object id) {
		// Applies the individualization rules to one record, then opens it in edit mode flagged
		// for individualization. It rejects shared or private strategies, records created by the
		// current organization, and assigned records already individualized for this organization.
		// The "personalizeData" close callback later resets filters and refreshes the list.
		String entityName = this.getEntityNumber();
		String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityName);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityName);
		String useOrg = this.getPageCache().get(PRO_CREATEORG);

		boolean isMaterialInfo = BaseDataCommonServiceHelper.checkIsMaterialInfo(obj);
		String ctrlStrategy = obj.getString("ctrlstrategy");
		// Codes 5, 6 and 7 are refused; only the assignment strategies continue.
		if (CTRLSTRATEGY_GLOBAL_SHARE.equals(ctrlStrategy) || CTRLSTRATEGY_CU_SHARE.equals(ctrlStrategy)
				|| CTRLSTRATEGY_PRIVATE.equals(ctrlStrategy)) {
			String number = obj.getString(NUMBER);
			if (isMaterialInfo) {
				// Material-info records show their master record's number in messages.
				number = ((DynamicObject) obj.get(MASTERID)).getString(NUMBER);
			}
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("%s：控制策略为“自由分配”或“逐级分配”的基础数据，才允许个性化。",
							"BaseDataListPlugin_25", SYSTEM_TYPE, new Object[0]),
					number));
			return;
		}
		Long createOrgId = 0L;
		DynamicObject createorg = null;
		// The create organization may be loaded either as a referenced object or as a raw id, so
		// both shapes are handled; any other shape leaves 0.
		if (obj.get(CREATEORG) instanceof DynamicObject) {
			createorg = obj.getDynamicObject(CREATEORG);
			createOrgId = (Long) createorg.getPkValue();
		} else if (obj.get(CREATEORG) instanceof Long) {
			createOrgId = (Long) obj.get(CREATEORG);
		}
		// 如果是自己组织创建则提示
		if (useOrg.equals(createOrgId.toString())) {
			// The organization name for the message comes from the cached organization record. If
			// that record is not found, the name is empty.
			DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY,
					new QFilter[] { new QFilter("id", "=", Long.valueOf(useOrg)) });
			String msgName = "";
			if (view != null) {
				msgName = view.getString("name");
			}
			String number = obj.getString(NUMBER);
			if (isMaterialInfo) {
				number = ((DynamicObject) obj.get(MASTERID)).getString(NUMBER);
			}
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("%1$s：组织“%2$s”不允许个性化自己创建的数据。",
							"BaseDataListPlugin_26", SYSTEM_TYPE, new Object[0]), number, msgName));
			return;
		}
		Long pk = (Long) obj.getPkValue();
		Long masterId = 0L;
		// The master id is read in the same two ways as the create organization.
		if (obj.get(masterIdPropName) instanceof DynamicObject) {
			DynamicObject masterObj = obj.getDynamicObject(masterIdPropName);
			masterId = (Long) masterObj.getPkValue();
		} else if (obj.get(masterIdPropName) instanceof Long) {
			masterId = (Long) obj.get(masterIdPropName);
		}
		// 如果当前组织创建的数据主键和masterid不一致，说明已经做过个性化的提示不允许再做个性化
		if (pk != null && !pk.equals(masterId) && useOrg.equals(createOrgId.toString())) {
			this.getView().showTipNotification(ResManager.loadKDString("已做过个性化的数据不允许再做个性化。", "BaseDataListPlugin_42",
					SYSTEM_TYPE, new Object[0]));
			return;
		}
		// 逐级分配或自由分配时，检查当前组织是否已存在个性化数据
		if (CTRLSTRATEGY_CU_ASSIGN.equals(ctrlStrategy) || CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlStrategy)) {
			// For codes 1 and 2, an existing individualized copy for this organization stops the
			// action with a refresh tip.
			if (BaseDataCommonServiceHelper.havePersonaliedData(obj, useOrg)) {
				this.getView().showTipNotification(ResManager.loadKDString("该数据已被其他用户个性化，请刷新列表。",
						"BaseDataListPlugin_43", SYSTEM_TYPE, new Object[0]));
				return;
			}
		}
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId(entityName);
		baseShowParameter.setPkId(id);
		baseShowParameter.setStatus(OperationStatus.EDIT);
		baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
		// 设置个性化标识(影响按钮权限)
		baseShowParameter.setCustomParam("isPersonalizeData", Boolean.TRUE);
		// Both flags are passed; the code comment says the individualization flag affects button
		// permissions.
		baseShowParameter.setCustomParam(IS_PERSONALIZED_MODIFY, Boolean.TRUE);
		baseShowParameter.setCustomParam(CTRLSTRATEGY_FILEDNAME, ctrlStrategy);
		// 关闭个性化单据后重置过滤条件并刷新列表
		CloseCallBack callBack = new CloseCallBack(this, "personalizeData");
		baseShowParameter.setCloseCallBack(callBack);
		// The form opens in the show type configured for the entity.
		ShowType viewShowType = FormMetadataCache.getFormConfig(entityName).getViewShowType();
		baseShowParameter.getOpenStyle().setShowType(viewShowType);
		this.getView().showForm(baseShowParameter);
	}

	/**
	 * 展示管理权转让的页面
	 * 
	 * @param ids
	 */
	private void showOrgPermChangeForm(Collection<Long> ids) {
		// Passes the control view's tree type and number when a view exists. For tree entities, an
		// empty id set stops with an error asking for level-1 data. The cached organization is
		// passed as "createOrg", so it must be set.
		Map<String, Object> params = new HashMap<>(16);
		String entityName = this.getEntityNumber();
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityName);
		if (null != ctrlview) {
			String orgFunc = ctrlview.getString(TREE_TYPE);
			String viewNum = ctrlview.getString(NUMBER);
			params.put("orgFunc", orgFunc);
			params.put("viewNum", viewNum);
		}
		if (CollectionUtils.isEmpty(ids) && BaseDataCommonService.isTreeType(entityName)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("找不到对应上级数据，请勾选级次为1的数据。", "BaseDataListPlugin_44", SYSTEM_TYPE, new Object[0]));
			return;
		}
		params.put("ids", ids);
		params.put("createOrg", Long.valueOf(this.getPageCache().get(PRO_CREATEORG)));
		params.put(APP_ID, this.getView().getFormShowParameter().getAppId());
		params.put("objecttype", entityName);
		params.put("entitynumber", this.getEntityNumber());
		CloseCallBack callBack = new CloseCallBack(this, ORGPERM_CHANGE_CALLBACK);
		showForm("orgpermchangepage", params, callBack, ShowType.Modal);
	}

	/**
	 * 弹框的事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Handles confirmation results. The control-strategy branch is tested separately from the
		// chain below; its callback id never equals the others.
		String callBackId = e.getCallBackId();
		String entityID = ((AbstractListView) this.getView()).getEntityTypeId();
		if (BD_CTRLCHANGE_CHANGE_CONFIRM.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			List<Long> ids = new ArrayList<>(rows.size());
			rows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));

			String entityName = this.getEntityNumber();
			// Only the first selected row is loaded, and its strategy and create organization are
			// sent as those of the whole selection.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityName,
					"ctrlstrategy ,createOrg");

			Map<String, Object> params = new HashMap<>(16);
			params.put("ids", ids);
			params.put("bdctrl", dynamicObject.getString(CTRLSTRATEGY_FILEDNAME));
			params.put("objecttype", entityName);
			// The create organization is expected to load as a referenced object here.
			params.put(PRO_CREATEORG, dynamicObject.getDynamicObject("createOrg").getPkValue());
			params.put(USEORG, this.getPageCache().get(PRO_CREATEORG));
			params.put("entityID", entityID);
			String appId = this.getView().getFormShowParameter().getAppId();
			params.put(APP_ID, appId);
			
			boolean treeType = BaseDataCommonService.isTreeType(entityName);
			// Tree entities send "1"; other entities send null.
			params.put("isTreeTypeData", treeType ? "1":null);
			CloseCallBack ccb = new CloseCallBack(this, "permChangeCallBack");
			showForm("bdctrlchangepage", params, ccb, ShowType.Modal);
		}
		if (ORG_CHANGE_CONFRIM.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			// The validation deferred from beforeItemClick runs now on the selected rows, before
			// the set is expanded to all lower nodes.
			if (!checkOrgPermChangeDatas(rows)) {
				return;
			}
			List<Long> dataIds = new ArrayList<>(rows.size());
			rows.forEach(r -> dataIds.add((Long) r.getPrimaryKeyValue()));
			Long useOrgId = Long.valueOf(this.getPageCache().get(PRO_CREATEORG));
			// 获取所有下级节点数据
			ChangeManageRightValidator validator = new ChangeManageRightValidator(getEntityNumber());
			// Collects the ids of all tree nodes under the selected ones for the cached
			// organization; the transfer form then opens for that set.
			Set<Long> allNodeIds = validator.getAllTreeNodeIds(new HashSet<>(dataIds), useOrgId);
			showOrgPermChangeForm(allNodeIds);

		} else if (INDIVIDUAL_CONFRIM.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
			BillList billList = this.getControl(BILLLISTAP);
			ListSelectedRowCollection rows = billList.getSelectedRows();
			Set<Long> ids = new HashSet<>(rows.size());
			rows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));
			// Individualizes every selected id for the current organization. Large sets go to a
			// background job.
			this.executeIndividuation(entityID, ids);
		}
	}

	/**
	 * 操作执行前事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Sets operation options before operations run and may cancel them. Every operation gets a
		// batch size of 5000. Submit and audit are cancelled when any selected row has another
		// create organization, assign runs the assign validator, delete with individualized data
		// is cancelled, and refresh clears the fast filters.
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(5000));
		String useOrgID = this.getPageCache().get(PRO_CREATEORG);
		String operateType = operate.getType().toLowerCase();
		String msgName = "";
		// The organization name is looked up only for the submit and audit messages.
		if (useOrgID != null) {
			DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY,
					new QFilter[] { new QFilter("id", "=", Long.valueOf(useOrgID)) });
			if (view != null) {
				msgName = view.getString("name");
			}
		}
		switch (operateType) {
		case "submit":
			// 提交操作，校验创建组织
			operate.getOption().setVariableValue("appId", getAppId());
			operate.getOption().setVariableValue("createOrg", useOrgID);
			// The message resource receives the organization name as an argument.
			checkCreateOrgIsCurrentOrg(args, ResManager.loadKDString("组织“%s”不是基础数据的创建组织，不允许提交。",
					"BaseDataListPlugin_21", SYSTEM_TYPE, new Object[] { msgName }));
			break;
		case "audit":
			operate.getOption().setVariableValue("appId", getAppId());
			operate.getOption().setVariableValue("createOrg", useOrgID);
			checkCreateOrgIsCurrentOrg(args, ResManager.loadKDString("组织“%s”不是基础数据的创建组织，不允许审核。",
					"BaseDataListPlugin_22", SYSTEM_TYPE, new Object[] { msgName }));
			break;
		case "assign":
			BillList billList = this.getControl(BILLLISTAP);
			ListSelectedRowCollection rows = billList.getSelectedRows();
			List<Long> ids = new ArrayList<>(rows.size());
			for (ListSelectedRow row : rows) {
				ids.add((Long) row.getPrimaryKeyValue());
			}
			// Cancels through the public cancel field according to the assign validator's result.
			args.cancel = !checkAssignDatas(ids, ASSIGN);
			break;
		case "delete":
			// Delete has no break, so it falls through to the next cases and also receives the app
			// id and organization variables.
			if (hasIndividualizedData()) {
				this.getView().showTipNotification(ResManager.loadKDString("存在个性化数据，请切换到单组织操作。",
						"BaseDataListPlugin_63", SYSTEM_TYPE, new Object[0]));
				args.setCancel(true);
				return;
			}
		case "unaudit":
		case "unsubmit":
		case "enable":
		case "disable":
			operate.getOption().setVariableValue("appId", getAppId());
			operate.getOption().setVariableValue("createOrg", useOrgID);
			break;
		case "refresh":
			clearFastFilters();
			break;
		default:
			break;
		}
	}

	/**
	 * 校验选中数据是否个性化过
	 *
	 * @return
	 */
	private boolean hasIndividualizedData() {
		// Checks only when no single organization is cached; when one is cached it returns false.
		// It then looks for a selected row whose id differs from its master id.
		String createOrg = this.getPageCache().get(PRO_CREATEORG);
		if (null != createOrg) {
			return false;
		}
		BillList billList = this.getControl(BILLLISTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		List<Long> ids = new ArrayList<>(rows.size());
		for (ListSelectedRow row : rows) {
			ids.add((Long) row.getPrimaryKeyValue());
		}
		String mstId = BaseDataServiceHelper.getMasterIdPropName(getEntityNumber());
		// The second filter compares two columns by expression text, so it matches rows whose id
		// differs from their master id.
		QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", ids), QFilter.of("id <> " + mstId, new Object[0]) };
		boolean exists = null != QueryServiceHelper.queryOne(getEntityNumber(), "id", qFilters);
		return exists;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// After delete, the common-search filter is rebuilt. The assignment import key opens the
		// import start form, and the auto-assign key opens the auto-assign list.
		super.afterDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		if ("delete".equalsIgnoreCase(operate.getType())) {
			resetCommonSearchFilter();
		}
		if (TBLASSIGNIMPORT.equalsIgnoreCase(operate.getOperateKey())) {
			// 导入分配关系-启动页面
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_importstart");
			showParameter.setCustomParam("BillFormId", "bd_assign_import");
			showParameter.setCustomParam("ListName",
					ResManager.loadKDString("Excel导入分配关系", "BaseDataListPlugin_23", SYSTEM_TYPE, new Object[0]));
			showParameter.setCustomParam("ImportPlugin",
					"kd.bos.bd.opplugin.bdctrl.BdCtrlBathImportAssignPlugin");
			showParameter.setCustomParam("dataType", getEntityNumber());
			showParameter.setCustomParam(SERVICE_APP_ID, this.getView().getFormShowParameter().getAppId());
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
			// 缓存当前用户导入的基础资料
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache("basedata", new DistributeCacheHAPolicy());
			// Stores the entity number in the shared "basedata" cache for 30 minutes, keyed by the
			// import form id and the current user id.
			cache.put("bd_assign_import-" + RequestContext.get().getCurrUserId(), getEntityNumber(), 30,
					TimeUnit.MINUTES);
		}
		// 查看自动分配情况
		if (OPERATE_AUTO_ASSIGN.equalsIgnoreCase(operate.getOperateKey())) {
			showAutoAssignMangeForm();
		}
	}

	/**
	 * 重置查询面板默认过滤条件
	 */
	private void resetCommonSearchFilter() {
		// Acts only while a common search is active. It deserializes the saved filters from the
		// show parameter and rebuilds the cached fuzzy filter through cacheCommonSearchFilter, so
		// the result uses the current organization set.
		if (!Boolean.parseBoolean(this.getPageCache().get("bd_list_common_search"))) {
			return;
		}
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		String value = (String) parameter.getCustomParam("bd_list_common_search_filter");
		List<?> filters = SerializationUtils.fromJsonStringToList(value, String.class);
		List<QFilter> commonFilters = new ArrayList<>(filters.size());
		filters.forEach(filter -> commonFilters.add(QFilter.fromSerializedString(filter.toString())));
		cacheCommonSearchFilter(commonFilters);
	}

	/**
	 * 生成个性化数据确认
	 * 
	 * @param rows
	 */
	private void personalizeData(ListSelectedRowCollection rows) {
		// Asks for confirmation before individualizing, naming the cached organization. On Yes,
		// the "individualConfirm" callback runs executeIndividuation.
		String useOrgId = this.getPageCache().get(PRO_CREATEORG);
		QFilter[] filters = new QFilter[] { new QFilter("id", "=", Long.valueOf(useOrgId)) };
		DynamicObject useOrg = QueryServiceHelper.queryOne(ORG_ENTITY, "name", filters);
		String useOrgName = useOrg.getString("name");
		String msg = String.format(
				ResManager.loadKDString("选中的数据将会生成创建组织为“%s”的个性化数据。确定是否执行？", "BaseDataListPlugin_28",
						SYSTEM_TYPE, new Object[0]),
				useOrgName);
		this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
				new ConfirmCallBackListener(INDIVIDUAL_CONFRIM, this));
	}

	/**
	 * 组织资料f7点击前监听
	 *
	 * @param event
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent event) {
		// Limits the use-org F7 in the filter panel to control-unit organizations in the entity's
		// control view that the user may query. It does nothing when the event already carries a
		// custom view scheme.
		super.filterContainerBeforeF7Select(event);
		String fieldName = event.getFieldName();
		if ("useorg.id".equals(fieldName)) {
			// 是否自定义使用组织视图,如果否按实际的树类型过滤视图
			boolean useCustomF7ListView = event.getCustomParams().containsKey(ORGVIEWSCHEMENUMBER);
			if (useCustomF7ListView) {
				return;
			}
			// With no permission result, the F7 keeps its original filters.
			HasPermOrgResult result = this.getPermOrg(getAppId(), getEntityNumber());
			if (result == null) {
				return;
			}
			String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
			DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
			// Falls back to view id 16 when no control view is configured.
			String view = "16"; // 如果没有则采用默认
			if (null != ctrlView) {
				view = ctrlView.getString("id");
				event.getCustomParams().put(ORGVIEWSCHEMENUMBER, ctrlView.getString(NUMBER));
			}
			List<QFilter> filterList = getViewOrgF7Filters(entityType, Long.valueOf(view), result);
			List<QFilter> f7SelectFilters = event.getQfilters();
			// The filters are appended to any the event already carries rather than replacing
			// them.
			if (f7SelectFilters == null) {
				event.setQfilters(filterList);
			} else {
				f7SelectFilters.addAll(filterList);
			}
		}
	}

	/**
	 * 根据entityType 取视图过滤条件
	 * 
	 * @param entityType
	 * @param viewId
	 * @param perm
	 * @return
	 */
	private List<QFilter> getViewOrgF7Filters(String entityType, Long viewId, HasPermOrgResult perm) {
		// Works in two steps. First it queries the organization structure for the view, for
		// control-unit rows and, unless all organizations are permitted, for the permitted
		// organizations. It then returns an "id in" filter over those organization ids, plus any
		// extension filter from the entity's base-data control plugin.
		List<QFilter> filters = new ArrayList<>(3);
		filters.add(new QFilter(VIEWID, "=", viewId));
		filters.add(new QFilter(ISCTRLUNIT, "=", true));
		if (!perm.hasAllOrgPerm()) {
			filters.add(new QFilter("org", "in", perm.getHasPermOrgs()));
		}
		Set<Long> viewOrgIds = new HashSet<>(16);
		ORM orm = ORM.create();
		try (DataSet ds = orm.queryDataSet(BaseDataListPlugin.class.getName(), ENTITYID_ORG_STRUCTURE, "org.id",
				filters.toArray(new QFilter[0]))) {
			for (Row row : ds) {
				Long orgId = row.getLong("org.id");
				// Null organization ids are skipped, so the id set may be empty, and the F7 then
				// shows nothing.
				if (orgId != null) {
					viewOrgIds.add(orgId);
				}
			}
		}
		List<QFilter> filterList = new ArrayList<>();
		filterList.add(new QFilter("id", "in", viewOrgIds));
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
		if (baseDataCtrlPlugin != null) {
			QFilter filter = baseDataCtrlPlugin.getExtendOrgQFilter();
			if (filter != null) {
				filterList.add(filter);
			}
		}

		return filterList;
	}

	/**
	 * 常用过滤条件初始化，用以隐藏管控策略字段，显示使用组织的多选枚举
	 * 
	 * @param args
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// Turns the use-org common filter into a combo of permitted organizations with a default,
		// a caption and a pinned condition. Nothing happens when there is no such column, in
		// single-organization mode, or in lookup mode.
		super.filterContainerInit(args);
		FilterContainerInitEvent event = args.getFilterContainerInitEvent();

		// 使用组织
		CommonFilterColumn useOrgColumn = getUseOrgCommonFilterColumn(event);
		if (null == useOrgColumn) {
			return;
		}

		// 使用组织修改为非实体字段，业务属性名称
		useOrgColumn.setEntityField(false);
		// The caption is the use-org field's display name or a default, and it is reused for the
		// pinned condition.
		LocaleString orgPropertyName = getBizOrgName();
		useOrgColumn.setCaption(orgPropertyName);
		// Single-select columns are made mandatory.
		if (!useOrgColumn.isMulti()) {
			useOrgColumn.setMustInput(true);
		}

		// 当前查询条件选中使用组织
		List<Object> selectedOrgIds = new ArrayList<>(10);

		// 处理当前选中使用组织
		String defaultOrg = selectedOrgIds(event, selectedOrgIds, useOrgColumn);
		// 获取使用组织下拉项
		List<ComboItem> combos = new ArrayList<>(20);
		// 默认展示的组织列表
		String defaultOrgName = getComboItems(defaultOrg, combos, selectedOrgIds);

		// The combo items come from getComboItems, which also returns the summary shown in the
		// pinned condition.
		useOrgColumn.setComboItems(combos);
		// 修改前端显示为枚举
		useOrgColumn.setType("enum");

		// 已缓存的业务组织
		String createOrg = this.getPageCache().get(PRO_CREATEORG);

		// With nothing selected, the default is the cached organization, or the computed default
		// when none is cached. Otherwise the selected ids become the defaults.
		if (CollectionUtils.isEmpty(selectedOrgIds)) {
			useOrgColumn.setDefaultValue(StringUtils.isBlank(createOrg) ? defaultOrg : createOrg);
		} else {
			useOrgColumn.setDefaultValues(selectedOrgIds);
		}

		// 设置面板默认条件
		List<PinnedCondition> pinnedConditions = new ArrayList<>(1);
		// A blank summary leaves the pinned condition collection empty.
		if (StringUtils.isNotBlank(defaultOrgName)) {
			pinnedConditions.add(new PinnedCondition(orgPropertyName.toString(), defaultOrgName));
		}
		((ListView) this.getView()).setPinnedCondition(new PinnedConditionCollection(pinnedConditions));

		// 放入业务组织Id
		if (null == this.filterValues) {
			// Runs only while filterValues is null: it writes the customfilter cache and captures
			// the column. Once filterContainerSearchClick or cacheCustomFilter has set
			// filterValues, this block is skipped.
			String opOrgId = StringUtils.isBlank(createOrg) ? defaultOrg : createOrg;
			cacheCustomFilter(event, selectedOrgIds, opOrgId);
			filterColumn = useOrgColumn;
		}
	}

	/**
	 * 使用组织赋值
	 * 
	 * @param event
	 * @param selectedOrgIds
	 * @param useOrgColumn
	 * @return
	 */
	private String selectedOrgIds(FilterContainerInitEvent event, List<Object> selectedOrgIds,
			CommonFilterColumn useOrgColumn) {
		// 获取可用的组织
		if (allUseOrg == null) {
			// Fills selectedOrgIds and returns the default organization: the cached one if set,
			// else the login organization when permitted, else the first permitted one. An empty
			// string in the list stands for unlimited. A multi-select column stores its choice
			// under "multi_org" so the choice survives scheme searches.
			allUseOrg = getAllUseOrg();
		}
		String defaultOrg = getDefaultUseOrg(allUseOrg);
		// 定位选择使用过的组织
		String useOrg = this.getPageCache().get(PRO_CREATEORG);
		if (StringUtils.isNotBlank(useOrg)) {
			defaultOrg = useOrg;
		}

		String cacheMultiOrgId = "multi_org";
		// 按方案查询时
		if (event.getFilterContainerSearchType() == FilterContainerSearchType.Scheme) {
			// Scheme searches reuse the stored multi-select list, or unlimited when none is
			// stored, and skip everything below.
			if (useOrgColumn.isMulti()) {
				String orgCache = this.getPageCache().getBigObject(cacheMultiOrgId);
				if (StringUtils.isNotBlank(orgCache)) {
					selectedOrgIds.addAll(SerializationUtils.fromJsonStringToList(orgCache, String.class));
				} else {
					selectedOrgIds.add("");
				}
			}
			return defaultOrg;
		}
		// 是否显示--常用过滤条件--使用组织，如果否直接设置默认组织
		boolean displayUseOrg = event.getShowCommonFilterColumns().contains(USEORG_FILEDNAME);
		// When the use-org column is not shown, the page enters multi-org mode with an unlimited
		// selection. Unless the page has already switched or been prompted, it shows a one-time
		// tip.
		if (!displayUseOrg) {
			selectedOrgIds.add("");
			this.getPageCache().putBigObject(cacheMultiOrgId, SerializationUtils.toJsonString(selectedOrgIds));
			this.getPageCache().put(IS_MULTI_USEORG, Boolean.TRUE.toString());
			if (StringUtils.isEmpty(this.getPageCache().get("isSwitchedMultiOrg"))) {
				if (StringUtils.isEmpty(this.getPageCache().get("already_prompted"))) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"多选组织状态下，进入统计查询模式，支持基础资料查询、导入导出操作。","BaseDataListPlugin_29",SYSTEM_TYPE, new Object[0]));
					this.getPageCache().put("already_prompted", Boolean.TRUE.toString());
				}
			}
			return defaultOrg;
		}

		// 获取当前的常用过滤条件的values
		ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
		// An empty control-filter value means the panel has no choice yet, so the stored
		// multi-select list or the default organization is used.
		if (null != controlFilters) {
			List<Object> useOrgIds = controlFilters.getFilter(USEORG_FILEDNAME);
			// 已选择的使用组织值赋值
			if (CollectionUtils.isEmpty(useOrgIds)) {
				if (useOrgColumn.isMulti()) {
					String orgCache = this.getPageCache().getBigObject(cacheMultiOrgId);
					if (StringUtils.isNotBlank(orgCache)) {
						selectedOrgIds.addAll(SerializationUtils.fromJsonStringToList(orgCache, String.class));
					} else {
						selectedOrgIds.add(defaultOrg);
					}
				} else {
					selectedOrgIds.add(defaultOrg);
				}
			} else {
				selectedOrgIds.addAll(useOrgIds);
			}
		}
		// 如果是多选需要加入缓存，否则移除缓存
		if (useOrgColumn.isMulti()) {
			// A multi-select list is never stored empty when a default exists. Single-select pages
			// drop the stored list.
			if (selectedOrgIds.isEmpty() && null != defaultOrg) {
				selectedOrgIds.add(defaultOrg);
			}
			this.getPageCache().putBigObject(cacheMultiOrgId, SerializationUtils.toJsonString(selectedOrgIds));
		} else {
			this.getPageCache().removeBigObject(cacheMultiOrgId);
		}
		return defaultOrg;
	}

	/**
	 * Builds the customfilter list that setFilter reads, with one entry for each common filter
	 * column that has a value. The use-org entry gets the operation organization when the column
	 * is shown and this is the first page or nothing is selected; that organization is then also
	 * cached as createOrg and verifyOrg. Otherwise the entry gets the selected ids. Example: a
	 * first load with default organization 100 gives FieldName useorg.id, Value 100, and caches
	 * 100.
	 */
	private void cacheCustomFilter(FilterContainerInitEvent event, List<Object> selectedOrgIds, String opOrgId) {
		// 是否默认加上用户使用组织过滤条件
		boolean displayUseOrg = event.getShowCommonFilterColumns().contains(USEORG_FILEDNAME);
		boolean isInitPage = null == ((IListView) getView()).getControlFilters();
		boolean setOpOrgCache = displayUseOrg && (isInitPage || CollectionUtils.isEmpty(selectedOrgIds));
		this.filterValues = new HashMap<>(4);
		filterValues.put("fastfilter", new ArrayList<>(0));
		filterValues.put(CUSTOMFILTER, new ArrayList<>(4));
		List<FilterColumn> filterColumnList = event.getCommonFilterColumns();
		for (FilterColumn column : filterColumnList) {
			Map<String, List<Object>> customFilter = new HashMap<>(2);
			List<Object> fieldName = new ArrayList<>(10);
			fieldName.add(column.getFieldName());
			customFilter.put(FIELDNAME, fieldName);

			if (USEORG_FILEDNAME.equals(column.getFieldName())) {
				List<Object> value = new ArrayList<>(10);
				if (setOpOrgCache) {
					value.add(opOrgId);
					IPageCache cache = this.getPageCache();
					cache.put(PRO_CREATEORG, opOrgId);
					cache.put(VERIFYORG, opOrgId);
				} else {
					value.addAll(selectedOrgIds);
				}
				customFilter.put(VALUE, value);
			} else if (column.getDefaultValues() != null && !column.getDefaultValues().isEmpty()) {
				customFilter.put(VALUE, column.getDefaultValues());
			}
			// Columns without default values are left out.
			if (customFilter.get(VALUE) != null) {
				filterValues.get(CUSTOMFILTER).add(customFilter);
			}
		}
		customFilterList = filterValues.get(CUSTOMFILTER);
		String customFilterStr = SerializationUtils.toJsonString(customFilterList);
		// Serialized to the page cache so later requests can rebuild the organization filter.
		this.getPageCache().put(CUSTOMFILTER, customFilterStr);
	}

	private CommonFilterColumn getUseOrgCommonFilterColumn(FilterContainerInitEvent event) {
		// 隐藏过滤条件
		if (isSingleOrgManageMode) {
			// In single-organization mode, the hidden fields are removed from all three filter
			// lists and no column is returned.
			hideFields(event.getCommonFilterColumns().iterator());
			hideFields(event.getSchemeFilterColumns().iterator());
			hideFields(event.getFastFilterColumns().iterator());
			return null;
		}
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return null;
		}
		List<FilterColumn> filterColumnList = event.getCommonFilterColumns();
		for (FilterColumn orgCol : filterColumnList) {
			if (USEORG_FILEDNAME.equals(orgCol.getFieldName())) {
				return (CommonFilterColumn) orgCol;
			}
		}
		return null;
	}

	/**
	 * 查询条件使用组织下拉值
	 * 
	 * @param defaultOrg
	 * @param combos
	 * @param selectedOrgIds
	 * @return
	 */
	private String getComboItems(String defaultOrg, List<ComboItem> combos, List<Object> selectedOrgIds) {
		// Fills combos with the first 20 permitted organizations in allUseOrg order, then adds any
		// default or selected organizations that fell outside those 20. It returns the names of
		// the selected organizations, or of the default one when none are selected, joined by
		// commas, with "..." appended when there is more than one. Example: selected ids 10, 11
		// and 12 named A, B and C give "A,B,C,...". allUseOrg must be loaded before this call.
		List<String> orgNames = new ArrayList<>(21);
		int selectOrgSize = selectedOrgIds.size();
		Set<String> comboIds = new HashSet<>(20);
		for (Map.Entry<Long, String> entry : allUseOrg.entrySet()) {
			String orgId = String.valueOf(entry.getKey());
			String name = entry.getValue();
			if (combos.size() < 20) {
				comboIds.add(orgId);
				combos.add(new ComboItem(new LocaleString(name), orgId));
			}
			if (selectOrgSize == 0) {
				if (StringUtils.isNotBlank(defaultOrg) && defaultOrg.equals(orgId)) {
					if (orgNames.size() < 20) {
						orgNames.add(name);
					}
					if (!comboIds.contains(orgId)) {
						combos.add(new ComboItem(new LocaleString(name), orgId));
						comboIds.add(orgId);
					}
				}

			} else if (selectOrgSize == 1) {
				if (selectedOrgIds.contains(orgId)) {
					orgNames.add(name);
					if (!comboIds.contains(orgId)) {
						combos.add(new ComboItem(new LocaleString(name), orgId));
						comboIds.add(orgId);
					}
				}
			} else {
				if (selectedOrgIds.contains(orgId)) {
					if (orgNames.size() < 20) {
						orgNames.add(name);
					}
					if (!comboIds.contains(orgId)) {
						combos.add(new ComboItem(new LocaleString(name), orgId));
						comboIds.add(orgId);
					}
				}
			}
		}
		if (orgNames.size() > 1) {
			orgNames.add("...");
		}
		return String.join(",", orgNames);
	}

	/**
	 * Uses the iterator's remove, so the caller's lists are trimmed in place.
	 */
	private void hideFields(Iterator<FilterColumn> filterColumns) {
		while (filterColumns.hasNext()) {
			FilterColumn filterColumn = filterColumns.next();
			if (hideFieldsList.contains(filterColumn.getFieldName())) {
				filterColumns.remove();
			}
		}
	}

	/**
	 * Unlike getOrgPropertyName, never returns null: lookup mode and a missing useorg property
	 * both give the default business-organization caption.
	 */
	private LocaleString getBizOrgName() {
		LocaleString orgPropertyName = null;
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return new LocaleString(
					ResManager.loadKDString("业务组织", "BaseDataListPlugin_14", SYSTEM_TYPE, new Object[0]));
		}
		// 实体类型
		String entityType = this.getEntityNumber();
		// 如果类型为空用默认值
		if (!StringUtils.isEmpty(entityType)) {
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
			BasedataProp orgProp = (BasedataProp) dt.getProperties().get(USEORG);
			if (orgProp != null) {
				orgPropertyName = orgProp.getDisplayName();
			}
		}
		if (orgPropertyName == null) {
			orgPropertyName = new LocaleString(
					ResManager.loadKDString("业务组织", "BaseDataListPlugin_14", SYSTEM_TYPE, new Object[0]));
		}
		return orgPropertyName;
	}

	/**
	 * 树列表加载
	 * 
	 * @param e
	 */
	@Override
	public void createTreeListView(CreateTreeListViewEvent e) {
		// Sets the cached organization the first time the tree is built on this page. Lookup forms
		// use the organization from the show parameter; other pages use the default chosen from
		// the permitted organizations, which is null when there are none.
		super.createTreeListView(e);
		// 首次加载树时设置默认业务组织
		String isFirstCreateTree = this.getPageCache().get("isFirstCreateTree");
		if (!StringUtils.isEmpty(isFirstCreateTree)) {
			return;
		}
		this.getPageCache().put("isFirstCreateTree", "true");
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (parameter.isLookUp()) {
			this.getPageCache().put(PRO_CREATEORG, String.valueOf(parameter.getUseOrgId()));
			return;
		}
		if (allUseOrg == null) {
			allUseOrg = getAllUseOrg();
		}
		String defaultOrg = getDefaultUseOrg(allUseOrg);
		this.getPageCache().put(PRO_CREATEORG, defaultOrg);
	}

	/**
	 * 设置列表过滤条件：使用组织与数据权限
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// Replaces any use-org filter with one built from the cached customfilter entry, adds the
		// query data-rule filter for the selected organizations, and tells the view which
		// organizations are selected. Lookup forms are left unchanged. In single-organization
		// mode, only the data rule for the login organization is added.
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (parameter.isLookUp()) {
			return;
		}
		List<QFilter> filters = e.getQFilters();
		if (isSingleOrgManageMode) {
			long userId = RequestContext.get().getCurrUserId();
			String appId = getAppId();
			Long orgId = RequestContext.get().getOrgId();
			List<Long> pDimObjId = new ArrayList<>(1);
			pDimObjId.add(orgId);
			// 获取数据规则过滤条件
			QFilter dataPermissionFilter = ServiceFactory.getService(PermissionService.class).getDataRuleWithoutDim(
					userId, appId, this.getEntityNumber(), QUERY_PERM, pDimObjId);
			if (dataPermissionFilter != null) {
				filters.add(dataPermissionFilter);
			}
			return;
		}
		QFilter filter = null;
		// 获取使用组织
		String customFilterSer = this.getPageCache().get(CUSTOMFILTER);
		// Filled by getFilter with the organizations that the list filter covers; the data rule
		// and setSelectedMainOrgIds both use it.
		List<Long> orgIds = new ArrayList<>(1);
		if (null != customFilterSer) {
			this.customFilterList = (List<Map<String, List<Object>>>) SerializationUtils
					.fromJsonString(customFilterSer, ArrayList.class);
			for (Map<String, List<Object>> customFilter : customFilterList) {
				List<Object> fieldNames = customFilter.get(FIELDNAME);
				if (CollectionUtils.isEmpty(fieldNames) || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
					continue;
				}
				filter = getFilter(customFilter, orgIds);
				break;
			}
		}
		// 移除或者设置"使用组织"查询条件
		filters.removeIf(f -> null != f && USEORG_FILEDNAME.equals(f.getProperty()));
		// The filter list is written back to the event only when an organization filter was built.
		if (filter != null) {
			filters.add(filter);
			e.setQFilters(filters);
		}
		// 获取数据规则过滤条件
		long userId = RequestContext.get().getCurrUserId();
		String appId = getAppId();
		// The data rule is requested for the same organization ids as the organization filter.
		QFilter dataPermissionFilter = ServiceFactory.getService(PermissionService.class).getDataRuleWithoutDim(userId,
				appId, this.getEntityNumber(), QUERY_PERM, orgIds);
		if (dataPermissionFilter != null) {
			filters.add(dataPermissionFilter);
		}
		super.setFilter(e);
		((AbstractListView) getView()).setSelectedMainOrgIds(orgIds);
	}

	/**
	 * Chooses the organization filter from the use-org entry's values. No value, or a blank first
	 * value, means all permitted organizations; one value uses that organization; several values
	 * use a multi-organization filter. While a common search is active, a cached fuzzy filter
	 * replaces the plain one. A null single value returns null, leaving the list without an
	 * organization filter.
	 */
	private QFilter getFilter(Map<String, List<Object>> customFilter, List<Long> orgIds) {
		QFilter filter = null;
		List<Object> orgFilterIds = customFilter.get(VALUE);
		boolean isCommonSearch = Boolean.parseBoolean(this.getPageCache().get("bd_list_common_search"));
		if (CollectionUtils.isEmpty(orgFilterIds) || StringUtils.isBlank(orgFilterIds.get(0))) {
			filter = getOrgUnlimitedQFilter(orgIds, isCommonSearch);
		} else if (orgFilterIds.size() == 1) {
			Object orgId = orgFilterIds.get(0);
			if (null == orgId) {
				return null;
			}
			Long id = Long.valueOf(orgId.toString());
			orgIds.add(id);
			if (isCommonSearch) {
				String commonSearchFilter = this.getPageCache().getBigObject("bd_list_common_search_filter");
				filter = StringUtils.isBlank(commonSearchFilter)
						? BaseDataServiceHelper.getBaseDataFilter(getEntityNumber(), id)
						: QFilter.fromSerializedString(commonSearchFilter);
			} else {
				filter = BaseDataServiceHelper.getBaseDataFilter(getEntityNumber(), id);
			}
		} else if (orgFilterIds.size() > 1) {
			String entityNumber = this.getEntityNumber();
			List<Long> multiOrgs = new ArrayList<>(orgFilterIds.size());
			orgFilterIds.forEach(org -> multiOrgs.add(Long.valueOf(String.valueOf(org))));
			orgIds.addAll(multiOrgs);
			// Duplicates across organizations may be removed only for non-tree entities.
			boolean isRemoveDup = !BaseDataCommonService.isTreeType(entityNumber);
			if (isCommonSearch) {
				String commonSearchFilter = this.getPageCache().getBigObject("bd_list_common_search_filter");
				filter = StringUtils.isBlank(commonSearchFilter)
						? getMultiOrgBaseDataFilter(entityNumber, multiOrgs, isRemoveDup)
						: QFilter.fromSerializedString(commonSearchFilter);
			} else {
				filter = getMultiOrgBaseDataFilter(entityNumber, multiOrgs, isRemoveDup);
			}
		}
		return filter;
	}

	/**
	 * Removes duplicates only when the user's list option "loadindividualdata" is exactly false
	 * and the caller allows removal. A null option keeps duplicates.
	 */
	private QFilter getMultiOrgBaseDataFilter(String entityNumber, List<Long> orgIds, boolean isRemoveDup) {
		long userId = RequestContext.get().getCurrUserId();
		Object loadIndividualized = ParameterHelper.getListOption(userId, getEntityNumber(), "bdctrl_listoptiontpl", "",
				"loadindividualdata");
		// 仅在列表选项明确不加载个性化数据时去重
		isRemoveDup = Boolean.FALSE.equals(loadIndividualized) && isRemoveDup;
		return BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgIds, isRemoveDup);
	}

	/**
	 * Covers every permitted organization. When none are known even after reloading, it returns a
	 * filter on id -1 instead.
	 */
	private QFilter getOrgUnlimitedQFilter(List<Long> orgIds, boolean isCommonSearch) {
		if (CollectionUtils.isEmpty(allUseOrg)) {
			allUseOrg = getAllUseOrg();
			if (CollectionUtils.isEmpty(allUseOrg)) {
				return new QFilter("id", "=", Long.valueOf(-1L));
			}
		}
		List<Long> allHasPermOrgs = new ArrayList<>(allUseOrg.keySet());
		orgIds.addAll(allHasPermOrgs);
		String entityNumber = getEntityNumber();
		// 非树型资料且多个组织时去重
		boolean isRemoveDup = !BaseDataCommonService.isTreeType(entityNumber) && allHasPermOrgs.size() > 1;
		// Duplicates are removed only for non-tree entities with more than one organization, and
		// still only as the list option allows.
		if (isCommonSearch) {
			String commonSearchFilter = this.getPageCache().getBigObject("bd_list_common_search_filter");
			return StringUtils.isBlank(commonSearchFilter)
					? getMultiOrgBaseDataFilter(entityNumber, allHasPermOrgs, isRemoveDup)
					: QFilter.fromSerializedString(commonSearchFilter);
		} else {
			return getMultiOrgBaseDataFilter(entityNumber, allHasPermOrgs, isRemoveDup);
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// Stores the submitted filter values, so later filterContainerInit calls skip
		// cacheCustomFilter. The first use-org entry with values is removed from the submitted
		// list. A single empty string clears the single-organization cache, and a single non-blank
		// id becomes the cached organization. Several ids leave the cache untouched here;
		// multiOrgHandle clears it.
		filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customFilterList = filterValues.get(CUSTOMFILTER);
		if (customFilterList == null) {
			return;
		}
		Iterator<Map<String, List<Object>>> iterator = customFilterList.iterator();
		while (iterator.hasNext()) {
			Map<String, List<Object>> customFilter = iterator.next();
			List<Object> fieldNames = customFilter.get(FIELDNAME);
			if (fieldNames == null || fieldNames.isEmpty() || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
				continue;
			}
			List<Object> orgIds = customFilter.get(VALUE);
			if (orgIds == null || orgIds.isEmpty()) {
				continue;
			}
			// The entry is removed from the submitted values in every case that reaches this line.
			iterator.remove();
			if (orgIds.size() == 1 && "".equals(orgIds.get(0))) {
				// 如果使用组织选择为空，移除单组织的缓存
				this.getPageCache().batchRemove(new ArrayList<>(Arrays.asList(PRO_CREATEORG, VERIFYORG)));
			} else if (orgIds.size() == 1 && StringUtils.isNotBlank(orgIds.get(0))) {
				String orgId = String.valueOf(orgIds.get(0));
				IPageCache cache = this.getPageCache();
				cache.put(PRO_CREATEORG, orgId);
				cache.put(VERIFYORG, orgId);
			} else {
				continue;
			}
			break;
		}
		// Runs before the default handling, so multi-org state is settled first.
		multiOrgHandle(args);
		super.filterContainerSearchClick(args);
	}

	/**
	 * 高级过滤后处理侧边栏选择
	 * 
	 * @param args
	 */
	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerAfterSearchClick(args);
		// 重新缓存下过滤条件
		List<QFilter> fastFilters = args.getFastQFilters();
		// A non-empty fast filter that has values is cached as the common search, and no fast
		// filter values clears the cache. Filters present without values leave the cache as it
		// was.
		if (!CollectionUtils.isEmpty(fastFilters) && !CollectionUtils.isEmpty(args.getFastFilterValues())) {
			cacheCommonSearchFilter(fastFilters);
		} else if (CollectionUtils.isEmpty(args.getFastFilterValues())) {
			// 无快速过滤值时清空缓存的过滤条件
			cacheCommonSearchFilter(Collections.emptyList());
		}
	}

	/**
	 * 多选组织处理
	 * 
	 * @param args
	 */
	private void multiOrgHandle(FilterContainerSearchClickArgs args) {
		// Switches between single- and multi-organization state after a search that has a current
		// common filter. One non-blank selected id means single mode. Anything else means multi
		// mode, unless no organizations are permitted, in which case the flag is removed.
		if (null == args.getCurrentCommonFilter()) {
			return;
		}
		// 查询面板使用组织为单选时，按单组织处理
		List<Object> selectedOrgs = ((IListView) getView()).getControlFilters().getFilter(USEORG_FILEDNAME);
		if (selectedOrgs.size() == 1 && StringUtils.isNotBlank(selectedOrgs.get(0))) {
			this.getPageCache().put(IS_MULTI_USEORG, Boolean.FALSE.toString());
			// 设置单组织默认值
			String useOrg = this.getPageCache().get(PRO_CREATEORG);
			if (filterColumn == null) {
				return;
			}
			// Uses the column captured at first init; without it, the default is not reset.
			filterColumn.setDefaultValue(useOrg);
		} else {
			if (CollectionUtils.isEmpty(allUseOrg)) {
				this.getPageCache().remove(IS_MULTI_USEORG);
				return;
			}
			this.getPageCache().put(IS_MULTI_USEORG, Boolean.TRUE.toString());
			// 清空单组织缓存
			this.getPageCache().batchRemove(new ArrayList<>(Arrays.asList(PRO_CREATEORG, VERIFYORG)));
			// 已切换多组织时不再提示
			if (StringUtils.isNotEmpty(this.getPageCache().get("isSwitchedMultiOrg"))) {
				return;
			}
			if (StringUtils.isEmpty(this.getPageCache().get("already_prompted"))) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"多选组织状态下，进入统计查询模式，支持基础资料查询、导入导出操作。","BaseDataListPlugin_29",SYSTEM_TYPE, new Object[0]));
				this.getPageCache().put("already_prompted", Boolean.TRUE.toString());
			}
		}
	}

	/**
	 * 获取当前选择的使用组织IDs
	 * 
	 * @return
	 */
	private List<Long> getUseOrgIds() {
		// Reads the organization ids from the cached customfilter use-org entry. A missing cache
		// gives an empty list; an empty or blank value gives all permitted organizations.
		String customFilterSer = this.getPageCache().get(CUSTOMFILTER);
		if (StringUtils.isBlank(customFilterSer)) {
			return Collections.emptyList();
		}
		List<Long> selectOrgIds = new ArrayList<>(10);
		List<Map<String, List<Object>>> customFilterList = (List<Map<String, List<Object>>>) SerializationUtils
				.fromJsonString(customFilterSer, ArrayList.class);
		for (Map<String, List<Object>> customFilter : customFilterList) {
			List<Object> fieldNames = customFilter.get(FIELDNAME);
			if (CollectionUtils.isEmpty(fieldNames) || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
				continue;
			}
			List<Object> orgFilterIds = customFilter.get(VALUE);
			if (CollectionUtils.isEmpty(orgFilterIds) || StringUtils.isBlank(orgFilterIds.get(0))) {
				if (!CollectionUtils.isEmpty(allUseOrg)) {
					selectOrgIds.addAll(allUseOrg.keySet());
				}
				return selectOrgIds;
			}
			orgFilterIds.forEach(org -> selectOrgIds.add(Long.valueOf(String.valueOf(org))));
			break;
		}
		return selectOrgIds;
	}

	/**
	 * 高级过滤条件缓存处理
	 * 
	 * @param commonFilters
	 */
	private void cacheCommonSearchFilter(List<QFilter> commonFilters) {
		// Only new-model entities use the common-search cache. Selected organizations come from
		// the show parameter on lookup forms and from the filter panel otherwise; an unlimited
		// selection expands to every permitted organization.
		if (!isNewModel()) {
			return;
		}
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		// 选择org
		Set<Long> selectedOrgIds = new HashSet<>(10);
		if (parameter.isLookUp()) {
			List<Long> useOrgIds = parameter.getUseOrgIds();
			if (!CollectionUtils.isEmpty(useOrgIds)) {
				selectedOrgIds.addAll(useOrgIds);
			}
			if (parameter.getUseOrgId() != 0L) {
				selectedOrgIds.add(parameter.getUseOrgId());
			}
		} else {
			// 查询面板组织
			List<Object> useOrgIds = ((IListView) getView()).getControlFilters().getFilter(USEORG_FILEDNAME);
			// A single empty string means unlimited.
			if (useOrgIds.size() == 1 && "".equals(useOrgIds.get(0))) {
				// 使用组织为不限
				if (!CollectionUtils.isEmpty(allUseOrg)) {
					selectedOrgIds.addAll(allUseOrg.keySet());
				}
			} else if (CollectionUtils.isEmpty(useOrgIds)) {
				// With no choice in the panel, the organizations from the cached customfilter are
				// used.
				selectedOrgIds.addAll(getUseOrgIds());
			} else {
				useOrgIds.forEach(orgId -> selectedOrgIds.add(Long.valueOf(orgId.toString())));
			}
		}
		// 过滤条件为空时不做模糊查询
		boolean isFuzzyQuery = !CollectionUtils.isEmpty(commonFilters);
		if (parameter.isLookUp()) {
			// 查找界面
			cacheLookUpCommonSearchFilter(parameter, selectedOrgIds, commonFilters, isFuzzyQuery);
			return;
		}
		// Stores the flag as a string; getFilter and resetCommonSearchFilter read it.
		this.getPageCache().put("bd_list_common_search", Boolean.toString(isFuzzyQuery));
		if (!isFuzzyQuery) {
			// 清空缓存,
			this.getPageCache().removeBigObject("bd_list_common_search_filter");
			parameter.getCustomParams().remove("bd_list_common_search_filter");
		} else {
			List<String> filters = new ArrayList<>(commonFilters.size());
			commonFilters.forEach(filter -> filters.add(filter.toSerializedString()));
			// The raw filters are saved on the show parameter so that resetCommonSearchFilter can
			// rebuild them.
			parameter.setCustomParam("bd_list_common_search_filter", SerializationUtils.toJsonString(filters));

			QFilter fuzzQueryFilter;
			// With no selected organizations, a filter on id -1 is cached in place of a fuzzy
			// filter.
			if (CollectionUtils.isEmpty(selectedOrgIds)) {
				fuzzQueryFilter = new QFilter("id", "=", Long.valueOf(-1L));
			} else {
				fuzzQueryFilter = new BaseDataCommonService().getBaseDataFuzzQueryFilter(getEntityNumber(),
						commonFilters, selectedOrgIds);
			}
			// getFilter and getOrgUnlimitedQFilter read this big object.
			this.getPageCache().putBigObject("bd_list_common_search_filter", fuzzQueryFilter.toSerializedString());
		}
		// Persists the changed show parameter so later requests see it.
		this.getView().cacheFormShowParameter();
	}

	/**
	 * 清除树型列表的快速过滤条件缓存
	 */
	private void clearFastFilters() {
		// Acts only for tree lists of new-model entities. It turns the common search off and drops
		// the cached fuzzy filter, including the copy on a lookup show parameter.
		ITreeListView treeListView = ((ListView) this.getView()).getTreeListView();
		if (null != treeListView && isNewModel()) {
			this.getPageCache().put("bd_list_common_search", Boolean.FALSE.toString());
			this.getPageCache().removeBigObject("bd_list_common_search_filter");
			ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
			if (parameter.isLookUp()) {
				parameter.setCustomParam("bd_list_common_search", false);
				parameter.getCustomParams().remove("bd_list_common_search_filter");
				this.getView().cacheFormShowParameter();
			}
		}
	}

	/**
	 * 查找方式高级过滤处理
	 * 
	 * @param parameter
	 * @param selectedOrgIds
	 * @param filters
	 * @param isFuzzyQuery
	 */
	private void cacheLookUpCommonSearchFilter(ListShowParameter parameter, Set<Long> selectedOrgIds,
			List<QFilter> filters, boolean isFuzzyQuery) {
		// Lookup forms keep the common-search state on the show parameter rather than in the page
		// cache. When there is a fuzzy filter and organizations, the first list filter whose
		// property contains "bitindex" is moved into a custom parameter once; the
		// "bd_rm_default_success" mark stops that from happening again.
		parameter.setCustomParam("bd_list_common_search", isFuzzyQuery);
		if (!isFuzzyQuery || selectedOrgIds.isEmpty()) {
			// 清空缓存,
			parameter.getCustomParams().remove("bd_list_common_search_filter");
			this.getView().cacheFormShowParameter();
			return;
		}

		QFilter fuzzQueryFilter;
		if (CollectionUtils.isEmpty(selectedOrgIds)) {
			fuzzQueryFilter = new QFilter("id", "=", Long.valueOf(-1L));
		} else {
			fuzzQueryFilter = new BaseDataCommonService().getBaseDataFuzzQueryFilter(getEntityNumber(), filters,
					selectedOrgIds);
		}
		parameter.setCustomParam("bd_list_common_search_filter", fuzzQueryFilter.toSerializedString());
		ListFilterParameter filterParameter = parameter.getListFilterParameter();
		Object rmMark = parameter.getCustomParam("bd_rm_default_success");
		Iterator<QFilter> iterator = filterParameter.getQFilters().iterator();
		while (iterator.hasNext() && null == rmMark) {
			QFilter filter = iterator.next();
			if (null == filter) {
				continue;
			}
			String property = filter.getProperty();
			if (null != property && property.contains("bitindex")) {
				parameter.setCustomParam("bd_use_filter_default", filter.toSerializedString());
				parameter.setCustomParam("bd_rm_default_success", Boolean.TRUE);
				iterator.remove();
				break;
			}
		}
		this.getView().cacheFormShowParameter();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	/**
	 * Maps the list's bill form id to its entity type id through the form configuration.
	 */
	private String getEntityNumber() {
		String entity = ((AbstractListView) this.getView()).getBillFormId();
		entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		return entity;
	}

	/**
	 * 获取默认使用组织
	 * 
	 * @param allUseOrg
	 *            有权限且关联的使用组织
	 * @return 默认使用组织ID
	 */
	private String getDefaultUseOrg(Map<Long, String> allUseOrg) {
		// Returns null when there are no permitted organizations. Otherwise the login organization
		// wins when it is in the map; if not, the first key in map order is used. Example: with
		// the map 200, 300 and login organization 300 the result is "300"; with login organization
		// 400 it is "200".
		if (CollectionUtils.isEmpty(allUseOrg)) {
			return null;
		}

		long loginOrg = RequestContext.get().getOrgId();
		Set<Long> allOrgIds = allUseOrg.keySet();
		// 登录组织是否有权限且属于使用组织
		if (allOrgIds.contains(loginOrg)) {
			return String.valueOf(loginOrg);
		}
		return String.valueOf(allOrgIds.iterator().next());
	}

	/**
	 * 通用跳转
	 * 
	 * @param formId
	 * @param params
	 * @param closeCallBack
	 * @param showType
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
		// Shared helper for opening forms. It always adds the service app id to params.
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		params.put(SERVICE_APP_ID, this.getView().getFormShowParameter().getAppId());
		if (params != null) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}

	@Override
	public void registerListener(EventObject e) {
		// After every filter search, the tree root is refreshed.
		super.registerListener(e);
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		// 搜索后刷新树的根节点
		filterContainer.addAfterSearchClickListener(searchClickEvent -> refreshTreeRootNode());
	}

	/**
	 * 刷新树的根节点
	 */
	private void refreshTreeRootNode() {
		// Refreshes the tree root only for tree lists grouped by a parent base-data property that
		// asks for a refresh, then focuses the current node again when it can still be found.
		ITreeListView treeListView = ((ListView) this.getView()).getTreeListView();
		if (null == treeListView) {
			return;
		}
		ITreeModel treeModel = treeListView.getTreeModel();
		if (null == treeModel) {
			return;
		}

		GroupProp prop = treeModel.getGroupProp();
		if (null == prop) {
			return;
		}
		// 是否需要刷新树
		if (!prop.isNeedRefreshTree()) {
			return;
		}
		// 是否树型资料的上级属性
		if (!(prop instanceof ParentBasedataProp)) {
			return;
		}

		TreeNode root = treeModel.getRoot();
		treeModel.refreshNode(root.getId());
		treeListView.refreshTreeNode(root.getId(), false);

		// 重新定位当前节点
		Object currentId = treeModel.getCurrentNodeId();
		if (currentId == null) {
			return;
		}
		// Searches below the root with a depth argument of 20. A node that is not found leaves the
		// focus unchanged.
		TreeNode afterNode = root.getTreeNode(currentId.toString(), 20);
		// 定位节点
		focusNode(treeListView, afterNode);
	}

	/**
	 * 定位节点
	 */
	private void focusNode(ITreeListView treeListView, TreeNode node) {
		if (null == node || null == treeListView) {
			return;
		}
		// 清除树列表过滤条件
		ListCache listCache = new ListCache(this.getPageCache());
		// Clears the tree-list filter parameters in the list cache before focusing, so the focused
		// node is not filtered out.
		FilterParameter treeListFilterParameter = listCache.getTreeListFilterParameter();
		treeListFilterParameter.getQFilters().clear();
		listCache.setTreeListFilterParameter(treeListFilterParameter);
		// 展开节点，防止未完全展开
		TreeView treeView = treeListView.getTreeView();
		// The parent is expanded first so the node is visible when it is focused.
		if (null != treeView) {
			treeView.expand(node.getParentid());
			treeView.focusNode(node);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Passes the cached organization to any record form opened from the list, and also the
		// create organization when the list was opened with one.
		super.beforeShowBill(e);
		BillShowParameter param = e.getParameter();
		String useOrgID = this.getPageCache().get(PRO_CREATEORG);
		// 传入使用组织
		param.setCustomParam("useorgId", useOrgID);
		// 传入创建组织
		Object createOrgId = this.getView().getFormShowParameter().getCustomParam(CREATEORG);
		Optional.ofNullable(createOrgId)
				.ifPresent(orgId -> param.setCustomParam(CREATEORG, Long.valueOf(orgId.toString())));
	}

	/**
	 * 校验分配数据
	 * 
	 * @param ids
	 *            所选数据IDs
	 * @param type
	 *            操作标识
	 * @return
	 */
	private boolean checkAssignDatas(List<Long> ids, String type) {
		// Chooses a validator by operation type: assign and cancel assign each have a tree and a
		// plain version, assign query has one, and any other type passes. Without a cached
		// organization it shows a tip and fails. After validating, it records the validator's
		// control strategy for the forms opened next.
		String createOrg = this.getPageCache().get(PRO_CREATEORG);
		if (createOrg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择数据。", "BaseDataListPlugin_30", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		String entity = this.getEntityNumber();
		Long orgId = Long.valueOf(createOrg);

		AbstractBaseDataPreValidator validator;
		if (ASSIGN.equals(type)) {
			if (BaseDataCommonService.isTreeType(entity)) {
				validator = new TreeBaseDataAssignPreValidator(getView(), entity, ASSIGN, orgId);
			} else {
				validator = new BaseDataAssignPreValidator(getView(), entity, ASSIGN);
			}
		} else if (ASSIGN_CANCEL.equals(type)) {
			if (BaseDataCommonService.isTreeType(entity)) {
				validator = new TreeBaseDataCancelAssignPreValidator(getView(), entity, orgId, ASSIGN_CANCEL);
			} else {
				validator = new BaseDataCancelAssignPreValidator(getView(), entity, ASSIGN_CANCEL);
			}
		} else if (ASSIGN_SEARCH.equals(type)) {
			validator = new BaseDataAssignQueryPreValidator(getView(), entity, ASSIGN_SEARCH);
		} else {
			return true;
		}
		boolean success = validator.validateDataWithSpecificOpType(getAppId(), orgId, ids);
		assignQueryCtrlStrategy = validator.getAssignQueryCtrlStrategy();
		return success;

	}

	/**
	 * 管理权转让管控策略校验
	 * 
	 * @param selectRows
	 *            所选数据
	 */
	private boolean checkOrgPermChangeDatas(ListSelectedRowCollection selectRows) {
		// 获取创建组织
		long useOrgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
		// Ids are parsed from their string form, so any numeric key type is accepted.
		List<Long> ids = Arrays.stream(selectRows.getPrimaryKeyValues()).mapToLong(v -> Long.parseLong(v.toString()))
				.boxed().collect(Collectors.toList());
		// The management-transfer validator runs first, and the data rule is checked only if it
		// passes.
		if (!new BaseDataChangeOrgValidator(getView()).validate(ids, useOrgId)) {
			return false;
		}
		// 校验单据的数据规则
		String opMsg = ResManager.loadKDString("管理权转让", "BaseDataListPlugin_31", SYSTEM_TYPE, new Object[0]);
		return checkDataRule(useOrgId, getAppId(), ids.toArray(), "4730fc9f000000ac", opMsg);
	}

	/**
	 * 个性化修改管控数据校验
	 * 
	 * @param rows
	 * @return
	 */
	private boolean checkPersonalizedModifyDatas(ListSelectedRowCollection rows) {
		// Requires a cached organization, exactly one selected row, an organization other than the
		// row's creator, and the modify permission; each failure shows its own tip. A row deleted
		// since selection fails without a message.
		List<Long> ids = new ArrayList<>(rows.size());
		rows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));
		String orgId = this.getPageCache().get("createOrg");
		LocaleString orgPropertyName = this.getBizOrgName();
		if (orgId == null) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("请先选择%s", "BaseDataListPlugin_32", SYSTEM_TYPE, new Object[0]),
					orgPropertyName));
			return false;
		}
		if (ids.size() != 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只能选择一条数据进行操作。", "BaseDataListPlugin_33", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		// 查询选中数据的创建组织
		String selectFields = "id, ctrlstrategy, createorg";
		DynamicObjectCollection dyCol = QueryServiceHelper.query(this.getEntityNumber(), selectFields,
				new QFilter[] { new QFilter("id", "=", ids.get(0)) });
		if (dyCol.isEmpty()) {
			return false;
		}
		// The query returns the create organization as an id, which is compared as a string with
		// the cached id.
		String createOrgId = dyCol.get(0).getString(CREATEORG);
		if (null != orgId && orgId.equals(createOrgId)) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("当前业务组织是该数据的%s", "BaseDataListPlugin_34", SYSTEM_TYPE, new Object[0]),
					getCreateOrgName()));
			return false;
		}
		int checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
				Long.parseLong(orgId), this.getAppId(), this.getEntityNumber(), "4715a0df000000ac");
		if (checkPermission == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该用户没有修改权限。", "BaseDataListPlugin_35", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 关闭回调事件
	 *
	 * @param closedCallBackEvent
	 *            ClosedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Refreshes the list after the management-transfer, control-strategy-change or
		// individualization forms close; the strategy-change form also uses the
		// "permChangeCallBack" id. The large-task callback reads the background job's result.
		super.closedCallBack(closedCallBackEvent);
		String callBackId = closedCallBackEvent.getActionId();
		if ("permChangeCallBack".equals(callBackId) || "personalizeData".equals(callBackId)) {
			// 管理权转让重置, 包括个性化修改回调
			resetCommonSearchFilter();
			BillList billList = this.getControl(BILLLISTAP);
			billList.clearSelection();
			((IListView) getView()).refresh();
			if (!isNewModel()) {
				billList.refresh();
			}
		} else if (Objects.equals(callBackId, "individualze_large_task_back")) {
			// A missing result or missing task info closes this view.
			Object returnData = closedCallBackEvent.getReturnData();
			if (null == returnData) {
				this.getView().close();
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) returnData;
			Object taskInfo = result.get("taskinfo");
			if (kd.bos.orm.util.StringUtils.isEmpty(taskInfo)) {
				this.getView().close();
				return;
			}
			TaskInfo info = SerializationUtils.fromJsonString(taskInfo.toString(), TaskInfo.class);
			// An unfinished task leaves the page as it is.
			if (!info.isTaskEnd()) {
				return;
			}
			Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(info.getData(),
					Map.class);
			Object resStr = data.get("response");
			if (kd.bos.orm.util.StringUtils.isEmpty(resStr)) {
				return;
			}
			// The response is read from the task data's "response" entry; an empty entry does
			// nothing.
			BaseDataResponse response = JSON.parseObject(resStr.toString(), BaseDataResponse.class);
			String entityId = this.getEntityNumber();
			BillList billList = this.getControl(BILLLISTAP);
			// The rows selected now, not the ids sent to the job, decide how success is handled.
			ListSelectedRowCollection rows = billList.getSelectedRows();
			Set<Long> ids = new HashSet<>(rows.size());
			rows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));
			if (response.isSuccess()) {
				String createOrg = this.getView().getPageCache().get(PRO_CREATEORG);
				if (StringUtils.isNotEmpty(createOrg)) {
					this.individualizeSuccess(entityId, ids, createOrg);
				}
			} else {
				this.individualizeFail(ids, entityId, response);
			}
		}
	}

	/**
	 * 过滤F7之前事件
	 */
	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent event) {
		// 业务组织属性
		boolean isUseOrgIdPro = USEORG_FILEDNAME.equals(event.getFieldName());
		// Only the use-org field that points to the organization entity is handled; other F7s keep
		// their default filters.
		if (isUseOrgIdPro && ORG_ENTITY.equals(event.getRefEntityId())) {
			event.setRefEntityId(ORG_ENTITY);
			String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
			Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityType).getAllFields();
			// With no useorg field or no permission result, the filters stay as they are.
			OrgProp pro = (OrgProp) map.get(USEORG);
			if (pro == null) {
				return;
			}
			HasPermOrgResult perm = this.getPermOrg(this.getAppId(), this.getEntityNumber());
			if (perm == null) {
				return;
			}
			DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
			String view = "16";
			if (ctrlView != null) {
				view = ctrlView.getString("id");
				// The control view's tree type is set as the organization function on the field's
				// property.
				pro.setOrgFunc(ctrlView.getString(TREE_TYPE));
				event.getCustomParams().put(ORGVIEWSCHEMENUMBER, ctrlView.getString(NUMBER));
			}
			List<QFilter> filterList = getViewOrgF7Filters(entityType, Long.valueOf(view), perm);
			List<QFilter> eventFilters = event.getQfilters();
			if (null == eventFilters) {
				event.setQfilters(filterList);
			} else {
				eventFilters.addAll(filterList);
			}
			return;
		}
	}

	/**
	 * Returns an empty map when the permission service gives no result.
	 */
	private Map<Long, String> getAllUseOrg() {
		String appId = getAppId();
		String entityNumber = getEntityNumber();
		HasPermOrgResult result = getPermOrg(appId, entityNumber);
		if (result == null) {
			return Collections.emptyMap();
		}
		return getAllUseOrg(entityNumber, result);
	}

	/**
	 * Queried once per instance; later calls return the same result whatever arguments they pass.
	 */
	private HasPermOrgResult getPermOrg(String appId, String entity) {
		if (null == this.permOrg) {
			long userId = RequestContext.get().getCurrUserId();
			this.permOrg = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, QUERY_PERM);
		}
		return this.permOrg;
	}

	/**
	 * 获取所有可用的业务组织，并进行权限过滤
	 *
	 * @return Map对象，key：业务组织id，value：业务组织名称
	 */
	private Map<Long, String> getAllUseOrg(String entityType, HasPermOrgResult result) {
		// Lists the control-unit organizations enabled in the entity's control view (view id 16
		// when none is configured), limited to permitted organizations and any plugin extension
		// filter, in the configured sort order. Disabled or frozen organizations are moved after
		// all usable ones. Example: rows A (usable), B (frozen) and C (usable) give A, C, B.
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
		Long viewId = null == ctrlView ? 16L : ctrlView.getLong("id");
		// 增加组织过滤条件
		QFilter structureFilter = new QFilter("structure.view.id", "=", viewId);
		structureFilter.and(new QFilter(STRUCTURE_ISCTRLUNIT, "=", Boolean.TRUE));
		structureFilter.and("structure.viewenable", "=", Boolean.TRUE);
		List<QFilter> filters = new ArrayList<>(4);
		// 关联使用组织
		filters.add(QFilter.join("id", "structure.vieworg"));
		filters.add(structureFilter);
		// 过滤权限组织
		if (!result.hasAllOrgPerm()) {
			filters.add(new QFilter("id", "in", result.getHasPermOrgs()));
		}

		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
		if (baseDataCtrlPlugin != null) {
			QFilter extendOrgFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
			if (null != extendOrgFilter) {
				filters.add(extendOrgFilter);
			}
		}

		Map<Long, String> orgNameMap = new LinkedHashMap<>(16);
		Map<Long, String> orgNameDisableMap = new LinkedHashMap<>(16);

		// The sort schema may name an organization field, an organization-structure field, or
		// neither; formatSort resolves which.
		String orgSort = OrgUnitServiceHelper.getOrgSortSchema();
		String formatSort = formatSort(orgSort);

		String selectFields = FieldPropUtils
				.getSelectField(new String[] { "id", "name", "structure.isfreeze isfreeze", "enable" });
		try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), ORG_ENTITY, selectFields,
				filters.toArray(new QFilter[0]), formatSort)) {
			for (Row row : ds) {
				Long orgId = row.getLong("id");
				Boolean isFreeze = row.getBoolean("isfreeze");
				Boolean enable = row.getBoolean("enable");
				if (null == orgId) {
					continue;
				}
				// An organization is moved back when it is frozen in the view or disabled; null
				// flags count as usable.
				if (Boolean.TRUE.equals(isFreeze) || Boolean.FALSE.equals(enable)) {
					orgNameDisableMap.put(orgId, row.getString("name"));
				} else {
					orgNameMap.put(orgId, row.getString("name"));
				}
			}
		}
		if (!orgNameDisableMap.isEmpty()) {
			orgNameMap.putAll(orgNameDisableMap);
		}
		return orgNameMap;
	}

	/**
	 * Uses the name as it is when it is an organization property, adds the "structure." prefix
	 * when it is an organization-structure property, and uses "id" otherwise.
	 */
	private String formatSort(String orgSort) {
		// 判断是否是bos_org字段
		boolean isOrgProperty = BaseDataCommonService
				.isPropertyExists(BusinessDataServiceHelper.newDynamicObject(ORG_ENTITY), orgSort);

		String sort;
		if (isOrgProperty) {
			sort = orgSort;
		} else {
			boolean isStructureProperty = BaseDataCommonService
					.isPropertyExists(BusinessDataServiceHelper.newDynamicObject(ENTITYID_ORG_STRUCTURE), orgSort);
			sort = isStructureProperty ? "structure." + orgSort : "id";
		}
		return sort;
	}

	/**
	 * Resolves the app number from the show parameter to an app id. If that lookup throws, the
	 * entity's own app id is used; a blank app number gives null.
	 */
	private String getAppId() {
		MainEntityType met = EntityMetadataCache.getDataEntityType(getEntityNumber());
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appId = null;
		if (!StringUtils.isBlank(appNumber)) {
			try {
				appId = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception ex) {
				appId = met.getAppId();
			}
		}
		return appId;
	}

	/**
	 * Uses the createorg field's display name when the entity has that field, else a default
	 * caption.
	 */
	private String getCreateOrgName() {
		String entityID = this.getEntityNumber();
		IDataEntityProperty createorgPro = (IDataEntityProperty) EntityMetadataCache.getDataEntityType(entityID)
				.getProperties().get(CREATEORG);
		if (null != createorgPro) {
			return createorgPro.getDisplayName().getLocaleValue();
		}
		return ResManager.loadKDString("创建组织", "BaseDataListPlugin_36", SYSTEM_TYPE, new Object[0]);
	}

	/**
	 * 是否新元模式
	 * 
	 * @return
	 */
	private boolean isNewModel() {
		// The first call asks BaseDataCommonService; the answer is cached for this instance.
		if (null == this.newModel) {
			String entityNumber = this.getEntityNumber();
			newModel = BaseDataCommonService.isNewModel(entityNumber);
		}
		return newModel;
	}

	/**
	 * 执行生成个性化数据
	 * 
	 * @param entityId
	 * @param ids
	 *            主键ID
	 */
	private void executeIndividuation(String entityId, Set<Long> ids) {
		// Individualizes the given ids for the cached organization. Above the configured batch
		// size it dispatches a background job whose close callback reports back; otherwise it
		// calls the service directly and handles success or failure here. Example: with a batch
		// size of 500, 600 ids go to the job.
		String createOrg = this.getView().getPageCache().get(PRO_CREATEORG);
		if (StringUtils.isEmpty(createOrg)) {
			return;
		}
		Long createOrgId = Long.valueOf(createOrg);
		// Marks later control log entries as coming from the interface operation source.
		BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
		int batchSize = BaseDataCommon.getIndividualizeBatchSize();
		if (ids.size() > batchSize) {
			JobInfo jobInfo = getIndividualizeJobInfo(ids, createOrgId, getAppId(), entityId);
			JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
			jobFormInfo
					.setCaption(ResManager.getKDString("BaseDataListPlugin_64", SYSTEM_TYPE, new Object[0]));
			jobFormInfo.setCloseCallBack(new CloseCallBack(this, "individualze_large_task_back"));
			jobFormInfo.setClickClassName("kd.bos.form.plugin.bdctrl.task.BaseDataOpTaskClick");
			JobForm.dispatch(jobFormInfo, this.getView());
			return;
		}
		BaseDataResponse response = BaseDataServiceHelper.individualize(entityId, createOrgId, getAppId(), ids);
		if (response.isSuccess()) {
			this.individualizeSuccess(entityId, ids, createOrg);
		} else {
			this.individualizeFail(ids, entityId, response);
		}
	}

	private JobInfo getIndividualizeJobInfo(Set<Long> dataIds, Long useOrg, String appId, String entityId) {
		JobInfo jobInfo = new JobInfo();
		// 设置服务应用ID
		jobInfo.setAppId((String) this.getView().getFormShowParameter().getCustomParam(SERVICE_APP_ID));
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setName(ResManager.getKDString("BaseDataListPlugin_62", SYSTEM_TYPE, new Object[0]));
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setTaskClassname("kd.bos.bd.task.LargeIndividualizeTask");
		Map<String, Object> params = new HashMap<>(4);
		params.put("opOrgId", useOrg);
		params.put("appId", appId);
		params.put("entity",entityId);
		params.put("dataIds",dataIds);
		params.put("source", BDCtrlOperateSource.INTERFACE_OP.getValue());
		jobInfo.setParams(params);
		return jobInfo;
	}

	/**
	 * 执行生成个性化数据失败
	 * 
	 * @param ids
	 * @param entity
	 * @param response
	 */
	private void individualizeFail(Set<Long> ids, String entity, BaseDataResponse response) {
		// Each line of the error message is one failure. When exactly one of the ids still exists,
		// only the first line is shown as an error; otherwise every line goes into a message box.
		String errorMsg = response.getErrorMsg();
		if (StringUtils.isEmpty(errorMsg)) {
			return;
		}
		String[] errMsgArr = errorMsg.split("\n");
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
		if (1 == ORM.create().count(this.getClass().getName(), entity, filters)) {
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("执行个性化失败：%s", "BaseDataListPlugin_37", SYSTEM_TYPE, new Object[0]),
					errMsgArr[0]));
		} else {
			String msg = ResManager.loadKDString("执行个性化失败。", "BaseDataListPlugin_38", SYSTEM_TYPE, new Object[0]);
			this.getView().showMessage(msg, String.join(System.lineSeparator(), errMsgArr), MessageTypes.Default);
		}
	}

	/**
	 * 执行生成个性化数据成功
	 * 
	 * @param entityId
	 * @param ids
	 * @param createOrg
	 */
	private void individualizeSuccess(String entityId, Set<Long> ids, String createOrg) {
		// Several ids refresh the list without opening a form. A single id opens the new
		// individualized copy: the original's master id is looked up, then the record with the
		// same master and the cached organization as creator.
		if (ids.size() > 1) { // 大于1则刷新列表，个性化多条数据不会跳出单据
			this.individualizeRefresh(entityId, null,null);
			this.getView().showSuccessNotification(ResManager.loadKDString("生成个性化数据成功。",
					"BaseDataListPlugin_39", SYSTEM_TYPE, new Object[0]));
		} else {
			// 跳转到个性化单据，并传递个性化标识
			String mstIdProp = BaseDataServiceHelper.getMasterIdPropName(entityId);
			// 获取主档ID
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
			DynamicObject oldObj = QueryServiceHelper.queryOne(entityId, "id, " + mstIdProp, filters);
			Long masterId = AbstractBaseDataService.getLongPropertyFromDynamicObject(oldObj, mstIdProp);
			// A master id of 0 stops the flow with only a debug log entry.
			if (masterId == 0) {
				LOGGER.debug("查询原创数据masterid失败");
				return;
			}
			QFilter createOrgFilter = new QFilter(CREATEORG, "=", Long.valueOf(createOrg));
			QFilter masterIdFilter = new QFilter(mstIdProp, "=", masterId);
			DynamicObject obj = QueryServiceHelper.queryOne(entityId, "id, " + CTRLSTRATEGY_FILEDNAME,
					new QFilter[] { createOrgFilter, masterIdFilter });
			if (obj == null) {
				LOGGER.debug("查询个性化数据失败");
				return;
			}
			// Refreshes first, so a tree list can focus the new copy before the form opens.
			this.individualizeRefresh(entityId, obj.getString("id"),oldObj.getString("id"));
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			baseShowParameter.setFormId(entityId);
			baseShowParameter.setPkId(obj.get("id"));
			baseShowParameter.setStatus(OperationStatus.EDIT);
			// 设置个性化标识(影响按钮权限)
			baseShowParameter.setCustomParam("isPersonalizeData", Boolean.TRUE);
			baseShowParameter.setCustomParam(IS_PERSONALIZED_MODIFY, Boolean.TRUE);
			baseShowParameter.setCustomParam(CTRLSTRATEGY_FILEDNAME, obj.getString(CTRLSTRATEGY_FILEDNAME));
			ShowType viewShowType = FormMetadataCache.getFormConfig(entityId).getViewShowType();
			baseShowParameter.getOpenStyle().setShowType(viewShowType);
			this.getView().showForm(baseShowParameter);
		}
	}

	private void individualizeRefresh(String entityId, String  individualizeId,String originalId) {
		// Plain lists clear the selection, rebuild the common-search filter and refresh. Tree
		// lists refresh from the root and focus a node again.
		if (!BaseDataCommonService.isTreeType(entityId)) {
			BillList billList = this.getControl(BILLLISTAP);
			billList.clearSelection();
			this.resetCommonSearchFilter();
			billList.refresh();
			return;
		}
		ITreeListView treeListView = ((ListView) this.getView()).getTreeListView();
		if (null == treeListView) {
			return;
		}
		TreeView treeView = treeListView.getTreeView();
		ITreeModel treeModel = treeListView.getTreeModel();
		if (null == treeModel || null == treeView) {
			return;
		}
		TreeNode root = treeModel.getRoot();
		if (null == root) {
			return;
		}
		Object currentId = treeModel.getCurrentNodeId();
		treeModel.refreshNode(root.getId());
		treeView.updateNode(root);
		// 重新定位到当前节点
		TreeNode focusNode = root;
		if (StringUtils.isNotBlank(individualizeId)) {
			TreeNode node = null;
			// When the focused node was the original record, focus moves to the new copy.
			// Otherwise focus stays on the current node when it is found, and falls back to the
			// root.
			if (null != originalId && originalId.equals(currentId)){
				node = root.getTreeNode(individualizeId);
			}else if (currentId != null ) {
				node = root.getTreeNode(currentId.toString());
			}
			if (null != node) {focusNode = node;}
		}else if (currentId != null) {
			TreeNode node = root.getTreeNode(currentId.toString());
			if (null != node) {focusNode = node;}
		}
		focusNode(treeListView, focusNode);
		this.resetCommonSearchFilter();
		// Fires a node click on the focused node so the list loads its rows.
		treeView.treeNodeClick(focusNode.getParentid(), focusNode.getId());
	}

	/**
	 * 业务组织禁用或在控制视图中封存时，不支持新增或复制。
	 * 
	 * @param orgId
	 * @param itemKey
	 * @return
	 */
	private boolean checkAvailableOpWithOrgDisable(Long orgId, String itemKey) {
		// Returns false only for new or copy, and only when the organization is disabled or is
		// frozen in the entity's control view (view 16 when none is configured). A missing
		// organization or a missing structure row counts as available.
		List<String> unavailableOpKeys = Arrays.asList(TBL_NEW, TBL_COPY);
		if (!unavailableOpKeys.contains(itemKey)) {
			return true;
		}
		DynamicObject org = QueryServiceHelper.queryOne(ORG_ENTITY, "enable", new QFilter[] { new QFilter("id", "=", orgId) });
		if (Objects.isNull(org)) {
			return true;
		}
		if (!org.getBoolean("enable")) {
			return false;
		}
		String entityId = ((AbstractListView) this.getView()).getEntityTypeId();
		long viewId = 16;
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
		if (Objects.nonNull(ctrlView)) {
			viewId = ctrlView.getLong("id");
		}
		String selectFields = "isfreeze";
		QFilter filter = new QFilter(ORG_ID, "=", orgId);
		filter.and(VIEWID, "=", viewId);
		DynamicObject orgStructure = QueryServiceHelper.queryOne(ENTITYID_ORG_STRUCTURE, selectFields,
				new QFilter[] { filter });
		if (Objects.isNull(orgStructure)) {
			return true;
		}
		// 组织在控制视图中封存时不可用
		boolean isFreeze = orgStructure.getBoolean("isfreeze");
		return !isFreeze;
	}

	private void showAutoAssignMangeForm() {
		// Opens the auto-assign list in a new main tab, titled with the entity name. Its page id
		// joins "bd_autoassign", the entity and, when there is one, the main view's page id.
		String entityID = this.getEntityNumber();
		MainEntityType met = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
		String title = met.getDisplayName().getLocaleValue();
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("bd_autoassign");
		parameter.setCustomParam(ENTITYNUMBER, entityID);
		parameter.setCustomParam(APP_ID, getAppId());
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setCustomParam(SERVICE_APP_ID, this.getView().getFormShowParameter().getAppId());

		parameter.setCaption(
				String.format(ResManager.loadKDString("自动分配管理(%s)", "BaseDataListPlugin_40", SYSTEM_TYPE, new Object[0]),
						title));
		String pageId = null != this.getView().getMainView()
				? "bd_autoassign" + entityID + this.getView().getMainView().getPageId()
				: "bd_autoassign" + entityID;
		parameter.setPageId(pageId);
		this.getView().showForm(parameter);
	}

	/**
	 * 校验参照组织，是否为空
	 * 
	 * @param itemKey
	 * @return
	 */
	private boolean checkBizOrgEmpty(String itemKey) {
		// Returns true, after a tip naming the business-organization caption, when the key needs
		// an organization and none is cached. Other keys return false.
		Set<String> itemKeys = new HashSet<>(Arrays.asList(TBLASSIGN_SEARCH, TBLUNASSIGN_SEARCH, BTN_BD_UN_ASSIGN,
				TBLASSIGN_SEARCHORG, TBLASSIGN, ORGPERMCHANGE, BAR_INDIVIDUATION, BAR_INDIVIDUATION_SINGLE,
				OPERATE_AUTO_ASSIGN, TBL_CLEARCACHE, TBL_LOWERDATA_SEARCH));
		// 使用组织为空，且操作包含操作权限，提示请维护使用组织，并退出。
		if (!itemKeys.contains(itemKey)) {
			return false;
		}
		String useOrg = this.getPageCache().get(PRO_CREATEORG);
		if (StringUtils.isEmpty(useOrg)) {
			String bizOrgName = this.getBizOrgName().getLocaleValue();
			String msg = ResManager.loadKDString("%s为空，请联系管理员授权或检查有权组织是否为管控单元。",
					"BaseDataListPlugin_41", SYSTEM_TYPE, new Object[0]);
			this.getView().showTipNotification(String.format(msg, bizOrgName));
			return true;
		}
		return false;
	}
}
