/*
 * Drives the edit form for an assistant-data category. It seeds defaults from custom parameters
 * passed in by the opening list, and it sets the toolbar buttons and the control view, control
 * strategy and group-control fields by operation, page status, organization mode and whether entry
 * rows already point at this category. It also checks save and management-transfer clicks before
 * they run. The createOrg custom parameter links the handlers: it decides whether group control
 * may be enabled, becomes the operate_org operation variable, and feeds the transfer permission
 * check. Transfer runs as click, then showOrgChange opens a modal form, then closedCallBack writes
 * the returned target organization back; on close, the parent or cloud node id goes back to the
 * list.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.ILicenseService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

/**
 * 辅助资料分类编辑页
 *
 */
public class AssistantGroupEdit extends AbstractBasePlugIn {

    /**
     * 云节点前缀
     */
    private static final String PREFIX_CLOUD = "cloud_";

    /**
     * 分类数据对应的创建组织
     */
    private static final String CREATEORG = "createOrg";

    //管理权转让 实体id
    private static final String ORG_PERM_CHANGE_ENTITYID = "bos_org_change_page";
    /**
     * Entity id passed both to the permission check and to the transfer form as the entity being
     * transferred.
     */
    private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";

    /**
     * Button keys are compared with control keys that beforeClick and click lower-case first, so
     * these constants must stay lower case to match.
     */
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_SAVE_NEW = "btnsaveandnew";
    private static final String CTRLVIEW = "ctrlview";
    private static final String IMPORT = "btnimport";
    private static final String ORGCHANGE = "btnorgchange";
    private static final String TOOL_BAR = "toolbarap";
    private static final String FBIZCLOUDID = "fbizcloudid";
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    private static final String OP_SAVE = "save";
    private static final String GROUP_CONTROL = "isgroupcontrol";
    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    @Override
    public void initialize() {
        this.addItemClickListeners(TOOL_BAR);
        // Without this registration beforeClick and click would not receive events for these four
        // buttons.
        this.addClickListeners(BTN_SAVE, BTN_SAVE_NEW, IMPORT, ORGCHANGE);
        BasedataEdit edit = this.getView().getControl(FBIZCLOUDID);
        //设置云过滤
        edit.addBeforeF7SelectListener((event) -> {
            // Read each time the selector opens, so the filter reflects the disabled clouds at
            // that moment; an empty set adds no filter and every cloud stays selectable.
            Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
            if (!CollectionUtils.isEmpty(disabledCloudIds)) {
                event.getCustomQFilters().add(new QFilter("id", "not in", disabledCloudIds));
            }
        });
    }

