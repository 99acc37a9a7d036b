/*
 * Lists which base-data records the current managing org has assigned to other business units, and
 * lets the user cancel selected assignments. On page creation it loads the control view's org
 * tree, keeps only control-unit nodes, caches that list as a big object and feeds children to the
 * tree on demand; it can also preload rows for data ids passed in as custom parameters. The query
 * button and the search box rebuild the entry grid from the checked tree nodes, either by SQL over
 * the entity's use-registration table or, for new-model entities, through AssignQueryService.
 * Cancelling validates, calls the base-data service, reports results and drops the cancelled rows.
 * Search fields, the last query result (keyed by data id plus use-org id) and org names are kept
 * in the page cache between events.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.bdctrl.helper.BaseDataAssignServiceHelper;
import kd.bos.form.plugin.bdctrl.validator.BaseDataCancelAssignPreValidator;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Handles tree lazy-load, tree check, search-enter and grid-bind events; the class has only static
 * constants, so every value shared between events goes through the page cache.
 */
public class AssignQueryPluginNew extends AbstractListPlugin
		implements TreeNodeQueryListener, SearchEnterListener, EntryGridBindDataListener, TreeNodeCheckListener {

	public static final String TREEVIEW = "treeviewap";
	public static final String BASEDATAUSEREGSUFFIX = "UseReg";
	public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
	public static final String BASEDATAEXCSUFFIX = "Exc";
	public static final String BASEDATAUSERANGESUFFIX = "_U";
	/**
	 * Custom-parameter keys for a JSON list of data ids and a JSON list of use-org ids;
	 * afterCreateNewData preloads rows only when both are non-empty.
	 */
	private static final String ASIGNEDDATAS = "asignedDatas";
	private static final String ASIGNEDORGS = "asignedOrgs";
	/**
	 * Page-cache key of the JSON map written by queryDB and read back and trimmed by cancelAssign.
	 */
	private static final String CURRENTQUERYRES = "currentQueryResult";
	private static final String ORGNAME = "orgname";
	private static final String NAME = "name";
	private static final String KEY_FULL_NAME = "fullname";
	/**
	 * Stored with the page id as prefix, so the cache key differs per page.
	 */
	private static final String ISTREETYPEBASEDATA = "isTreeTypeBaseData";
	public static final String UNASSIGN_PERM = "80513209000000ac";
	public static final String ENTITY_NUMBER = "entityNumber";
	public static final String FILEDLIST = "filedList";
	public static final String SEARCHFILED = "searchfiled";
	public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
	public static final String ENTRYENTITY = "entryentity";
	public static final String NUMBER = "number";
	public static final String DATAID = "dataid";
	public static final String USEORGID = "useorgid";
	public static final String MASTERID = "masterid";
	public static final String ORGID = "org.id";
	public static final String INNER_JOIN = " INNER JOIN ";
	private static final Log log = LogFactory.getLog(AssignQueryPluginNew.class);
	/**
	 * Big-object cache key of the flat JSON list of control-unit tree nodes built by getAllOrg;
	 * queryTreeNodeChildren and treeNodeCheck return early when it is absent.
	 */
	private static final String ALLORGLIST_KEY = "allOrgListKey";

	/**
	 * Adds the lazy-load listener to the tree, click listeners for the query and cancel buttons,
	 * and the enter listener for the search box.
	 */
	@Override
	public void initialize() {
		super.initialize();
		TreeView tvLeft = this.getControl(TREEVIEW);
		tvLeft.addTreeNodeQueryListener(this);

		this.addClickListeners("btn_query", "btn_assign_cancel");
		Search search = this.getControl("searchap");
		search.addEnterListener(this);

	}

	/**
	 * Adds the grid-bind listener and the tree check listener used by treeNodeCheck.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView tvLeft = this.getControl(TREEVIEW);
		EntryGrid billList = this.getControl(ENTRYENTITY);
		billList.addDataBindListener(this);
		tvLeft.addTreeNodeCheckListener(this);

	}

	/**
	 * 获取全部含直接管控和间接管控类型的业务单元
	 * 
	 * @param ctrlView
	 * @return
	 */
	private List<TreeNode> getAllOrg(DynamicObject ctrlView) {
		// The tree is requested with hidden parents filled in and with disabled and frozen orgs
		// included; after that, every node whose id is not a control unit of this view is filtered
		// out, giving a flat list of kept nodes whose children lists hold only control units.
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber(String.valueOf(ctrlView.get(NUMBER)));
		param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
		param.setIncludeDisable(true);
		param.setIncludeFreeze(true);
		final TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		final List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);
		// With no root node the list is empty, so afterCreateNewData caches nothing and the tree
		// gets no children.
		if (null == rootNode) {
			return Collections.emptyList();
		}
		final SqlBuilder builder = new SqlBuilder();
		builder.append("select forgid from t_org_structure where fisctrlunit = '1' and fviewid = ?;",
				ctrlView.getPkValue());

		// Ids are read as strings so they can be compared directly with TreeNode.getId().
		final Set<String> allCtrlUintOrgIds = DB.query(DBRoute.basedata, builder, rs -> {
			final Set<String> result = new HashSet<>(16);
			while (rs.next()) {
				result.add(rs.getString("forgid"));
			}
			return result;
		});

		List<TreeNode> nodeList = new ArrayList<>(allChildOrgNodeList.size());
		// 把父节点设置为children的父节点
		List<TreeNode> rootNodeChildList = new ArrayList<>(allChildOrgNodeList.size());
		// The root is listed only when it is itself a control unit; rootNodeChildList becomes its
		// children list, so nodes added to that list later show up under the root.
		if (allCtrlUintOrgIds.contains(rootNode.getId())) {
			rootNode.setChildren(rootNodeChildList);
			nodeList.add(rootNode);
		}
		if (CollectionUtils.isEmpty(allChildOrgNodeList)) {
			return nodeList;
		}
		List<TreeNode> cuOrgChildNodeList = new ArrayList<>(allChildOrgNodeList.size());
		// First-level pass: each kept node has its children cut down to control units (or set to
		// null when none remain) before getChildNode walks them.
		for (TreeNode node : allChildOrgNodeList) {
			if (!allCtrlUintOrgIds.contains(node.getId())) {
				continue;
			}
			List<TreeNode> children = node.getChildren();
			if (!CollectionUtils.isEmpty(children)) {
				List<TreeNode> tempChildOrgList = new ArrayList<>(children.size());
				for (TreeNode childrenNode : children) {
					if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
						tempChildOrgList.add(childrenNode);
					}
				}
				if (!tempChildOrgList.isEmpty()) {
					node.setChildren(tempChildOrgList);
				} else {
					node.setChildren(null);
				}
			}
			// A node whose id equals the root id is the root returned again with children; its
			// children replace the root's list and it is not added a second time. Any other kept
			// node goes into nodeList.
			boolean collect = true;
			if (node.getParentid().equals(rootNode.getId())) {
				rootNodeChildList.add(node);
			} else if (Objects.equals(node.getId(), rootNode.getId()) && !CollectionUtils.isEmpty(node.getChildren())) {
				// 把子节点设置为root节点的children
				rootNodeChildList = node.getChildren();
				rootNode.setChildren(rootNodeChildList);
				// 去掉重复的父节点
				collect = false;
			}
			if (collect) {
				nodeList.add(node);
			}
			cuOrgChildNodeList.add(node);
		}
		getChildNode(cuOrgChildNodeList, nodeList, allCtrlUintOrgIds);
		return nodeList;

	}

	/**
	 * Walks the tree depth-first, appending every control-unit child to allOrgs and trimming each
	 * node's children to control units. The recursion uses the list read before trimming, so below
	 * the first level it still descends through non-control-unit children and appends control
	 * units found under them.
	 */
	private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allOrgs, Set<String> allCtrlUintOrgIds) {
		List<TreeNode> childNodes;
		for (TreeNode node : orgChildrenTreeData) {
			childNodes = node.getChildren();
			if (CollectionUtils.isEmpty(childNodes)) {
				continue;
			}
			List<TreeNode> tempChildOrgs = new ArrayList<>(childNodes.size());
			for (TreeNode childrenNode : childNodes) {
				if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
					allOrgs.add(childrenNode);
					tempChildOrgs.add(childrenNode);
				}
			}
			if (tempChildOrgs.size() > 0) {
				node.setChildren(tempChildOrgs);
			} else {
				node.setChildren(null);
			}
			getChildNode(childNodes, allOrgs, allCtrlUintOrgIds);
		}
	}

	/**
	 * 分配查询页面，点击查询按钮，更新分配组织信息
	 * <p>
	 * 分配取消 取消分配
	 *
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		// The query button reuses the search fields and values that search() stored as JSON,
		// falling back to empty lists so refresh runs without a text filter.
		super.click(evt);
		Control control = (Control) evt.getSource();
		if (control.getKey().equals("btn_query")) {
			String filedlistStr = this.getPageCache().get(FILEDLIST);
			String filedValueStr = this.getPageCache().get(SEARCHFILED);
			List<String> filedList = null;
			List<String> filedValueList = null;
			if (StringUtils.isNotBlank(filedlistStr)) {
				filedList = (List<String>) SerializationUtils.fromJsonString(filedlistStr, List.class);
			} else {
				filedList = new ArrayList<>(1);
			}
			if (StringUtils.isNotBlank(filedValueStr)) {
				filedValueList = (List<String>) SerializationUtils.fromJsonString(filedValueStr, List.class);
			} else {
				filedValueList = new ArrayList<>(1);
			}
			refresh(filedList, filedValueList);

		} else if (control.getKey().equals("btn_assign_cancel")) {
			String entity = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
			// Under cross-tenant master-data control the cancel is refused here with a tip, before
			// any log source is set or service is called.
			if (CtsyDBUtils.ctsyBaseDataUseOnly(entity)) {
				getView().showTipNotification(ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。",
						"AssignQueryPluginNew_19", BOS_BD_FORMPLUGIN, new Object[0]));
				return;
			}
			BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
			if (BaseDataCommonService.isNewModel(entity)) {
				cancelAssignOnNewModel(entity);
			} else {
				cancelAssign();
			}

		}
	}

	/**
	 * Old-model cancel: selected rows are validated, cancelled through the service, and then
	 * removed from both the cached query map and the grid, unless nothing succeeded.
	 */
	private void cancelAssign() {
		Set<Long> dataIds = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		List<String> selectedKey = new ArrayList<>(10);
		// selectedKey entries use the same dataId+useOrgId concatenation as the keys in queryDB,
		// e.g. data 1001 and org 25 give "100125", so they can be removed from the cached map
		// directly.
		fillData(dataIds, orgIds, selectedKey);
		String entity = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		// 在取消分配之前，需要校验是否支持取消分配以及数据是否有关联单据
		BaseDataCancelAssignPreValidator validate = new BaseDataCancelAssignPreValidator(getView(), entity, null);
		long useOrgId = Long.parseLong(getView().getFormShowParameter().getCustomParam("useOrgId").toString());
		if (!validate.preValidate(entity, useOrgId, dataIds, orgIds)) {
			return;
		}
		// 取消分配
		String appId = this.getView().getFormShowParameter().getAppId();
		List<CancelAssignResult> results;
		if (StringUtils.isBlank(appId)) {
			results = BaseDataServiceHelper.cancelAssign(entity, dataIds, orgIds);
		} else {
			results = BaseDataServiceHelper.cancelAssign(entity, appId, useOrgId, dataIds, orgIds);
		}
		// 检测取消分配的结果，是否存在全部取消分配失败的情况
		boolean allFail = true;
		List<String> failedKey = new ArrayList<>();
		for (CancelAssignResult result : results) {
			boolean isSuccess = result.isSuccess();
			if (isSuccess) {
				allFail = false;
			} else {
				List<Long> failOrgIds = result.getOrgIds();
				Long failDataId = result.getDataId();
				for (Long failOrgId : failOrgIds) {
					// Failed pairs get the same concatenated key so they can be subtracted from
					// the selection before the cache is trimmed.
					failedKey.add(failDataId + String.valueOf(failOrgId));
				}
			}
		}
		// 去掉取消分配成功的记录
		results.removeIf(CancelAssignResult::isSuccess);
		if (results.isEmpty()) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("操作成功。", "AssignQueryPluginNew_17", BOS_BD_FORMPLUGIN, new Object[0]));
		} else {
			showCancelErrorNotice(results);
		}
		// 如果全部都取消分配失败，那么不操作单据体
		if (allFail) {
			return;
		}

		// 取消分配成功后，重新更新单据体数据
		this.getModel().deleteEntryData(ENTRYENTITY);
		// 取出已有的分配记录，将已经成功取消分配的记录删除
		String currentQueryStr = this.getPageCache().get(CURRENTQUERYRES);
		// The cached map is the full unfiltered queryDB result, and makeBillList below receives
		// null search lists, so every remaining cached record is shown again.
		Map<String, Map<String, String>> currentQueryRes = SerializationUtils.fromJsonString(currentQueryStr,
				Map.class);
		// 获取已有的组织名称映射信息
		String orgNameStr = this.getPageCache().get(ORGNAME);
		Map<String, String> orgNameMap = SerializationUtils.fromJsonString(orgNameStr, Map.class);
		// 删除取消分配成功的记录
		selectedKey.removeAll(failedKey);
		selectedKey.forEach(currentQueryRes::remove);
		// 重新写回缓存
		String jsonString = SerializationUtils.toJsonString(currentQueryRes);
		this.getPageCache().put(CURRENTQUERYRES, jsonString);
		// 根据基础资料主键获取对应的名称与编号映射
		Map<String, String[]> nameNumberMap = getBdNameNumberMap(entity, currentQueryRes);
		makeBillList(currentQueryRes, orgNameMap, nameNumberMap, null, null);
	}

	/**
	 * One failed result is shown as a plain error notification; several are joined one per
	 * CRLF-separated line inside a message box.
	 */
	private void showCancelErrorNotice(List<CancelAssignResult> results) {
		// 如果结果只有一条，直接提示该条错误信息
		if (results.size() == 1) {
			this.getView().showErrorNotification(results.get(0).getErrorMsg());
		} else {
			// 如果有多条，拼接错误信息提示
			StringBuilder errorMsgSbd = new StringBuilder();
			results.forEach(result -> errorMsgSbd.append(result.getErrorMsg()).append("\r\n"));
			this.getView().showMessage(
					ResManager.loadKDString("取消分配失败。", "AssignQueryPluginNew_16", BOS_BD_FORMPLUGIN, new Object[0]),
					errorMsgSbd.toString(), MessageTypes.Default);
		}
	}

	/**
	 * Selected row indexes address the grid's data entities directly. The key is built by string
	 * concatenation, so a null id turns into the text "null", while the id sets skip null values.
	 */
	private void fillData(Set<Long> dataIds, Set<Long> orgIds, List<String> selectedKey) {
		EntryGrid billList = this.getControl(ENTRYENTITY);
		DynamicObject[] objs = billList.getEntryData().getDataEntitys();
		int[] col = billList.getSelectRows();
		for (int i : col) {
			Object dataid = objs[i].get(DATAID);
			Object orgId = objs[i].get(USEORGID);
			selectedKey.add(dataid + String.valueOf(orgId));
			if (dataid != null) {
				dataIds.add(Long.valueOf(dataid.toString()));
			}
			if (orgId != null) {
				orgIds.add(Long.valueOf(orgId.toString()));
			}
		}
	}

	/**
	 * 重写此方法，增加成员组织树，增加基础资料数据查询显示与分配信息的查询
	 *
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// When the entity has no control view nothing else is set up: no org list is cached, the
		// headers keep their defaults and the tree stays empty.
		Map<String, Object> treeParams = new HashMap<>();
		// 调整选中节点为当前组织
		treeParams.put("cpn", Boolean.FALSE);
		getView().updateControlMetadata(TREEVIEW, treeParams);

		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		final DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
		if (null == ctrlView) {
			return;
		}
		List<TreeNode> orgList = getAllOrg(ctrlView);

		if (!CollectionUtils.isEmpty(orgList)) {
			// The org list is cached only when non-empty; later tree events treat a missing entry
			// as no tree.
			getView().getPageCache().putBigObject(ALLORGLIST_KEY, SerializationUtils.toJsonString(orgList));
		}
		boolean isTreeType = BaseDataCommonService.isTreeType(entityNumber);
		if (isTreeType) {
			this.getPageCache().put(this.getView().getPageId() + ISTREETYPEBASEDATA, "1");
		}
		resetHeaderDisplayName(entityNumber, isTreeType);
		//查询一级业务管控组织
		initCUAssignTree((Long) ctrlView.getPkValue());

		// 筛选已分配给当前组织的数据 - 段
		String asignDatasStr = (String) this.getView().getFormShowParameter().getCustomParam(ASIGNEDDATAS);
		String useOrgIdsStrs = (String) this.getView().getFormShowParameter().getCustomParam(ASIGNEDORGS);
		// Both parameters must be present; data ids come back as a raw List and org ids as a Set
		// of Long, and are passed on to the per-data query.
		if (!StringUtils.isEmpty(asignDatasStr) && !StringUtils.isEmpty(useOrgIdsStrs)) {
			List<Long> asignDataIds = SerializationUtils.fromJsonString(asignDatasStr, List.class);
			Set<Long> useOrgIds = new HashSet<>(SerializationUtils.fromJsonStringToList(useOrgIdsStrs, Long.class));
			queryBillListByMerialIds(asignDataIds, useOrgIds);
		}

	}

	/**
	 * Sets grid column captions from the entity's own property display names. For tree-type
	 * entities that have a fullname property, its caption goes on the name column and the method
	 * stops there; otherwise the name property's caption is used, or a localized default when the
	 * entity has no name property.
	 */
	private void resetHeaderDisplayName(String entity, boolean isTreeType) {
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		if (null == entryGrid || null == dt) {
			return;
		}
		DynamicProperty numberPro = dt.getProperty(NUMBER);
		if (null != numberPro) {
			entryGrid.setColumnProperty(NUMBER, "header", numberPro.getDisplayName());
		}
		DynamicProperty fullNamePro = dt.getProperty(KEY_FULL_NAME);
		if (null != fullNamePro && isTreeType) {
			entryGrid.setColumnProperty(NAME, "header", fullNamePro.getDisplayName());
			return;
		}
		DynamicProperty namePro = dt.getProperty(NAME);
		LocaleString name = null != namePro ? namePro.getDisplayName()
				: new LocaleString(
						ResManager.loadKDString("名称", "AssignQueryPluginNew_11", BOS_BD_FORMPLUGIN, new Object[0]));
		entryGrid.setColumnProperty(NAME, "header", name);

	}

	/**
	 * Serves child nodes from the cached flat list instead of asking the org service. For node id
	 * "0" it adds every cached node whose parentid is "0"; for any other id it adds the
	 * already-trimmed children of the first cached node with that id.
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		final String allOrgStr = this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
		if (null == allOrgStr) {
			return;
		}
		String currentNodeId = treeNodeEvent.getNodeId().toString();
		TreeView tvLeft = this.getControl(TREEVIEW);
		List<TreeNode> allNodeList = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
		if ("0".equals(currentNodeId)) {
			for (final TreeNode node : allNodeList) {
				if (Objects.equals(node.getParentid(), currentNodeId)) {
					tvLeft.addNode(node);
				}
			}
			return;
		}
		for (TreeNode node : allNodeList) {
			String nodeId = node.getId();
			if (currentNodeId.equals(nodeId)) {
				tvLeft.addNodes(node.getChildren());
				break;
			}
		}
	}

	/**
	 * Clears the tree and shows the view's root. A missing root throws a business exception, which
	 * aborts afterCreateNewData before any preload runs. The root's children are then requested
	 * right away so the first level shows without a click.
	 */
	private void initCUAssignTree(Long orgViewId) {
		TreeView tvLeft = this.getControl(TREEVIEW);
		tvLeft.deleteAllNodes();
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(orgViewId);
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		if (rootNode == null) {
			throw new KDBizException(
					ResManager.loadKDString("查询业务单元根组织失败", "AssignQueryPluginNew_12", "bos-org-formplugin"));
		}
		tvLeft.addNode(rootNode);
		tvLeft.queryTreeNodeChildren("", rootNode.getId());
	}

	/**
	 * 点击查询，根据组织id和数据id，获取数据，初始化组织列表。
	 */
	private void refresh(List<String> filedList, List<String> filedValueList) {
		// New-model entities use only the first search value, and any exception there is only
		// logged, so the grid keeps whatever it showed before.
		String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		//是否是新模式
		if (BaseDataCommonService.isNewModel(entity)) {
			try {
				String filedValue = CollectionUtils.isEmpty(filedValueList)?null : filedValueList.get(0);
				refreshOnNewModel(filedList, filedValue);
			} catch (final Exception e) {
				log.error("按组织位图查询异常", e);
			}
			return;
		}
		// Old model: build SQL for the checked orgs, run it (this also caches the result and
		// collects org ids), then resolve names for data and orgs and fill the grid with the text
		// filter applied.
		SqlBuilder sqlBuilder = makeSQLBySearchText(entity);
		Set<Long> oidSet = new HashSet<>();
		Map<String, Map<String, String>> result = queryDB(sqlBuilder, entity, oidSet);
		Map<String, String[]> nameNumberMap = getBdNameNumberMap(entity, result);
		Map<String, String> orgNameMap = getOrgNameByOrgId(oidSet);
		makeBillList(result, orgNameMap, nameNumberMap, filedList, filedValueList);
	}

	/**
	 * 根据所有基础资料主键查询出对应的名称和编号
	 *
	 * @param entity 基础资料标识
	 * @param result 基础资料主键集合
	 * @return 基础资料名称与编号映射
	 */
	private Map<String, String[]> getBdNameNumberMap(String entity, Map<String, Map<String, String>> result) {
		// Returns data id to {name, number}. Every data id in the result gets an entry, so
		// makeBillList can index the array without a null check.
		Map<String, String[]> nameNumberMap = new HashMap<>(16);
		if (CollectionUtils.isEmpty(result)) {
			return nameNumberMap;
		}

		Set<Long> dataIds = new HashSet<>(10000);
		for (Map<String, String> value : result.values()) {
			dataIds.add(Long.valueOf(value.get(DATAID)));
		}
		//是否是物料信息
		final boolean isMaterialInfo = BaseDataCommonService.isOtherMasterIdType(entity);
		//是否是树表形态（需要将全名返回）
		final boolean isTreeType = BaseDataCommonService.isTreeType(entity);
		// Master-id-type entities read number and name through masterid and alias them back to
		// number and name; tree types alias fullname to name. The getString calls below rely on
		// these aliases.
		String numberPro = isMaterialInfo ? "masterid.number number" : NUMBER;
		String namePro = isMaterialInfo ? "masterid.name name" : (isTreeType ? "fullname name" : NAME);
		List<String> fields = new ArrayList<>(Arrays.asList("id", numberPro, namePro));
		QFilter[] filters = {new QFilter("id", "in", dataIds)};
		DynamicObjectCollection collection = QueryServiceHelper.query(entity, String.join(",", fields), filters);

		for (DynamicObject dynamicObject : collection) {
			String dataId = dynamicObject.getString("id");
			nameNumberMap.put(dataId, new String[]{dynamicObject.getString(NAME), dynamicObject.getString(NUMBER)});
			dataIds.remove(Long.valueOf(dataId));
		}
		// Ids the query did not return get empty strings, e.g. a result with ids {5,6} where only
		// 5 comes back gives 6 -> {"", ""}.
		dataIds.forEach(id -> {
			String[] ss = nameNumberMap.put(id.toString(), new String[]{"", ""});
		});
		return nameNumberMap;
	}

	/**
	 * A cleared search resets both cache entries and refreshes without a filter. Otherwise only
	 * the first search-field group is used, and its field names and values are cached for later
	 * query-button clicks.
	 */
	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
		if (searchFields == null) {
			this.getPageCache().put(FILEDLIST, null);
			this.getPageCache().put(SEARCHFILED, null);
			List<String> filedList = new ArrayList<>(1);
			List<String> filedValueList = new ArrayList<>(1);
			refresh(filedList, filedValueList);
		} else {
			List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
			List<String> text = (List<String>) searchFields.get(0).get("value");
			String filelistStr = SerializationUtils.toJsonString(filedList);
			String textStr = SerializationUtils.toJsonString(text);
			this.getPageCache().put(FILEDLIST, filelistStr);
			this.getPageCache().put(SEARCHFILED, textStr);
			refresh(filedList, text);
		}

	}

	/**
	 * 根据选中的组织生成分配记录查询语句
	 *
	 * @param entity
	 * @return SqlBuilder
	 */
	private SqlBuilder makeSQLBySearchText(String entity) {
		// Reads from the entity table alias plus "UseReg" and keeps rows whose use org is one of
		// the checked tree nodes and whose assigning org is the page's useOrgId.
		final IDataEntityType dataEntityType = ORM.create().getDataEntityType(entity);
		final String dataTableName = dataEntityType.getAlias();

		String useOrgId = this.getView().getFormShowParameter().getCustomParam("useOrgId").toString();
		String dataTableUseName = dataTableName + BASEDATAUSEREGSUFFIX;
		final TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
		List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
		List<Object> params = new ArrayList<>(orgIDs.size());
		for (String id : orgIDs) {
			params.add(Long.valueOf(id));
		}
		// With nothing checked, 0L is put in the parameter list so the IN clause still has one
		// value.
		if (orgIDs.isEmpty()) {
			params.add(0L);
		}
		SqlBuilder sbd = new SqlBuilder();
		sbd.append("select  mu.fdataid fdataid, mu.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid  ");
		sbd.append("   from ").append(dataTableUseName).append(" mu where ");
		sbd.appendIn("mu.fuseorgid", params);
		sbd.append(" and mu.fassignorgid = ").append(useOrgId);
		return sbd;

	}

	/**
	 * 执行查询，返回分配记录并写入缓存
	 *
	 * @param sql
	 * @param entity
	 * @param oidSet 收集涉及的组织id
	 * @return 分配记录
	 */
	private Map<String, Map<String, String>> queryDB(final SqlBuilder sql, String entity, Set<Long> oidSet) {
		// The query runs on the entity's own DB route. The result maps dataId+useOrgId to
		// createorgid, adminorgid, useorgid and dataid strings, and every org id seen is added to
		// oidSet for name lookup.
		String dbRouteKey = ORM.create().getDataEntityType(entity).getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		Map<String, Map<String, String>> result = null;

		try {
			result = DB.query(dbRoute, sql, new ResultSetHandler<Map<String, Map<String, String>>>() {

				@Override
				public Map<String, Map<String, String>> handle(ResultSet rs) throws SQLException {
					Map<String, Map<String, String>> dataMap = new HashMap<>(16);
					while(rs.next()) {
						// The size check runs before each row is added, so the error is raised
						// when the map already holds 100001 entries and another row is read.
						if (dataMap.size() > 100000) {
							log.warn("分配查询失败，查询返回结果过大，请减少查询组织的数量，或者使用分配查询按数据");
							throw new KDBizException(new ErrorCode("",
									ResManager.loadKDString("分配查询失败，查询返回结果过大，请减少查询组织的数量，或者使用分配查询按数据。",
											"AssignQueryPluginNew_18", BOS_BD_FORMPLUGIN, new Object[0])));

						}
						Map<String, String> map = new HashMap<>(16);
						Long useOrgId = rs.getLong("uoid");
						Long createOrgId = rs.getLong("coid");
						Long adminOrgId = rs.getLong("aoid");
						String dataId = rs.getString("fdataid");
						// Rows whose use org is also the creating org are left out of the result
						// and of oidSet.
						if (!useOrgId.equals(createOrgId)) {
							oidSet.add(createOrgId);
							oidSet.add(adminOrgId);
							oidSet.add(useOrgId);
							map.put("createorgid", String.valueOf(createOrgId));
							map.put("adminorgid", String.valueOf(adminOrgId));
							map.put(AssignQueryPluginNew.USEORGID, String.valueOf(useOrgId));
							map.put(AssignQueryPluginNew.DATAID, dataId);
							dataMap.put(dataId + useOrgId, map);
						}
					}
					return dataMap;
				}
				
			});
		} catch (Exception e) {
			// Any failure, not only the size limit, shows the "result too large" notice and
			// returns an empty map without touching the cached result.
			this.getView().showErrorNotification(ResManager.loadKDString("分配查询失败，查询返回结果过大，请减少查询组织的数量，或者使用分配查询按数据。",
					"AssignQueryPluginNew_18", BOS_BD_FORMPLUGIN, new Object[0]));
			return new HashMap<>();
		}
		String jsonString = SerializationUtils.toJsonString(result);
		this.getPageCache().put(CURRENTQUERYRES, jsonString);
		return result;
	}

	/**
	 * Loads bos_org names by id from the cache and keys them by the id's string form, matching the
	 * string org ids held in the query maps. The map is written to the page cache even when empty.
	 * The new-model paths run this on a pool thread with the request context.
	 */
	private Map<String, String> getOrgNameByOrgId(Set<Long> oidSet) {
		Map<String, String> orgNameMap = new HashMap<>(oidSet.size());
		if (!CollectionUtils.isEmpty(oidSet)) {
			QFilter[] filters = {new QFilter("id", "in", oidSet)};
			Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bos_org",
					NAME, filters);
			Set<Entry<Object, DynamicObject>> entrySet = dynamicObjects.entrySet();
			for (Entry<Object, DynamicObject> entry : entrySet) {
				orgNameMap.put(Objects.toString(entry.getKey(), ""), entry.getValue().getString(NAME));
			}
		}
		String jsonString = SerializationUtils.toJsonString(orgNameMap);
		this.getPageCache().put(ORGNAME, jsonString);
		return orgNameMap;
	}

	/**
	 * Replaces all grid rows. Without search fields every result entry becomes a row; otherwise
	 * only entries whose data id matches the text search stay. Rows are created in one batch and
	 * filled by position in map iteration order, so the row count always equals newResult's size.
	 */
	private void makeBillList(Map<String, Map<String, String>> result, Map<String, String> orgNameMap,
							  Map<String, String[]> nameNumberMap, List<String> filedList, List<String> filedValueList) {
		IDataModel model = this.getModel();
		model.deleteEntryData(ENTRYENTITY);
		Map<String, Map<String, String>> newResult = new HashMap<>(result.size());
		if (result.size() > 0) {
			Iterator<Entry<String, Map<String, String>>> iterator = result.entrySet().iterator();
			if (CollectionUtils.isEmpty(filedList)) {
				newResult = result;
			} else {
				List<Long> dataIds = new ArrayList<>(result.size());
				result.values().forEach(map -> dataIds.add(Long.valueOf(map.get(DATAID))));
				List<Long> matchDataIds = getDataIdsBySearchKey(dataIds, filedList, filedValueList);
				while (iterator.hasNext()) {
					Entry<String, Map<String, String>> entry = iterator.next();
					Map<String, String> map = entry.getValue();
					String dataId = map.get(DATAID);
					if (matchDataIds.contains(Long.valueOf(dataId))) {
						newResult.put(entry.getKey(), map);
					}
				}
			}
		}
		if (newResult.size() > 0) {
			int index = 0;
			model.batchCreateNewEntryRow(ENTRYENTITY, newResult.size());
			DynamicObjectCollection doc = model.getEntryEntity(ENTRYENTITY);
			Iterator<Entry<String, Map<String, String>>> iter = newResult.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Map<String, String>> entry = iter.next();
				Map<String, String> map = entry.getValue();
				String dataId = map.get(DATAID);
				// getBdNameNumberMap gives every data id in the result an entry, so nameNumber is
				// present for each row here.
				String[] nameNumber = nameNumberMap.get(dataId);
				String bdName = nameNumber[0];
				String bdNumber = nameNumber[1];
				doc.get(index).set(NAME, bdName);
				doc.get(index).set(NUMBER, bdNumber);
				doc.get(index).set("createorg", orgNameMap.get(map.get("createorgid")));
				doc.get(index).set("adminorg", orgNameMap.get(map.get("adminorgid")));
				doc.get(index).set("useorg", orgNameMap.get(map.get(USEORGID)));
				doc.get(index).set(USEORGID, map.get(USEORGID));
				doc.get(index).set(DATAID, dataId);
				index++;
			}
			getModel().updateEntryCache(doc);
			this.getView().updateView(ENTRYENTITY);
		}

	}

	/**
	 * Builds one OR of LIKE conditions over every field and value pair, e.g. fields [number, name]
	 * and value [A] give number like %A% or name like %A%, with fields prefixed by masterid. for
	 * master-id types. The OR is ANDed with the candidate id list, and the primary keys found come
	 * back as Longs.
	 */
	private List<Long> getDataIdsBySearchKey(List<Long> ids, List<String> filedList, List<String> filedValueList) {
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entityNumber);
		QFilter idFilter = new QFilter("id", "in", ids);
		QFilter filter = null;
		for (String field : filedList) {
			for (String filedValue : filedValueList) {
				String key = isOtherMasterIdType ? MASTERID + '.' + field : field;
				if (null == filter) {
					filter = new QFilter(key, "like", "%" + filedValue + "%");
					continue;
				}
				filter.or(new QFilter(key, "like", "%" + filedValue + "%"));
			}
		}
		idFilter.and(filter);
		List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter[] {idFilter}, "", -1);
		if (CollectionUtils.isEmpty(pks)) {
			return new ArrayList<>(0);
		}
		return pks.stream().mapToLong(value -> Long.parseLong(value.toString())).boxed().collect(Collectors.toList());
	}

	/**
	 * 查询指定数据在指定组织下的分配记录
	 *
	 * @param asignDataIds 已分配的数据
	 * @param orgIds       当前业务管控的业务单元
	 */
	public void queryBillListByMerialIds(List<Long> asignDataIds, Set<Long> orgIds) {
		// Old model: the SQL limits rows to the given data ids and use orgs, runs through queryDB
		// (which caches the result and fills oidSet), and the grid is filled without a text
		// filter.
		String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		if (BaseDataCommonService.isNewModel(entity)) {
			queryBillListByMaterialIdsOnNewModel(asignDataIds, orgIds, entity);
			return;
		}
		String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_"
				+ RequestContext.get().getLang().getLocale().getCountry();
		SqlBuilder sqlBuilder = makeSQL(entity, lang, asignDataIds, orgIds);

		Set<Long> oidSet = new HashSet<>();
		Map<String, Map<String, String>> result = queryDB(sqlBuilder, entity, oidSet);
		Map<String, String> orgNameMap = getOrgNameByOrgId(oidSet);
		Map<String, String[]> nameNumberMap = getBdNameNumberMap(entity, result);
		makeBillList(result, orgNameMap, nameNumberMap, null, null);
	}

	/**
	 * @param entity
	 * @param lang
	 * @param asignDataIds
	 * @param useOrgIds
	 * @return SqlBuilder
	 * @des 生成分配信息查询语句
	 */

	private SqlBuilder makeSQL(String entity, String lang, List<Long> asignDataIds, Set<Long> useOrgIds) {

		// Unlike makeSQLBySearchText, no condition on the assigning org is added; rows are chosen
		// only by use org and data id.
		final IDataEntityType et = ORM.create().getDataEntityType(entity);
		final String dataTableName = et.getAlias();
		String dataTableUseName = dataTableName + BASEDATAUSEREGSUFFIX;
		SqlBuilder sbd = new SqlBuilder();
		sbd.append(" SELECT mu.fdataid fdataid,mu.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid");
		sbd.append(" from ").append(dataTableUseName).append(" mu ");
		sbd.append(" where ");
		List<Object> useOrgIdParm = new ArrayList<>(useOrgIds.size());
		useOrgIdParm.addAll(useOrgIds);
		List<Object> dataIdParm = new ArrayList<>(useOrgIds.size());
		dataIdParm.addAll(asignDataIds);
		sbd.appendIn("mu.fuseorgid", useOrgIdParm);
		sbd.append(" and ");
		sbd.appendIn("mu.fdataid", dataIdParm);
		return sbd;

	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		int index = e.getStartIndex();
	}

	/**
	 * Checks or unchecks the clicked node, plus all its descendants when chkincludechild is set.
	 * Nodes come from the cached control-unit list, so descendants include only control units.
	 */
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent event) {
		final String allOrgStr = this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
		if (StringUtils.isEmpty(allOrgStr)) {
			return;
		}
		final List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(allOrgStr,
				TreeNode.class);
		String checkedNodeId = event.getNodeId().toString();
		TreeNode node = BaseDataAssignServiceHelper.getTreeNode(checkedNodeId, nodeList);
		if (null == node) {
			return;
		}
		List<TreeNode> nodes = new ArrayList<>(16);
		nodes.add(node);

		if ((Boolean) this.getModel().getValue("chkincludechild")) {
			BaseDataAssignServiceHelper.getChildrenNodeList(node, nodes);
		}
		TreeView tvLeft = this.getControl(TREEVIEW);
		if (event.getChecked()) {
			tvLeft.checkNodes(nodes);
		} else {
			List<String> uncheckNodeIds = new ArrayList<>(nodes.size());
			nodes.forEach(unCheckNode -> uncheckNodeIds.add(unCheckNode.getId()));
			tvLeft.uncheckNodes(uncheckNodeIds);
		}

	}

	/**
	 * Org names for the selected orgs are loaded on a pool thread while the assignment query runs,
	 * and future.get() waits for them only when there is data to show. The service returns use org
	 * id -> assigned data ids, with at most 15000 records, and passes the loaded data records to
	 * dataMap through the callback.
	 */
	private void refreshOnNewModel(List<String> filedList, String filedValue) throws Exception {
		String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		// 当前组织id
		Long useOrgId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("useOrgId").toString());
		// 获取所有选中的业务单元
		final TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
		List<String> orgIds = treeView.getTreeState().getCheckedNodeIds();
		Set<Long> selectOrgIds = new HashSet<>(orgIds.size());
		orgIds.forEach(orgId -> selectOrgIds.add(Long.valueOf(orgId)));
		// 异步去查所有组织对应的名称，防止堵塞分配数据查询
		Future<Map<String, String>> future = BaseDataThreadPools.submit(() -> getOrgNameByOrgId(selectOrgIds),
				BaseDataTaskType.CTRL_ASSIGN_QUERY_TASK, RequestContext.get());
		AssignQueryService service = new AssignQueryService(entity);
		// 获取搜索条件
		QFilter searchFilter = getSearchFilter(filedList, filedValue, entity);
		// 查询的数据可能过大，只取前15000条
		Map<Long, DynamicObject> dataMap = new HashMap<>(16);
		Map<Long, Set<Long>> assignDataMap = service.assignQueryByOrg(useOrgId, selectOrgIds, searchFilter, 15000, dataMap::putAll);
		// No assignments clears the grid without waiting for the name task.
		if (assignDataMap.isEmpty()) {
			this.getModel().deleteEntryData(ENTRYENTITY);
			return;
		}
		Map<String, String> orgNameMap = future.get();
		refreshOnNewModel(assignDataMap, dataMap, orgNameMap);
	}

	/**
	 * The row count is computed first so the batch-created rows match exactly what packData fills.
	 */
	private void refreshOnNewModel(Map<Long, Set<Long>> assignDataMap, Map<Long, DynamicObject> dataMap,
								   Map<String, String> orgNameMap) {
		this.getModel().deleteEntryData(ENTRYENTITY);
		int rowSize = getEntryRowSize(assignDataMap, dataMap);
		this.getModel().batchCreateNewEntryRow(ENTRYENTITY, rowSize);
		DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRYENTITY);
		packData(assignDataMap, dataMap, orgNameMap, doc, rowSize);
		this.getModel().updateEntryCache(doc);
		this.getView().updateView(ENTRYENTITY);

	}

	/**
	 * Fills rows in use-org then data-id order, skipping ids without loaded data, which is also
	 * how getEntryRowSize counts, so index stays below rowSize. Create-org names from each record
	 * are added to orgNameMap. The admin-org column gets a name only when that id is one of the
	 * selected orgs or a create org already added.
	 */
	private void packData(Map<Long, Set<Long>> assignDataMap, Map<Long, DynamicObject> dataMap,
						  Map<String, String> orgNameMap, DynamicObjectCollection doc, int rowSize) {
		int index = 0;
		for (Entry<Long, Set<Long>> entry : assignDataMap.entrySet()) {
			for (Long dataId : entry.getValue()) {
				DynamicObject baseData = dataMap.get(dataId);
				if (null == baseData) {
					continue;
				}
				String createOrgName = baseData.getString("createorg.name");
				orgNameMap.put(baseData.getString("createorg.id"), createOrgName);
				DynamicObject dynamicObject = doc.get(index);
				dynamicObject.set(NAME, baseData.getString(NAME));
				dynamicObject.set(NUMBER, baseData.getString(NUMBER));
				dynamicObject.set("createorg", createOrgName);
				long adminOrgId = getOrgIdFromDynamicObject("org", baseData);
				dynamicObject.set("adminorg", orgNameMap.get(Long.toString(adminOrgId)));
				Long useOrg = entry.getKey();
				dynamicObject.set("useorg", orgNameMap.get(useOrg.toString()));
				dynamicObject.set(USEORGID, useOrg);
				dynamicObject.set(DATAID, dataId);
				if (++index >= rowSize) {
					return;
				}
			}
		}
	}

	/**
	 * Counts only pairs whose data was loaded, capped at the same 15000 used for the service
	 * query.
	 */
	private int getEntryRowSize(Map<Long, Set<Long>> assignDataMap, Map<Long, DynamicObject> dataMap) {
		int size = 0;
		for (Set<Long> value : assignDataMap.values()) {
			for (Long dataId : value) {
				if (dataMap.containsKey(dataId)) {
					size++;
				}
				if (size >= 15000) {
					return size;
				}
			}
		}
		return size;
	}

	/**
	 * A null property gives 0, a reference object gives its primary key, and any other value is
	 * parsed from its string form.
	 */
	private Long getOrgIdFromDynamicObject(String property, DynamicObject data) {
		Object object = data.get(property);
		if (null == object) {
			return 0L;
		}
		if (object instanceof DynamicObject) {
			return (Long) ((DynamicObject) object).getPkValue();
		}
		return Long.valueOf(object.toString());
	}

	/**
	 * Returns null when there are no fields or no value. Each field becomes a LIKE on %value%,
	 * ORed together; for tree types the name field is searched through fullname, e.g. fields
	 * [number, name] and value A give number like %A% or fullname like %A%.
	 */
	private QFilter getSearchFilter(List<String> filedList, String filedValue, String entity) {
		boolean isTreeType = BaseDataCommonService.isTreeType(entity);
		if (CollectionUtils.isEmpty(filedList) || null == filedValue) {
			return null;
		}
		QFilter searchFilter = null;
		String value = "%" + filedValue + "%";
		for (String field : filedList) {
			if (isTreeType && NAME.equals(field)) {
				if (null == searchFilter) {
					searchFilter = new QFilter(KEY_FULL_NAME, "like", value);
					continue;
				}
				searchFilter.or(new QFilter(KEY_FULL_NAME, "like", value));
			} else {
				if (null == searchFilter) {
					searchFilter = new QFilter(field, "like", value);
					continue;
				}
				searchFilter.or(new QFilter(field, "like", value));
			}
		}
		return searchFilter;
	}

	/**
	 * Removes the page's own org from the given set, which also changes the caller's set, and
	 * returns when no data or other orgs remain. Names load on a pool thread while the service
	 * returns assigned data per org. Those records are then queried with the same number and name
	 * projection as getBdNameNumberMap plus org and create-org fields, before packData runs. Any
	 * exception is only logged.
	 */
	private void queryBillListByMaterialIdsOnNewModel(List<Long> assignDataIds, Set<Long> orgIds,
													  String entity) {
		Set<Long> dataId = new HashSet<>(assignDataIds);
		Long useOrgId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("useOrgId").toString());
		orgIds.remove(useOrgId);
		if (CollectionUtils.isEmpty(assignDataIds) || CollectionUtils.isEmpty(orgIds)) {
			return;
		}
		try {
			Future<Map<String, String>> future = BaseDataThreadPools.submit(() -> getOrgNameByOrgId(orgIds),
					BaseDataTaskType.CTRL_ASSIGN_QUERY_TASK, RequestContext.get());
			AssignQueryService service = new AssignQueryService(entity);
			Map<Long, Set<Long>> assignData = service.assignQuery(entity, dataId, orgIds);
			Set<Long> dataIds = new HashSet<>(16);
			assignData.values().forEach(dataIds::addAll);
			boolean isTreeType = BaseDataCommonService.isTreeType(entity);
			boolean otherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entity);
			String numberPro = otherMasterIdType ? MASTERID + ".number number" : NUMBER;
			String namePro = otherMasterIdType ? MASTERID + ".name name" : (isTreeType ? "fullname name" : NAME);
			final String selectProperties = "id,org, ctrlstrategy, createorg.id, createorg.name," + numberPro + ","
					+ namePro;
			QFilter[] filters = {new QFilter("id", "in", dataIds)};
			final DynamicObjectCollection dataArr = QueryServiceHelper.query(entity, selectProperties, filters);
			Map<Long, DynamicObject> dataMap = new HashMap<>(16);
			for (DynamicObject data : dataArr) {
				dataMap.put(data.getLong("id"), data);
			}
			refreshOnNewModel(assignData, dataMap, future.get());
		} catch (final Exception e) {
			log.error("从位图信息中获取已分配数据异常", e);
		}

	}

	/**
	 * New-model cancel: the selected rows give data and use-org id sets, which pass the same
	 * pre-validation and service call as the old model; any exception ends in a generic failure
	 * notice.
	 */
	private void cancelAssignOnNewModel(String entity) {
		try {
			EntryGrid billList = this.getControl(ENTRYENTITY);
			DynamicObject[] objs = billList.getEntryData().getDataEntitys();
			int[] selectRows = billList.getSelectRows();
			Set<Long> dataIds = new HashSet<>(selectRows.length);
			Set<Long> orgIds = new HashSet<>(selectRows.length);
			for (int i : selectRows) {
				Long dataId = objs[i].getLong(DATAID);
				Long useOrgId = objs[i].getLong(USEORGID);
				dataIds.add(dataId);
				orgIds.add(useOrgId);
			}
			// 在取消分配之前，需要校验是否支持取消分配以及数据是否有关联单据
			BaseDataCancelAssignPreValidator validate = new BaseDataCancelAssignPreValidator(getView(), entity, null);
			long useOrgId = Long.parseLong(getView().getFormShowParameter().getCustomParam("useOrgId").toString());
			if (!validate.preValidate(entity, useOrgId, dataIds, orgIds)) {
				return;
			}
			// 取消分配
			String appId = this.getView().getFormShowParameter().getAppId();
			List<CancelAssignResult> results;
			if (StringUtils.isBlank(appId)) {
				results = BaseDataServiceHelper.cancelAssign(entity, dataIds, orgIds);
			} else {
				results = BaseDataServiceHelper.cancelAssign(entity, appId, useOrgId, dataIds, orgIds);
			}
			// The grid must be rebuilt before removeIf, because the rebuild needs the successful
			// results that removeIf drops.
			refreshBillListAfterCancelAssign(results);
			results.removeIf(CancelAssignResult::isSuccess);
			if (results.isEmpty()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AssignQueryPluginNew_17",
						BOS_BD_FORMPLUGIN, new Object[0]));
			} else {
				showCancelErrorNotice(results);
			}
		} catch (final Exception e) {
			log.error("取消分配是失败", e);
			this.getView().showErrorNotification(ResManager.loadKDString("取消分配失败。", "AssignQueryPluginNew_16",
					BOS_BD_FORMPLUGIN, new Object[0]));
		}
	}

	/**
	 * Takes the grid's entities and the selected row indexes before clearing the entry, then adds
	 * back every unselected row and every selected row whose (use org, data id) pair was not
	 * cancelled successfully.
	 */
	private void refreshBillListAfterCancelAssign(List<CancelAssignResult> results) {
		Map<Long, Set<Long>> cancelData = getCancelData(results);
		EntryGrid billList = this.getControl(ENTRYENTITY);
		DynamicObject[] objs = billList.getEntryData().getDataEntitys();
		final Set<Integer> selectRows = Arrays.stream(billList.getSelectRows()).boxed().collect(Collectors.toSet());
		IDataModel model = this.getModel();
		model.deleteEntryData(ENTRYENTITY);
		DynamicObjectCollection doc = model.getEntryEntity(ENTRYENTITY);
		for (int i = 0; i < objs.length; i++) {
			DynamicObject obj = objs[i];
			if (!selectRows.contains(i)) {
				doc.add(obj);
				continue;
			}
			Long orgId = obj.getLong(USEORGID);
			Long dataId = obj.getLong(DATAID);
			Set<Long> dataIds = cancelData.get(orgId);
			if (!CollectionUtils.isEmpty(dataIds) && dataIds.contains(dataId)) {
				continue;
			}
			doc.add(obj);
		}

		model.updateEntryCache(doc);
		this.getView().updateView(ENTRYENTITY);
	}

	/**
	 * Groups successful results as use-org id -> data ids, e.g. data 7 with orgs [3, 4] gives {3:
	 * {7}, 4: {7}}. The iterator removes each org id as it goes, so every successful result's org
	 * list is empty afterwards.
	 */
	public Map<Long, Set<Long>> getCancelData(List<CancelAssignResult> results) {
		Map<Long, Set<Long>> cancelData = new HashMap<>(16);
		for (CancelAssignResult result: results) {
			if(!result.isSuccess()){
				continue;
			}
			List<Long> orgIds = result.getOrgIds();
			Long dataId = result.getDataId();
			Iterator<Long> it = orgIds.iterator();
			while (it.hasNext()){
				cancelData.computeIfAbsent(it.next(), k -> new HashSet<>(16)).add(dataId);
				it.remove();
			}
		}
		return cancelData;
	}
}
