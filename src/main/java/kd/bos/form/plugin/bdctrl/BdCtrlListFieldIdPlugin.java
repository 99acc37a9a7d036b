/*
 * Field picker list used while designing forms. It runs in one of two modes, chosen by boolean
 * custom params. In the three rule modes (default rule, entry number, entry unique), the bill list
 * is pointed at bos_basetpl. Its rows come from FiledListDataProvider, which builds them from
 * entity metadata and matches them against the fast-filter values cached by
 * filterContainerSearchClick and against id filters. Otherwise afterCreateNewData fills the
 * bd_fieldtree tree and caches it as JSON together with the field type. OK or a double click then
 * reads that cache to send the chosen field's id, name, key, type and styles back to the parent
 * view.
 */
package kd.bos.form.plugin.bdctrl;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.TreeSubEntryType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料列表新建界面,获取关键字段字段id
 * 
 *
 */
public class BdCtrlListFieldIdPlugin extends AbstractListPlugin implements TreeNodeClickListener, ClickListener {

	/**
	 * Shared by the inner data provider and QueryFilter, which log and swallow their own
	 * exceptions.
	 */
	private static final Log log = LogFactory.getLog(BdCtrlListFieldIdPlugin.class);
	private static final String IS_NEED_BASE_DATA = "isNeedBaseData";
	private static final String IS_NEED_SEQ = "isNeedSeq";
	private static final String CHECKED_FIELDS = "checkedFields";
	private static final String REGEX = ",";
	private static final String BILL_LIST_AP = "BillListAp";
	private static final String ID = "id";
	private static final String ORG_VALUE = "orgValue";
	private static final String TYPE = "Type";
	private static final String CARD = "Card";
	private static final String SEQ_TYPE = "SeqType";
	private static final String FIELD_TYPES = "fieldTypes";
	private static final String FIELDTREE = "bd_fieldtree";
	private static final String ITEMS2 = "Items";
	private static final String TYPE2 = "_Type_";
	private static final String ITEM_ID = "itemId";
	private static final String IS_MULTI = "isMulti";
	private static final String FIELD_TREE = "FieldTree";
	private static final String META_TYPE = "metaType";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String VALUE = "value";
	private static final String SHOW_STYLE = "ShowStyle";
	private static final String ALIAS = "alias";
	private static final String NAME = "Name";
	private static final String K = "Key";
	private static final String SYSTEM_TYPE = "bos-bd-formplugin";
	/**
	 * Page-cache key holding the JSON list of Holder objects from the last filter search, read
	 * back by each new QueryFilter.
	 */
	private static final String CACHE_FAST_FILTER = "_fast_filter_";

	@Override
	public void initialize() {
		// The button listeners are always added. Only the rule modes go on to redirect the bill
		// list, so the tree listener exists only in tree mode.
		super.initialize();
		this.addClickListeners(new String[] { "btnok", "btncancel" });
		// 设置默认规则和单据体重复性规则，采用基础资料控件选择
		if (this.isAddDefaultFieldRule() || this.isSetEntryNumber() || this.isSetEntryUnique()) {
			BillList bill = this.getControl("billlistap");
			// In the rule modes the list shows rows of the bos_basetpl type built in memory by
			// FiledListDataProvider, not stored records.
			bill.setBillFormId("bos_basetpl");
			FilterContainer fc = this.getControl("filtercontainerap");
			fc.addFilterContainerInitListener(evt -> {
				Object source = evt.getSource();
				if (source instanceof FilterContainer) {
					FilterContainer container = (FilterContainer) source;
					// Quick search over all fields is turned off here. Only per-field fast filter
					// values get cached and applied by QueryFilter.
					container.setQuickSearchAll(false);
				}
			});
		} else {
			TreeView treeView = this.getControl(FIELDTREE);
			// Only in tree mode is the double click wired to returnData; rule modes don't use the
			// tree.
			treeView.addTreeNodeClickListener(this);
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// Each search overwrites the cached holders, so an empty search stores an empty list and
		// clears earlier filters.
		super.filterContainerSearchClick(args);
		List<Map<String, List<Object>>> fastFilterValues = args.getFastFilterValues();
		List<Holder> holders = new ArrayList<>(1);
		if (!CollectionUtils.isEmpty(fastFilterValues)) {
			for (Map<String, List<Object>> fastFilterValue : fastFilterValues) {
				List<Object> fieldNames = fastFilterValue.get("FieldName");
				if (CollectionUtils.isEmpty(fieldNames)) {
					continue;
				}
				List<Object> values = fastFilterValue.get("Value");
				// One Holder per field name, each carrying every value of this entry. For example
				// FieldName [number] with Value [a, b] gives a single holder with key number and
				// values {a, b}.
				for (Object fieldName : fieldNames) {
					Holder holder = new Holder();
					holder.key = fieldName;
					if (!CollectionUtils.isEmpty(values)) {
						holder.vs.addAll(values);
					}
					holders.add(holder);
				}
			}
		}
		// This cached JSON is read back by getFastFilterHolders whenever a QueryFilter is built,
		// which happens on every getData call.
		this.getPageCache().put(CACHE_FAST_FILTER, SerializationUtils.toJsonString(holders));
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Assumes every list column is a ListColumn; any other IListColumn would fail the cast.
		List<IListColumn> columns = args.getListColumns();
		Iterator<IListColumn> iterator = columns.iterator();
		while (iterator.hasNext()) {
			ListColumn column = (ListColumn) iterator.next();
			String fieldKey = column.getFieldKey();
			// The enable column is dropped. Column filtering is turned off for number and name
			// because those rows are filtered in memory through the fast filter instead.
			if ("enable".equals(fieldKey)) {// 移除状态字段
				iterator.remove();
			} else if ("number".equals(fieldKey) || "name".equals(fieldKey)) {
				column.setColumnFilter(false);
			}
		}
	}

	/**
	 * 是否是设置默认值时的字段选择
	 * 
	 * @return
	 */
	private boolean isAddDefaultFieldRule() {
		return this.isOpType("op_set_default_rule");
	}

	/**
	 * 是否是设置单据体编码时的字段选择
	 * 
	 * @return
	 */
	private boolean isSetEntryNumber() {
		return this.isOpType("op_set_entry_number");
	}

	private boolean isSetEntryUnique() {
		return this.isOpType("op_set_entry_unique");
	}

	private boolean isOpType(String opKey) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object setDefaultRule = parameter.getCustomParam(opKey);
		// A missing param becomes the string "null" and so false; only a value whose text is
		// "true", ignoring case, turns a mode on.
		return Boolean.parseBoolean(String.valueOf(setDefaultRule));
	}