    /**
     * 默认值（根据不同类型的新增，加载不同的默认值）
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The id parameter is the tree node chosen in the list; when it is absent no defaults are
        // applied at all, not even the creating organization.
        String currentId = (String) parameter.getCustomParam("id");
        if (currentId == null) {
            return;
        }

        String createOrg = (String) parameter.getCustomParam(CREATEORG);
        if (StringUtils.isNotBlank(createOrg)) {
            // The parameter is parsed as a long, so a non-numeric value throws
            // NumberFormatException here.
            this.getModel().setValue("createorg", Long.valueOf(Long.parseLong(createOrg)));
        }

        String operate = (String) parameter.getCustomParam("operate");

        // 从列表页树 点入新增
        if ("addnew".equals(operate) && !"myroot".equals(currentId)) {
            // A cloud node id such as "cloud_123" splits into "cloud" and "123", so 123 becomes
            // the business cloud; the check is contains, not a prefix match, and only the second
            // segment is used.
            if (currentId.contains(PREFIX_CLOUD)) {
                Object[] currNodeArr = currentId.split("_");
                this.getModel().setValue(FBIZCLOUDID, currNodeArr[1]);
            }
            return;
        }
    }

    /**
     * 按操作类型、页面状态、组织模式和控制策略设置按钮与字段的可见性和可用性。
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String operate = (String) parameter.getCustomParam("operate");
        //新增态则不显示【管理权转让】
        if ("addnew".equals(operate)) {
            this.getView().setVisible(false, ORGCHANGE);
        }

        // 编辑态下隐藏【保存并新建】
        if ("edit".equals(operate)) {
            this.getView().setVisible(false, BTN_SAVE_NEW);
        }

        //分类下已有辅助资料时，控制视图不可修改
        if (enableChangeStrategy()) {
            this.getView().setEnable(Boolean.FALSE, CTRLVIEW);
            // 有数据后 不能继续修改“控制策略”
            this.getView().setEnable(Boolean.FALSE, CTRLSTRATEGY);
        } else {
            this.getView().setEnable(Boolean.TRUE, CTRLVIEW);
            this.getView().setEnable(Boolean.TRUE, CTRLSTRATEGY);
        }
        // 浏览态，工具栏全置灰
        if (parameter instanceof BillShowParameter) {
            OperationStatus status = parameter.getStatus();
            if (status == OperationStatus.VIEW) {
                this.getView().setEnable(Boolean.FALSE, ORGCHANGE,BTN_SAVE,BTN_SAVE_NEW,IMPORT);
            }
        }
        ILicenseService service = (ILicenseService) ServiceFactory.getService("ILicenseService");
        boolean isSingleOrgManageMode = service.isSingleOrgManageMode();
        // 单组织下，管理权转让 隐藏
        if (isSingleOrgManageMode) {
            // In single-organization mode the transfer button and all control fields are hidden
            // together, and the check below also disables group control.
            this.getView().setVisible(false, ORGCHANGE , CTRLVIEW, GROUP_CONTROL, CTRLSTRATEGY);
        }
        // 控制策略为私有时不能设置集团管控
        Object strategy = this.getModel().getValue(CTRLSTRATEGY);
        // "7" is the strategy value the comments treat as private; it is compared as a string, so
        // a value of another type never counts as private.
        boolean isPrivate = "7".equals(strategy);

        Object view =  this.getModel().getValue(CTRLVIEW);
        // 单组织或私有时不能设置集团管控
        if(isSingleOrgManageMode || isPrivate || Objects.isNull(view)){
            this.getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
        }else{
            //从控制视图获取控制视图的根组织
            DynamicObject viewObj = (DynamicObject) view;
            Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewObj.getLong("id"));
            String createOrg = (String) parameter.getCustomParam(CREATEORG);
            // 创建组织为根组织，可设置集团管控，否则置灰
            this.getView().setEnable(rootOrgId.toString().equals(createOrg), GROUP_CONTROL);
        }
    }

    /**
     * 保存前校验数据的创建组织是否在控制视图内
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control c = (Control) evt.getSource();
        // Lower-casing makes the match against the constant keys case-insensitive.
        String key = c.getKey().toLowerCase();

        // Read before the branches because both the save checks and the transfer check use it.
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue(CREATEORG);
        if (BTN_SAVE.equals(key) || BTN_SAVE_NEW.equals(key)) {
            DynamicObject ctrlView = (DynamicObject) this.getModel().getValue("ctrlview");
            // Checks run in order, view, then organization, then membership, so only the first
            // problem is reported; cancelling the event stops the click from going on.
            if (null == ctrlView) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("控制视图为空，不能保存数据。", "AssistantGroupEdit_12", BOS_BD_FORMPLUGIN,new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (null == createOrg) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("创建组织不存在，不能保存数据。", "AssistantGroupEdit_11", BOS_BD_FORMPLUGIN,new Object[0]));
                evt.setCancel(true);
                return;
            }

            // Membership is checked against every organization in the view, so a creating
            // organization outside the chosen view blocks both save buttons.
            if (!isCreateOrgInCtrlView((Long) createOrg.getPkValue(), (Long) ctrlView.getPkValue())) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("创建组织不在控制视图内，保存失败。", "AssistantGroupEdit_0", BOS_BD_FORMPLUGIN,new Object[0]));
                evt.setCancel(true);
                return;
            }
        } else if (ORGCHANGE.equals(key)) {
            if (StringUtils.isBlank(createOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "待转让数据的创建组织不存在，请联系管理员。", "AssistantGroupEdit_10", BOS_BD_FORMPLUGIN,new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The operating organization comes from the form parameter, not the model; a blank
            // value short-circuits, so parseLong never sees it.
            String opOrg= (String) this.getView().getFormShowParameter().getCustomParam(CREATEORG);
            if(StringUtils.isBlank(opOrg)
                    || !AssistantLisUtil.validateUserPerm(this, "4730fc9f000000ac",
                    Long.parseLong(opOrg), ASSISTANT_GROUP_ENTITYID)){
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "无“辅助资料分类”的“管理权转让”权限，请联系管理员。", "AssistantGroupEdit_1", BOS_BD_FORMPLUGIN,new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if (IMPORT.equals(key)) {
            // This flag is read in beforeClosed and is never reset, so once import is clicked the
            // close returns no node id for the rest of the page's life.
            this.getPageCache().put("isbatchinput", "true");
        } else if (ORGCHANGE.equals(key)) {
            // Opens the transfer form; the permission and creating-organization checks were made
            // in beforeClick.
            showOrgChange();
        }
    }

    /**
     * 控制策略联动
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        if (FBIZCLOUDID.equals(property)) {
            // Any change of business cloud clears the parent category.
            this.getModel().setValue("parent", null);
        } else if (CTRLVIEW.equals(property)) {
            //  若控制策略为私有，则置灰。
            Object view =  this.getModel().getValue(CTRLVIEW);
            if(Objects.isNull(view)){
                this.getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
                // The value is unchecked as well as disabled, so a greyed checkbox can never keep
                // true.
                this.getModel().setValue(GROUP_CONTROL,Boolean.FALSE);
                return;
            }
            boolean isPrivate = "7".equals(this.getModel().getValue(CTRLSTRATEGY));
            //从控制视图获取控制视图的根组织
            DynamicObject viewObj = (DynamicObject) view;
            Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewObj.getLong("id"));
            FormShowParameter parameter = this.getView().getFormShowParameter();

            String createOrgId = (String) parameter.getCustomParam(CREATEORG);
            // 如果是根组织，可设置集团管控，否则置灰
            if(StringUtils.isNotEmpty(createOrgId) && rootOrgId.toString().equals(createOrgId)){
                if (isPrivate) {
                    this.getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
                    this.getModel().setValue(GROUP_CONTROL,Boolean.FALSE);
                } else {
                    this.getView().setEnable(Boolean.TRUE, GROUP_CONTROL);
                }
            }else{
                this.getModel().setValue(GROUP_CONTROL,false);
                this.getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
            }
        } else if(CTRLSTRATEGY.equals(property)){
            boolean isRootOrg = false;
            Object view =  this.getModel().getValue(CTRLVIEW);
            if(!Objects.isNull(view)) {
                //从控制视图获取控制视图的根组织
                DynamicObject viewObj = (DynamicObject) view;
                Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewObj.getLong("id"));
                FormShowParameter parameter = this.getView().getFormShowParameter();

                String createOrgId = (String) parameter.getCustomParam(CREATEORG);
                isRootOrg = StringUtils.isNotEmpty(createOrgId) && rootOrgId.toString().equals(createOrgId);
            }
            // Uses the new value from the first change entry rather than reading the model, so the
            // decision reflects the value being set.
            ChangeData changeData = e.getChangeSet()[0];
            // 控制策略为私有时  不能设置 集团管控
            if(!isRootOrg || "7".equals(changeData.getNewValue())){
                this.getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
                this.getModel().setValue(GROUP_CONTROL,Boolean.FALSE);
            }else{
                // 控制策略为非私有时，如果是根组织，可设置集团管控
                this.getView().setEnable(Boolean.TRUE, GROUP_CONTROL);
            }
        }
    }

    /**
     * 操作之前，添加参数 operate_org
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        Object org = this.getView().getFormShowParameter().getCustomParam(CREATEORG);
        // The variable is set only when the parameter exists, and its string form is passed as
        // operate_org to the operation.
        if (null != org) {
            operate.getOption().setVariableValue("operate_org", org.toString());
        }
    }

    /**
     * 操作执行之后:保存并新建时不再关闭页面
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();

            // Prefers the oriOperationKey variable and falls back to the operation key; only a
            // successful plain save closes the page, so save-and-new leaves it open.
            String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());
            // 分别处理保存和保存并新建按钮
            if(StringUtils.equalsIgnoreCase(opKey,OP_SAVE) && args.getOperationResult().isSuccess()){
                this.getView().close();
            }
        }
    }

    /**
     * 将当前节点ID带入列表页面，以便更新对应的节点下的数据
     *
     * @param e 参数
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {


        // 如果是批量导入之后关闭页面，则不提交nodeId，
        // 这样列表界面不会根据节点ID过滤数据，列表显示所有的数据
        Object isbatchinput = this.getPageCache().get("isbatchinput");
        // The parent category wins over the cloud; a batch import skips this so the list is not
        // filtered to one node.
        if (ObjectUtils.isEmpty(isbatchinput)) {
            String nodeId = "";
            Object parentObj = this.getModel().getDataEntity().get("parent");
            if (ObjectUtils.isEmpty(parentObj)) {
                parentObj = this.getModel().getDataEntity().get(FBIZCLOUDID);
                if(parentObj!=null){
                    // Example: no parent and cloud pk 5 gives "cloud_5", the same prefix form
                    // afterCreateNewData splits on.
                    nodeId = PREFIX_CLOUD + ((DynamicObject) parentObj).getPkValue();
                }
            } else {
                nodeId = ((DynamicObject) parentObj).getPkValue().toString();
            }
            // With neither parent nor cloud set the id stays empty and nothing is returned to the
            // list.
            if (StringUtils.isNotBlank(nodeId)) {
                this.getView().returnDataToParent(nodeId);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Any close callback is handled without checking its action id; null return data or a
        // blank targetOrg leaves the creating organization unchanged.
        Object targetOrg = returnData == null ? null : returnData.get("targetOrg");
        if (targetOrg == null || StringUtils.isBlank(targetOrg)) {
            return;
        }
        this.getModel().setValue("createorg", Long.parseLong(targetOrg.toString()));
        // Refreshes the view so the new creating organization shows at once.
        this.getView().updateView();
    }

    /**
     * 判断创建组织是否在控制视图内
     *
     * @param orgId  创建组织
     * @param viewId 控制视图
     * @return boolean
     */
    private boolean isCreateOrgInCtrlView(long orgId, long viewId) {
        // Passing true to the helper selects the organization list for this view; Long.contains
        // matches the autoboxed orgId by value.
        List<Long> ids = OrgUnitServiceHelper.getAllOrgByViewId(viewId, true);
        return ids.contains(orgId);
    }

