/*
 * Lets the user pick organizations from which a set of base data records, passed in as JSON ids in
 * the form's custom parameters, are unassigned. Pressing OK first checks function and data-rule
 * permissions in beforeClick, then click gathers the selected organization ids and
 * executeCancelAssign either cancels synchronously or hands batches to a background thread. The
 * worker writes progress and failed results into two page-cache big objects under a lock keyed by
 * the page id. clientCallBack polls those entries every 500 ms, moves the progress bar, and when
 * done shows the failures and removes both entries.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.pojo.CancelAssignProgressInfo;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListCache;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BdOrgF7ViewListFormPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(BdOrgF7ViewListFormPlugin.class);

    private static final String BTN_OK = "btnok";

    /**
     * Custom parameter holding the current organization id; it is the organization checked for
     * permission and it is never itself unassigned.
     */
    private static final String PARAM_USE_ORG_ID = "useOrgId";

    private static final String PARAM_BD_ENTITY = "entityNumber";

    /**
     * Custom parameter carrying the ids of the records to unassign, as a JSON list of longs; when
     * absent the record list is empty.
     */
    private static final String PARAM_CANCEL_DATA = "cancel_data";

    /**
     * Page-cache key of the serialized CancelAssignProgressInfo, written by the worker thread and
     * read by clientCallBack.
     */
    private static final String CACHE_KEY_PROGRESS = "cache_progress";

    /**
     * Page-cache key of the JSON list of failed results gathered across batches; successful
     * results are never stored here.
     */
    private static final String CACHE_KEY_CANCEL_RS = "cache_cancel_rs";

    private static final String BOS_BD_FORM_PLUGIN = "bos-bd-formplugin";

    // 进度条，超过多少数据与组织的关系数才需要使用进度条方式
    private static final int PRO_MIN_TOTAL_SIZE = 100000;

    // 进度条，超过多少组织才需要使用进度条方式
    private static final int PRO_MIN_ORG_SIZE = 100;

    /**
     * Name of the client callback that drives progress polling; clientCallBack ignores every other
     * name.
     */
    private static final String CALL_BACK_CANCEL_ASSIGN_NAME = "call_back_cancel_assign";

    @Override
    public void initialize() {
        super.initialize();
        // Without registering OK here, neither beforeClick nor click would fire for it.
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // 只能勾选，不允许双击其它逻辑
        evt.setCancel(true);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        if (!CollectionUtils.isEmpty(columns)) {
            // Turning hyperlinks off means clicking a cell can only select the row, matching the
            // blocked double click.
            columns.forEach(e -> e.setHyperlink(false));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (null != filterContainer) {
            // 修改标题
            String title = ResManager.loadKDString("取消分配", "BdOrgF7ViewListFormPlugin_3", BOS_BD_FORM_PLUGIN);
            // The title is written both to the list cache of the filter container and to the
            // control itself before the control is refreshed.
            ListCache listCache = new ListCache(this.getPageCache(), "filtercontainerap");
            listCache.setFilterContainerTitle(new LocaleString(title));
            filterContainer.setTitle(new LocaleString(title));
            this.getView().updateView("filtercontainerap");
        }
        // 清除过滤容器的提示
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // Runs even when the filter container is absent, so the proxy call does not depend on that
        // control.
        proxy.setFieldProperty("filtercontainerap", "tips", null);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (!(source instanceof Button)) {
            return;
        }
        Button btnOk = (Button)source;
        // Cancelling the event here stops click, and with it the whole unassignment, from running.
        if (BTN_OK.equals(btnOk.getKey())) {
            // 权限校验
            Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
            String appId = this.getView().getFormShowParameter().getAppId();
            String entityNumber = (String)paramsMap.get(PARAM_BD_ENTITY);
            Object param = paramsMap.get(PARAM_CANCEL_DATA);
            List<Long> dataIds = Collections.emptyList();
            if (null != param) {
                dataIds = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
            }
            // Throws if the organization parameter is missing or not numeric, so the caller must
            // always supply it.
            long createOrg = Long.parseLong(paramsMap.get(PARAM_USE_ORG_ID).toString());
            String opName = ResManager.loadKDString("取消分配", "BdOrgF7ViewListFormPlugin_3", BOS_BD_FORM_PLUGIN);
            boolean hasFuncPerm =
                PermissionValidatorHelper.checkFuncPerm("DIM_ORG", createOrg, appId, entityNumber, "80513209000000ac",
                    opName, this.getView());
            if (!hasFuncPerm) {
                evt.setCancel(true);
                return;
            }
            // checkDataRule returns a map whose "messages" entry lists records the user may not
            // operate on; a non-empty list opens a form showing them and blocks the click.
            Map<String, Object> map = PermissionValidatorHelper.checkDataRule(appId, entityNumber, "80513209000000ac", createOrg, opName, dataIds);
            List<String> messages = (List<String>)map.get("messages");
            if (!messages.isEmpty()) {
                // 返回无权限数据列表
                FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
                this.getView().showForm(parameter);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (!(source instanceof Button)) {
            return;
        }
        Button btnOk = (Button)source;
        if (!BTN_OK.equals(btnOk.getKey())) {
            return;
        }
        // Each selected row's primary key is an organization id.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要取消分配的组织。", "BdOrgF7ViewListFormPlugin_0", BOS_BD_FORM_PLUGIN));
            return;
        }
        executeCancelAssign(selectedRows);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (!CALL_BACK_CANCEL_ASSIGN_NAME.equals(e.getName())) {
            return;
        }
        // The same page-scoped lock guards updateProgressInfo and executeCancelAssignError, so a
        // poll never reads a half-updated progress entry.
        DLock lock = DLock.createReentrant(this.getView().getPageId());
        lock.lock();
        try {
            IPageCache pageCache = this.getPageCache();
            String cache = pageCache.getBigObject(CACHE_KEY_PROGRESS);
            // A blank entry means the worker has not yet stored its first progress object, so the
            // poll simply reschedules itself.
            if (StringUtils.isBlank(cache)) {
                this.getView().addClientCallBack(CALL_BACK_CANCEL_ASSIGN_NAME, 500);
                return;
            }
            CancelAssignProgressInfo progressInfo = SerializationUtils.fromJsonString(cache, CancelAssignProgressInfo.class);
            // On completion the failures are shown once and both cache entries are removed, so no
            // further callback is registered and a later run starts from empty state.
            if (progressInfo.complete()) {
                this.getView().hideLoading();
                String value = pageCache.getBigObject(CACHE_KEY_CANCEL_RS);
                List<CancelAssignResult> result = Collections.emptyList();
                if (StringUtils.isNotBlank(value)) {
                    result = SerializationUtils.fromJsonStringToList(value, CancelAssignResult.class);
                }
                executeCancelAssignResult(result);
                // 完成则不再调起回调，清除相关结果数据
                pageCache.removeBigObject(CACHE_KEY_CANCEL_RS);
                pageCache.removeBigObject(CACHE_KEY_PROGRESS);
            } else {
                // The progress object is written back only when incr() returns true; the next poll
                // is scheduled in either case.
                boolean isIncr = progressInfo.incr();
                showProgressLoading(progressInfo.getCurrPercentage());
                this.getView().addClientCallBack(CALL_BACK_CANCEL_ASSIGN_NAME, 500);
                if (isIncr) {
                    pageCache.putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(progressInfo));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Validates the selection, checks the data-times-organization count against the configured
     * limit, then picks the synchronous or the threaded path; any exception ends in a generic
     * failure notification.
     */
    private void executeCancelAssign(ListSelectedRowCollection orgRows) {
        try {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Long currentOrgId = Long.valueOf(showParameter.getCustomParam(PARAM_USE_ORG_ID).toString());
            Set<Long> orgIds = new HashSet<>(orgRows.size());
            for (ListSelectedRow row : orgRows) {
                Long orgId = Long.valueOf(row.getPrimaryKeyValue().toString());
                orgIds.add(orgId);
            }
            Object param = showParameter.getCustomParam(PARAM_CANCEL_DATA);
            // A lone selection equal to the current organization is refused; when several are
            // chosen the current one is silently dropped below.
            if (1 == orgIds.size()) {
                // 如果只有一个组织，则不能是当前组织本身
                ListSelectedRow org = orgRows.get(0);
                if (currentOrgId.equals(Long.valueOf(org.getPrimaryKeyValue().toString()))) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("%s：不可以取消自己的记录。", "BdOrgF7ViewListFormPlugin_2", BOS_BD_FORM_PLUGIN), org.getNumber()));
                    return;
                }
            }
            // For example, selected {5, 7} with current 5 leaves {7} to unassign.
            orgIds.remove(currentOrgId);
            List<Long> dataIds = new ArrayList<>(0);
            if (null != param) {
                dataIds = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
            }
            String entity = (String)showParameter.getCustomParam(PARAM_BD_ENTITY);
            // Cast to long before multiplying so large counts cannot overflow int; e.g. 2,000
            // records times 150 organizations gives 300,000 relations.
            long relationSize = (long)dataIds.size() * orgIds.size();
            // 数量超限且配置为超限终止时，提示并终止
            int batchSize = BaseDataCommon.getCancelAssignBatchSize();
            // Only when the relation count exceeds the batch size and the system is configured to
            // stop on overflow is the user warned and nothing done.
            if (relationSize > batchSize && BaseDataCommon.isOpTerminationOverLimit()) {
                this.getView().showTipNotification(
                        ResManager.getKDString("BdOrgF7ViewListFormPlugin_6", BOS_BD_FORM_PLUGIN, batchSize));
                return;
            }
            String appId = (String)showParameter.getCustomParam("bos_bd_ctrl_perm_appId");
            // Either threshold suffices: 150 organizations exceeds 100, or 300,000 relations
            // exceeds 100,000, so that example takes the threaded path.
            boolean isShowProgressLoading = orgIds.size() > PRO_MIN_ORG_SIZE || relationSize > PRO_MIN_TOTAL_SIZE;
            if (isShowProgressLoading) {
                // 先打开进度条，并注册回调轮询进度
                showProgressLoading(0);
                // The poll is registered before the task is submitted so the bar starts at 0 and
                // keeps refreshing whatever the worker's speed.
                this.getView().addClientCallBack(CALL_BACK_CANCEL_ASSIGN_NAME, 500);
                // 异步分批取消分配
                List<Long> finalDataIds = dataIds;
                // The current request context is handed to the pool so the worker runs with the
                // caller's context.
                BaseDataThreadPools.submit(
                    () -> batchExecuteCancelAssign(orgIds, entity, finalDataIds, batchSize, currentOrgId, appId),
                    BaseDataTaskType.BASE_DATA_DEFAULT, RequestContext.get());
            } else {
                // 数据量较小，直接同步执行
                // 批量取消分配日志来源改为接口操作
                BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
                List<CancelAssignResult> results;
                if (StringUtils.isBlank(appId)) {
                    // With no app id the overload without app and organization is used; otherwise
                    // the current organization is passed along.
                    results = BaseDataServiceHelper.cancelAssign(entity, new HashSet<>(dataIds), orgIds);
                } else {
                    results = BaseDataServiceHelper.cancelAssign(entity, appId, currentOrgId, new HashSet<>(dataIds), orgIds);

                }
                // Failures are shown immediately since no polling is involved on this path.
                executeCancelAssignResult(results);
            }
        } catch (Exception e) {
            // Catches all errors so the user sees a notification instead of an unhandled
            // exception.
            LOGGER.error("取消分配是失败", e);
            this.getView().showErrorNotification(ResManager.loadKDString("取消分配失败。", "BdOrgF7ViewListFormPlugin_1", BOS_BD_FORM_PLUGIN));
        }
    }

    // 在线程中分批取消分配，并记录失败结果与进度
    private Boolean batchExecuteCancelAssign(Set<Long> orgIds, String entity, List<Long> dataIds, int batchSize,
        Long currentOrgId, String appId) {
        try {
            int size = dataIds.size();
            // Records per batch are chosen so records times organizations stays near batchSize;
            // e.g. 5,000 / 150 = 33 records per batch, while more organizations than batchSize
            // yields 0 and the whole list becomes one batch.
            int pageSize = batchSize / orgIds.size() == 0 ? size : batchSize / orgIds.size();
            if (BaseDataCommonService.isTreeType(entity)) {
                // 树形
                batchExecuteCancelAssignTreeData(orgIds, entity, dataIds, pageSize, currentOrgId, appId);
            } else {
                // Ceiling division: 100 records at 33 per batch give 4 batches.
                int totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
                // Fraction of the whole covered by one batch, e.g. 33 / 100 = 0.33.
                double segment = (double)pageSize / size;
                // Storing an initial progress object lets the polling callback stop waiting on a
                // blank entry.
                this.getPageCache().putBigObject(CACHE_KEY_PROGRESS,
                    SerializationUtils.toJsonString(new CancelAssignProgressInfo(segment)));
                for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
                    int fromIndex = (pageNo - 1) * pageSize;
                    int toIndex = Math.min(pageNo * pageSize, size);
                    // Copies the slice into a set so the service receives distinct ids.
                    Set<Long> values = new HashSet<>(dataIds.subList(fromIndex, toIndex));
                    // 批量取消分配日志来源改为接口操作
                    BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
                    List<CancelAssignResult> cancelAssignResults;
                    if (StringUtils.isBlank(appId)) {
                        cancelAssignResults = BaseDataServiceHelper.cancelAssign(entity, values, orgIds);
                    } else {
                        cancelAssignResults = BaseDataServiceHelper.cancelAssign(entity, appId, currentOrgId, values, orgIds);
                    }
                    // Only failures are kept, appended to those of earlier batches.
                    updateCancelAssignResult(cancelAssignResults);
                    // Progress counts processed records: after the second batch of 33 out of 100,
                    // toIndex is 66 and the bar shows 66%.
                    updateProgressInfo(toIndex, size, pageNo, segment, totalPage == pageNo);
                }
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            LOGGER.error("取消分配异常", e);
            // Replaces the cached results with one generic failure so the poll reports an error,
            // then hides the loading mask.
            executeCancelAssignError();
            this.getView().hideLoading();
            return Boolean.FALSE;
        }
    }

    // 树形批量取消分配
    private void batchExecuteCancelAssignTreeData(Set<Long> orgIds, String entity, List<Long> dataIds, int pageSize,
        Long currentOrgId, String appId) {
        // Tree records are batched by whole subtrees: each node from buildTreeNodesById is added
        // together with all its descendants, and a batch is closed once it reaches pageSize, so
        // batches can exceed pageSize.
        List<TreeNode> nodes = new TreeBaseDataCommonService(entity).buildTreeNodesById(dataIds);
        List<Set<Long>> batchDataIds = new ArrayList<>(10);
        Set<Long> pageDataIds = new HashSet<>(16);
        for (TreeNode node : nodes) {
            collectCancelDataIds(node, pageDataIds);
            if (pageDataIds.size() >= pageSize) {
                batchDataIds.add(pageDataIds);
                pageDataIds = new HashSet<>(16);
            }
        }
        if (!pageDataIds.isEmpty()) {
            batchDataIds.add(pageDataIds);
        }
        int totalPage = batchDataIds.size();
        // Each batch counts equally toward the bar, e.g. 4 batches give 0.25 each.
        double segment = 1.0D / totalPage;
        this.getPageCache().putBigObject(CACHE_KEY_PROGRESS,
            SerializationUtils.toJsonString(new CancelAssignProgressInfo(segment)));
        for (int pageNo = 1; pageNo <= batchDataIds.size(); pageNo++) {
            Set<Long> values = batchDataIds.get(pageNo - 1);
            // 批量取消分配日志来源改为接口操作
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
            List<CancelAssignResult> cancelAssignResults;
            if (StringUtils.isBlank(appId)) {
                cancelAssignResults = BaseDataServiceHelper.cancelAssign(entity, values, orgIds);
            } else {
                cancelAssignResults = BaseDataServiceHelper.cancelAssign(entity, appId, currentOrgId, values, orgIds);
            }
            updateCancelAssignResult(cancelAssignResults);
            // Progress here is measured in batches: after batch 3 of 4 the bar shows 75%.
            updateProgressInfo(pageNo, totalPage, pageNo, segment, totalPage == pageNo);
        }
    }

    /**
     * Adds the node's id and, depth-first, every non-null descendant's id; collecting into a set
     * keeps an id reached twice from being sent twice.
     */
    private void collectCancelDataIds(TreeNode node, Collection<Long> values) {
        values.add(Long.valueOf(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode childNode : children) {
            if (null == childNode) {
                continue;
            }
            collectCancelDataIds(childNode, values);
        }
    }

    /**
     * Under the page lock, moves the bar, then loads the cached progress object or creates one
     * from segment, sets page number, finish flag and percentage, and stores it back for
     * clientCallBack.
     */
    private void updateProgressInfo(int toIndex, int size, int pageNo, double segment, boolean finish) {
        DLock lock = DLock.createReentrant(this.getView().getPageId());
        lock.lock();
        try {
            // Truncates toward zero, e.g. 2 of 3 batches gives 66.
            int currPercentage = (int)((double)toIndex / size * 100D);
            showProgressLoading(currPercentage);
            String value = this.getPageCache().getBigObject(CACHE_KEY_PROGRESS);
            CancelAssignProgressInfo progressInfo;
            if (StringUtils.isBlank(value)) {
                progressInfo = new CancelAssignProgressInfo(segment);
            } else {
                progressInfo = SerializationUtils.fromJsonString(value, CancelAssignProgressInfo.class);
            }
            progressInfo.setPageNo(pageNo);
            progressInfo.setFinish(finish);
            progressInfo.setCurrPercentage(currPercentage);
            this.getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(progressInfo));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called from the worker's catch block to leave a readable failure in the cache for the
     * polling callback.
     */
    private void executeCancelAssignError() {
        DLock lock = DLock.createReentrant(this.getView().getPageId());
        lock.lock();
        try {
            String value = this.getPageCache().getBigObject(CACHE_KEY_PROGRESS);
            CancelAssignProgressInfo progressInfo;
            if (StringUtils.isBlank(value)) {
                progressInfo = new CancelAssignProgressInfo();
            } else {
                progressInfo = SerializationUtils.fromJsonString(value, CancelAssignProgressInfo.class);
            }
            progressInfo.setFinish(true);
            this.getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(progressInfo));
            // 异常处理，取消分配最后统一弹提示框错误信息用的
            CancelAssignResult rs = new CancelAssignResult();
            rs.setSuccess(false);
            rs.setErrorMsg(ResManager.loadKDString("取消分配失败。", "BdOrgF7ViewListFormPlugin_1", BOS_BD_FORM_PLUGIN));
            List<CancelAssignResult> error = new ArrayList<>(Collections.singletonList(rs));
            // Overwrites, rather than appends to, any failures stored by earlier batches.
            this.getPageCache().putBigObject(CACHE_KEY_CANCEL_RS, SerializationUtils.toJsonString(error));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Filters out successes from the given list in place and appends what is left to the cached
     * failure list, creating it on first use.
     */
    private void updateCancelAssignResult(List<CancelAssignResult> cancelAssignResults) {
        if (CollectionUtils.isEmpty(cancelAssignResults)) {
            return;
        }
        // 移除执行成功的数据
        cancelAssignResults.removeIf(CancelAssignResult::isSuccess);
        if (cancelAssignResults.isEmpty()) {
            return;
        }
        String value = this.getPageCache().getBigObject(CACHE_KEY_CANCEL_RS);
        List<CancelAssignResult> result;
        if (StringUtils.isBlank(value)) {
            result = cancelAssignResults;
        } else {
            result = SerializationUtils.fromJsonStringToList(value, CancelAssignResult.class);
            result.addAll(cancelAssignResults);
        }
        this.getPageCache().putBigObject(CACHE_KEY_CANCEL_RS, SerializationUtils.toJsonString(result));
    }

    /**
     * Successes are removed first; none left shows a success tip, exactly one shows its own
     * message, and several are joined one per line in a message box.
     */
    private void executeCancelAssignResult(List<CancelAssignResult> results) {
        results.removeIf(CancelAssignResult::isSuccess);
        if (results.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("取消分配成功。", "BdOrgF7ViewListFormPlugin_4", BOS_BD_FORM_PLUGIN));
            return;
        }
        if (results.size() == 1) {
            this.getView().showErrorNotification(results.get(0).getErrorMsg());
        } else {
            StringBuilder errorMsgSbd = new StringBuilder();
            results.forEach(result -> errorMsgSbd.append(result.getErrorMsg()).append("\r\n"));
            this.getView().showMessage(ResManager.loadKDString("取消分配失败。", "BdOrgF7ViewListFormPlugin_1", BOS_BD_FORM_PLUGIN),
                errorMsgSbd.toString(), MessageTypes.Default);
        }
    }

    /**
     * Shared by the synchronous start, the worker and the poll so every update uses the same text.
     */
    private void showProgressLoading(int currPercentage) {
        String msg = ResManager.loadKDString("正在处理中...", "BdOrgF7ViewListFormPlugin_5", BOS_BD_FORM_PLUGIN);
        this.getView().showProgressLoading(new LocaleString(msg), currPercentage);
    }
}
