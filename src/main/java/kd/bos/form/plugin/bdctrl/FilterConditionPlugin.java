/*
 * Maintains the saved filter schemes for one entity, whose number the parent view passes in as a
 * custom parameter. A tree lists the stored schemes under a root node "-1", and a temporary node
 * "0" stands for a new scheme that has not been saved yet. Clicking a node loads that scheme's
 * name and JSON-serialized FilterCondition into the name field and the filter grid. Toolbar clicks
 * are checked in beforeItemClick before itemClick runs save, delete (through a confirm box), new
 * or return. Every save or delete rebuilds the tree, and the search box steps through name matches
 * by keeping the last hit in the page cache.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FilterConditionPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeClickListener,
  IConfirmCallBack,
  SearchEnterListener {

  private static final Log LOGGER = LogFactory.getLog(FilterConditionPlugin.class);

  /**
   * 实体：bd_filtercondition,过滤方案主数据实体
   */
  private static final String ENTITY_FILTER_CONDITION = "bd_filtercondition";

  /**
   * 方案树 treeNode id
   */
  private static final String TREE_VIEW = "treeView";

  /**
   * 树根节点的ID
   */
  private static final String ROOT_ID = "-1";

  /**
   * 新建方案临时节点ID，此界面默认有新建方案的空树节点，方便用户输入，因此父节点为ROOT_ID，TEMP_ID = 0
   */
  private static final String NEW_TEMP_ID = "0";

  /**
   * 返回或输出到主窗口的自定义参数
   */
  private static final String FILTER_CONDITION = "filterCondition";

  /**
   * 父界面传递的主实体
   */
  private static final String ENTITY_NUMBER = "entityNumber";

  /**
   * 过滤方案中记录主实体的字段
   */
  private static final String ENTITY_ID = "entityId";

  /**
   * 过滤器
   */
  private static final String FILTER_GRID = "filterGrid";

  /**
   * 返回按钮ID
   */
  private static final String BTN_RETURN = "btn_return";

  /**
   * 新增按钮ID
   */
  private static final String BTN_NEW = "btn_addnew";

  /**
   * 保存按钮ID
   */
  private static final String BTN_SAVE = "btn_save";

  /**
   * 删除按钮ID
   */
  private static final String BTN_DEL = "btn_delete";

  /**
   * 删除确认消息提示
   */
  private static final String DELETE_CONFIRM = "filterConditionDeleteConfirm";
  /**
   * Key suffixes for the page cache; joined with the page id, they hold the id and text of the
   * last multi-hit search so that pressing Enter again on the same text moves to the next match.
   */
  private static final String SEARCH_ID = "preSearchConditionId";
  private static final String SEARCH_TEXT = "preSearchConditionText";
  // 从父界面传进来的过滤方案单据状态
  private static final String BILL_STATUS = "bill_status";
  /**
   * 单据创建者
   */
  private static final String CREATOR = "creator";
  /**
   * 删除操作
   */
  private static final String OPERATION_DELETE = "delete";
  /**
   * 保存操作
   */
  private static final String OPERATION_SAVE = "save";

  /**
   * Makes this plugin the listener for tree node clicks and for Enter in the search box, and
   * registers the "toolbarap" toolbar so its button keys reach beforeItemClick and itemClick.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // 注册树节点点击监听事件
    TreeView treeView = this.getControl(TREE_VIEW);
    treeView.addTreeNodeClickListener(this);

    // 注册简单检索按下回车键的监听器
    Search search = this.getControl("searchAp");
    search.addEnterListener(this);
    // 注册单据工具栏事件回调接口
    this.addItemClickListeners("toolbarap", BTN_RETURN);
  }

  /**
   * Guards the toolbar buttons before itemClick runs them. Each failed check cancels the event,
   * shows one tip and returns, so a later check never runs on a bad selection.
   */
  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    super.beforeItemClick(evt);
    String itemClick = evt.getItemKey();
    // 当前方案树
    TreeView treeView = this.getControl(TREE_VIEW);
    // Only element 0 is ever read, because loadFilterConditionTree sets the tree to single
    // selection.
    List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
    // 三个按钮，都需要根据树节点来验证，所以直接在此验证树节点
    List<String> keyNeedValidateSelected = Arrays.asList(BTN_SAVE, BTN_DEL, BTN_RETURN);
    if (keyNeedValidateSelected.contains(itemClick)) {
      // 1.验证是否选中了树节点
      if (CollectionUtils.isEmpty(selectedNodeIds) || ROOT_ID.equals(selectedNodeIds.get(0))) {
        evt.setCancel(true);
        this.getView()
          .showTipNotification(ResManager.loadKDString("请选择一个方案。", "FilterConditionPlugin_0",
            "bos-bd-formplugin", new Object[0]));
        return;
      }
      // 2.选中的是新建的未保存的方案
      if (!BTN_SAVE.equals(itemClick) && NEW_TEMP_ID.equals(selectedNodeIds.get(0))) {
        evt.setCancel(true);
        this.getView()
          .showTipNotification(ResManager.loadKDString("请先保存方案。", "FilterConditionPlugin_1",
            "bos-bd-formplugin", new Object[0]));
        return;
      }
    }

    // 3.验证删除的方案是否已经被引用
    if (BTN_DEL.equals(itemClick)) {
      boolean isRel = isFilterConditionRel(Long.valueOf(selectedNodeIds.get(0)));
      if (isRel) {
        evt.setCancel(true);
        this.getView()
          .showTipNotification(ResManager.loadKDString("过滤方案已经被引用，不能删除。", "FilterConditionPlugin_2",
            "bos-bd-formplugin", new Object[0]));
        return;
      }

    }
    // 4.验证保存的方案名称和过滤条件
    if (BTN_SAVE.equals(itemClick)) {
      beforeSaveItemClick(evt);
    }

  }

  /**
   * 保存前校验方案名称和过滤条件
   */
  private void beforeSaveItemClick(BeforeItemClickEvent evt) {
    // The name is read as a string and checked first; an empty name cancels the save before the
    // grid is looked at.
    String name = Objects.toString(this.getModel().getValue("name"), "");
    if (StringUtils.isEmpty(name)) {
      evt.setCancel(true);
      this.getView()
        .showTipNotification(ResManager.loadKDString("请填写“过滤方案名称”。", "FilterConditionPlugin_3",
          "bos-bd-formplugin", new Object[0]));
      return;
    }
    // 过滤条件合法性的简单验证
    FilterCondition filter = getFilterControl();
    // Unlike the name check, this branch does not return, so the build check below still runs on
    // the empty condition.
    if (CollectionUtils.isEmpty(filter.getFilterRow())) {
      evt.setCancel(true);
      this.getView()
        .showTipNotification(ResManager.loadKDString("请添加条件。", "FilterConditionPlugin_4",
          "bos-bd-formplugin", new Object[0]));
    }
    // Building the grid's condition against the entity's metadata checks that its fields fit that
    // entity. A KDBizException is rethrown after cancelling so its own message reaches the user;
    // any other failure is logged and replaced by a generic error tip.
    try {
      String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
      MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
      FilterBuilder filterBuilder = new FilterBuilder(entityType, filter);
      filterBuilder.buildFilter();
    } catch (KDBizException e) {
      LOGGER.error("保存数据方案失败...", e);
      evt.setCancel(true);
      throw e;
    } catch (Exception e) {
      LOGGER.error("保存数据方案失败...", e);
      evt.setCancel(true);
      this.getView()
        .showErrorNotification(ResManager.loadKDString("保存数据方案失败，请联系管理员。", "FilterConditionPlugin_11",
          "bos-bd-formplugin", new Object[0]));
    }
  }

  /**
   * 依据过滤条件元数据中是否被引用判断删除操作
   *
   * @return 是否被占用
   */
  private boolean isFilterConditionRel(Long filterConditionId) {
    // The query is parameterized on the scheme id, and ResultSet::next returns true as soon as one
    // row in t_bd_autoAssign_assignOrg refers to the scheme, so a single reference is enough to
    // block deletion.
    String sql =
      "select fid from t_bd_autoAssign_assignOrg where fFilterCondition = ?;";
    return DB.query(DBRoute.base, sql, new Object[]{filterConditionId}, ResultSet::next);
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemClick = evt.getItemKey();
    // Runs only for clicks that beforeItemClick did not cancel; BTN_NEW has no check there and
    // always adds a new temporary node.
    switch (itemClick) {
      case BTN_RETURN:
        // 返回方案到主窗口
        this.returnFilterConditionToParent();
        break;
      case BTN_NEW:
        // 增加过滤方案节点
        this.newFilterCondition();
        break;
      case BTN_SAVE:
        // 保存
        this.saveFilterCondition();
        break;
      case BTN_DEL:
        // 删除
        this.beforeDeleteFilterCondition();
        break;
      default:
        break;
    }

  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    super.confirmCallBack(event);
    // Only the delete confirmation is handled here; any answer other than Yes leaves the tree and
    // form untouched.
    if (DELETE_CONFIRM.equals(event.getCallBackId())) {
      MessageBoxResult result = event.getResult();
      if (!MessageBoxResult.Yes.equals(result)) {
        return;
      }
      // 删除过滤方案
      this.deleteFilterCondition();
    }

  }

  /**
   * 删除过滤方案之前确认对话框。
   */
  private void beforeDeleteFilterCondition() {
    String showMsg = ResManager.loadKDString("确认删除过滤方案？", "FilterConditionPlugin_5",
      "bos-bd-formplugin", new Object[0]);
    // The callback id DELETE_CONFIRM is what lets confirmCallBack tell this answer apart from
    // other message boxes.
    this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_CONFIRM, this));
  }

  /**
   * 删除过滤方案
   */
  private void deleteFilterCondition() {
    // 获取过滤方案树当前选择的节点
    TreeView treeView = this.getControl(TREE_VIEW);
    List<String> nodeIds = treeView.getTreeState().getSelectedNodeId();
    // Node ids are numeric strings, so parsing is safe for every node built by
    // loadFilterConditionTree or newFilterCondition.
    long filterCondition = Long.parseLong(nodeIds.get(0));
    // Nothing is stored for node "0", so rebuilding the tree is enough to remove it.
    if(filterCondition == 0){
      // 如果删除的是新增的方案
      this.getView()
          .showSuccessNotification(ResManager.loadKDString("删除成功。", "FilterConditionPlugin_6",
              "bos-bd-formplugin", new Object[0]));
      loadFilterConditionTree();
      this.newFilterCondition();
      return;
    }
    // Deletes by primary key. On failure the operation's own messages are shown and the tree is
    // left as it was.
    OperationResult result = OperationServiceHelper.executeOperate(OPERATION_DELETE,
      ENTITY_FILTER_CONDITION, new Object[]{Long.valueOf(filterCondition)}, OperateOption.create());
    if (result.isSuccess()) {
      this.getView()
        .showSuccessNotification(ResManager.loadKDString("删除成功。", "FilterConditionPlugin_6",
          "bos-bd-formplugin", new Object[0]));
      loadFilterConditionTree();
      // 清空方案名称和过滤条件，并为新建方案生成TEMP_ID = 0的节点，此方案可以取消，不保存。
      getModel().setValue("name", "");
      FilterGrid filterGrid = this.getView().getControl(FILTER_GRID);
      filterGrid.SetValue(new ArrayList<>(1));
      // 增加过滤方案节点
      this.newFilterCondition();
    } else {
      this.getView().showOperationResult(result);
    }
  }

  /**
   * 保存过滤方案
   * 1.新建时，创建新的模型对象DynamicObject
   * 2.编辑时，从DB读取对象
   */
  private void saveFilterCondition() {
    // 获取界面过滤方案的控件，序列化到数据库
    FilterCondition filter = getFilterControl();
    // Stored as JSON in the "filterCondition" field; setFilterCondition reads it back with
    // fromJsonString into a FilterCondition.
    String filterCondition = SerializationUtils.toJsonString(filter);
    // 获取过滤方案树当前选择的节点
    TreeView treeView = this.getControl(TREE_VIEW);
    List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
    String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
    DynamicObject filterConditionObj;
    DynamicObject[] filterConditionArr = new DynamicObject[1];
    // An empty selection or node "0" means a new record; any other id loads the existing row with
    // the listed fields plus the three that buildSelectFields adds.
    if (CollectionUtils.isEmpty(selectedNodeIds) || Long.valueOf(selectedNodeIds.get(0)).equals(0L)) {
      // 1.新建时，创建新的模型对象DynamicObject
      filterConditionObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_FILTER_CONDITION);
    } else {
      // 2.编辑时，从DB读取对象
      Long filterConditionId = Long.valueOf(selectedNodeIds.get(0));
      String selectProps = buildSelectFields(
        Arrays.asList("id", "name", "filterCondition", "creator", ENTITY_ID));
      filterConditionObj =
        BusinessDataServiceHelper.loadSingle(ENTITY_FILTER_CONDITION, selectProps,
          new QFilter[]{new QFilter("id", "=", filterConditionId)});
    }
    // The name, condition, creator and entity are written on both paths, so editing a scheme also
    // sets its creator to the user who saves it.
    filterConditionObj.set("name", this.getModel().getValue("name"));
    filterConditionObj.set("filterCondition", filterCondition);
    long currUserId = RequestContext.get().getCurrUserId();
    filterConditionObj.set(CREATOR,
      BusinessDataServiceHelper.loadSingle(currUserId, "bos_user"));
    // 设置主实体
    filterConditionObj.set("entityId", entityId);
    filterConditionArr[0] = filterConditionObj;

    // After a successful save the tree is rebuilt and the first saved key is focused again. For
    // example, saving node "0" that the save stores as id 123 rebuilds the tree with a node "123",
    // and setFilterCondition(123) loads and focuses it in place of the temporary node.
    OperationResult result = OperationServiceHelper.executeOperate(OPERATION_SAVE,
      ENTITY_FILTER_CONDITION, filterConditionArr, OperateOption.create());
    if (result.isSuccess()) {
      this.getView()
        .showSuccessNotification(ResManager.loadKDString("保存成功。", "FilterConditionPlugin_7",
          "bos-bd-formplugin", new Object[0]));
      loadFilterConditionTree();
      List<Object> successPkIds = result.getSuccessPkIds();
      if (!CollectionUtils.isEmpty(successPkIds)) {
        setFilterCondition(Long.valueOf(successPkIds.get(0).toString()));
      }
    } else {
      this.getView().showOperationResult(result);
    }
  }

  /**
   * 根据指定字段构造查询字段列表，并补充id、parent、longnumber字段
   *
   * @param fields 指定查询字段
   * @return String
   */
  private String buildSelectFields(Collection<String> fields) {
    // 添加其它字段
    Set<String> fieldSet = new HashSet<>(fields);
    String[] arr = new String[]{"id", "parent", "longnumber"};
    fieldSet.addAll(Arrays.asList(arr));
    return String.join(String.valueOf(','), fieldSet);
  }

  /**
   * 新建过滤方案节点
   */
  private void newFilterCondition() {
    // 获取树控件，添加节点
    TreeView treeView = this.getControl(TREE_VIEW);
    // The temporary node always has id "0" under the root "-1"; it lives only in the tree and is
    // dropped whenever loadFilterConditionTree rebuilds.
    TreeNode newNode = new TreeNode(ROOT_ID, NEW_TEMP_ID,
      ResManager.loadKDString("新建方案", "FilterConditionPlugin_8", "bos-bd-formplugin",
        new Object[0]), false);
    // 在根节点ROOT_ID = '-1'下添加新建方案节点
    treeView.addNode(newNode);
    // 展开根节点
    treeView.expand(ROOT_ID);
    // 切换方案节点
    treeView.focusNode(newNode);
    // 清空方案名称和过滤条件
    this.getModel().setValue("name", null);
    FilterGrid filterGrid = this.getView().getControl(FILTER_GRID);
    filterGrid.SetValue(new ArrayList<>(1));
  }

  private void returnFilterConditionToParent() {
    // Without a parent view the click does nothing and the form stays open.
    IFormView parentView = getView().getParentView();
    if (null != parentView) {
      // 传递当前选中的方案节点
      TreeView treeView = this.getControl(TREE_VIEW);
      List<String> nodeIds = treeView.getTreeState().getSelectedNodeId();
      if (CollectionUtils.isEmpty(nodeIds)) {
        this.getView()
          .showTipNotification(ResManager.loadKDString("请选择一个方案。", "FilterConditionPlugin_0",
            "bos-bd-formplugin", new Object[0]));
        return;
      }
      Long filterConditionId = Long.valueOf(nodeIds.get(0));
      // The id goes back as a Long under FILTER_CONDITION, the same key and type that
      // afterCreateNewData and afterBindData accept when this form is opened with a preselected
      // scheme.
      getView().getFormShowParameter().setCustomParam(FILTER_CONDITION, filterConditionId);
      getView().returnDataToParent(getView().getFormShowParameter());
      this.getView().close();
    }
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    // 为过滤器设置父界面传递的主实体
    String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
    FilterGrid filterGrid = this.getControl(FILTER_GRID);
    filterGrid.setEntityNumber(entityId);
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // 加载过滤方案树
    this.loadFilterConditionTree();

    Long filterConditionKey = null;
    if (this.getView().getFormShowParameter().getCustomParam(FILTER_CONDITION) instanceof Long) {
      filterConditionKey =
        (Long) this.getView().getFormShowParameter().getCustomParam(FILTER_CONDITION);
    }

    // 如果有选择的过滤方案的引用，绑定数据
    if (null != filterConditionKey && !filterConditionKey.equals(0L)) {
      DynamicObject filterConditionObj = BusinessDataServiceHelper.loadSingle(filterConditionKey,
        EntityMetadataCache.getDataEntityType(ENTITY_FILTER_CONDITION));
      if (null != filterConditionObj) {
        getModel().setValue("name", filterConditionObj.get("name"));
      }
    }

  }

  /**
   * 加载当前档案的所有过滤方案
   */
  private void loadFilterConditionTree() {
    // Rebuilds the tree from scratch, so any temporary node "0" and the current focus are lost;
    // callers that need a node focused must focus it afterwards.
    TreeView treeView = this.getControl(TREE_VIEW);
    treeView.deleteAllNodes();
    TreeNode rootNode = new TreeNode("", ROOT_ID,
      ResManager.loadKDString("全部", "FilterConditionPlugin_9", "bos-bd-formplugin",
        new Object[0]), true);
    String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
    // All schemes of the current entity, ordered by name, become children of the root "全部".
    DynamicObjectCollection filterConditions = QueryServiceHelper
      .query(ENTITY_FILTER_CONDITION, "id,name,filtercondition",
        new QFilter[]{new QFilter("entityId", "=", entityId)},
        "name");
    for (DynamicObject filterCondition : filterConditions) {
      String name = filterCondition.getString("name");
      TreeNode treeNode = new TreeNode();
      treeNode.setId(String.valueOf(filterCondition.getLong("id")));
      treeNode.setText(name);
      treeNode.setParentid(ROOT_ID);
      rootNode.addChild(treeNode);
    }

    treeView.addNode(rootNode);
    treeView.setRootVisible(true);
    // Single selection is what lets every caller read only element 0 of the selected ids.
    treeView.setMulti(false);
    treeView.expand(ROOT_ID);
    treeView.queryTreeNodeChildren("", rootNode.getId());
    // 生成新的树节点后，需发送视图通知
    this.getView().sendFormAction(treeView.getView());

  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    Long filterConditionKey = null;
    if (this.getView().getFormShowParameter().getCustomParam(FILTER_CONDITION) instanceof Long) {
      filterConditionKey =
        (Long) this.getView().getFormShowParameter().getCustomParam(FILTER_CONDITION);
    }
    // 初始化一个TEMP_ID = 0
    if (null == filterConditionKey) {
      this.newFilterCondition();
    }

    this.setFilterCondition(filterConditionKey);

    // When the parent passes a bill status, the return button is disabled, so the form can still
    // edit schemes but not hand one back.
    Object billStatus = this.getView().getFormShowParameter().getCustomParam(BILL_STATUS);
    if (null != billStatus) {
      // 父界面传入单据状态时，不允许返回过滤方案。
      this.getView().setEnable(false, BTN_RETURN);
    }
  }

  /**
   * 设置过滤方案
   *
   * @param filterConditionKey 过滤条件id
   */
  private void setFilterCondition(Long filterConditionKey) {
    if (Objects.equals(Long.valueOf(ROOT_ID), filterConditionKey)) {
      this.getModel().setValue("name", null);
      FilterGrid filterGrid = this.getView().getControl(FILTER_GRID);
      filterGrid.SetValue(new FilterCondition());
      // 设置根节点为焦点节点
      TreeView treeView = this.getControl(TREE_VIEW);
      treeView.focusNode(new TreeNode("", ROOT_ID,
        ResManager.loadKDString("全部", "FilterConditionPlugin_9", "bos-bd-formplugin",
          new Object[0])));
    } else if (null != filterConditionKey && !filterConditionKey.equals(0L)) {
      // 如果有选择的过滤方案的引用，绑定数据
      DynamicObject filterConditionObj = BusinessDataServiceHelper.loadSingle(filterConditionKey,
        EntityMetadataCache.getDataEntityType(ENTITY_FILTER_CONDITION));
      if (null == filterConditionObj) {
        return;
      }
      String filterConditionStr = filterConditionObj.getString("filterCondition");
      FilterCondition filterCondition = null;
      if (!StringUtils.isBlank(filterConditionStr)) {
        filterCondition = SerializationUtils
          .fromJsonString(filterConditionStr, FilterCondition.class);
      }
      if (filterCondition != null) {
        FilterGrid filterGrid = this.getView().getControl(FILTER_GRID);
        filterGrid.SetValue(filterCondition);
      }
      // The localized name value is put into the model as is; the tree node text uses its
      // String.valueOf form.
      OrmLocaleValue filterConditionName = filterConditionObj.getLocaleString("name");
      getModel().setValue("name", filterConditionName);

      // 设置该方案为焦点节点
      TreeView treeView = this.getControl(TREE_VIEW);
      TreeNode node = new TreeNode(ROOT_ID, filterConditionKey.toString(),
        String.valueOf(filterConditionName), false);
      treeView.focusNode(node);
    }
  }

  private FilterCondition getFilterControl() {
    // Reads what the user has entered in the grid, not what is stored; both the save check and the
    // serialization use this state.
    FilterGrid filterGrid = this.getView().getControl(FILTER_GRID);
    FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
    return filterGridState.getFilterCondition();
  }

  @Override
  public void treeNodeClick(TreeNodeEvent evt) {
    // 获取选择的方案节点ID，并设置过滤方案
    Object nodeId = evt.getNodeId();
    if (NEW_TEMP_ID.equals(nodeId)) {
      // 把当前选择的模板设置为新建未保存的方案，并清空过滤方案和名称
      getModel().setValue("name", null);
      FilterGrid filterGrid = this.getView().getControl(FILTER_GRID);
      filterGrid.SetValue(new ArrayList<>(1));
    } else {
      Long filterCondition = Long.valueOf(nodeId.toString());
      this.setFilterCondition(filterCondition);
    }

  }

  /**
   * 响应简单检索按回车键后事件，按名称检索过滤方案
   *
   * @param event 事件对象
   */
  @Override
  public void search(SearchEnterEvent event) {
    // 检索的过滤方案名称
    String text = event.getText();
    // An empty text is ignored, so the tree, the form and the cached search state stay as they
    // were.
    if (StringUtils.isEmpty(text)) {
      return;
    }

    // 数据实体
    String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);

    // 本地化版
    StringBuilder builder = new StringBuilder("SELECT A.FId as id, ")
        .append("CASE WHEN B.fname IS NULL THEN A.fname ")
        .append("WHEN B.fname = '' THEN A.fname ")
        .append("WHEN B.fname = ' ' THEN A.fname ")
        .append("ELSE B.fname END as name ")
        .append(" FROM t_bd_filtercondition  A ")
        .append("LEFT JOIN t_bd_filtercondition_L  B  ON B.FId=A.FId AND B.FLocaleId =? ")
        .append("WHERE  A.fentityid = ? and (B.fname like ? OR ((B.fname IS NULL OR B.fname = '' OR B.fname = ' ') AND A.fname like ?) ) ")
        .append("ORDER BY CASE WHEN B.fname IS NULL THEN A.fname ")
        .append("WHEN B.fname = '' THEN A.fname ")
        .append("WHEN B.fname = ' ' THEN A.fname ")
        .append("ELSE B.fname END");


    // 查询参数
    Object[] params = new Object[]{Lang.get().toString(), entityId, "%" + text + "%", "%" + text + "%"};

    // LinkedHashMap keeps the SQL's name order, which is what "next match" steps through; the try
    // block closes the DataSet after reading.
    Map<String, String> conditionMap = new LinkedHashMap<>(16);
    try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.base, builder.toString(), params)) {
      ds.forEach(r -> conditionMap.put(r.getString("id"), r.getString("name")));
    }

    TreeView treeView = this.getView().getControl(TREE_VIEW);

    // No hit focuses the root and shows a tip. A single hit is focused and clicked, which loads it
    // through treeNodeClick, and it does not touch the cached search state.
    switch (conditionMap.size()) {
      case 0:
        // 方案不存在，则设置全部节点为选中状态。
        treeView.focusNode(new TreeNode("", ROOT_ID,
          ResManager.loadKDString("全部", "FilterConditionPlugin_9", "bos-bd-formplugin",
            new Object[0])));
        this.getView()
          .showTipNotification(ResManager.loadKDString("方案不存在。", "FilterConditionPlugin_10",
            "bos-bd-formplugin", new Object[0]));
        break;
      case 1:
        // 方案存在，则设置焦点并触发节点单击事件
        Map.Entry<String,String> next = conditionMap.entrySet().iterator().next();
        String id = next.getKey();
        treeView.focusNode(new TreeNode(ROOT_ID, id, next.getValue()));
        treeView.treeNodeClick(ROOT_ID, id);
        break;
      default:
        // 方案存在，则迭代搜索
        String preSearchConditionText = getPageCache().get(getPageCache().getPageId() + SEARCH_TEXT);
        String filterConditionId;
        String filterConditionName;
        Map.Entry<String, String> nx = conditionMap.entrySet().iterator().next();
        filterConditionId = nx.getKey();
        filterConditionName = nx.getValue();

        // 判断是迭代检索
        if (StringUtils.isNotEmpty(preSearchConditionText) && preSearchConditionText.equals(text)) {
          String preSearchConditionId = getPageCache().get(getPageCache().getPageId() + SEARCH_ID);
          // 获取下一个结果
          for (Iterator<Map.Entry<String, String>> iterator = conditionMap.entrySet().iterator(); iterator
            .hasNext(); ) {
            Map.Entry<String, String> en = iterator.next();
            if (Objects.equals(preSearchConditionId, en.getKey())) {
              if (iterator.hasNext()) {
                en = iterator.next();
                filterConditionId = en.getKey();
                filterConditionName = en.getValue();
              }
              break;
            }
          }
        }

        // 设置选中节点
        treeView.focusNode(new TreeNode(ROOT_ID, filterConditionId, filterConditionName));
        treeView.treeNodeClick(ROOT_ID, filterConditionId);

        // 缓存本次检索结果ID和检索文字，供下次迭代检索使用
        getPageCache().put(getPageCache().getPageId() + SEARCH_ID, filterConditionId);
        getPageCache().put(getPageCache().getPageId() + SEARCH_TEXT, text);
        break;
    }

  }

}
