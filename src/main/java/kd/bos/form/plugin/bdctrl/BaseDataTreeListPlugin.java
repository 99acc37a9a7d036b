/*
 * Validates toolbar clicks and operations on a tree-structured base data list before they run, and
 * narrows the tree to the relevant organizations on every node refresh. beforeItemClick blocks
 * delete under cross-tenant control, defers to the parent plugin, then sends each item key to its
 * check: new/copy to checkAddDatas, individuation, disable, or control-strategy change.
 * beforeDoOperation runs the same add check again for new and copy operations. Most checks read
 * the current organization id, which the page cache holds as a decimal string under "createOrg".
 * The public helpers deleteOperation and getChildrenDynamicObject turn a selection into the child
 * rows that TreeBaseDataCommonService returns for it.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.basedata.service.internal.BaseDataCtrlAdapter;
import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 树形列表基类
 */
@SdkInternal
public class BaseDataTreeListPlugin extends TemplateTreePlugin {

	/**
	 * 系统类型标识，基础资料内部所有插件的系统类型均为：bos-bd-formplugin。
	 */
	private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	/**
	 * Dotted-path style hierarchical code; descendants of a record are found by matching its long
	 * number plus the tree delimiter as a prefix.
	 */
	private static final String LONGNUMBER = "longnumber";
	/**
	 * Page-cache key, unlike CREATEORG, which is the entity field name; Long.parseLong and
	 * Long.valueOf throw NumberFormatException when this entry is absent, so the item-click and
	 * add checks need it set.
	 */
	private static final String PRO_CREATEORG = "createOrg";
	private static final String CREATEORG = "createorg";

	private static final String BAR_INDIVIDUATION = "bar_individuation";// 个性化

	private static final String TBLDISABLE = "tbldisable";

	private static final String TBLNEW = "tblnew";
	private static final String TBLCOPY = "tblcopy";
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	private static final String NEW = "new";
	private static final String COPY = "copy";

	private static final String BOS_FORM_CORE = "bos-form-core";// 系统编码

	private static final String NUMBER = "number";

	private static final String ISLEAF = "isleaf";

	private static final String ENABLE = "enable";

	private static final String MULTI_ORG = "multi_org";

	private static final String LEVEL = "level";