	@Override
	public void click(EventObject e) {
		Control control = (Control) e.getSource();
		if ("btncancel".equalsIgnoreCase(control.getKey())) {
			this.getView().close();
		} else if ("btnok".equalsIgnoreCase(control.getKey())) {
			if (this.isAddDefaultFieldRule() || this.isSetEntryNumber() || this.isSetEntryUnique()) {
				// In the rule modes OK does nothing here, because the selection comes from the
				// bill list rather than the tree.
				return;
			}
			TreeView treeView = this.getControl(FIELDTREE);
			Map<String, Object> focusNodes = treeView.getTreeState().getFocusNode();
			// Requires a focused leaf node. isParent must be present in the focus node map, or the
			// unboxing cast fails.
			if (focusNodes == null || (boolean) focusNodes.get("isParent")) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一个字段。", "BdCtrlListFieldIdPlugin_0", SYSTEM_TYPE));
			} else {
				// 返回数据逻辑
				returnData();
			}
		}
	}

	/**
	 * 过滤掉不支持的字段
	 * 
	 * @param entityId      实体id
	 * @param items         字段列表
	 * @param isNeedBaseData 是否需要基础资料 根据基础资料id刷选或取基础资料实体刷选
	 * @return
	 */
	private List<Map<String, Object>> filterItems(String entityId, List<Map<String, Object>> items,
		boolean isNeedBaseData) {
		List<Map<String, Object>> newItems = new ArrayList<>(10);
		BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityTypeById(entityId);

		// 防止子表属性重复(子表 xxx 重复错误（dispCName:xxx值:原属性的dispCName），显示格式化属性有问题)
		Set<String> propertys = new HashSet<>(items.size());
		for (Map<String, Object> item : items) {
			boolean isBaseData = false;
			if (item.get("IsBaseData") != null) {
				isBaseData = (boolean) item.get("IsBaseData");
			}
			// isNeedBaseData false drops items flagged IsBaseData. Items without the flag count as
			// not base data.
			if (!isNeedBaseData && isBaseData) {// 不取基础资料时，取基础资料id
				continue;
			}
			if (item.get(TYPE) != null && "Entity".equalsIgnoreCase((item.get(TYPE).toString()))) {

				// Entry items are kept only if their collection item type has an alias. Their
				// Items are set to null, so the tree shows the entry without its children.
				EntryProp property = (EntryProp) dt.getProperty((String) item.get("Id"));
				DynamicObjectType propertyDynamicCollectionItemPropertyType = null;
				if (property != null) {
					propertyDynamicCollectionItemPropertyType = property.getDynamicCollectionItemPropertyType();
				}
				String alias = "";
				if (propertyDynamicCollectionItemPropertyType != null) {

					alias = propertyDynamicCollectionItemPropertyType.getAlias();
				}
				if (StringUtils.isEmpty(alias)) {// 过滤掉别名为空的
					continue;
				}
				item.put(ITEMS2, null);
				newItems.add(item);
				continue;
			}
			String propertyNumber = (String) item.get("Id");
			String propertyName = (String) item.get(NAME);
			// Only ids with a dot after the first character are cut. For example Id "org.name" and
			// Name "Org.Name" become "org" and "Org", and a later "org.number" is skipped.
			if (propertyNumber.indexOf('.') >= 1) {
				propertyNumber = propertyNumber.substring(0, propertyNumber.indexOf('.'));
				if (propertys.contains(propertyNumber)) {
					continue;
				}
				propertys.add(propertyNumber);
				item.put("Id", propertyNumber);
				if (propertyName.indexOf('.') >= 1) {
					propertyName = propertyName.substring(0, propertyName.indexOf('.'));
					item.put(NAME, propertyName);
				}
			}

			IDataEntityProperty property = dt.getProperty(propertyNumber);
			String alias = "";
			if (property != null) {
				alias = property.getAlias();
			}
			// After any cut, an item survives only if the bill entity has a property of that name
			// with a non-empty alias.
			if (StringUtils.isEmpty(alias)) {// 过滤掉别名为空的
				continue;
			}
			newItems.add(item);
		}
		return newItems;
	}

	/**
	 * 过滤掉不支持的字段
	 * 
	 * @param entityId
	 * @param fields
	 */
	private void filterFields(String entityId, Map<String, Object> fields) {
		// Reads the metadata's field list from Items, filters it with filterItems and may replace
		// that list in place.
		List<Map<String, Object>> items = (List<Map<String, Object>>) fields.get(ITEMS2);
		// 判断字段类型，根据传进来的参数过滤
		List<String> fieldTypes = new ArrayList<>(10);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.get(FIELD_TYPES) != null) {
			fieldTypes = (List<String>) customParams.get(FIELD_TYPES);
		}

		boolean isNeedBaseData = true;
		if (customParams.get(IS_NEED_BASE_DATA) != null) {
			isNeedBaseData = (boolean) customParams.get(IS_NEED_BASE_DATA);
		}
		List<Map<String, Object>> newItems = filterItems(entityId, items, isNeedBaseData);
		// The filtered list replaces the original only when the fieldTypes custom param is a
		// non-empty list. Otherwise the unfiltered items stay, although filterItems has still run.
		if (!fieldTypes.isEmpty()) {
			fields.put(ITEMS2, newItems);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Rule modes have no tree to fill; their rows come from FiledListDataProvider.
		if (this.isAddDefaultFieldRule() || this.isSetEntryNumber() || this.isSetEntryUnique()) {
			return;
		}
		// 获取已有的所有字段--------------------S----------------------
		List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) this.getView()
				.getFormShowParameter().getCustomParams().get("context");
		// 判断是否需要获取子实体的字段
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Sequence fields are included unless isNeedSeq is explicitly false.
		boolean isNeedSeq = true;
		if (customParams.get(IS_NEED_SEQ) != null) {
			if (!(boolean) customParams.get(IS_NEED_SEQ)) {
				isNeedSeq = false;
			}
		}
		if (contextList != null) {
			// The context is expected to be a two-element list. Index 0 is the designer's item
			// list; the first map at index 1 gives the current control's _Type_ and, for filter
			// columns, its BaseEntityId.
			List<Map<String, Object>> items = contextList.get(0);
			String type = (String) customParams.get("type");
			String fieldType = (String) contextList.get(1).get(0).get(TYPE2);
			// Indexes the items by Id so that getEntityId can walk up the ParentId chain.
			Map<String, Object> itemMap = new HashMap<>(items.size());
			for (Map<String, Object> item : items) {
				itemMap.put((String) item.get("Id"), item);
			}
			// 如果是新增，或者新增子实体就显示所有字段字段(包括关键字段)-----------------------------------------------------------
			if (!StringUtils.isBlank(type)) {
				// A non-blank type param means a new control or sub-entity is being added. All
				// fields of the current items are shown, and the tree is not multi-selected or
				// pre-checked.
				Map<String, Object> fields = EntityMetadataUtil.getFieldlist(items);
				addFieldListToModel(fields, fieldType);
				// 显示所有字段字段-------------------------------------------E----------------------------------
				return;
			}
			String itemId = (String) customParams.get(ITEM_ID);
			if (itemId == null) {
				return;
			}
			String entityId;
			// Base-data filter columns take their entity from BaseEntityId; every other control
			// resolves the entity of its nearest BillListAp ancestor.
			if ("CommonBaseDataFilterColumnAp".equals(fieldType) || "SchemeBaseDataFilterColumnAp".equals(fieldType)) {// 如果是基础资料设置时的过滤字段<用基础资料对应实体来过滤>，编辑时要特别处理
				entityId = contextList.get(1).get(0).get("BaseEntityId").toString();
			} else {
				entityId = getEntityId(itemId, itemMap);
			}
			if (entityId != null) {
				Map<String, Object> fields = EntityMetadataUtil.getListFields(entityId, isNeedSeq);
				filterFields(entityId, fields);
				addFieldListToModel(fields, fieldType);
				// This path returns early, so doWithNullContextList runs only when there is no
				// context or no entity id could be resolved.
				setTreeNodeMultiSelect(customParams, entityId);// 设置树节点的多选及默认选中的节点
				return;
			}
		}

		doWithNullContextList(isNeedSeq, customParams);

	}

	/**
	 * 当 contextList 为空时处理处理
	 * @param isNeedSeq
	 * @param customParams
	 */
	private void doWithNullContextList(boolean isNeedSeq, Map<String, Object> customParams) {
		// 当没有字段时,也显示字段
		String entityId;
		// Falls back to the entityId custom param. Tree building is skipped when that is null too,
		// but the multi-select setup still runs.
		entityId = (String) customParams.get("entityId");
		if (entityId != null) {
			Map<String, Object> fields = EntityMetadataUtil.getListFields(entityId, isNeedSeq);
			filterFields(entityId, fields);
			addFieldListToModel(fields, null);
		}
		setTreeNodeMultiSelect(customParams, entityId);
	}

	/**
	 * 设置树节点的多选及默认选中的节点
	 * @param customParams 自定义参数
	 * @param entityId 实体ID
	 */
	private void setTreeNodeMultiSelect(Map<String, Object> customParams, String entityId) {
		// Does nothing unless isMulti is exactly true. A non-boolean value would fail the cast.
		if (customParams.get(IS_MULTI) != null && (boolean) customParams.get(IS_MULTI)) {

			TreeView treeView = this.getControl(FIELDTREE);
			treeView.setMulti(true);
			// 设置选中的节点
			if (customParams.get(CHECKED_FIELDS) == null) {
				return;
			}
			String checkFields = customParams.get(CHECKED_FIELDS).toString();
			// checkedFields is a comma-separated list of node ids under entityId. For example
			// "name,number" checks two nodes.
			for (String checkField : checkFields.split(REGEX)) {
				treeView.checkNode(new TreeNode(entityId, checkField, checkField));
			}
		}
	}

	/**
	 * 添加字段列表到模型
	 * @param fields 字段列表
	 * @param fieldType 字段类型
	 */
	private void addFieldListToModel(Map<String, Object> fields, String fieldType) {
		// A fresh counter map per call, so duplicate suffixes restart at 1 for each tree built.
		Map<String, Integer> existIds = new HashMap<>(10);
		TreeNode root = parse("", fields, "Id", NAME, ITEMS2, existIds);
		// 默认展开根节点
		root.setIsOpened(true);
		TreeView treeView = this.getControl(FIELDTREE);
		treeView.addNode(root);
		// returnData and postReturnData rebuild the tree from this JSON, so it must be cached
		// before OK or a double click. The field type is also stored, possibly null, for the Card
		// prefix rule.
		this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
		this.getPageCache().put("FieldType", fieldType);
	}

	/**
	 * Builds the tree recursively, depth first, from the metadata maps. Each node's data is its
	 * source map, and a node has children when its Items value is present.
	 */
	private TreeNode parse(String rootParentId, Map<String, Object> map, String idKey, String textKey, String itemsKey,
			Map<String, Integer> existIds) {
		Object items = map.get(itemsKey);
		String id = (String) map.get(idKey);
		Integer repeat = existIds.get(id);
		if (repeat != null) {
			// Repeated ids get a numbered suffix so that node ids stay unique. For example three
			// fields with Id name become name, name$1 and name$2. Callers strip everything from
			// the first $ before returning a field id.
			existIds.put(id, repeat = repeat + 1);
			id = String.format("%s$%s", id, repeat);
		} else {
			existIds.put(id, 0);
		}
		TreeNode root = new TreeNode(rootParentId, id, (String) map.get(textKey), items != null, map);
		if (items instanceof List) {
			List<Map<String, Object>> children = (List<Map<String, Object>>) items;
			for (Map<String, Object> item : children) {
				TreeNode node = parse(root.getId(), item, idKey, textKey, itemsKey, existIds);
				root.addChild(node);
			}
		}
		return root;
	}

	/**
	 * 找到父实体的id 遍历查询 父级的 Key ，递归查询 同时解决了动态实体问题
	 * 
	 * @param id
	 * @param itemMap
	 * @return
	 */
	private String getEntityId(String id, Map<String, Object> itemMap) {
		Map<String, Object> item = (Map<String, Object>) itemMap.get(id);
		if (item == null) {
			return null;
		}
		// Walks up ParentId links until the item itself or its parent is a BillListAp and returns
		// that item's EntityId. A missing item or parent, or a null ParentId, yields null.
		if (BILL_LIST_AP.equals(item.get(TYPE2))) {
			return (String) item.get("EntityId");
		} else {
			String parentId = (String) item.get("ParentId");
			if (parentId == null) {
				return null;
			}
			Map<String, Object> parentItem = (Map<String, Object>) itemMap.get(parentId);
			if (parentItem == null) {
				return null;
			}
			if (BILL_LIST_AP.equals(parentItem.get(TYPE2))) {
				return (String) parentItem.get("EntityId");
			}
			return getEntityId((String) parentItem.get("Id"), itemMap);
		}
	}

	/**
	 * 公用参数
	 * @return
	 */
	private Map<String, Object> getReturnPara() {
		// Each call builds a new map, so callers can add their own value entry without touching
		// the other entries in the return list.
		Map<String, Object> para = new HashMap<>(4);
		para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
		para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
		return para;
	}

	/**
	 * 返回选中的数据
	 */
	@SuppressWarnings("unchecked")
	protected void returnData() {
		TreeView treeView = this.getControl(FIELDTREE);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		List<Map<String, Object>> paras = new ArrayList<>();
		// 获取多选的字段节点集并返回到文本框
		if (customParams.get(IS_MULTI) != null && (boolean) customParams.get(IS_MULTI)) {
			TreeView.TreeState treeState = treeView.getTreeState();
			// The tree comes from the page cache rather than the view, so afterCreateNewData must
			// have cached it first.
			TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
			// 如果是业务模型设计器设置汇总字段返回到文本框，否则其他的单据体或基础字段多选等
			boolean isFormDesign = customParams.get("isFormDesign") != null && (boolean) customParams.get("isFormDesign");
			Map<String, Object> para;
			if (isFormDesign) {
				para = getReturnPara();
				Map<String, Object> valueMap = new HashMap<>(16);
				valueMap.put(TYPE2, "SummaryFieldIds");
				List<Map<String, Object>> summaryFieldIdList = new ArrayList<>(10);

				// Summary mode returns one map typed SummaryFieldIds whose list holds a
				// SummaryFieldId entry per selected field, with any duplicate suffix removed.
				for (String selectedNodeId : treeState.getSelectedNodeId()) {
					// 根节点排除
					if (selectedNodeId.equalsIgnoreCase(root.getId())) {
						continue;
					}
					Map<String, Object> subValueMap = new HashMap<>(16);
					subValueMap.put(TYPE2, "SummaryFieldId");
					subValueMap.put("FieldName", selectedNodeId.split("\\$")[0]);
					summaryFieldIdList.add(subValueMap);
				}
				valueMap.put("SummaryFieldIds", summaryFieldIdList);
				para.put(VALUE, valueMap);
			} else {

				List<String> selectedNodeIds = new ArrayList<>(10);
				for (String selectedNodeId : treeState.getSelectedNodeId()) {
					// 根节点排除
					if (selectedNodeId.equalsIgnoreCase(root.getId())) {
						continue;
					}
					// For example the selection root, name, name$1 gives "name,name", because the
					// root is skipped and suffixes are dropped.
					selectedNodeIds.add(selectedNodeId.split("\\$")[0]);
				}
				para = getReturnPara();
				para.put(VALUE, String.join(",", selectedNodeIds));
			}
			paras.add(para);
			this.getView().returnDataToParent(paras);
			this.getView().close();
			return;
		}

		// 获取焦点字段节点的编码并返回到文本框
		Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
		// 根节点不返回
		if (focusNode == null || !"".equals(focusNode.get("parentid"))) {
			if (focusNode == null || !focusNode.containsKey(ID)) {
				// With no focus node, or one without an id, an empty list is returned and the view
				// closes.
				this.getView().returnDataToParent(paras);
				this.getView().close();
			} else {
				postReturnData(customParams, paras, focusNode);
			}
		}
	}

	/**
	 * Makes a control key unique against the Key values of the context items. For example if
	 * amount and amount1 exist, amount2 is returned. An empty string means amount1 to amount99 are
	 * all taken, and the caller then leaves the Key out.
	 */
	private String getNewKey(String key) {
		List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) this.getView()
				.getFormShowParameter().getCustomParams().get("context");
		if (contextList != null) {
			List<Map<String, Object>> items = contextList.get(0);
			Set<String> set = new HashSet<>(16);
			for (Map<String, Object> item : items) {
				set.add((String) item.get(K));
			}
			if (!set.contains(key)) {
				return key;
			}
			for (int i = 1; i < 100; i++) {
				if (!set.contains(key + i)) {
					return key + i;
				}
			}
			return "";
		}
		return key;
	}

	@SuppressWarnings("unchecked")
	private void postReturnData(Map<String, Object> customParams, List<Map<String, Object>> paras,
			Map<String, Object> focusNode) {
		// 树节点Id可能带序号后缀以区分重复字段，返回值需去掉序号
		String focusNodeId = focusNode.get(ID).toString().split("\\$")[0];
		// 处理id
		Map<String, Object> para = getReturnPara();
		para.put(VALUE, focusNodeId);
		paras.add(para);
		// When orgValue is true only the bare field id is sent back; name, key, type and styles
		// are skipped.
		if (customParams.get(ORG_VALUE) instanceof Boolean && (boolean) customParams.get(ORG_VALUE)) {
			this.getView().returnDataToParent(paras);
			this.getView().close();
			return;
		}
		
		String fieldType = this.getPageCache().get("FieldType");

		// 获取pageCache中的数据
		TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
		// The lookup uses the node's own id, suffix included, because that is how the node was
		// stored in the cached tree.
		Map<String, Object> data = (Map<String, Object>) root.getTreeNode((String) focusNode.get(ID), 16).getData();

		// 处理Name
		if (data != null) {
			Map<String, Object> namePara = new HashMap<>(10);
			namePara.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
			namePara.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
			namePara.put(PROPERTY_NAME, NAME);
			namePara.put(VALUE, data.get(NAME));
			// The unsuffixed Id of the chosen field goes along as the alias, so the parent can
			// tell which field each extra value came from.
			namePara.put(ALIAS, data.get("Id"));
			paras.add(namePara);

			// 处理Key
			String key = getNewKey(focusNodeId);
			if (!StringUtils.isBlank(key)) {
				Map<String, Object> keyPara = new HashMap<>(10);
				keyPara.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
				keyPara.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
				keyPara.put(PROPERTY_NAME, K);
				keyPara.put(VALUE, key);
				keyPara.put(ALIAS, data.get("Id"));
				paras.add(keyPara);
			}
		}

		// 处理Type
			if (data != null && data.containsKey(TYPE)) {
			para = new HashMap<>(4);
				para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
				para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
				para.put(PROPERTY_NAME, TYPE2);
				// When the cached field type starts with Card, the field's Type is prefixed with
				// Card. For example a cached type CardX and a field Type Text give CardText;
				// otherwise the Type is passed as is.
				if (fieldType != null && fieldType.startsWith(CARD)) {
				fieldType = CARD + data.get(TYPE);
			} else {
					fieldType = (String) data.get(TYPE);
				}
				para.put(VALUE, fieldType);
				paras.add(para);
		}

		// 处理ShowStyle
			if (data != null && data.containsKey(SHOW_STYLE)) {
				para = new HashMap<>(4);
				para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
				para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
				para.put(PROPERTY_NAME, SHOW_STYLE);
				para.put(VALUE, data.get(SHOW_STYLE));
				paras.add(para);
			}

		// 单据体序号列属性传递SeqType
			if (data != null && data.containsKey(SEQ_TYPE)) {
				para = new HashMap<>(4);
				para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
				para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
			// The entry sequence type is sent under the property name SeqColumnType, not SeqType.
			para.put(PROPERTY_NAME, "SeqColumnType");
			para.put(VALUE, data.get(SEQ_TYPE));
				paras.add(para);
			}

		this.getView().returnDataToParent(paras);
		this.getView().close();
	}

	// region 实现TreeNodeClickListener
	@Override
	public void treeNodeDoubleClick(TreeNodeEvent event) {

		// A double click skips the parent-node check made on OK. returnData still excludes the
		// root.
		this.returnData();
	}
	// endregion

	private List<Holder> getFastFilterHolders() {
		String cache = this.getPageCache().get(CACHE_FAST_FILTER);
		if (StringUtils.isBlank(cache)) {
			// No search has been cached yet, so there are no fast filter conditions and every row
			// passes.
			return Collections.emptyList();
		}
		return SerializationUtils.fromJsonStringToList(cache, Holder.class);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		if (this.isAddDefaultFieldRule() || this.isSetEntryNumber() || this.isSetEntryUnique()) {
			// The entity id custom param drives all three metadata scans; the provider is swapped
			// in only in the rule modes.
			String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
			args.setListDataProvider(new FiledListDataProvider(entityId));
		}
	}

	private String getEntryProp() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object value = parameter.getCustomParam("entity_entry_number");
		// A blank entity_entry_number param becomes null, and getEntryUniqueData then returns no
		// rows.
		return StringUtils.isBlank(value) ? null : value.toString();
	}

	/**
	 * A single fast-filter condition: the field name in key and the accepted values in vs. It is
	 * serializable so that the list can go to and from the page cache as JSON.
	 */
	static class Holder implements Serializable {

		private Object key;
		private Set<Object> vs = new HashSet<>(0);

		public Object getKey() {
			return key;
		}

		public void setKey(Object key) {
			this.key = key;
		}

		public Set<Object> getVs() {
			return vs;
		}

		public void setVs(Set<Object> vs) {
			this.vs = vs;
		}
	}

	// 基础资料中，需要根据条件获取字段
	private class FiledListDataProvider extends ListDataProvider {

		private final String entityId;

		private FiledListDataProvider(String entityId) {
			this.entityId = entityId;
		}

		/**
		 * Builds every matching row on each call, sorts the rows in memory and then returns one
		 * page. For example start 20 and limit 20 over 30 rows returns rows 20 to 29 and a count
		 * of 30.
		 */
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			try {
				List<DynamicObject> dataList;
				if (isAddDefaultFieldRule()) {
					dataList = getDefaultRuleData();
				} else {
					dataList = isSetEntryNumber() ? getEntryPropData() : getEntryUniqueData();
				}
				this.sort(dataList);
				this.getQueryResult().setDataCount(dataList.size());
				// A start beyond the row count makes subList throw; the catch below then returns
				// an empty page with a count of 0.
				List<DynamicObject> subList = dataList.subList(start, Math.min(start + limit, dataList.size()));
				DynamicObjectCollection result = new DynamicObjectCollection(
						EntityMetadataCache.getDataEntityType("bos_basetpl"), null);
				result.addAll(subList);
				this.getQueryResult().setCollection(result);
				return result;
			} catch (Exception e) {
				log.error("获取基础资料属性发生异常.", e);
				this.getQueryResult().setDataCount(0);
				DynamicObjectCollection result = new DynamicObjectCollection(
						EntityMetadataCache.getDataEntityType("bos_basetpl"), null);
				this.getQueryResult().setCollection(result);
				return result;
			}
		}

		private List<DynamicObject> getEntryUniqueData() {
			String entryProp = getEntryProp();
			if (StringUtils.isBlank(entryProp)) {
				return Collections.emptyList();
			}

			MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.entityId);
			Map<String, EntityType> allEntities = entityType.getAllEntities();
			// The entry is found by its key among all entities of the main type. Anything that is
			// not an EntryType gives no rows.
			EntityType type = allEntities.get(entryProp);

			if (!(type instanceof EntryType)) {
				return Collections.emptyList();
			}
			String mstIdProp = BaseDataServiceHelper.getMasterIdPropName(this.entityId);
			// System and bookkeeping fields, including the master id property, are never offered
			// as uniqueness fields. Tree entities also drop their tree bookkeeping fields, and
			// tree entries drop pid.
			Set<String> excludes = new HashSet<>(Arrays.asList("bitindex", "srcindex", "sourcedata", ID, "createorg",
					"srccreateorg", mstIdProp, "ctrlstrategy", "number", "status", "creator", "modifier", "enable",
					"createtime", "modifytime", "org", "useorg", "adminorg"));
			if (BaseDataCommonService.isTreeType(this.entityId)) {
				excludes.addAll(Arrays.asList("longnumber", "level", "fullname", "isleaf"));
			}
			if (type instanceof TreeEntryType || type instanceof TreeSubEntryType) {
				excludes.add("pid");
			}
			List<DynamicObject> dataList = new ArrayList<>(10);
			QueryFilter filter = new QueryFilter(this.getQFilters());
			ISimpleProperty pkProp = type.getPrimaryKey();
			for (IDataEntityProperty property : type.getProperties()) {
				String number = property.getName();
				// A property is kept only if its type fits the entry primary key. A Long key
				// allows LongProp or BigIntProp, and a Varchar key allows only the exact TextProp
				// class. Named, aliased properties other than the key itself qualify.
				boolean invalidProp = StringUtils.isBlank(number) || StringUtils.isBlank(property.getAlias())
						|| Objects.equals(number, pkProp.getName());
				boolean invalidLongType = pkProp instanceof LongProp && !(property instanceof LongProp)
						&& !(property instanceof BigIntProp);
				boolean invalidStringType = pkProp instanceof VarcharProp && property.getClass() != TextProp.class;
				if (invalidProp || invalidLongType || invalidStringType || number.endsWith("_id") || excludes.contains(number)) {
					continue;
				}
				DynamicObject field = getField(property, filter);
				if (null != field) {
					dataList.add(field);
				}
			}
			return dataList;
		}

		private List<DynamicObject> getEntryPropData() {
			List<DynamicObject> dataList = new ArrayList<>(10);
			QueryFilter filter = new QueryFilter(this.getQFilters());
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.entityId);
			Map<String, EntityType> allEntities = entityType.getAllEntities();

			for (EntityType value : allEntities.values()) {
				// Each plain entry of the entity becomes one row named by its key, skipping
				// name-version and link entries and any entry without a name or alias.
				boolean isNormalEntryType = value instanceof EntryType && !(value instanceof NameVersionEntryType)
						&& !(value instanceof LinkEntryType);
				if (!isNormalEntryType || StringUtils.isBlank(value.getName())
						|| StringUtils.isBlank(value.getAlias())) {
					continue;
				}
				DynamicObject field = getField(value, filter);
				if (null != field) {
					dataList.add(field);
				}
			}
			return dataList;
		}

		private List<DynamicObject> getDefaultRuleData() {
			List<DynamicObject> dataList = new ArrayList<>(10);
			QueryFilter filter = new QueryFilter(this.getQFilters());
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.entityId);
			Map<String, EntityType> allEntities = entityType.getAllEntities();
			// Fields that the control strategy service reports as not configurable for this entity
			// are left out of the default rule choices.
			Set<String> unConfigField = (new CtrlStrategyConfigService()).getUnConfigRuleFields(this.entityId);
			for (EntityType value : allEntities.values()) {
				if (value instanceof NameVersionEntryType || value instanceof LinkEntryType
						|| StringUtils.isBlank(value.getAlias())) {
					continue;
				}
				for (IDataEntityProperty property : value.getProperties()) {
					String number = property.getName();
					// EntryProp properties flagged dbIgnore count as invalid. Sub-entry types and
					// names ending in _id are skipped as well.
					boolean invProp = StringUtils.isBlank(number)
							|| (property instanceof EntryProp ? property.isDbIgnore() : false);
					if (invProp || property instanceof SubEntryType || number.endsWith("_id")
							|| unConfigField.contains(number)) {
						continue;
					}
					DynamicObject field = getField(property, filter);
					if (null != field) {
						dataList.add(field);
					}
				}
			}
			return dataList;
		}

		private DynamicObject getField(IMetadata property, QueryFilter filter) {
			String number = property.getName();
			LocaleString displayName = property.getDisplayName();
			if (null == displayName) {
				displayName = new LocaleString(number);
			}
			// The row id is the name's String hash widened to Long, so the same name gets the same
			// id on every call. That lets id filters from an earlier selection match again.
			Long id = Long.valueOf(String.valueOf(number.hashCode()));
			// Rows are created only when both the cached fast filter and any id filter accept
			// them.
			if (filter.match(number, displayName.getLocaleValue(), id)) {
				DynamicObject field = BusinessDataServiceHelper.newDynamicObject("bos_basetpl");
				field.set(ID, id);
				field.set("number", number);
				field.set("name", displayName);
				return field;
			}
			return null;
		}

		private void sort(List<DynamicObject> dataList) {
			// Only the first matching clause among number desc, number asc, name desc and name asc
			// is applied, in that order of checks. Any other order expression leaves the metadata
			// order as it is.
			String orderByExpr = getOrderByExpr();
			if (dataList.isEmpty() || StringUtils.isBlank(orderByExpr)) {
				return;
			}

			if (orderByExpr.contains("number desc")) {
				dataList.sort((f, s) -> {
					String fn = f.getString("number");
					// Integer.compare(0, x) flips the sign of the comparison. For example
					// compareTo giving 3 becomes -1, which sorts in descending order.
					return Integer.compare(0, fn.compareTo(s.getString("number")));
				});
			} else if (orderByExpr.contains("number asc")) {
				dataList.sort((f, s) -> {
					String fn = f.getString("number");
					return fn.compareTo(s.getString("number"));
				});
			} else if (orderByExpr.contains("name desc")) {
				dataList.sort((f, s) -> {
					// The name column holds a LocaleString, so getString is relied on to give
					// comparable text.
					String fn = f.getString("name");
					return Integer.compare(0, fn.compareTo(s.getString("name")));
				});
			} else if (orderByExpr.contains("name asc")) {
				dataList.sort((f, s) -> {
					String fn = f.getString("name");
					return fn.compareTo(s.getString("name"));
				});
			}
		}
	}

	/**
	 * Combines the cached fast-filter holders with id conditions taken from the list's QFilters.
	 * Built fresh for each data request.
	 */
	private class QueryFilter {

		private final List<Holder> holders;
		/**
		 * Null means no id condition, so every id passes. Once set, only the listed ids pass.
		 */
		private Set<Object> pks = null;

		private QueryFilter(List<QFilter> filters) {
			this.holders = getFastFilterHolders();
			if (CollectionUtils.isEmpty(filters)) {
				return;
			}
			for (QFilter filter : filters) {
				if (null == filter || !"id".equalsIgnoreCase(filter.getProperty())) {
					continue;
				}
				String cp = filter.getCP();
				Object value = filter.getValue();
				// An = value is stored as given, while in values are each converted to Long. A
				// failed conversion is logged, and the ids already added stay.
				if ("=".equalsIgnoreCase(cp)) {
					if (null == this.pks) {
						this.pks = new HashSet<>(16);
					}
					this.pks.add(value);
				} else if ("in".equalsIgnoreCase(cp)) {
					if (null == this.pks) {
						this.pks = new HashSet<>(16);
					}
					try {
						if (value.getClass().isArray()) {
							int length = Array.getLength(value);
							for (int i = 0; i < length; i++) {
								this.pks.add(Long.valueOf(Array.get(value, i).toString()));
							}
						} else if (value instanceof Iterable) {
							((Iterable<?>) value).forEach(item -> this.pks.add(Long.valueOf(item.toString())));
						}
					} catch (Exception e) {
						log.error(e);
					}
				}
			}
		}

		private boolean match(String number, String name, Object id) {
			return this.fastFilterMatch(number, name) && this.f7SelectFilterMatch(id);
		}

		/**
		 * Every holder for number or name must have at least one value contained in the text. For
		 * example the values {amo} match the number amount. A holder with no values rejects every
		 * row, while holders for other keys are ignored.
		 */
		private boolean fastFilterMatch(String number, String name) {
			if (this.holders.isEmpty()) {
				return true;
			}
			for (Holder holder : this.holders) {
				if ("number".equals(holder.key)) {
					if (holder.vs.stream().noneMatch(
							v -> StringUtils.isNotBlank(number) && number.contains(String.valueOf(v)))) {
						return false;
					}
				} else if ("name".equals(holder.key)) {
					if (holder.vs.stream()
							.noneMatch(v -> StringUtils.isNotBlank(name) && name.contains(String.valueOf(v)))) {
						return false;
					}
				}
			}
			return true;
		}

		private boolean f7SelectFilterMatch(Object id) {
			// Ids are compared with Set.contains, so a match needs the same type as the Long row
			// id.
			return null == this.pks || this.pks.contains(id);
		}
	}
}
