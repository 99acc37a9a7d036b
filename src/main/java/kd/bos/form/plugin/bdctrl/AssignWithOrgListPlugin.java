/*
 * Lets the user pick target organizations in a list and assigns the chosen base data records to
 * them. The data ids come from the calling data list page's selection plus an optional JSON id
 * set, and the target org ids come from this list's selected rows. Pressing the assign button
 * first runs a data-rule permission check in beforeClick. Plain data is then assigned at once,
 * while tree data needs a confirmation. The confirmation can add superior orgs and raise a second
 * prompt about customized data, both routed through confirmCallBack. Assignment runs inline
 * through AssignService or as a background job whose result comes back in closedCallBack.
 */
package kd.bos.form.plugin.bdctrl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.validator.BaseDataAssignValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.bdctrl.helper.BaseDataAssignServiceHelper;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListCache;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 *
 * 分配组织列表插件
 * 选中要分配至的组织，将基础数据分配到这些组织。
 */
public class AssignWithOrgListPlugin extends AbstractListPlugin {

    /**
     *  分配按钮标识
     */
    private static final String BD_ASSIGN = "btnok";

    /**
     *  基础数据的实体标识
     */
    private static final String ENTITY_NUMBER = "entityNumber";

    /**
     * Custom parameter key for the using organization; initialize parses it into useOrg, which is
     * passed to every permission, validation and assignment call.
     */
    private static final String USEORGID = "useOrgId";

    /**
     * 确认分配回调标识
     */
    private static final String CONFIRM_ASSIGN = "confirmAssign";

    /**
     * Callback id of the second confirmation, raised only after validation has passed; a Yes
     * answer assigns without validating again.
     */
    private static final String CALL_BACK_ACTION = "TREE_DATA_ASSIGN_ACTION";

    /**
     * Custom parameter key for a JSON set of extra data ids that getDataIds merges with the data
     * page's selection.
     */
    private static final String PARAM_ASSIGN_DATA = "assign_data";

    /**多语言资源所属项目**/
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    /**
     * 使用组织id
     */
    private Long useOrg;

    /**
     * Lazily built cache of the ids being assigned; null means not yet gathered, and once built
     * the same set is reused for the life of the page.
     */
    private Set<Long> dataIds;

    /**
     * 应用 id
     */
    private String appId;
    
    /**
     * Entity number of the base data being assigned, taken from the entityNumber custom parameter
     * and passed to every service call.
     */
    private String entityId;

    /**
     * Maps data id to data number so messages can name records; filled by autoIndividualConfirm,
     * or lazily by errorNotification when still null.
     */
    private Map<Long, String> idNumMap;

