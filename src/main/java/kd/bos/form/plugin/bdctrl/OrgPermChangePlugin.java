/*
 * Runs the form that transfers the management rights of selected base data records to another
 * organization. The record ids, entity, creating organization and app all come from the form's
 * custom parameters. When the form opens it locks every record and limits the target-organization
 * picker according to the records' control strategy; the locks are released when the page is
 * released. A save goes through function and data permission checks in beforeClick, then an extra
 * confirmation for data shared within a business unit in click. It then runs either a synchronous
 * validate-and-transfer or, for large batches, a scheduled job whose result comes back through
 * closedCallBack. Both paths end in showNotification, which reports to the parent page and writes
 * control logs on success.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.ChangeManageRightService;
import kd.bos.bd.utils.BaseDataMutexUtils;
import kd.bos.bd.validator.ChangeManageRightValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.operation.validate.DataMutexResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgPermChangePlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(OrgPermChangePlugin.class);
    /**
     * 系统标识
     */
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    // region 控件标识
    private static final String CTRL_TARGET_ORG = "targetorg";
    private static final String CTRL_SAVE = "save";
    private static final String OP_MODIFY = "modify";
    /**
     * Page cache key. Its value is "true" only when afterCreateNewData locked every record, and
     * that tells pageRelease it must release them.
     */
    private static final String KEY_MUTEX_LOCK_RET = "mutex_lock_Key";
    // endregion

    public static final String BASEDATAUSEREGSUFFIX = "UseReg";
    public static final String BASEDATAUSERANGESUFFIX = "_U";

    private static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

    // region 基础资料控制策略

    /**
     * 1-按使用组织分配 2-使用组织自由分配3－组织间分配
     * 4-组织间自由分配
     * 5-全局共享
     * 6-业务单元内共享
     * 7-私有
     */

    /**
     * 1-按使用组织分配
     */
    public static final String CTRLSTRATEGY_CU_ASSIGN = "1";
    /**
     * 2-使用组织自由分配
     */
    public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";
    /**
     * 3-组织间分配
     */
    public static final String CTRLSTRATEGY_OU_ASSIGN = "3";
    /**
     * 4-组织间自由分配
     */
    public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";
    /**
     * 5-全局共享
     */
    public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
    /**
     * 6-业务单元内共享
     */
    public static final String CTRLSTRATEGY_CU_SHARE = "6";
    /**
     * 7-私有
     */
    public static final String CTRLSTRATEGY_PRIVATE = "7";
    // endregion

    // region 变量名
    private static final String ORG_ID = "org.id";
    public static final String CREATEORG = "createorg";
    /**
     * 页面参数标识
     */
    private static final String OBJECTTYPE = "objecttype";

    /**
     * Shared by two flows: it is the callback id of the confirm box for business-unit-shared data,
     * and the action id of the job form's close callback. Both confirmCallBack and closedCallBack
     * test for it.
     */
    private static final String ORG_CHANGE_CONFIRM = "org_change_confirm";
    private static final String FIELD_APPID = "appId";
    private static final String PROGRESS_FLEX = "progressflex";
    /**
     * Custom parameter holding the creating (source) organization. It fills the oriorg field, is
     * left out of the target picker, and is the operating organization for checks and the
     * transfer.
     */
    private static final String UPPER_CREATE_ORG = "createOrg";
    private static final String CHANGE_NOTICE = "changenotice";
    // endregion

    @Override
    public void initialize() {
        // Registering both keys is what makes beforeClick and click fire for the save button and
        // the target organization field.
        this.addClickListeners(CTRL_SAVE, CTRL_TARGET_ORG);

        getView().setVisible(Boolean.FALSE, PROGRESS_FLEX);

        setTargetOrgFilter();
    }

    /**
     * 设置转让目标组织默认过滤条件
     */
    private void setTargetOrgFilter() {
        // 目标组织
        OrgEdit targetOrgEdit = getControl(CTRL_TARGET_ORG);
        // 基础资料业务单元视图方案
        String viewNum = (String) getView().getFormShowParameter().getCustomParam("viewNum");

        List<QFilter> filters = new ArrayList<>();
        // The creating organization can never be its own transfer target, so its id is always
        // excluded, and only organizations whose structure is a control unit are offered.
        filters.add(new QFilter("id", "<>", getView().getFormShowParameter().getCustomParam(UPPER_CREATE_ORG)));
        filters.add(new QFilter("structure.isCtrlUnit", "=", "1"));

        // Errors while building the strategy-specific filter are shown to the user but do not stop
        // the picker; the two base filters above are still applied without the extra condition.
        try {
            QFilter orgFilter = getTargetOrgQFilter();
            if (null != orgFilter) {
                filters.add(orgFilter);
            }
        } catch (KDBizException e) {
            logger.error("业务自定义异常", e);
            // Business exceptions carry a message meant for the user, so it is shown as is; any
            // other exception gets a generic localized message instead.
            getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            logger.error("OrgPermChangePlugin error :", e);
            getView().showErrorNotification(ResManager.loadKDString("加载组织异常，请联系管理员。", "OrgPermChangePlugin_6", SYSTEM_TYPE, new Object[0]));
        }
        // 设置过滤条件
        targetOrgEdit.setQFilters(filters);

        // F7选择时传入视图方案
        targetOrgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeF7SelectEvent.getFormShowParameter()
            .setCustomParam("orgViewSchemeNumber", viewNum));

    }

    /**
     * 获取转让目标组织过滤条件
     *
     * @return QFilter 目标组织过滤条件
     */
    private QFilter getTargetOrgQFilter() throws KDException {
        // The change notice starts hidden and is shown again below only when the records are
        // already assigned to using organizations.
        getView().setVisible(Boolean.FALSE, CHANGE_NOTICE);
        List<Long> dataIds = getChangePermDataIds();
        // A null return means no extra restriction: the picker then offers every other
        // control-unit organization.
        if (CollectionUtils.isEmpty(dataIds)) {
            return null;
        }
        String entityId = (String) getView().getFormShowParameter().getCustomParam(OBJECTTYPE);
        Long orgId = getUseOrgId();

        // Only the first id is queried, and its control strategy is taken for the whole batch.
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "=", dataIds.get(0))};
        DynamicObject obj = QueryServiceHelper.queryOne(entityId, "id,ctrlStrategy", qFilters);
        if (null == obj) {
            return null;
        }
        String ctrlStrategy = obj.getString("ctrlstrategy");
        // 按使用组织分配
        if (CTRLSTRATEGY_CU_ASSIGN.equals(ctrlStrategy)) {
            BaseDataServiceImpl service = new BaseDataServiceImpl();
            // 动态获取产品线标识
            Map<String, Object> paramsMap = getView().getFormShowParameter().getCustomParams();
            // An appId passed in the parameters wins; otherwise it is resolved from the entity
            // metadata.
            String appId = null != paramsMap.get(FIELD_APPID) ? (String) paramsMap.get(FIELD_APPID) : getAppId(entityId);
            AssignQueryResponse response = service.assignQueryByData(dataIds, entityId, orgId, appId);
            if (!response.isSuccess()) {
                // When the assignment query fails, a constant comparison of 1 with 0 is returned
                // so that no organization passes the picker filter.
                return new QFilter("1", "=", 0);
            }
            Map<Long, List<Long>> assignData = response.getData();
            // No assignments means no restriction and no notice.
            if (CollectionUtils.isEmpty(assignData)) {
                return null;
            }
            getView().setVisible(Boolean.TRUE, CHANGE_NOTICE);

            // 获取基础资料使用范围控制视图
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
            String viewNumber = ctrlView.getString("number");
            // Allowed targets are all superiors of the creating organization in the control view,
            // plus its direct subordinates visible in that view. For example, creating org C under
            // B under A, with direct child D, gives A, B and D.
            List<Long> targetOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId);
            // 增加获取可见的直接下级组织
            List<Long> directSubOrgIds = getDirectSubOrg(ctrlView.getLong("id"), orgId);
            if (!CollectionUtils.isEmpty(directSubOrgIds)) {
                targetOrgIds.addAll(directSubOrgIds);
            }
            if (!CollectionUtils.isEmpty(targetOrgIds)) {
                return new QFilter("id", "in", targetOrgIds);
            }
        }
        return null;
    }

    /**
     * 获取appId
     *
     * @param entityId 实体标识
     * @return 实体所属应用标识
     */
    private String getAppId(String entityId) {
        // Returns null for a null entity id or for an entity with no metadata. In that case the
        // appId passed on to the services is null.
        if (null != entityId) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            return null != mainEntityType ? mainEntityType.getAppId() : null;
        }
        return null;
    }

    /**
     * 获取创建组织
     *
     * @return 创建组织id
     */
    private Long getUseOrgId() {
        // 记录使用组织
        Object orgIdObj = getView().getFormShowParameter().getCustomParam(UPPER_CREATE_ORG);
        Long orgId;
        // The parameter may arrive as a whole DynamicObject, as an Integer from JSON, or as a
        // Long. Any other type is cast straight to Long, and a missing parameter yields null.
        if (orgIdObj instanceof DynamicObject) {
            orgId = ((DynamicObject) orgIdObj).getLong("id");
        } else if (orgIdObj instanceof Integer) {
            orgId = Long.valueOf(orgIdObj.toString());
        } else {
            orgId = (Long) orgIdObj;
        }
        return orgId;
    }

    /**
     * 获取用户可见的直接下级组织
     *
     * @param viewId 控制视图
     * @param orgId  创建组织
     * @return 可见的直接下级组织
     */
    private List<Long> getDirectSubOrg(Long viewId, Long orgId) {
        // Reads the organization structure rows of the given view whose parent is orgId, and
        // returns their organization ids in query order. The DataSet is closed by
        // try-with-resources even if iteration fails.
        List<Long> directSubOrgIds = new ArrayList<>(10);
        ORM ormOV = ORM.create();
        QFilter[] qFilters = new QFilter[] {new QFilter("view.id", "=", viewId), new QFilter("parent.id", "=", orgId)};
        try (DataSet ds = ormOV.queryDataSet(OrgPermChangePlugin.class.getName(), ENTITYID_ORG_STRUCTURE, ORG_ID, qFilters)) {
            for (Row row : ds) {
                Long directSubOrg = row.getLong(ORG_ID);
                directSubOrgIds.add(directSubOrg);
            }
        }
        return directSubOrgIds;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The source organization is written into oriorg before the super call, so the field is
        // filled even when there are no ids to lock.
        getModel().setValue("oriorg", getView().getFormShowParameter().getCustomParam(UPPER_CREATE_ORG));
        super.afterCreateNewData(e);
        Set<Long> ids = new HashSet<>(getChangePermDataIds());
        if (ids.isEmpty()) {
            return;
        }
        String entityId = (String) getView().getFormShowParameter().getCustomParam(OBJECTTYPE);
        // 多个数据批量加锁
        List<DataMutexResult> dataMutexResults = BaseDataMutexUtils.batchRequireAndReturnFailMutex(entityId, ids, OP_MODIFY);
        if (CollectionUtils.isEmpty(dataMutexResults)) {
            // Only in this all-locked case is the flag stored, and only then does pageRelease
            // release the locks later.
            getView().getPageCache().put(KEY_MUTEX_LOCK_RET, Boolean.TRUE.toString());
            return;
        }
        // Numbers are fetched so each failure message can name the record instead of showing its
        // raw id.
        Map<String, String> numberMap = selectDataNumber(dataMutexResults, entityId);
        // Template with two placeholders: the record number and the lock message from the mutex
        // result.
        String msg = ResManager.loadKDString("%1$s：%2$s", "OrgPermChangePlugin_5", SYSTEM_TYPE, new Object[0]);
        if (dataMutexResults.size() == 1) {
            DataMutexResult dataMutexResult = dataMutexResults.get(0);
            String dataId = dataMutexResult.getId();
            // The failed id is removed so that the set ends up holding only the records this page
            // did lock.
            ids.remove(Long.valueOf(dataId));
            getView().showTipNotification(String.format(msg, numberMap.get(dataId), dataMutexResult.getMessage()));
        } else {
            String title = ResManager.loadKDString("部分数据被锁定", "OrgPermChangePlugin_4", SYSTEM_TYPE, new Object[0]);
            StringJoiner joiner = new StringJoiner("\r\n");
            for (DataMutexResult result : dataMutexResults) {
                String dataId = result.getId();
                joiner.add(String.format(msg, numberMap.get(dataId), result.getMessage()));
                ids.remove(Long.valueOf(dataId));
            }
            getView().showMessage(title, joiner.toString(), MessageTypes.Default);
        }
        // If any record is locked elsewhere, the whole transfer is blocked by disabling save and
        // the target picker. The records that were locked are released at once, because
        // pageRelease will not do it while the flag is unset.
        getView().setEnable(Boolean.FALSE, CTRL_SAVE, CTRL_TARGET_ORG);
        if (!ids.isEmpty()) {
            // 把可以加锁的单据全部解锁
            BaseDataMutexUtils.batchRelease(entityId, OP_MODIFY, ids);
        }
    }

    /**
     * 获取编号
     *
     * @param dataMutexResults 加锁后的返回值(包含加锁失败的单据)
     * @param entity           实体
     * @return 编号Map
     */
    private Map<String, String> selectDataNumber(List<DataMutexResult> dataMutexResults, String entity) {
        // Result keys are the ids as strings, so they can be looked up directly with
        // DataMutexResult.getId().
        List<Long> dataIds = new ArrayList<>(dataMutexResults.size());
        dataMutexResults.forEach(mutexResult -> dataIds.add(Long.valueOf(mutexResult.getId())));
        String numberField = "number";
        // Entities with another master-id type keep their number on the master record, so the
        // number is read through masterid.
        if (BaseDataCommonService.isOtherMasterIdType(entity)) {
            numberField = "masterid.number";
        }
        Map<String, String> result = new HashMap<>(dataIds.size());
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", dataIds)};
        try (
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id, " + numberField,
                filters, "", -1)) {
            for (Row row : ds) {
                result.put(row.getString("id"), row.getString(numberField));
            }
        }
        return result;
    }

    /**
     * 获取需要变更管理权的数据id
     *
     * @return 需要变更的数据id
     */
    private List<Long> getChangePermDataIds() {
        // The ids parameter is a JSON array parsed again on every call, and each call returns a
        // new mutable list. Without the parameter the list is empty, and callers treat that as
        // nothing to do.
        Object param = getView().getFormShowParameter().getCustomParam("ids");
        if (null == param) {
            return new ArrayList<>(0);
        }
        List<?> ids = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
        List<Long> dataIds = new ArrayList<>(ids.size());
        // Each element is passed through toString and Long.valueOf, so whatever numeric type the
        // deserializer produced ends up as a Long.
        ids.forEach(id -> dataIds.add(Long.valueOf(id.toString())));
        return dataIds;
    }

    @Override
    public void pageRelease(EventObject e) {
        String lockCache = getView().getPageCache().get(KEY_MUTEX_LOCK_RET);
        // Unlocks only when this page holds every lock; after a partial lock failure the locks
        // were already released in afterCreateNewData.
        if (Boolean.parseBoolean(lockCache)) {
            // 多个数据批量解锁
            List<Long> ids = getChangePermDataIds();
            if (ids.isEmpty()) {
                return;
            }
            String entityId = (String) getView().getFormShowParameter().getCustomParam(OBJECTTYPE);
            BaseDataMutexUtils.batchRelease(entityId, OP_MODIFY, ids);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // region 获取关键信息
        Control control = (Control) evt.getSource();
        // Matches any control whose lower-cased key starts with "save". Cancelling the event here
        // means click() is never invoked for that press.
        if (control.getKey().toLowerCase().startsWith(CTRL_SAVE)) {
            // region 获取必要参数
            Map<String, Object> paramsMap = getView().getFormShowParameter().getCustomParams();
            String appId = (String) paramsMap.get(FIELD_APPID);
            String entityNumber = (String) paramsMap.get("entitynumber");
            List<Long> ids = getChangePermDataIds();
            // The createOrg parameter must be present here, and its string form must parse as a
            // number.
            long createOrg = Long.parseLong(paramsMap.get(UPPER_CREATE_ORG).toString());
            String opName = getOpName();
            // endregion
            // region 功能权限
            boolean hasFuncPerm =
                PermissionValidatorHelper.checkFuncPerm("DIM_ORG", createOrg, appId, entityNumber, "4730fc9f000000ac", opName, getView());
            // The helper is given the view, so it can report a denied function permission itself;
            // here the save is simply cancelled.
            if (!hasFuncPerm) {
                evt.setCancel(true);
                return;
            }
            // endregion
            // region 数据权限
            Map<String, Object> map =
                PermissionValidatorHelper.checkDataRule(appId, entityNumber, "4730fc9f000000ac", createOrg, opName, ids);
            List<String> messages = (List<String>) map.get("messages");
            if (!messages.isEmpty()) {
                FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
                getView().showForm(parameter);
                evt.setCancel(true);
            }
            // endregion
        }
        // endregion
    }

    private String getOpName() {
        // Localized operation name, used both in the permission checks and as the operation name
        // in control logs.
        return ResManager.getKDString("OrgPermChangePlugin_7", SYSTEM_TYPE, new Object[0]);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // 保存按钮
        if (c.getKey().toLowerCase().startsWith(CTRL_SAVE)) {
            // A save with no target organization or no ids does nothing and shows no message.
            DynamicObject org = (DynamicObject) getModel().getValue(CTRL_TARGET_ORG);
            if (org == null) {
                // 转让目标组织为空
                return;
            }
            List<Long> dataIds = getChangePermDataIds();
            if (dataIds.isEmpty()) {
                return;
            }
            String entityId = (String) getView().getFormShowParameter().getCustomParam(OBJECTTYPE);
            // As with the picker filter, only the first record's control strategy decides whether
            // the confirmation is needed.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataIds.get(0), entityId, "id,number,ctrlStrategy");
            String ctrlStrategy = obj.getString("ctrlstrategy");

            long targetOrgId = org.getLong("id");
            long useOrgId = getUseOrgId();
            // 业务单元内共享：提示转让后数据可见范围的变化
            if (CTRLSTRATEGY_CU_SHARE.equals(ctrlStrategy)) {
                // 获取基础资料使用范围控制视图
                DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
                String viewNumber = ctrlView.getString("number");
                List<Long> allSuperiorOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, useOrgId);
                List<Long> directSubOrgIds =
                    OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, Collections.singletonList(useOrgId), false);

                String showMsg;
                // The superior test comes first. A target that is a superior widens visibility; a
                // subordinate narrows it; anything else hides the data from the creating
                // organization and all its subordinates.
                if (allSuperiorOrgIds.contains(targetOrgId)) {
                    showMsg = ResManager.loadKDString("转让目标组织是原创建组织的上级组织，转让后，数据可见范围变大，原创建组织的平级组织将会可见。\r\n是否继续？",
                        "OrgPermChangePlugin_8", SYSTEM_TYPE, new Object[0]);
                } else if (directSubOrgIds.contains(targetOrgId)) {
                    showMsg = ResManager.loadKDString("转让目标组织为原创建组织的下级组织，转让后，数据可见范围缩小，原始创建组织及部分下级组织将不可见数据，不影响历史数据。",
                        "OrgPermChangePlugin_9", SYSTEM_TYPE, new Object[0]);
                } else {
                    showMsg = ResManager.loadKDString("转让目标组织非原创建组织的上级组织，转让后，原始创建组织及其所有下级组织将不可见数据，不影响历史数据。",
                        "OrgPermChangePlugin_10", SYSTEM_TYPE, new Object[0]);
                }
                getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ORG_CHANGE_CONFIRM, this));
                return;
            }

            orgPermChange();
        }
    }

    /**
     * Rechecks the target and ids, because it is also reached from confirmCallBack after the user
     * confirms.
     */
    private void orgPermChange() {
        DynamicObject org = (DynamicObject) getModel().getValue(CTRL_TARGET_ORG);
        if (org == null) {
            // 转让目标组织为空
            return;
        }
        List<Long> dataIds = getChangePermDataIds();
        if (dataIds.isEmpty()) {
            return;
        }

        /*
         * 控制【管理权转让】的最大数量上限。
         */
        int drmBatchSize = BaseDataCommon.getDrmBatchSize();
        boolean isOverLimit = dataIds.size() > drmBatchSize;
        // Going over the batch size stops the operation only when the termination setting is on.
        // Otherwise the oversized batch is sent to the background job.
        if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
            getView().showErrorNotification(ResManager.getKDString("OrgPermChangePlugin_12", SYSTEM_TYPE, new Object[] {drmBatchSize}));
            return;
        }

        String entityId = (String) getView().getFormShowParameter().getCustomParam(OBJECTTYPE);

        /*
         * 单据数量超过部分数量，则认为大任务
         */
        boolean isLargeTask = isOverLimit || dataIds.size() > 100000;
        if (!isLargeTask) {
            // 执行
            execute(dataIds, entityId);
            return;
        }
        // 动态获取产品线标识
        Map<String, Object> paramsMap = getView().getFormShowParameter().getCustomParams();
        String appId = null != paramsMap.get(FIELD_APPID) ? (String) paramsMap.get(FIELD_APPID) : getAppId(entityId);
        // region 异步任务
        DynamicObject targetOrg = (DynamicObject) getModel().getValue(CTRL_TARGET_ORG);
        // The job gets the ids, source organization, app, entity and target. Its result comes back
        // through closedCallBack under ORG_CHANGE_CONFIRM.
        JobInfo jobInfo = getDrmJobInfo(dataIds, getUseOrgId(), appId, entityId, targetOrg.getLong("id"));
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.getKDString("OrgPermChangePlugin_13", SYSTEM_TYPE, new Object[0]));
        // 设置关闭时的回调
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, ORG_CHANGE_CONFIRM));
        jobFormInfo.setClickClassName("kd.bos.form.plugin.bdctrl.task.BaseDataOpTaskClick");
        JobForm.dispatch(jobFormInfo, getView());
        // endregion
    }

    /**
     * 获取大管理权转让的任务jobInfo
     */
    private JobInfo getDrmJobInfo(List<Long> dataIds, Long useOrg, String appId, String entityId, Long targetOrgId) {
        JobInfo jobInfo = new JobInfo();
        // The job runs under the ServiceAppId parameter's app, as the current user and language.
        // It gets a fresh random id on every dispatch, so repeated saves create separate jobs.
        jobInfo.setAppId((String) getView().getFormShowParameter().getCustomParam("ServiceAppId"));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.getKDString("OrgPermChangePlugin_13", SYSTEM_TYPE, new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.bos.bd.task.LargeDrmTask");
        Map<String, Object> params = new HashMap<>(5);
        params.put("opOrgId", useOrg);
        params.put("appId", appId);
        params.put("entity", entityId);
        params.put("dataIds", dataIds);
        params.put("targetOrgId", targetOrgId);
        // Marks the log source as an interface operation, matching the value set before the
        // synchronous transfer in execute.
        params.put("source", BDCtrlOperateSource.INTERFACE_OP.getValue());
        jobInfo.setParams(params);
        return jobInfo;
    }

    private void execute(List<Long> dataIds, String entityId) {
        DynamicObject targetOrg = (DynamicObject) getModel().getValue(CTRL_TARGET_ORG);
        Long targetOrgId = targetOrg.getLong("id");
        ChangeManageRightValidator validator = new ChangeManageRightValidator(entityId);
        // 动态获取产品线标识
        Map<String, Object> paramsMap = getView().getFormShowParameter().getCustomParams();
        String appId = null != paramsMap.get(FIELD_APPID) ? (String) paramsMap.get(FIELD_APPID) : getAppId(entityId);
        // 原数据数目
        int dataIdSize = dataIds.size();
        BaseDataResponse response = validator.validateBeforeChangeManage(getUseOrgId(), appId, dataIds, targetOrgId);

        // 如果校验全部失败，那么不再需要管理权转让的流程
        if (!CollectionUtils.isEmpty(dataIds)) {
            // The log source type is set before the transfer service runs, so the logs it writes
            // are marked as interface operations.
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
            // 调用管理权转让服务
            ChangeManageRightService service = new ChangeManageRightService();
            // 完成管理权转让
            BaseDataResponse changeResponse =
                service.changeManageRight(entityId, getUseOrgId(), appId, new HashSet<>(dataIds), targetOrg.getLong("id"), false);
            // The validator's error message takes priority; the transfer's message is used only
            // when validation reported none.
            if (StringUtils.isEmpty(response.getErrorMsg())) {
                response.setErrorMsg(changeResponse.getErrorMsg());
            }
            Map<Long, Map<Long, String>> result = response.getResult();
            if (null == result) {
                response.setResult(changeResponse.getResult());
            } else {
                // 合并结果
                result.putAll(null == changeResponse.getResult() ? Collections.emptyMap() : changeResponse.getResult());
            }
        }
        showNotification(response, entityId, dataIds, dataIdSize);
    }

    private void showChangeManageNotice(List<Long> dataIds, String entityId, BaseDataResponse response, int dataIdSize) {
        Map<Long, Map<Long, String>> result = response.getResult();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (!CollectionUtils.isEmpty(result)) {
            // A non-empty result map means at least one record failed, so the parent page gets the
            // failure summary instead of the success message.
            String pageId = formShowParameter.getParentPageId();
            if (null != getView().getViewNoPlugin(pageId)) {
                showFailNotice(response, dataIdSize, dataIds.size());
            }
        } else {
            String pageId = formShowParameter.getParentPageId();
            if (null != getView().getViewNoPlugin(pageId)) {
                getView().getViewNoPlugin(pageId).showSuccessNotification(ResManager.loadKDString("操作成功。", "OrgPermChangePlugin_1", SYSTEM_TYPE, new Object[0]));
                // sendFormAction pushes the notification to the parent page, since the parent view
                // is reached without running its plugins.
                getView().sendFormAction(getView().getViewNoPlugin(pageId));
                MainEntityType entity = EntityMetadataCache.getDataEntityType(entityId);
                List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList<>(dataIds.size());
                Long orgId = Long.parseLong(getView().getFormShowParameter().getCustomParam(UPPER_CREATE_ORG).toString());
                QFilter[] filters = new QFilter[] {new QFilter("id", "in", dataIds)};
                // One control log entry is written per record that was loaded. Each entry names
                // the record number and carries resource keys, so the description can be shown in
                // other languages.
                Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(entityId, "number", filters).values();
                for (DynamicObject value : values) {
                    String number = value.getString("number");
                    String opDescription = String.format(ResManager.loadKDString("%s：管理权转让成功。", "OrgPermChangePlugin_3", SYSTEM_TYPE, new Object[0]), number);
                    String appNumber = formShowParameter.getAppId();
                    BaseDataCtrlLog log = new BaseDataCtrlLog(appNumber, entity.getName(), getOpName(), orgId, opDescription);
                    log.setMultiLangDesc(new MultiLangEnumBridge("%s：管理权转让成功。", "OrgPermChangePlugin_3", SYSTEM_TYPE));
                    log.setOpKey("Transfer of Management Rights");
                    log.setOpNameBridge(new MultiLangEnumBridge("管理权转让", "OrgPermChangePlugin_7", SYSTEM_TYPE));
                    log.setArgs(new String[] {number});
                    bdCtrlLogs.add(log);
                }
                BDCtrlLogServiceHelper.saveLogBatch(bdCtrlLogs);
            }
        }
    }

    /**
     * Collects every per-record error message across all ids; records with empty error maps add
     * nothing.
     */
    private void showFailNotice(BaseDataResponse response, int dataIdSize, int successSize) {
        String pageId = getView().getFormShowParameter().getParentPageId();
        if (null != getView().getViewNoPlugin(pageId)) {
            List<String> errorMsgList = new ArrayList<>(10);
            Map<Long, Map<Long, String>> resultMap = response.getResult();
            Collection<Map<Long, String>> errorMsgMap = resultMap.values();
            for (Map<Long, String> errorMap : errorMsgMap) {
                if (!CollectionUtils.isEmpty(errorMap)) {
                    Collection<String> errorList = errorMap.values();
                    errorMsgList.addAll(errorList);
                }
            }

            // A single error is shown as a short tip. Otherwise the title shows the counts: for
            // example, 10 records of which 7 remain gives seven succeeded and three failed, with
            // each error on its own line.
            if (errorMsgList.size() == 1) {
                getView().getViewNoPlugin(pageId).showTipNotification(errorMsgList.get(0));
            } else {
                StringJoiner stringJoiner = new StringJoiner("\r\n");
                String title = String.format(
                    ResManager.loadKDString("管理权转让成功%1$s失败%2$s条", "OrgPermChangePlugin_11", SYSTEM_TYPE, new Object[0]), successSize,
                    dataIdSize - successSize);
                errorMsgList.forEach(stringJoiner::add);
                String detail = stringJoiner.toString();
                getView().getViewNoPlugin(pageId).showMessage(title, detail, MessageTypes.Default);
            }
            getView().sendFormAction(getView().getViewNoPlugin(pageId));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Only the Yes result of the business-unit-shared confirmation starts the transfer; any
        // other answer leaves the form open with nothing done.
        if (ORG_CHANGE_CONFIRM.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            orgPermChange();
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Reached when the job form closes. No return data, or no taskinfo, closes this form
        // without any notice.
        if (Objects.equals(event.getActionId(), ORG_CHANGE_CONFIRM)) {
            Object returnData = event.getReturnData();
            if (null == returnData) {
                getView().close();
                return;
            }
            Map<String, Object> result = (Map<String, Object>) returnData;
            Object taskInfo = result.get("taskinfo");
            if (StringUtils.isEmpty(taskInfo)) {
                getView().close();
                return;
            }
            TaskInfo info = SerializationUtils.fromJsonString(taskInfo.toString(), TaskInfo.class);
            // If the task has not ended, nothing is shown and the form stays open.
            if (info.isTaskEnd()) {
                Map<String, Object> data = SerializationUtils.fromJsonString(info.getData(), Map.class);
                Object resStr = data.get("response");
                if (!StringUtils.isEmpty(resStr)) {
                    BaseDataResponse response = SerializationUtils.fromJsonString(resStr.toString(), BaseDataResponse.class);
                    String entityId = (String) getView().getFormShowParameter().getCustomParam(OBJECTTYPE);
                    // Ids that have an entry in the job's result map are treated as failed. For
                    // example, 5 ids with 2 result keys give 3 successes out of a total of 5.
                    Set<Long> dataIds = new HashSet<>(getChangePermDataIds());
                    int dataSize = dataIds.size();
                    // 排除无权限的数据后
                    Map<Long, Map<Long, String>> rs = response.getResult();
                    if (null != rs) {
                        dataIds.removeAll(rs.keySet());
                    }
                    showNotification(response, entityId, new ArrayList<>(dataIds), dataSize);
                }
            }
        }
    }

    /**
     * 显示通知
     *
     * @param response   服务执行结果
     * @param entityId   实体标识
     * @param dataIds    操作数据
     * @param dataIdSize 操作数据总大小
     */
    private void showNotification(BaseDataResponse response, String entityId, List<Long> dataIds, int dataIdSize) {
        // Any overall error message is shown on the parent page, and this form stays open without
        // returning data.
        if (!StringUtils.isEmpty(response.getErrorMsg())) {
            String pageId = getView().getFormShowParameter().getParentPageId();
            if (null != getView().getViewNoPlugin(pageId)) {
                getView().getViewNoPlugin(pageId).showErrorNotification(response.getErrorMsg());
                getView().sendFormAction(getView().getViewNoPlugin(pageId));
            }
            return;
        }
        // On success or partial success, the parent is told data changed before the notices are
        // shown and this form closes.
        getView().returnDataToParent(true);
        showChangeManageNotice(dataIds, entityId, response, dataIdSize);
        getView().close();
    }
}
