/*
 * Adds a consume button to an admin-only list of backlogged solidify messages and processes the
 * selected ones in the background while showing progress. itemClick reads the messages as
 * entity-to-org-id sets and caches a SolidifyProgressInfo sized to the number of entity and org
 * pairs. It then submits one pool task per pair. Each task consumes its messages and records the
 * outcome through updateProgressInfo, under a lock on the page id. clientCallBack polls the cached
 * progress every 500 ms, moves the progress bar, and on completion reports the result and
 * refreshes the list.
 */
package kd.bos.form.plugin.bdctrl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bd.mq.BaseDataOrgRelSolidifyConsumer;
import kd.bos.bd.pojo.ConsumeTypeEnum;
import kd.bos.bd.pojo.SolidifyProgressInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 固化消息消费功能
 */
public class BaseDataRelSolidifyMessageListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(BaseDataRelSolidifyMessageListPlugin.class);

    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    private static final String BTN_CONSUME = "tblconsume";

    private static final String CALL_BACK_CONSUME_NAME = "call_back_msg_consume";

    /**
     * 缓存消费的处理状况
     */
    private static final String CACHE_KEY_PROGRESS = "cache_progress";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(BTN_CONSUME);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Only admin users may open the list; for anyone else the open is cancelled with a
        // message.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            e.setCancelMessage(ResManager.loadKDString("当前用户没有权限使用该功能。",
                    "BaseDataRelSolidifyMessageListPlugin_0", SYSTEM_TYPE, new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (!BTN_CONSUME.equals(itemKey)) {
            return;
        }
        ListSelectedRowCollection rows = getSelectedRows();
        if (rows.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择数据。", "BaseDataRelSolidifyMessageListPlugin_4", SYSTEM_TYPE, new Object[0]));
            return;
        }

        try {
            BaseDataOrgRelSolidifyConsumer cSolidifyConsumer = new BaseDataOrgRelSolidifyConsumer();
            // Maps entity id to the org ids with backlogged messages; {A: [1, 2], B: [3]} means
            // three tasks.
            Map<String, Set<Long>> solidifyMsg = cSolidifyConsumer.getSolidifyMessage(rows.getPrimaryKeyValues());
            // 初始化缓存处理情况
            SolidifyProgressInfo info = new SolidifyProgressInfo(size(solidifyMsg));
            // Success starts true and can only flip to false, so one failed task makes the whole
            // run report failure.
            info.setSuccess(true);
            // Progress must be cached before any task is submitted, because updateProgressInfo
            // drops updates when no entry exists.
            getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(info));
            showProgressLoading(0);
            // Starts the polling loop; each callback schedules the next one until the progress
            // completes.
            getView().addClientCallBack(CALL_BACK_CONSUME_NAME, 500);
            // 批量消费积压的消息
            batchConsume(solidifyMsg);
        } catch (Exception e) {
            // Clears the cached progress after any failure while reading messages or submitting
            // tasks. Tasks already submitted then find no entry and change nothing.
            LOGGER.error("积压消息消费失败...", e);
            getView().hideLoading();
            getPageCache().removeBigObject(CACHE_KEY_PROGRESS);
            getView().showErrorNotification(
                    ResManager.loadKDString("积压消息处理失败。", "BaseDataRelSolidifyMessageListPlugin_5", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Counts entity and org pairs, which equals the number of tasks batchConsume submits, so
     * completion is reached once every task has reported.
     */
    private int size(Map<String, Set<Long>> solidifyMsg) {
        int size = 0;
        for (Set<Long> value : solidifyMsg.values()) {
            size += value.size();
        }
        return size;
    }

    /**
     * 开启线程池，并发消息处理
     *
     * @param solidifyMsg 固化的积压消息
     */
    private void batchConsume(Map<String, Set<Long>> solidifyMsg) {
        // Entities without a matching config record get no entry, so their tasks receive null for
        // obj.
        Map<String, String> solidifyObj = getSolidifyObj(solidifyMsg.keySet());
        // The same fixed date, at start of day in the system zone, is passed to every consume call
        // as the operation time.
        LocalDate christmas = LocalDate.of(2999, 12, 31);
        ZonedDateTime zonedDateTime = christmas.atStartOfDay(ZoneId.systemDefault());
        // 永久对象固化操作时间
        Date date = Date.from(zonedDateTime.toInstant());
        for (Map.Entry<String, Set<Long>> entry : solidifyMsg.entrySet()) {
            String entity = entry.getKey();
            String obj = solidifyObj.get(entity);
            Set<Long> useOrgIds = entry.getValue();

            for (Long orgId : useOrgIds) {
                // The loop does not wait for tasks; completion is observed only through the cached
                // progress.
                BaseDataThreadPools.execute(
                        () -> consume(entity, orgId, date, obj),
                        BaseDataTaskType.CTRL_BIT_SOLIDIFY_TASK, RequestContext.get());
            }
        }
    }

    /**
     * Runs on a pool thread and reports exactly one outcome per call: true once the consumer
     * returns, false after any exception, which is logged with entity, org and solidify object.
     */
    private void consume(String entity, Long orgId, Date opTime, String obj) {
        try {
            BaseDataOrgRelSolidifyConsumer consumer = new BaseDataOrgRelSolidifyConsumer();
            consumer.consume(entity, orgId, opTime, obj,ConsumeTypeEnum.MANUAL);
            updateProgressInfo(true);
        } catch (Exception e) {
            LOGGER.error(String.format("实体【%s】，组织【%s】，固化对象【%s】消费失败...", entity, orgId, obj), e);
            updateProgressInfo(false);
        }
    }

    /**
     * 更新缓存-处理进度信息
     * @param success 处理结果
     */
    private void updateProgressInfo(boolean success) {
        // Concurrent tasks read, change and write back the same cached JSON. Without this per-page
        // lock, two tasks could read the same count and one increment would be lost.
        DLock lock = DLock.createReentrant(getView().getPageId());
        lock.lock();
        try {
            String value = getPageCache().getBigObject(CACHE_KEY_PROGRESS);
            // A missing entry means the run was cleared or has finished, so this update is
            // dropped.
            if (StringUtils.isBlank(value)) {
                return;
            }
            SolidifyProgressInfo info = SerializationUtils.fromJsonString(value,
                    SolidifyProgressInfo.class);
            info.incr(1);
            // 显示进度条
            showProgressLoading(info.getCurrPercentage());
            // Failure is sticky: once false, later successes leave it false.
            if (info.isSuccess()) {
                info.setSuccess(success);
            }

            getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(info));
        } finally {
            lock.unlock();
        }
    }

    /**
     * 批量获取基础对象对应的固化对象
     * @param entities 实体集合
     * @return 基础对象和固化对象映射关系
     */
    private Map<String, String> getSolidifyObj(Collection<String> entities) {
        QFilter[] filters = {new QFilter("basedataid", "in", entities)};
        String selectFields = "basedataid, solidifyobj";
        // Builds an entity-id-to-solidify-object-id map from bd_bddefctrlstrtgy records read
        // through the cache. Records whose basedataid or solidifyobj reference or primary key is
        // missing are skipped.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_bddefctrlstrtgy",
                selectFields, filters);
        Map<String, String> result = new HashMap<>(entities.size());
        for (DynamicObject config : map.values()) {
            DynamicObject baseData = config.getDynamicObject("basedataid");
            if (null == baseData || null == baseData.getPkValue()) {
                continue;
            }
            DynamicObject solidifyObj = config.getDynamicObject("solidifyobj");
            if (null == solidifyObj || null == solidifyObj.getPkValue()) {
                continue;
            }
            // Keys are base data primary keys as text, matching the entity keys batchConsume looks
            // up.
            result.put(baseData.getPkValue().toString(), solidifyObj.getPkValue().toString());
        }
        return result;
    }

    /**
     * 显示进度
     * @param currPercentage 当前进度百分比
     */
    private void showProgressLoading(int currPercentage) {
        String msg = ResManager.loadKDString("正在处理中...", "BaseDataRelSolidifyMessageListPlugin_1", SYSTEM_TYPE,
                new Object[0]);
        getView().showProgressLoading(new LocaleString(msg), currPercentage);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (!CALL_BACK_CONSUME_NAME.equals(e.getName())) {
            return;
        }
        IPageCache pageCache = getPageCache();
        String cache = pageCache.getBigObject(CACHE_KEY_PROGRESS);
        // With no cached progress, the poll only reschedules itself.
        if (StringUtils.isBlank(cache)) {
            getView().addClientCallBack(CALL_BACK_CONSUME_NAME, 500);
            return;
        }
        SolidifyProgressInfo progressInfo = SerializationUtils.fromJsonString(cache,
                SolidifyProgressInfo.class);
        // 显示进度条
        showProgressLoading(progressInfo.getCurrPercentage());
        // On completion the entry is removed, which stops further updates, and no new callback is
        // added, which ends the loop.
        if (progressInfo.complete()) {
            getView().hideLoading();
            pageCache.removeBigObject(CACHE_KEY_PROGRESS);
            if (progressInfo.isSuccess()) {
                getView().showSuccessNotification(ResManager.loadKDString("消息消费完毕。",
                        "BaseDataRelSolidifyMessageListPlugin_2", SYSTEM_TYPE, new Object[0]));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("存在失败的记录，请检查日志处理。",
                        "BaseDataRelSolidifyMessageListPlugin_3", SYSTEM_TYPE, new Object[0]));
            }
            // Refreshes the list control so the handled messages are read again.
            BillList billList = (BillList) getControl("billlistap");
            billList.refresh();
        } else {
            getView().addClientCallBack(CALL_BACK_CONSUME_NAME, 500);
        }
    }
}