    @Override
    public void initialize() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        entityId = (String) fsp.getCustomParam(ENTITY_NUMBER);
        this.appId = fsp.getAppId();
        // The opener must pass useOrgId: a missing value makes toString throw, and a non-numeric
        // one makes parsing fail.
        this.useOrg = Long.valueOf(fsp.getCustomParam(USEORGID).toString());
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the assign button is registered, and beforeClick runs its permission check without
        // looking at which control was clicked.
        this.addClickListeners(new String[]{BD_ASSIGN});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if(null != filterContainer){
        	//设置过滤面板的标题文本
            String title = ResManager.loadKDString("基础数据分配","AssignWithOrgListPlugin_9",SYSTEM_TYPE, new Object[0]);
            // The title is stored both in the list cache kept in the page cache and on the control
            // itself, and then pushed to the client.
            ListCache listCache = new ListCache(getPageCache(),"filtercontainerap");
            listCache.setFilterContainerTitle(new LocaleString(title));
            filterContainer.setTitle(new LocaleString(title));
            this.getView().updateView("filtercontainerap");
        }
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // Clears the filter panel's tips property on the client side.
        proxy.setFieldProperty("filtercontainerap","tips",null);
    };
    
    /**
     * Turns off hyperlinks on every list column so that org rows are not shown as links.
     */
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs args) {
        final List<IListColumn> columns = args.getListColumns();
        if (!CollectionUtils.isEmpty(columns)) {
            columns.forEach(e -> e.setHyperlink(false));
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        //权限控制，控制分配数据权限
        String opName = ResManager.loadKDString("分配", "AssignWithOrgListPlugin_3", SYSTEM_TYPE, new Object[0]);
        // Checks the data rule for the using org against all data ids, which also fills the
        // dataIds cache before click runs. Any returned message is a denial, and a non-empty list
        // cancels the click and shows the messages in a form.
        Map<String, Object> map = PermissionValidatorHelper.checkDataRule(this.appId, this.entityId, "80513208000000ac", useOrg, opName, new ArrayList(this.getDataIds()));
        List<String> messages = (List)map.get("messages");
        if (!messages.isEmpty()) {
            FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
            this.getView().showForm(parameter);
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        // Ignores every control except the assign button.
        if (!BD_ASSIGN.equals(control.getKey())) {
            return;
        }
        BillList billListAp = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        // With no org selected, a tip is shown and nothing is assigned.
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "AssignWithOrgListPlugin_4", SYSTEM_TYPE, new Object[0]));
            return;
        }
        // 树形基础资料分配叶子节点时会将上级资料一同分配，提示用户
        if (BaseDataCommonService.isTreeType(this.entityId)) {
            String msg;
            // The prompt wording depends on whether non-leaf assignment is enabled for the entity,
            // because that changes which records pull their parents along.
            if (TreeBaseDataCommonService.isAssignUnDetail(this.entityId)){
                msg = ResManager.loadKDString("树形基础资料分配时会将上级资料一同分配，请确认是否继续？", "AssignWithOrgListPlugin_5", SYSTEM_TYPE, new Object[0]);
            }else{
                msg = ResManager.loadKDString("树形基础资料分配叶子节点时会将上级资料一同分配，请确认是否继续？", "AssignWithOrgListPlugin_0", SYSTEM_TYPE, new Object[0]);
            }
            // Tree data is not assigned here; the work continues in confirmCallBack under
            // CONFIRM_ASSIGN once the user answers Yes.
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_ASSIGN, this));
            return;
        }
        Set<Long> orgIds = new HashSet<>(selectedRows.size());
        // Primary keys are converted through toString to Long, and duplicate rows collapse in the
        // set.
        selectedRows.forEach(r -> orgIds.add(Long.valueOf(r.getPrimaryKeyValue().toString())));
        // Plain base data is assigned at once, with validation left to the assignment service.
        executeAssign(orgIds, true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // 执行分配
        if (CONFIRM_ASSIGN.equals(callBackId) && MessageBoxResult.Yes == result) {
            executeAssign();
        }else if (CALL_BACK_ACTION.equals(callBackId) && MessageBoxResult.Yes == result) {
            // Restores the org set, superiors included, that executeAssign() validated and cached
            // before raising this prompt, and assigns with validation off.
            BillList billListAp = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
            Set<Long> orgIds = new HashSet<>(selectedRows.size());
            String cachedOrgIds = this.getPageCache().get("assignOrgIds");
            if (StringUtils.isEmpty(cachedOrgIds)) {
                selectedRows.forEach(r -> orgIds.add(Long.valueOf(r.getPrimaryKeyValue().toString())));
            } else {
                ((Set<Object>) SerializationUtils.fromJsonString(cachedOrgIds, Set.class)).forEach(o -> orgIds.add(Long.valueOf(o.toString())));
            }
            executeAssign(orgIds, false);
        }
    }
    /**
     * Handles the confirmed tree path: it validates, widens the org set with superiors, checks for
     * customized data and either assigns or asks again.
     */
    private void executeAssign() {
        BillList billListAp = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        Set<Long> orgIds = new HashSet<>(selectedRows.size());
        // Row names are kept so later messages can name organizations.
        Map<Long, String> orgNameMap = new HashMap<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Long orgId = Long.valueOf(row.getPrimaryKeyValue().toString());
            orgIds.add(orgId);
            orgNameMap.put(orgId, row.getName());
        }
        // 未启用非叶子节点分配则直接分配
        if (!TreeBaseDataCommonService.isAssignUnDetail(this.entityId)){
            executeAssign(orgIds, true);
            return;
        }

        // Otherwise validation happens here, before superiors are added, and a failure is reported
        // and stops the assignment.
        BaseDataAssignValidator validator = new BaseDataAssignValidator(this.entityId, useOrg, appId, getDataIds(), orgIds);
        BaseDataResponse response = validator.assignValidate();
        if (!response.isSuccess()){
            errorNotification(response);
            return;
        }


        // The size before expansion shows later whether superior orgs were added, which would need
        // their names queried.
        int originalSize = orgIds.size();
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entityId);
        // 将上级组织一并分配
        Map<Long, List<Long>> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), new ArrayList(orgIds));
        for (Map.Entry<Long, List<Long>> entry : superiors.entrySet()) {
            List<Long> suppers = entry.getValue();
            // 从顶级往下分配
            for (int i = suppers.size() - 1; i >= 0; i--) {
                Long supper = suppers.get(i);
                // 遇到使用组织不再分配
                if (useOrg.equals(supper)) {
                    break;
                }
                orgIds.add(supper);
            }
        }

        // 是否有个性化
        List<Long> nodeIds = new TreeBaseDataCommonService(entityId).getIntegrityNodeIds(new HashSet<>(getDataIds()), useOrg);
        // Result maps each data id to the org ids holding customized data for it; an empty result
        // means nothing needs auto-customization.
        Map<Long, List<Long>> customOrgDataInfo = BaseDataCustomService.getCustomOrgDataInfo(this.entityId, orgIds, nodeIds, this.useOrg);

        // 分配
        if (CollectionUtils.isEmpty(customOrgDataInfo)) {
            // Assigns with validation off because the validator above has already passed.
            executeAssign(orgIds, false);
            return;
        }
        // 查询上级组织的名称信息
        if (orgIds.size() > originalSize) {
            ORM orm = ORM.create();
            try(DataSet ds = orm.queryDataSet(this.getClass().getName(), "bos_org", "id, name", new QFilter[]{new QFilter("id", "in", orgIds)})){
                ds.forEach(e -> {
                    orgNameMap.put(e.getLong("id"), e.getString("name"));
                });
            }
        }
        // 提示用户确认自动个性化
        this.getPageCache().put("assignOrgIds", SerializationUtils.toJsonString(orgIds));
        autoIndividualConfirm(customOrgDataInfo, orgNameMap, nodeIds);
    }

    /**
     * Memoized: the first call gathers ids from the data page and the custom parameter, and every
     * later call returns the same mutable set.
     */
    private Set<Long> getDataIds() {
        if (null != dataIds) {
            return dataIds;
        }
        this.dataIds = new HashSet(16);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Looks up the data list page by dataListPageId without its plugins; a missing page or
        // list control adds no ids.
        IFormView dataPageView = SessionManager.getCurrent().getViewNoPlugin((String)fsp.getCustomParam("dataListPageId"));
        if (null != dataPageView) {
            BillList billList = dataPageView.getControl("billlistap");
            if (null != billList) {
                ListSelectedRowCollection rows = billList.getSelectedRows();
                rows.forEach(row -> {
                    // The data page's primary keys are cast straight to Long.
                    this.dataIds.add((Long)row.getPrimaryKeyValue());
                });
            }
        }

        Object param = fsp.getCustomParam(PARAM_ASSIGN_DATA);
        if (!StringUtils.isEmpty(param)) {
            // Ids are read as objects and converted through toString to Long, so both numeric and
            // string entries in the JSON are accepted.
            Set<Object> assignIds = SerializationUtils.fromJsonString(param.toString(), Set.class);
            this.dataIds.addAll(assignIds.stream().map(Object::toString).map(Long::valueOf).collect(Collectors.toSet()));
        }

        return this.dataIds;
    }


    /**
     * 转换用户确认、自动个性化
     * @param customOrgDataInfo 个性化数据信息，原始数据ID: 个性化的组织ID()
     * @param orgNameMap 组织名称信息
     * @param nodeIds 被分配的数据
     */
    private void autoIndividualConfirm(Map<Long, List<Long>> customOrgDataInfo, Map<Long, String> orgNameMap, List<Long> nodeIds) {
        // Chooses the detailed prompt when more than one data id is affected or one data id is
        // customized in several orgs. For example, {d1:[o1]} gives the single-line prompt and
        // {d1:[o1,o2]} gives the detailed one. The caller guarantees the map is not empty.
        boolean isMultiCustomData = customOrgDataInfo.size() > 1;
        if (!isMultiCustomData) {
            isMultiCustomData = customOrgDataInfo.values().iterator().next().size() > 1;
        }
        // Rebuilt from the node ids so every customized data id can be shown by number.
        this.idNumMap = new HashMap<>(nodeIds.size());
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityId, "id, number", new QFilter[]{new QFilter("id", "in", nodeIds)})) {
            ds.forEach(e -> idNumMap.put(e.getLong("id"), e.getString("number")));
        }

        if (isMultiCustomData) {
            // One detail line per pair of data record and organization, joined by CRLF below.
            List<String> details = new ArrayList<>(10);
            String msg = ResManager.loadKDString("编码“%1$s”在组织“%2$s”中存在个性化数据。", "AssignWithOrgListPlugin_6", SYSTEM_TYPE, new Object[0]);
            for (Map.Entry<Long, List<Long>> entry : customOrgDataInfo.entrySet()) {
                String dataNum = this.idNumMap.get(entry.getKey());
                List<Long> orgIds = entry.getValue();
                orgIds.forEach(e -> {
                    details.add(String.format(msg, dataNum, orgNameMap.get(e)));
                });
            }
            String title = ResManager.loadKDString("检测到被分配数据的父级资料在组织中存在个性化数据，分配后为了确保可见范围内数据层级的正确性，被分配数据会做自动个性化处理。", "AssignWithOrgListPlugin_7", SYSTEM_TYPE, new Object[0]);
            String detail = String.join("\r\n", details);
            // Both prompts answer under CALL_BACK_ACTION, which confirmCallBack turns into an
            // assignment without validation.
            this.getView().showConfirm(title, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CALL_BACK_ACTION, this));
        } else {
            // The single case reads the only entry and its only org.
            Map.Entry<Long, List<Long>> entry = customOrgDataInfo.entrySet().iterator().next();
            Long dataId = entry.getKey();
            Long orgId = entry.getValue().get(0);
            String msg = String.format(ResManager.loadKDString("编码“%1$s”在组织“%2$s”中存在个性化数据，分配后将会自动修复资料层级，点击确定继续分配，取消不分配。", "AssignWithOrgListPlugin_8", SYSTEM_TYPE, new Object[0]), this.idNumMap.get(dataId), orgNameMap.get(orgId));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALL_BACK_ACTION, this));
        }

    }

    /**
     * A successful response shows a success notice; anything else goes to errorNotification.
     */
    private void notification(BaseDataResponse response){
        if (response.isSuccess()) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("分配成功。", "AssignWithOrgListPlugin_1", SYSTEM_TYPE, new Object[0]));
        } else {
            errorNotification(response);
        }
    }

    /**
     * An empty error message means the failures are per record in getResult, keyed by data id, so
     * data numbers are needed to name them.
     */
    private void errorNotification(BaseDataResponse response) {
        String errorMsg = response.getErrorMsg();
        if (StringUtils.isEmpty(errorMsg)) {
            if (null == idNumMap) {
                // The number map is queried from all data ids only when autoIndividualConfirm has
                // not already filled it.
                QFilter[] filters = new QFilter[]{new QFilter("id", "in", getDataIds())};
                this.idNumMap = new HashMap<>(16);
                ORM orm = ORM.create();
                try(DataSet dataSet = orm.queryDataSet(this.getClass().getName(), entityId, "id, number", filters)){
                    dataSet.forEach(e -> idNumMap.put(e.getLong("id"), e.getString("number")));
                }
            }
            Map<Long, Map<Long, String>> result = response.getResult();
            //注册分配失败通知
            BaseDataAssignServiceHelper.noticeAfterAssignError(result, this.idNumMap, this.getView());
        } else {
            // A non-empty error message is shown as a single general failure.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("分配失败。%s", "AssignWithOrgListPlugin_2", SYSTEM_TYPE, new Object[0]), errorMsg));
        }
    }

    /**
     * Sets the log source, then either rejects the request, dispatches a background job or assigns
     * inline.
     */
    private void executeAssign(Set<Long> orgIds, boolean isValidate) {
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
        String dataListPageId = (String) this.getView().getFormShowParameter().getCustomParam("dataListPageId");
        String serviceAppId = (String) this.getView().getFormShowParameter().getCustomParam("ServiceAppId");
        boolean newModel = BaseDataCommonService.isNewModel(this.entityId);
        Set<Long> dataIds = getDataIds();

        int batchSize = BaseDataCommon.getAssignBatchSize(newModel);
        // The product is computed in long so that large counts cannot overflow int. For example,
        // 50000 data ids times 50000 orgs gives 2500000000, which is above the int range.
        boolean isOverLimit = ((long) dataIds.size()) * orgIds.size() > batchSize;
        // When the product exceeds the batch size and over-limit termination is configured, an
        // error naming the batch size is shown and nothing is assigned.
        if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
            this.notification(new BaseDataResponse(false,ResManager.getKDString("AssignWithOrgListPlugin_12", SYSTEM_TYPE, batchSize)));
            return;
        }

        // The background job is used only when both page ids are present; otherwise even a large
        // task runs inline.
        boolean isLargeTask = isOverLimit ||  dataIds.size() > 100000;
        if (isLargeTask && !StringUtils.isEmpty(dataListPageId) && !StringUtils.isEmpty(serviceAppId)) {
            JobInfo jobInfo = getAssignJobInfo(serviceAppId, dataListPageId, isValidate);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("分配进度", "AssignWithOrgListPlugin_10", SYSTEM_TYPE, new Object[0]));
            // The close callback id links the job form's result to closedCallBack.
            jobFormInfo.setCloseCallBack(new CloseCallBack(this, "assign_large_task_back"));
            jobFormInfo.setClickClassName("kd.bos.form.plugin.bdctrl.task.BaseDataOpTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
        } else {
            // Runs the assignment inline with the cached data ids and reports the response.
            BaseDataResponse response = new AssignService(this.entityId).assign(this.useOrg, this.appId, dataIds, orgIds, isValidate);
            notification(response);
        }
    }

    /**
     * The job receives the ids of the data page and the org list page rather than the id sets
     * themselves, along with the using org, entity and validation flag.
     */
    private JobInfo getAssignJobInfo(String serviceAppId, String dataListPageId, boolean isValidate) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(serviceAppId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.loadKDString("分配任务", "AssignWithOrgListPlugin_11", "bos-bd-formplugin", new Object[0]));
        // A random id is used for each job, so every dispatch is a separate job.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.bos.bd.task.LargeAssignmentTask");

        Map<String, Object> params = new HashMap<>(1);
        params.put("assignOrgId", this.useOrg);
        params.put("appId", this.appId);
        params.put("entity", this.entityId);
        params.put("dataListPageId", dataListPageId);
        params.put("orgListPageId", this.getView().getPageId());
        params.put("isValidate", isValidate);
        params.put("source", BDCtrlOperateSource.INTERFACE_OP.getValue());
        jobInfo.setParams(params);
        return jobInfo;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (Objects.equals(event.getActionId(), "assign_large_task_back")) {
            Object returnData = event.getReturnData();
            if (null == returnData) {
                return;
            }
            Map<String, Object> result = (Map)returnData;
            Object taskInfo = result.get("taskinfo");
            if (StringUtils.isEmpty(taskInfo)) {
                return;
            }
            TaskInfo info = SerializationUtils.fromJsonString(taskInfo.toString(), TaskInfo.class);
            if (info.isTaskEnd()) {
                // The ended task's data is a JSON map whose response entry holds a serialized
                // BaseDataResponse, which is parsed and shown like an inline result.
                Map<String, Object> data = SerializationUtils.fromJsonString(info.getData(), Map.class);
                Object resStr = data.get("response");
                if (!StringUtils.isEmpty(resStr)) {
                    BaseDataResponse response = JSONObject.parseObject(resStr.toString(), BaseDataResponse.class);
                    this.notification(response);
                }
            }
        }
    }
}
