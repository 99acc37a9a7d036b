/*
 * Backs the list page of control strategy configurations. It limits delete, upgrade, export and
 * import to admins and runs the actual work through CtrlStrategyConfigService and the job
 * framework. Export starts on the toolbar: beforeItemClick checks the user and the selection,
 * itemClick serializes the selected rows to JSON or SQL, and exportFile offers the text as a
 * download. Import takes two steps: upload stores the file URL in the page cache and asks for
 * confirmation, then confirmCallBack reads that URL back, parses the JSON and imports it. A
 * successful upgrade dispatches a realtime job whose close callback reports the result and
 * refreshes the list.
 */
package kd.bos.form.plugin.bdctrl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 基础资料管控策略配置列表插件
 */
public class BdCtrlStrategyListPlugin extends AbstractListPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(BdCtrlStrategyListPlugin.class);
    /**
     * Resource project key passed to every ResManager lookup in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    /**
     * Serves as the upload callback key, the confirm callback id and the page cache key, which is
     * what links upload to confirmCallBack.
     */
    private static final String KEY_IMP_JSON = "imp_json";
    /**
     * Toolbar item keys, compared against the clicked item key without regard to case.
     */
    private static final String KEY_EXP_SQL = "exp_sql";
    private static final String KEY_EXP_JSON = "exp_json";
    /**
     * Matched against the operation type rather than the operate key, so any operation whose type
     * is delete goes through the checks below.
     */
    private static final String OP_DEL = "delete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 上传
        Toolbar toolbar = (Toolbar) getControl("toolbarap");
        // Without this registration upload() never receives toolbar uploads, and the JSON import
        // path cannot start.
        toolbar.addUploadListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Delete is recognised by operation type, while upgrade below is recognised by operate
        // key.
        if (OP_DEL.equalsIgnoreCase(operate.getType())) {
            // The admin check comes first, so non-admins are stopped even when no row is selected.
            if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                String msg = ResManager.loadKDString("管理员才可以删除管控策略配置。", "BdCtrlStrategyListPlugin_8", SYSTEM_TYPE);
                this.getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Object[] pks = rows.getPrimaryKeyValues();
            // With no selection the delete is left uncancelled and the operation itself decides
            // what happens.
            if (null == pks || pks.length == 0) {
                return;
            }
            QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", pks)
            };
            // Each selected configuration stores the number of its governed base data entity in
            // basedataid, and one query fetches all of them.
            DynamicObjectCollection coll = QueryServiceHelper.query("bd_bddefctrlstrtgy", "basedataid", filters);
            // Stops at the first entity whose table has rows; hasBaseDataInfo has already shown
            // the tip, so this loop only cancels.
            for (DynamicObject data : coll) {
                String entity = data.getString("basedataid");
                // 是否存在业务资料明细
                if (hasBaseDataInfo(entity)) {
                    // 取消删除
                    args.setCancel(true);
                    return;
                }
            }
        } else if ("upgrade".equalsIgnoreCase(operate.getOperateKey())) {
            if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                this.getView().showTipNotification(ResManager.getKDString("BdCtrlStrategyListPlugin_10", SYSTEM_TYPE));
                args.setCancel(true);
                return;
            }
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Object[] pks = rows.getPrimaryKeyValues();
            // Upgrade must target exactly one configuration, because afterDoOperation uses only
            // the first successful pk. For example, selecting two rows cancels the operation with
            // a tip.
            if (null == pks || pks.length != 1) {
                this.getView().showTipNotification(ResManager.getKDString("BdCtrlStrategyListPlugin_11", SYSTEM_TYPE));
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns true only when the entity's table holds at least one row, and shows the blocking tip
     * itself so the caller only has to cancel. An entity without a table alias counts as empty.
     * Any exception is logged and also yields false, so the delete is not blocked in that case.
     */
    private boolean hasBaseDataInfo(String entity) {
        try {
            // 查询表数据是否存在
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            if (StringUtils.isEmpty(dt.getAlias())) {
                return false;
            }
            SqlBuilder builder = new SqlBuilder();
            builder.append("select top 1 fid from").append(dt.getAlias());
            // Routed by the entity's DB route key; the handler reads at most one row and reports
            // whether a first row exists.
            Boolean hasData = DB.query(DBRoute.of(dt.getDBRouteKey()), builder, (rs) -> {
                return rs.next();
            });
            if (!hasData) {
                return false;
            }
            String msg = ResManager.loadKDString("选中的管控配置中，存在业务资料明细，不可以删除管控策略配置。",
                "BdCtrlStrategyListPlugin_9", SYSTEM_TYPE );
            this.getView().showTipNotification(msg);
            return true;
        } catch (Exception e1) {
            log.error("查询明细数据异常", e1);
            return false;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The key is lowercased and compared with equals, while itemClick uses equalsIgnoreCase,
        // so both recognise the same items.
        String itemKey = evt.getItemKey().toLowerCase();
        if (KEY_EXP_JSON.equals(itemKey) || KEY_EXP_SQL.equals(itemKey)) {
            // Cancelling here stops itemClick from running, so an export never reaches the service
            // for a non-admin or an empty selection.
            if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                String msg = ResManager.loadKDString("当前用户不是管理员，不能执行该操作。",
                    "BdCtrlStrategyListPlugin_0", SYSTEM_TYPE);
                this.getView().showTipNotification(msg);
                evt.setCancel(true);
                return;
            }

            BillList billList = (BillList) getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // 判断是否选择行
            if (CollectionUtils.isEmpty(rows)) {
                String msg = ResManager.loadKDString("请选择需要导出的数据。",
                    "BdCtrlStrategyListPlugin_1", SYSTEM_TYPE);
                this.getView().showTipNotification(msg);
                evt.setCancel(true);
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Runs only when beforeItemClick did not cancel, so the user is an admin and at least one
        // row is selected.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (KEY_EXP_JSON.equalsIgnoreCase(itemKey)) {
            // 导出JSON格式的业务资料管控配置
            exportStrategyConfigJson();
        } else if (KEY_EXP_SQL.equalsIgnoreCase(itemKey)) {
            // 导出SQL格式的业务资料管控配置
            exportStrategyConfigSql();
        }
    }

    /**
     * 导出JSON格式的业务资料管控配置
     */
    private void exportStrategyConfigJson() {
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        CtrlStrategyConfigService service = new CtrlStrategyConfigService();
        // The service returns a string map built from the selected configuration pks; it is
        // serialized as one JSON object, the same shape readUploadFile parses back on import.
        Map<String, String> exportMap = service.exportStrategyConfigOnMap(rows.getPrimaryKeyValues());
        String json = SerializationUtils.toJsonString(exportMap);
        // A timestamp down to the second keeps the names of repeated exports apart.
        String jsonFileName = String.format("ctrl_strategy_config_%s.json",
            new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        this.exportFile(json, jsonFileName);
    }

    /**
     * 导出SQL格式的业务资料管控配置
     */
    private void exportStrategyConfigSql() {
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // The SQL variant gets the whole export as one script string instead of a map.
        String sql = new CtrlStrategyConfigService().exportStrategyConfigSql(rows.getPrimaryKeyValues());
        String sqlFileName = String.format("ctrl_strategy_config_%s.sql",
            new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        this.exportFile(sql, sqlFileName);
    }

    /**
     * 导出文件
     *
     * @param content  文件内容
     * @param fileName 文件名称
     */
    private void exportFile(String content, String fileName) {
        // Encoded as UTF-8, matching the UTF-8 decoding used by readUploadFile on import.
        try (InputStream ins = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
            // The temp file cache stores the bytes and returns a URL, which openUrl then opens on
            // the client to deliver the file.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, ins, 5000);
            this.getView().openUrl(url);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("数据导出失败，请联系管理员。",
                "BdCtrlStrategyListPlugin_2", SYSTEM_TYPE);
            log.error(msg, e);
            // The cause is logged, and the user gets the localized message as a KDBizException
            // instead of a raw error.
            throw new KDBizException(msg);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        // The listener fires for every toolbar upload, so only the imp_json callback is handled
        // here.
        if (!KEY_IMP_JSON.equalsIgnoreCase(callbackKey)) {
            log.debug("非imp_json执行上传操作。");
            return;
        }
        // Only the first URL is used; any further uploaded files are ignored.
        Object[] urls = evt.getUrls();
        if (null == urls || urls.length == 0) {
            String msg = ResManager.loadKDString("无法获取文件路径，请联系管理员。",
                "BdCtrlStrategyListPlugin_3", SYSTEM_TYPE);
            this.getView().showTipNotification(msg);
            evt.setCancel(true);
            return;
        }
        // The URL check runs before the admin check, so a missing URL is reported even to
        // non-admins.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            String msg = ResManager.loadKDString("当前用户不是管理员，不能执行该操作。",
                "BdCtrlStrategyListPlugin_0", SYSTEM_TYPE);
            this.getView().showTipNotification(msg);
            evt.setCancel(true);
            return;
        }
        // The confirm dialog answers asynchronously, so the URL is kept in the page cache for
        // confirmCallBack to read under the same key.
        this.getView().getPageCache().put(KEY_IMP_JSON, (String) urls[0]);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_IMP_JSON, this);
        String msg = ResManager.loadKDString("当前导入操作为覆盖式导入，如果资料已经存在管控配置，那么新导入的配置会覆盖原配置，确认执行导入吗？",
            "BdCtrlStrategyListPlugin_6", SYSTEM_TYPE);
        // The import runs only from the confirm callback; dismissing the dialog imports nothing.
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes result on the imp_json dialog imports; other confirm callbacks are left to
        // the superclass.
        if (KEY_IMP_JSON.equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String url = this.getView().getPageCache().get(KEY_IMP_JSON);
            if (StringUtils.isEmpty(url)) {
                String msg = ResManager.loadKDString("无法读取导入的文件，请联系管理员。",
                    "BdCtrlStrategyListPlugin_7", SYSTEM_TYPE);
                this.getView().showTipNotification(msg);
                return;
            }
            // 读取文件，解析文件内容
            Map<String, String> config = readUploadFile(url);
            CtrlStrategyConfigService service = new CtrlStrategyConfigService();
            // 导入数据
            service.importStrategyConfig(config);
            // The success notice appears only if importStrategyConfig returned without throwing.
            String successMsg = ResManager.loadKDString("导入数据成功。",
                "BdCtrlStrategyListPlugin_5", SYSTEM_TYPE);
            this.getView().showSuccessNotification(successMsg);
        }
    }

    /**
     * Reads the whole uploaded file from the temp file cache into memory as UTF-8 text and parses
     * it as a single JSON object into a map.
     */
    private Map<String, String> readUploadFile(String url) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            try (BufferedInputStream buf = new BufferedInputStream(in)) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int len;
                while ((len = buf.read(b)) != -1) {
                    content.write(b, 0, len);
                }
                // The JSON is parsed into a raw Map and returned as a string map, the same shape
                // exportStrategyConfigJson writes.
                return SerializationUtils.fromJsonString(new String(content.toByteArray(), StandardCharsets.UTF_8), Map.class);
            }
        } catch (Exception e) {
            log.error("读取JSON文件异常.", e);
            String msg = ResManager.loadKDString("读取JSON文件发生异常，请检查导入的内容或者联系管理员。",
                "BdCtrlStrategyListPlugin_4", SYSTEM_TYPE);
            throw new KDBizException(msg);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // beforeDoOperation allowed exactly one selected row for upgrade, so the first success pk
        // is that configuration.
        if ("upgrade".equals(opKey) && operationResult.isSuccess()) {
            // 模型升级操作后启动后台升级
            List<Object> pkIds = operationResult.getSuccessPkIds();
            JobInfo jobInfo = this.getModelUpgradeJobInfo(pkIds.get(0));
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.getKDString("BdCtrlStrategyListPlugin_12", SYSTEM_TYPE));
            // This callback id must match the one checked in closedCallBack, or the job result is
            // never reported.
            jobFormInfo.setCloseCallBack(new CloseCallBack(this, "model_upgrade_task_back"));
            jobFormInfo.setClickClassName("kd.bos.form.plugin.bdctrl.task.BaseDataOpTaskClick");
            // Shows the job progress form on this view and runs the job built by
            // getModelUpgradeJobInfo.
            JobForm.dispatch(jobFormInfo, this.getView());
        }
    }

    /**
     * Builds a realtime job that runs as the current user in the current language. The app id
     * comes from the list's ServiceAppId custom parameter, and the task class receives the
     * configuration pk under config_pk.
     */
    private JobInfo getModelUpgradeJobInfo(Object pk) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(((String) this.getView().getFormShowParameter().getCustomParam("ServiceAppId")));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.getKDString("BdCtrlStrategyListPlugin_13", SYSTEM_TYPE));
        // A random UUID gives each dispatch its own job id, so repeated upgrades do not share one
        // id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.bos.bd.task.ModelUpgradeTask");
        Map<String, Object> params = new HashMap<>(1);
        // 升级的管控策略配置主键
        params.put("config_pk", pk);
        jobInfo.setParams(params);
        return jobInfo;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the close of the upgrade job form is handled here.
        if (Objects.equals(event.getActionId(), "model_upgrade_task_back")) {
            Object returnData = event.getReturnData();
            // A close that returns no data has nothing to report, and the list is not refreshed.
            if (null == returnData) {
                return;
            }
            Map<String, Object> result = (Map<String, Object>) returnData;
            Object taskInfo = result.get("taskinfo");
            // taskinfo holds the task serialized as JSON; without it there is nothing to report.
            if (StringUtils.isEmpty(taskInfo)) {
                return;
            }
            TaskInfo info = SerializationUtils.fromJsonString(taskInfo.toString(), TaskInfo.class);
            // An unfinished task leaves the list as it is; only an ended task reports its result
            // and refreshes the list.
            if (info.isTaskEnd()) {
                Map<String, Object> data = SerializationUtils.fromJsonString(info.getData(), Map.class);
                Object success = data.get("success");
                // success is compared with the Boolean constants, so a missing or non-boolean
                // value falls through to the generic tip. For example, data without a success
                // entry shows the BdCtrlStrategyListPlugin_14 text.
                if (Objects.equals(Boolean.FALSE, success)) {
                    this.getView().showTipNotification(String.valueOf(data.get("message")));
                } else if (Objects.equals(Boolean.TRUE, success)) {
                    this.getView().showSuccessNotification(String.valueOf(data.get("message")));
                } else {
                    this.getView().showTipNotification(ResManager.getKDString("BdCtrlStrategyListPlugin_14", SYSTEM_TYPE));
                }
                // The list is refreshed after any ended task, whatever its outcome, so it shows
                // whatever the upgrade changed.
                BillList billList = (BillList) this.getView().getControl("billlistap");
                billList.refresh();
            }
        }
    }
}