    /**
     * 判断当前分类下是否已有辅助资料
     */
    private boolean enableChangeStrategy() {
        Object pkId = this.getModel().getDataEntity().getPkValue();
        // A record without a primary key reports false, so view and strategy stay editable.
        if (pkId == null) {
            return false;
        }

        SqlBuilder builder = new SqlBuilder();
        // top 1 turns the query into an existence check; the category id is bound as a parameter
        // rather than concatenated.
        builder.append("select top 1 fgroupid ", new Object[0]).append("from t_bas_assistantdataentry where ",
                new Object[0]).append("fgroupid = ?", new Object[]{pkId});

        // try-with-resources closes the data set even when hasNext throws.
        try (DataSet ds = DB.queryDataSet(AssistantGroupEdit.class.getName(), DBRoute.basedata, builder)) {
            return ds.hasNext();
        }
    }

    /**
     * 管理权转让
     * <p>
     * “集团管控”的分类不能转让；否则打开管理权转让页面，关闭后带回新的创建组织。
     *
     */
    private void showOrgChange() {

        Object groupPk=this.getView().getModel().getDataEntity().getPkValue();
        // A record without a primary key cannot be transferred, so the click does nothing.
        if(StringUtils.isBlank(groupPk)){
            return;
        }
        long groupId=Long.parseLong(groupPk.toString());
        // Group-controlled categories are refused before any form opens, and the user is told to
        // remove group control first.
        if(AssistantLisUtil.isGroupControl(groupId)){
            this.getView().showTipNotification(ResManager.loadKDString(
                    "“集团管控”的资料不能进行管理权转让，如需转让，请先去除集团管控的勾选。", "AssistantGroupEdit_2", BOS_BD_FORMPLUGIN,new Object[0]));
            return;
        }

        DynamicObject createOrg = (DynamicObject) this.getModel().getValue(CREATEORG);
        Long sourceOrg = (Long) createOrg.getPkValue();
        // The transfer form takes a list of ids, here holding only this category's id.
        List<Long> ids = new ArrayList<>(Collections.singletonList(groupId));

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ORG_PERM_CHANGE_ENTITYID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("groupId", groupPk.toString());
        showParameter.setCustomParam(CREATEORG, sourceOrg);
        showParameter.setCustomParam("ids", ids);
        showParameter.setCustomParam("entityId", ASSISTANT_GROUP_ENTITYID);
        showParameter.setCustomParam("fromAssistantGroup", "true");
        // 监听管理权转让页关闭事件，返回新创建组织
        showParameter.setCloseCallBack(new CloseCallBack(this, ORGCHANGE));
        this.getView().showForm(showParameter);
    }

}