	/**
	 * Returns the selection unchanged unless the tree is grouped by a parent base data property
	 * and versioning is off for the entity. In that case the selected ids go to
	 * getChildNodesByParentIds, and the rows it returns replace the selection. If it returns
	 * nothing, the original selection is kept.
	 */
	public ListSelectedRowCollection deleteOperation(final BeforeDoOperationEventArgs args) {
		final ListSelectedRowCollection sortListSelectedRowCollection = args.getListSelectedData();
		final GroupProp props = getTreeListView().getTreeModel().getGroupProp();
		if (props instanceof ParentBasedataProp && !BaseDataBusinessServiceUtils.isEnableVersion(this.getEntityNumber())) {
			final BasedataEntityType entityType = props.getEntityType();
			final String primaryKey = entityType.getPrimaryKey().getName();
			final String entityId = entityType.getName();
			final ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
			final List<Long> parentIds = new ArrayList<>(listSelectedRowCollection.size());
			for (final ListSelectedRow listSelectedRow : listSelectedRowCollection) {
				// Primary keys are cast to Long, so a list keyed by another type fails here with
				// ClassCastException.
				parentIds.add((Long) listSelectedRow.getPrimaryKeyValue());
			}

			final TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);

			final List<DynamicObject> childList = service.getChildNodesByParentIds(parentIds, null,
					Collections.singletonList(primaryKey), true);
			if (!childList.isEmpty()) {
				// Duplicates are dropped but the service order is kept; for example, returned ids
				// 11, 12, 11 become rows 11 and 12.
				final Set<Long> dataIds = new LinkedHashSet<>(childList.size());
				childList.forEach(row -> dataIds.add(row.getLong("id")));
				final ListSelectedRowCollection rowCollection = new ListSelectedRowCollection();
				for (Long dataId : dataIds) {
					rowCollection.add(new ListSelectedRow(dataId));
				}
				return rowCollection;
			}
		}
		return sortListSelectedRowCollection;
	}

	/**
	 * Unlike deleteOperation, this applies no property or version check and always returns the
	 * service result, which may be an empty collection.
	 */
	public DynamicObjectCollection getChildrenDynamicObject(final BeforeDoOperationEventArgs args,
			final BasedataEntityType entityType) {
		final ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
		final List<Long> parentIds = new ArrayList<>(listSelectedRowCollection.size());
		for (final ListSelectedRow listSelectedRow : listSelectedRowCollection) {
			parentIds.add((Long) listSelectedRow.getPrimaryKeyValue());
		}
		final AbstractOperate op = (AbstractOperate) args.getSource();
		// Only a disable operation gets the selected ids as a JSON array in the "op_validate_id"
		// option variable, so later operation code can see which rows were chosen before expansion
		// to children.
		if ("disable".equals(op.getType())) {
			final OperateOption option = op.getOption();
			option.setVariableValue("op_validate_id", SerializationUtils.toJsonString(parentIds));
		}
		final String primaryKey = entityType.getPrimaryKey().getName();
		final String entityId = entityType.getName();

		final TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);

		final List<DynamicObject> childList = service.getChildNodesByParentIds(parentIds, null,
				Collections.singletonList(primaryKey), true);
		final DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
		dynamicObjects.addAll(childList);
		return dynamicObjects;
	}

	/**
	 * 刷新后加过滤
	 * 
	 * @param e
	 *            刷新事件
	 */
	@Override
	public void refreshNode(RefreshNodeEvent e) {
		// The parent refresh runs first, and the organization filter is then added to the tree
		// model's filter list.
		super.refreshNode(e);
		final String createOrg = this.getPageCache().get(PRO_CREATEORG);
		// No cached organization gives 0, which is passed on as the organization id.
		long useOrg = StringUtils.isEmpty(createOrg) ? 0 : Long.parseLong(createOrg);
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		// In lookup mode the show parameter's use organization replaces the cached one.
		if (listShowParameter.isLookUp()) {

			useOrg = listShowParameter.getUseOrgId();
		}
		String entityNumber = getEntityNumber();
		QFilter filter;
		// The multi-organization branch is taken only when the cache flag parses as true;
		// otherwise a single organization filter is built.
		if (Boolean.parseBoolean(this.getPageCache().get("bos_bd_ctrl_isMultiUseOrg"))) {
			final String multiOrg = getPageCache().getBigObject(MULTI_ORG);
			if (null != multiOrg) {
				// Duplicates are removed only for non-tree entity types.
				boolean isRemoveDup = !BaseDataCommonService.isTreeType(entityNumber);
				List<Long> authOrg;
				final List<String> orgIds = SerializationUtils.fromJsonStringToList(multiOrg, String.class);
				// A single blank entry means no organization was picked, so orgs with view
				// permission are used; for example, ["100","200"] becomes the ids 100 and 200.
				if (orgIds.size() == 1 && StringUtils.isBlank(orgIds.get(0))) {
					// 组织为空-显示有查看权的
					authOrg = BaseDataCtrlAdapter.queryHasViewPermOrg(getView(), entityNumber);
				} else {
					authOrg = orgIds.stream().mapToLong(Long::parseLong).boxed().collect(Collectors.toList());
				}
				filter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, authOrg, isRemoveDup);
			} else {
				filter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, Long.valueOf(useOrg));
			}
		} else {
			filter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, Long.valueOf(useOrg));
		}
		// A null filter leaves the tree unfiltered.
		if (null != filter) {
			ITreeModel treeModel = this.getTreeListView().getTreeModel();
			treeModel.getTreeFilter().add(filter);
		}
	}

	/**
	 * Turns the list's bill form id into the entity type id from the form config, which is the
	 * identifier the filter and query helpers receive.
	 */
	private String getEntityNumber() {
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		String entity = listShowParameter.getBillFormId();
		entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		return entity;
	}

	/**
	 * 菜单/工具项点击事件
	 *
	 * @param evt
	 *            itemClickEvt
	 */
	@Override
	public void beforeItemClick(final BeforeItemClickEvent evt) {
		// Delete under cross-tenant control is cancelled before the parent plugin sees the click.
		String opKey = evt.getOperationKey();
		if ("delete".equals(opKey)) {

			String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
			if (CtsyDBUtils.ctsyBaseDataUseOnly(entityName)) {

				this.getView()
						.showTipNotification(
								ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。",
										"BaseDataTreeListPlugin_8", SYSTEM_TYPE, new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
		// If the parent plugin cancelled the click, no further checks run.
		super.beforeItemClick(evt);
		if (evt.isCancel()) {
			return;
		}
		// 下面校验逻辑
		String itemKey = evt.getItemKey();
		ITreeModel treeModel = this.getTreeModel();
		GroupProp prop = this.getTreeModel().getGroupProp();
		String entityId = prop.getBaseEntityId();

		// A node id that is not numeric, such as a root or text node, becomes 0, which
		// checkAddDatas treats as no parent selected.
		String currentNodeId = (String) treeModel.getCurrentNodeId();
		Long parentId;
		try {
			parentId = Long.valueOf(currentNodeId);
		} catch (Exception e) {
			parentId = 0L;
		}

		// Keys are lower-cased with a fixed locale so the match does not depend on the default
		// locale; new and copy return here without reading the list selection.
		if (TBLNEW.equals(itemKey.toLowerCase(Locale.ENGLISH))
				|| TBLCOPY.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
			evt.setCancel(!this.checkAddDatas(parentId, entityId));
			return;
		}
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		switch (itemKey.toLowerCase(Locale.ENGLISH)) {
		case BAR_INDIVIDUATION:
			evt.setCancel(!this.itemClickIndividuation(rows));
			break;
		case TBLDISABLE:// 禁用
			evt.setCancel(!this.itemClickDisable(rows, evt));
			break;
		case "bdctrlchange":
			String appId = this.getView().getFormShowParameter().getAppId();
			// The cached organization must be present here, or Long.valueOf throws.
			Long orgId = Long.valueOf(getPageCache().get(PRO_CREATEORG));
			List<Long> ids = new ArrayList<>(rows.size());
			for (ListSelectedRow row : rows) {
				ids.add((Long) row.getPrimaryKeyValue());
			}
			boolean changeable = ctrlChangeValidate(entityId, appId, orgId, ids, getView());
			if (!changeable) {
				evt.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 控制策略变更校验
	 * 
	 * @param entityId
	 *            实体标识
	 * @param appId
	 *            主数据所属业务应用标识
	 * @param useOrgId
	 *            组织Id
	 * @param ids
	 *            主数据ids
	 * @param view
	 *            当前视图
	 * @return 是否能修改控制策略
	 */
	private boolean ctrlChangeValidate(String entityId, String appId, Long useOrgId, List<Long> ids, IFormView view) {
		// Deduplicates the ids, passes the "1" argument as it stands, and shows the service's
		// error message as a tip when validation fails.
		ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityId);
		BaseDataResponse response = service.validate(new HashSet<>(ids), "1", appId, useOrgId);
		if (!response.isSuccess()) {
			view.showTipNotification(response.getErrorMsg());
			return false;
		}
		return true;
	}

	/**
	 * 禁用校验：所选数据存在下级时取消操作并弹出确认
	 *
	 * @param listSelectedRowCollection
	 *            所选行
	 * @param evt
	 *            点击事件
	 * @return 是否继续
	 */
	private boolean itemClickDisable(final ListSelectedRowCollection listSelectedRowCollection,
			final BeforeItemClickEvent evt) {
		// Only trees grouped by a parent base data property are checked; any other grouping allows
		// the click.
		final GroupProp prop = this.getTreeModel().getGroupProp();
		if (!(prop instanceof ParentBasedataProp)) {
			return true;
		}
		String propName = prop.getName();
		String entityName = prop.getEntityType().getName();
		String numberName = prop.getNumberProp();
		String listCaption = this.getView().getFormShowParameter().getCaption();
		if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
			return true;
		}
		ORM orm = ORM.create();
		// The name, parent enable flag and parent number are queried with the rest, but only
		// longnumber and enable are read below.
		String selectField = "id," + prop.getEntityType().getNameProperty() + "," + propName + ".enable,"
				+ propName + "." + numberName + ",longnumber,enable";
		// These arrays line up with the selection; the numbers go into the confirmation text.
		Object[] ids = new Object[listSelectedRowCollection.size()];
		Object[] numbers = new Object[listSelectedRowCollection.size()];
		for (int i = 0; i < listSelectedRowCollection.size(); i++) {
			ids[i] = listSelectedRowCollection.get(i).getPrimaryKeyValue();
			numbers[i] = listSelectedRowCollection.get(i).getNumber();
		}
		QFilter q = new QFilter("id", "in", ids);
		QFilter[] filters = { q };
		DynamicObjectCollection dynamicObjectCollection = orm.query(prop.getBaseEntityId(), selectField, filters);
		// Slots line up with the query result rather than the selection, and a skipped row leaves
		// its slot null.
		Object[] longNumbers = new Object[dynamicObjectCollection.size()];
		int needProcessData = 0;
		for (int i = 0; i < dynamicObjectCollection.size(); i++) {
			DynamicObject doj = dynamicObjectCollection.get(i);
			// For the disable item, records that are already disabled ("0") are skipped and not
			// counted.
			if ("0".equals(doj.get(ENABLE)) && evt.getItemKey().equals(TBLDISABLE)) {
				// 过滤掉禁用态
				continue;
			}
			needProcessData++;
			longNumbers[i] = doj.get(LONGNUMBER);
		}

		if (needProcessData > 0) {
			// ORs one prefix filter per long number, so a record matches if it sits below any
			// selected record; if the delimiter is ".", "01" matches "01.02" but neither "01"
			// itself nor "012".
			QFilter baseQfilter = new QFilter(LONGNUMBER, "like",
					longNumbers[0] + ((ParentBasedataProp) prop).getLongNumberDLM() + "%");
			for (int i = 1; i < longNumbers.length; i++) {
				QFilter tempQfilter = new QFilter(LONGNUMBER, "like",
						longNumbers[i] + ((ParentBasedataProp) prop).getLongNumberDLM() + "%");
				baseQfilter.or(tempQfilter);
			}
			// If any lower-level record exists, the click is cancelled; for disable, a yes/no
			// confirm is shown and its answer comes back under the callback key "disablebyall".
			if (orm.exists(entityName, new QFilter[] { baseQfilter })) {
				evt.setCancel(true);
				if (evt.getItemKey().equals(TBLDISABLE)) {
					this.getView().showConfirm(
							ResManager.loadKDString("禁用提示", "StandardTreeListPlugin_8", BOS_FORM_CORE, new Object[0]),
							String.format(ResManager.loadKDString(
									"本次禁用将禁用%1$s的所有下级基础资料，"
											+ "包含下级组织创建的下级资料，以下数据：%2$s,有下级数据，是否继续？",
									"AdminDivisionTreePlugin_1", SYSTEM_TYPE, new Object[0]), listCaption,
									Arrays.toString(numbers)),
							MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("disablebyall", this));
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * 个性化校验
	 *
	 * @param rows
	 *            所选主键集合
	 */
	private boolean itemClickIndividuation(final ListSelectedRowCollection rows) {
		// An empty selection passes.
		if (rows.isEmpty()) {
			return true;
		}
		final String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
		// 因上级可视，过滤未参与分配
		if (TreeBaseDataCommonService.isAssignUnDetail(entityName)) {
			final Long useOrgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
			final List<Long> pks = new ArrayList<>(rows.size());
			rows.forEach(e -> pks.add(Long.valueOf(e.getPrimaryKeyValue().toString())));

			final TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityName);
			final Collection<DynamicObject> unLastVisibleNodes = service.getUnLastVisibleNodeByIds(useOrgId, pks,
					NUMBER);
			if (unLastVisibleNodes.isEmpty()) {
				return true;
			}
			final String msg = ResManager.loadKDString("%1$s：不是组织可见范围的末级资料，不能个性化。",
					"BaseDataTreeListPlugin_6", SYSTEM_TYPE, new Object[0]);
			this.showValidateTips(unLastVisibleNodes, msg);
			return false;
		}
		// Looks for selected records that are not leaves; any hit blocks individuation and is
		// listed by number.
		QFilter[] filters = { new QFilter("id", "in", rows.getPrimaryKeyValues()),
				new QFilter(ISLEAF, "=", Boolean.FALSE) };
		DynamicObjectCollection collection = QueryServiceHelper.query(entityName, ISLEAF + ", "
				+ NUMBER, filters);
		if (collection.isEmpty()) {
			return true;
		}
		final String msg = ResManager.loadKDString("%1$s：存在下级资料，不允许个性化。", "BaseDataTreeListPlugin_4",
				SYSTEM_TYPE, new Object[0]);
		this.showValidateTips(collection, msg);
		return false;
	}

	/**
	 * 显示校验失败提示
	 *
	 * @param collection
	 *            校验失败的资料集合
	 * @param msgFormat
	 *            提示格式
	 */
	private void showValidateTips(final Collection<DynamicObject> collection, final String msgFormat) {
		// One failure is shown as a tip; several are shown as one message box, with each formatted
		// line separated by CRLF.
		if (collection.size() == 1) {
			String number = collection.iterator().next().getString(NUMBER);
			this.getView().showTipNotification(String.format(msgFormat, number));
		} else {
			final List<String> messages = new ArrayList<>(collection.size());
			collection.forEach(e -> messages.add(String.format(msgFormat, e.getString(NUMBER))));
			final String title = ResManager.loadKDString("个性化校验失败", "BaseDataTreeListPlugin_5",
					SYSTEM_TYPE, new Object[0]);
			this.getView().showMessage(title, String.join("\r\n", messages), MessageTypes.Default);
		}
	}

	/**
	 * Returns false after showing its own message. The checks run in order: the parent must be
	 * enabled; under strategy "5" or "6" the parent must have the current organization as its
	 * create organization; versioned entities, and entities for which isAssignUnDetail returns
	 * true, pass at once; otherwise getCustomOrgInfo must return no organizations for the parent.
	 */
	private boolean checkAddDatas(final Long parentId, final String entityNumber) {
		// A zero parent id, from the root or an unparsed node, skips every check.
		if (0 == parentId) {
			// 未选中上级节点时不检查
			return true;
		} else {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(parentId, entityNumber);
			String number = obj.getString(NUMBER);
			if (!obj.getBoolean(ENABLE)) {
				String errorMsg = String.format(
						ResManager.loadKDString("上级%1$s：该数据被禁用，请先启用再新增下级明细。", "BaseDataImportValidator_0",
								SYSTEM_TYPE, new Object[0]),
						number);
				this.getView().showTipNotification(errorMsg);
				return false;
			}
			// Strategy codes are compared as strings to the two values named in the
			// shared-strategy message.
			String strategy = obj.getString(CTRLSTRATEGY);
			if ("5".equals(strategy) || "6".equals(strategy)) {
				boolean isCurrentOrg = this.checkCreateOrgIsCurrentOrg(parentId);
				if (!isCurrentOrg) {
					String errorMsg = ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。",
							"BaseDataTreeListPlugin_1", SYSTEM_TYPE, new Object[0]);
					this.getView().showTipNotification(errorMsg);
					return false;
				}
			}
			if (TreeBaseDataCommonService.isAssignUnDetail(entityNumber)
					|| BaseDataBusinessServiceUtils.isEnableVersion(entityNumber)) {
				// 因上下级可视，不支持个性化
				return true;
			}
			// 是末级， 检查当前组织（末级组织）是否个性化或者有下级，
			Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, CREATEORG);
			BaseDataCustomService service = new BaseDataCustomService(entityNumber);
			Map<Long, String> customOrgInfo = service.getCustomOrgInfo(obj, createOrgId);
			// An empty or null map means no organization blocks the addition.
			if (CollectionUtils.isEmpty(customOrgInfo)) {
				return true;
			}
			List<String> orgNames = new ArrayList<>(customOrgInfo.values());
			// One organization gives a tip naming it; several give a message box with one line for
			// each organization name.
			if (orgNames.size() == 1) {
				String errorMsg = String.format(
						ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。",
								"BaseDataTreeListPlugin_2", SYSTEM_TYPE, new Object[0]),
						number, orgNames.get(0));
				this.getView().showTipNotification(errorMsg);
			} else {
				// Joined with an empty separator because each formatted message already ends with
				// CRLF.
				StringJoiner joiner = new StringJoiner("");
				for (String name : orgNames) {
					String msg = String.format(ResManager
							.loadKDString("%1$s在组织：“%2$s”存在个性化数据，不允许添加下级资料。\r\n",
									"BaseDataTreeListPlugin_7", SYSTEM_TYPE, new Object[0]),
							number, name);
					joiner.add(msg);
				}
				this.getView().showMessage(
						ResManager.loadKDString("新增失败", "BaseDataTreeListPlugin_3", SYSTEM_TYPE,
								new Object[0]),
						joiner.toString(), MessageTypes.Default);
			}
			return false;
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		// The parent handling runs first; this method only adds cancellation on top.
		super.beforeDoOperation(args);
		final FormOperate operate = (FormOperate) args.getSource();
		// For a new operation, the list selection is cleared and the list refreshed before the
		// parent check runs.
		if (NEW.equalsIgnoreCase((operate.getType()))) {
			final BillList billList = (BillList) this.getControl("billlistap");
			billList.clearSelection();
			billList.refresh();
		}
		final GroupProp prop = this.getTreeModel().getGroupProp();
		String entityId = prop.getBaseEntityId();
		final ITreeModel treeModel = this.getTreeModel();
		// The node id is parsed as in beforeItemClick, and a failed parse gives 0.
		String currentNodeId = (String) treeModel.getCurrentNodeId();
		Long parentId = 0L;
		try {
			parentId = Long.valueOf(currentNodeId);
		} catch (Exception e) {
			parentId = 0L;
		}
		// New and copy operations get the same parent check here that their toolbar items get in
		// beforeItemClick.
		if ((NEW.equalsIgnoreCase(operate.getType()) || COPY.equalsIgnoreCase(operate.getType()))
				&& !this.checkAddDatas(parentId, entityId)) {
			args.setCancel(true);
		}
	}

	/**
	 * 实体上的创建组织和当前组织是否为同一个组织
	 *
	 * @param id
	 *            数据id
	 * @return 是同一个组织时返回true
	 */
	private boolean checkCreateOrgIsCurrentOrg(final Long id) {
		// Returns true when no record with this id has a different create organization, which
		// includes an id with no record. For example, with "100" cached, a record created by 100
		// gives true and one created by 200 gives false.
		long useOrgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
		QFilter[] filters = new QFilter[] { new QFilter("id", "=", id),
				new QFilter(CREATEORG, "!=", Long.valueOf(useOrgId)) };
		return !QueryServiceHelper.exists(this.getEntityNumber(), filters);
	}
}
