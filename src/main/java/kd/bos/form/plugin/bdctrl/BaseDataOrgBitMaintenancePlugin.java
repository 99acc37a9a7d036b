/*
 * Lets an admin inspect and edit which organizations use which base data of a chosen type, where
 * each usage is stored as a bit index per organization. Choosing a type in propertyChanged points
 * the base data list at that type and caches the selected organization's bit indexes in the page
 * cache. getBitFilter and ListDataProviderImpl then read that cache, so both the list rows and the
 * row count are limited to those indexes. The add and delete tabs build entries from F7 picks
 * returned through closedCallBack, and click sends each button key to a handler that takes the
 * type number. The fill action runs on a background thread that writes a percentage into the page
 * cache, and onProgress polls it. Clear-all and model restore first ask for confirmation and then
 * run from confirmCallBack.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 基础资料位图维护.
 */
public class BaseDataOrgBitMaintenancePlugin extends AbstractFormPlugin implements TabSelectListener, ProgresssListener {

    private static Log logger = LogFactory.getLog(BaseDataOrgBitMaintenancePlugin.class);
    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this plugin.
     */
    private static String SYSTEM_TYPE = "bos-bd-formplugin";

    /**
     * tab page key.
     */
    private static final String KEY_TAP = "tabap";
    /**
     * Tab keys are compared with TabSelectEvent.getTabKey in tabSelected and with
     * Tab.getCurrentTab in closedCallBack. Any tab key other than add, delete, query and clear
     * goes to the final else branch of tabSelected.
     */
    private static final String KEY_TAP_QUERY = "querytap";
    private static final String KEY_TAP_ADD = "addtap";
    private static final String KEY_TAP_DEL = "deltap";
    private static final String KEY_TAP_CLEAR = "cleartab";
    private static final String KEY_TAP_FILL = "filltap";
    /**
     * 基础资料类型.
     */
    private static final String KEY_BD_ENTITY = "basedataentity";
    /**
     * progress control key.
     */
    private static final String KEY_FILL_PROGRESS = "progressbarap";
    /**
     * 基础资料列表.
     */
    private static final String KEY_BILL_LIST = "billlistap";
    /**
     * 组织.
     */
    private static final String KEY_ORG = "org";
    /**
     * page cache key, store org`s bit index.
     */
    private static final String CACHE_BIT_INDEXES = "bit_indexes";
    /**
     * select org operation key.
     */
    private static final String OP_SELECT_ORG = "batch_select_org";
    /**
     * select base data operation key.
     */
    private static final String OP_SELECT_BD = "batch_select_bd";
    /**
     * clear the bit data of one un-cu org.
     */
    private static final String OP_CLEAR_ONE_BIT = "clear_uncuorg_bit_only";
    /**
     * call back action id. select org.
     */
    private static final String CB_ACTION_SELECT_ORG = "select_org";
    /**
     * call back action id. select base data.
     */
    private static final String CB_ACTION_SELECT_BD = "select_bd";

    /**
     * Each add or delete pair is an org entry and a bit entry. fillSelectOrgEntry and
     * fillSelectBaseDataEntry write them, and getSelectOrgIds and getSelectBitIndexes read them
     * back.
     */
    private static final String KEY_ENTRY_ADD_ORG = "addorgentry";
    private static final String KEY_ENTRY_ADD_BIT = "addbdindexentry";
    private static final String KEY_ENTRY_DEL_ORG = "delorgentry";
    private static final String KEY_ENTRY_DEL_BIT = "delbdindexentry";
    /**
     * Button and label keys are matched against Control.getKey in click, so these values must
     * equal the literals registered in registerListener.
     */
    private static final String BTN_CLEAR_CACHE = "btnclearcache";
    private static final String BTN_BIT_QUERY = "query";
    private static final String BTN_BIT_GENERATE = "generate_index";
    private static final String BTN_BIT_ADD = "add";
    private static final String BTN_BIT_DEL = "delete";
    private static final String BTN_BIT_FILL = "btnfill";
    private static final String BTN_LIST_REFRESH = "refresh";
    private static final String BTN_DEL_SEL_BIT = "deleteseletedbit";
    private static final String BTN_CLEAR_ALL_UN_CUBIT = "clearalluncubit";
    private static final String BTN_MODEL_RESTORE = "btn_model_restore";
    /**
     * This label shows the count written by cacheOrgBitIndexes. It is also clickable and opens the
     * full index list through showBitDetails.
     */
    private static final String LAB_BIT_COUNT = "bit_count";
    private static final String LAB_MODEL_BACKDOOR = "model_backdoor";

    /**
     * 批量显示基础资料时的最大行数.
     */
    private static final Integer MAX_SHOW_ROW_SIZE = 10000;


    /**
     * Registers every listener the form relies on: tab switching, progress polling, button clicks,
     * the org F7 filter and the two list data providers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(KEY_TAP);
        tab.addTabSelectListener(this);
        ProgressBar progress = this.getView().getControl(KEY_FILL_PROGRESS);
        progress.addProgressListener(this);
        // The literals here must match the BTN_ and LAB_ constants. A clicked key with no entry in
        // the click dispatch map is ignored.
        this.addClickListeners("add", "delete", "btnfill", "refresh", "deleteseletedbit", "btnclearcache",
                "clearalluncubit", "generate_index", "bit_count", "btn_model_restore", "model_backdoor");

        // F7查询时加入组织查询视图参数
        OrgEdit orgEdit = this.getControl("org");
        // Limits the org F7 to the control view of the chosen base data type. If no type is chosen
        // or the type has no control view, the F7 opens without these custom params.
        orgEdit.addBeforeF7SelectListener(event -> {
            DynamicObject entityType = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
            if (null != entityType) {
                DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType.getString("number"));
                if (null == ctrlView) {
                    return;
                }
                String viewNumber = ctrlView.getString("number");
                FormShowParameter parameter = event.getFormShowParameter();
                parameter.setCustomParam("orgViewSchemeNumber", viewNumber);
                parameter.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
            }
        });

        // 使用新的list datamodel 实现.
        BillList billList = this.getControl(KEY_BILL_LIST);
        // Replaces the list's data provider so that its count query also applies the bit filter,
        // not only the row query.
        billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new ListDataProviderImpl()));

        // 加入位图过滤条件
        billList.addSetFilterListener(event -> {
            // Runs on every list query. getBitFilter reads the page cache, so cacheOrgBitIndexes
            // must run before each refresh or the list shows stale rows.
            List<QFilter> filters = event.getQFilters();
            filters.add(getBitFilter());
        });
        // 动态加入列表列.
        billList.addCreateListColumnsListener(args -> {
            // Each column is added only when the list metadata lacks it, so configured columns
            // keep their own captions.
            this.addListColumn(args, "number");
            this.addListColumn(args, "name");
            this.addListColumn(args, "bitindex");
            this.addListColumn(args, "ctrlstrategy");
            this.addListColumn(args, "createorg");
        });


        // 异常非CU组织列表
        BillList unCuOrgBillList = this.getControl("uncuorgbilllist");
        // The non-CU org list is optional on the form. Its provider receives the model so it can
        // read the current type at query time rather than at registration.
        if (null != unCuOrgBillList) {
            unCuOrgBillList.addCreateListDataProviderListener(args ->
                    args.setListDataProvider(new UnCuOrgListDataProvider(this.getModel())));
        }
    }

    /**
     * 添加字段列
     */
    private void addListColumn(BeforeCreateListColumnsArgs args, String key) {
        // A column created here uses its raw field key as the caption text.
        ListColumn column = (ListColumn) args.getListColumn(key);
        if (null == column) {
            column = new ListColumn();
            column.setCaption(new LocaleString(key));
            column.setListFieldKey(key);
            column.setKey(key);
            column.setFieldName(key);
            args.getListColumns().add(column);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The content and operate panels stay hidden until a type is chosen; propertyChanged makes
        // them visible again.
        Object value = this.getModel().getValue(KEY_BD_ENTITY);
        if (null == value) {
            this.getView().setVisible(Boolean.FALSE, "contentpanelap", "operatepanel");
        }
        // The restore button and the progress bar always start hidden. Clicking the model_backdoor
        // label reveals the restore button, and refreshBaseDataUseRel reveals the bar.
        this.getView().setVisible(Boolean.FALSE, BTN_MODEL_RESTORE, KEY_FILL_PROGRESS);
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Non-admin users cannot open the form at all: opening is cancelled and a localized
        // message is shown.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            e.setCancelMessage(ResManager.loadKDString("当前用户没有权限使用该功能。", "BaseDataOrgBitMaintenancePlugin_8",
                    SYSTEM_TYPE, new Object[0]));
            e.setCancel(true);
        }
    }


    /**
     * 补偿数据时候的进度显示.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        // Polled while the bar runs. It reads the percentage that the background thread in
        // refreshBaseDataUseRel writes under the same cache key.
        ProgressBar bar = this.getView().getControl(KEY_FILL_PROGRESS);
        String progressKey = "bos_bd_ctrl_fill_progress";
        String cache = this.getView().getPageCache().get(progressKey);
        // A missing cache entry counts as 0, which is reported as 1 so the bar still shows
        // activity. For example, a cached "40" is reported as 40.
        int progress = StringUtils.isEmpty(cache) ? 0 : Integer.parseInt(cache);
        // At 100 the bar is swapped back for the fill button and the key is removed so the next
        // run starts from 0. Stopping the bar ends the polling.
        if (progress >= 100) {
            evt.setProgress(100);
            this.getView().setVisible(Boolean.FALSE, KEY_FILL_PROGRESS);
            this.getView().setVisible(Boolean.TRUE, BTN_BIT_FILL);
            // remove cache
            this.getView().getPageCache().remove(progressKey);
            this.getView().showSuccessNotification("fill org data rel complete.");
            bar.stop();
        } else {
            evt.setProgress(progress == 0 ? 1 : progress);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Every action here needs a base data type. Without one, clicks do nothing and show no
        // message.
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            return;
        }
        // The dispatch map is rebuilt on each click. Every handler receives the type's number
        // string even when it does not use it.
        Map<String, Consumer<String>> opAdapterMap = new HashMap<>(6);
        opAdapterMap.put(BTN_BIT_ADD, this::addBitIndexes);
        opAdapterMap.put(BTN_BIT_DEL, this::removeBitIndex);
        opAdapterMap.put(BTN_BIT_FILL, this::executeFillBit);
        opAdapterMap.put(BTN_LIST_REFRESH, this::refreshBitList);
        opAdapterMap.put(BTN_DEL_SEL_BIT, this::deleteSelectBitFormOrg);
        opAdapterMap.put(BTN_CLEAR_CACHE, this::clearOrgBitCache);
        opAdapterMap.put(BTN_CLEAR_ALL_UN_CUBIT, this::showClearAllUnCuOrgBitConfirm);
        opAdapterMap.put(BTN_BIT_GENERATE, this::generateIndexAndFillBit);
        opAdapterMap.put(LAB_BIT_COUNT, this::showBitDetails);
        // This only reveals the restore button. Restoring starts from confirmCallBack after the
        // user answers Yes.
        opAdapterMap.put(LAB_MODEL_BACKDOOR, action -> this.getView().setVisible(Boolean.TRUE, BTN_MODEL_RESTORE));
        opAdapterMap.put(BTN_MODEL_RESTORE, action -> {
            String msg = ResManager.loadKDString("模型还原功能涉及数据迁移，属于耗时耗资源操作，建议在系统空闲时执行，是否现在执行？",
                    "BaseDataOrgBitMaintenancePlugin_14", SYSTEM_TYPE, new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(BTN_MODEL_RESTORE, this));
        });
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        String entity = baseEntity.getString("number");
        Consumer<String> consumer = opAdapterMap.get(controlKey);
        if (consumer != null) {
            consumer.accept(entity);
        }
    }

    /**
     * 增加使用范围.
     */
    private void addBitIndexes(String entity) {
        // Requires at least one selected org row and at least one bit row. The getters have
        // already shown a tip when they return empty.
        Set<Long> orgIds = this.getSelectOrgIds(KEY_ENTRY_ADD_ORG, "addorgid");
        List<Integer> addBitIndexes = this.getSelectBitIndexes(KEY_ENTRY_ADD_BIT, "addbdbitindex");
        if (orgIds.isEmpty() || addBitIndexes.isEmpty()) {
            return;
        }
        Map<Long, List<Integer>> rel = new HashMap<>(orgIds.size());
        // Every selected org is mapped to the same index list object. For example, orgs {1001,
        // 1002} with indexes [3, 7] give {1001: [3, 7], 1002: [3, 7]}.
        orgIds.forEach(orgId -> rel.put(orgId, addBitIndexes));
        try {
            new BaseDataCommonService().saveOrUpdateRelBit(rel, entity);
            this.getView().showSuccessNotification(ResManager.loadKDString("添加成功。", "BaseDataOrgBitMaintenancePlugin_4", SYSTEM_TYPE, new Object[0]));
            // The operation log is written only after the save returns. An exception from the save
            // skips the log and shows a tip instead.
            new BaseDataCommonService().writOpLog(rel, entity, "new", null);
        } catch (Exception e) {
            logger.error("添加位图异常...", e);
            this.getView().showTipNotification(ResManager.loadKDString("添加位图异常，详细信息请查看日志。",
                    "BaseDataOrgBitMaintenancePlugin_5", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * 移除使用范围.
     *
     * @param entity 基础资料类型编码.
     */
    private void removeBitIndex(String entity) {
        // Builds the same org-to-indexes map as addBitIndexes, but from the delete tab's entries,
        // and removes those bits from each org's usage.
        Set<Long> orgIds = this.getSelectOrgIds(KEY_ENTRY_DEL_ORG, "delorgid");
        List<Integer> delBitIndexes = this.getSelectBitIndexes(KEY_ENTRY_DEL_BIT, "delbitindex");
        if (orgIds.isEmpty() || delBitIndexes.isEmpty()) {
            return;
        }
        Map<Long, List<Integer>> rel = new HashMap<>(orgIds.size());
        orgIds.forEach(orgId -> rel.put(orgId, delBitIndexes));
        try {
            new BaseDataCommonService().deleteBitFromOrgUseRel(entity, rel);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BaseDataOrgBitMaintenancePlugin_6",
                    SYSTEM_TYPE, new Object[0]));
            // As with adding, the log is written only when the delete does not throw.
            new BaseDataCommonService().writOpLog(rel, entity, "delete", null);
        } catch (Exception e) {
            logger.error("删除位图异常...", e);
            this.getView().showTipNotification(ResManager.loadKDString("删除位图异常，详细信息请查看日志。",
                    "BaseDataOrgBitMaintenancePlugin_7", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * 刷新列表数据.
     */
    private void refreshBitList(String entity) {
        // The cache is refilled for the current org before refreshing because the list's filter
        // reads it. With no org selected an empty list is cached, so the list shows no rows.
        Object value = this.getModel().getValue(KEY_ORG);
        this.cacheOrgBitIndexes((DynamicObject) value, entity);
        BillList billList = this.getControl(KEY_BILL_LIST);
        // Selection is cleared so that row picks made before the refresh are not reused on rows
        // that may have dropped out.
        billList.clearSelection();
        billList.refresh();
    }


    /**
     * 删除选中行的基础资料的使用范围.
     */
    private void deleteSelectBitFormOrg(String entity) {
        // Removes, for the one org in the header field, the bits of the base data rows selected in
        // the list.
        Object value = this.getModel().getValue(KEY_ORG);
        if (null == value) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。",
                    "BaseDataOrgBitMaintenancePlugin_1", SYSTEM_TYPE, new Object[0]));
            return;
        }
        BillList billList = this.getControl(KEY_BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择位图数据。",
                    "BaseDataOrgBitMaintenancePlugin_3", SYSTEM_TYPE, new Object[0]));
            return;
        }
        List<Long> dataIds = new ArrayList<>(selectedRows.size());
        // Row primary keys are parsed from their string form into Long ids for the index lookup.
        selectedRows.forEach(row -> dataIds.add(Long.valueOf(row.getPrimaryKeyValue().toString())));

        BaseDataCommonService service = new BaseDataCommonService();
        // Converts data ids to bit indexes. Ids absent from the returned map add no index, so the
        // org loses only bits the service could resolve.
        Collection<Integer> bitIndexes = service.getBaseDataId2BitIndexMap(dataIds, entity).values();

        Map<Long, List<Integer>> rel = new HashMap<>(1);
        DynamicObject org = (DynamicObject) value;
        rel.put(org.getLong("id"), new ArrayList<>(bitIndexes));

        try {
            service.deleteBitFromOrgUseRel(entity, rel);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BaseDataOrgBitMaintenancePlugin_6",
                    SYSTEM_TYPE, new Object[0]));
            new BaseDataCommonService().writOpLog(rel, entity, "delete", null);
            // After a successful delete the list is refilled so the removed rows disappear.
            this.refreshBitList(entity);
        } catch (Exception e) {
            logger.error("删除位图异常...", e);
            this.getView().showTipNotification(ResManager.loadKDString("删除位图异常，详细信息请查看日志。",
                    "BaseDataOrgBitMaintenancePlugin_7", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Drops the update engine's cached bits for this org and type. The page cache and the list are
     * left as they are. Without an org it returns silently.
     */
    private void clearOrgBitCache(String entity) {
        Object orgValue = getModel().getValue(KEY_ORG);
        if (null == orgValue) {
            return;
        }
        DynamicObject org = (DynamicObject) orgValue;
        Long orgId = (Long) org.getPkValue();
        BaseDataUseRelUpdateEngine.removeRelBitCache(entity, orgId);
        this.getView().showSuccessNotification("clear bit cache success.");
    }

    /**
     * Collects the org ids of the rows selected in the entry grid. The ids are stored as strings
     * and parsed here, and the Set collapses any org added twice.
     */
    private Set<Long> getSelectOrgIds(String entryKey, String orgIdKey) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        if (collection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加组织。",
                    "BaseDataOrgBitMaintenancePlugin_0", SYSTEM_TYPE, new Object[0]));
            return Collections.emptySet();
        }
        // Selected grid row indexes are used as positions in the model's entry collection, so the
        // two must stay in the same order.
        EntryGrid billList = this.getControl(entryKey);
        int[] selectRows = billList.getSelectRows();
        if (null == selectRows || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。",
                    "BaseDataOrgBitMaintenancePlugin_1", SYSTEM_TYPE, new Object[0]));
            return Collections.emptySet();
        }
        Set<Long> orgIds = new HashSet<>(selectRows.length);
        for (int index : selectRows) {
            DynamicObject org = collection.get(index);
            orgIds.add(Long.valueOf(org.getString(orgIdKey)));
        }
        return orgIds;
    }


    /**
     * Unlike the org getter, this takes every row of the grid's entry data, not only the selected
     * ones.
     */
    private List<Integer> getSelectBitIndexes(String entryKey, String bitKey) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        if (collection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加位图数据。",
                    "BaseDataOrgBitMaintenancePlugin_2", SYSTEM_TYPE, new Object[0]));
            return Collections.emptyList();
        }
        EntryGrid billList = this.getControl(entryKey);
        DynamicObject[] dataArr = billList.getEntryData().getDataEntitys();
        if (null == dataArr || dataArr.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择位图数据。",
                    "BaseDataOrgBitMaintenancePlugin_3", SYSTEM_TYPE, new Object[0]));
            return Collections.emptyList();
        }
        // A Set collapses repeats. For example, rows holding 0, 5 and 5 give [5] after index 0 is
        // removed below.
        Set<Integer> bitIndexes = new HashSet<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            bitIndexes.add(data.getInt(bitKey));
        }
        // 去除0号索引.
        bitIndexes.remove(0);

        // The returned list has no guaranteed order because it comes from a HashSet.
        return new ArrayList<>(bitIndexes);
    }

    /***
     * 执行基础资料使用范围的补偿
     */
    private void executeFillBit(String entity) {

        // Opens a multi-select org tree F7 limited to control units of the type's control view.
        // The picks return to closedCallBack under the fill button key and are passed to
        // refreshBaseDataUseRel.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            this.getView().showTipNotification(ResManager.loadKDString("组织视图不存在。",
                    "BaseDataOrgBitMaintenancePlugin_9", SYSTEM_TYPE, new Object[0]));
            return;
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true);
        parameter.setFormId("bos_orgtreelistf7");
        parameter.setCustomParam("orgViewSchemeNumber", ctrlView.getString("number"));
        parameter.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
        parameter.setCustomParam("isOrgF7TitleCustomized", Boolean.TRUE);
        parameter.setF7ClickByFilter(true);
        ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
        // A new list parameter may carry no filter parameter, so one is created for setFilter to
        // write into.
        if (null == listFilterParameter) {
            listFilterParameter = new ListFilterParameter();
            parameter.setListFilterParameter(listFilterParameter);
        }
        listFilterParameter.setFilter(new QFilter("structure.isctrlunit", "=", Boolean.TRUE));
        parameter.setCloseCallBack(new CloseCallBack(this, BTN_BIT_FILL));
        this.getView().showForm(parameter);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles the entry toolbar operations. Without a type they pass through untouched.
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            return;
        }
        String entity = baseEntity.getString("number");
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_SELECT_ORG.equals(operateKey)) {
            // The org picker is scoped to the type's control view. If the type has none, no picker
            // opens.
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            if (null == ctrlView) {
                return;
            }
            String viewNumber = ctrlView.getString("number");
            ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org",
                    true);
            parameter.setCustomParam("orgViewSchemeNumber", viewNumber);
            parameter.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
            // The close callback id is the same for both tabs. closedCallBack uses the active tab
            // to decide which entry receives the picks.
            parameter.setCloseCallBack(new CloseCallBack(this, CB_ACTION_SELECT_ORG));
            this.getView().showForm(parameter);
        } else if (OP_SELECT_BD.equals(operateKey)) {
            ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, true);
            parameter.setUseOrgId(0L);
            parameter.setCloseCallBack(new CloseCallBack(this, CB_ACTION_SELECT_BD));
            this.getView().showForm(parameter);
        } else if (OP_CLEAR_ONE_BIT.equals(operateKey)) {
            // Clears bits of the single org focused in the non-CU org list.
            this.clearUnCuOrgBit(entity);
        }
    }

    /**
     * 清空一个非CU组织的位图.
     *
     * @param entity 基础资料类型.
     */
    private void clearUnCuOrgBit(String entity) {
        // 仅执行与新模型
        if (!BaseDataCommonService.isNewModel(entity)) {
            this.getView().showTipNotification("odl model does not need to clear bit data.");
            return;
        }
        // Uses the focused row of the non-CU org list, whose key is read as an org structure id.
        BillList billList = (BillList) this.getControl("uncuorgbilllist");
        ListSelectedRow rowInfo = billList.getCurrentSelectedRowInfo();
        Object pk = rowInfo.getPrimaryKeyValue();
        if (null == pk) {
            this.getView().showTipNotification("org`s id is null, abort clear operate.");
            return;
        }

        try {
            // The key is parsed inside the try block, so a non-numeric key ends in the catch
            // block's tip rather than an uncaught error.
            Long orgStructureId = Long.valueOf(pk.toString());
            boolean success = new BaseDataMaintenanceService(entity).clearUnCuOrgBit(orgStructureId);
            if (success) {
                this.getView().showSuccessNotification("clear org bit success.");
            } else {
                this.getView().showTipNotification("clear org bit fail.");
            }
        } catch (Exception e) {
            logger.error("清除单个非CU组织位图失败", e);
            this.getView().showTipNotification("clear one un_cu_org`s bit fail.");
        }
    }

    /**
     * 显示清除所有非CU组织控制的确认框.
     *
     * @param entity 基础资料类型编码
     */
    private void showClearAllUnCuOrgBitConfirm(String entity) {
        // 仅执行与新模型
        if (!BaseDataCommonService.isNewModel(entity)) {
            this.getView().showTipNotification("odl model does not need to clear bit data.");
            return;
        }
        // Only asks for confirmation. The clearing happens in clearAllUnCuOrgBit when
        // confirmCallBack receives Yes with this callback id.
        String msg = ResManager.loadKDString("将执行清除所有非CU组织位图数据，清除后将不可以恢复，是否执行？",
                "BaseDataOrgBitMaintenancePlugin_10", SYSTEM_TYPE, new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(BTN_CLEAR_ALL_UN_CUBIT, this));
    }

    /**
     * 生成基础资料对应的位图索引，并补偿使用数据.
     *
     * @param entity 基础资料类型编码
     */
    private void generateIndexAndFillBit(String entity) {
        // Runs on the request thread and blocks until generation and filling finish. It does not
        // refresh the list.
        if (BaseDataCommonService.isNewModel(entity)) {
            // 仅新模型执行
            new BaseDataAutoUpgradeService().generateIndexAndFillBitData(entity);
            this.getView().showTipNotification("generate index and fill bit complete.");
        } else {
            this.getView().showTipNotification("odl model does not need to generate index and fill bit.");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Any answer other than Yes does nothing. The callback id chooses between clearing all
        // non-CU bits and restoring the model.
        if (MessageBoxResult.Yes == event.getResult()) {
            String callBackId = event.getCallBackId();
            if (BTN_CLEAR_ALL_UN_CUBIT.equals(callBackId)) {
                this.clearAllUnCuOrgBit();
            } else if (BTN_MODEL_RESTORE.equals(callBackId)) {
                this.restoreModel();
            }
        }
    }


    /**
     * 清空所有非CU组织控制的数据.
     */
    private void clearAllUnCuOrgBit() {
        // The type is read again because the confirm callback carries only its id, and the type
        // field may have changed while the dialog was open.
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            String msg = ResManager.loadKDString("基础资料类型不存在。", "BaseDataOrgBitMaintenancePlugin_11",
                    SYSTEM_TYPE, new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }
        String entity = baseEntity.getString("number");
        try {
            boolean success = new BaseDataMaintenanceService(entity).clearAllUnCuOrgBit();
            if (success) {
                this.getView().showSuccessNotification("clear all uncu org bit success.");
            } else {
                this.getView().showTipNotification("clear all uncu org bit fail.");
            }
        } catch (Exception e) {
            logger.error("执行清除所有非CU组织位图数据异常...", e);
            this.getView().showTipNotification(ResManager.loadKDString("清除数据失败。",
                    "BaseDataOrgBitMaintenancePlugin_12", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * 显示位图详情.
     *
     * @param entity 基础资料类型编码
     */
    private void showBitDetails(String entity) {
        // Queries the engine directly instead of the page cache, so it shows the current indexes
        // even when the list has not been refreshed. Without an org, nothing opens.
        DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORG);
        if (org != null) {
            try {
                List<Integer> indexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId((Long) org.getPkValue(), entity);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_multitext");
                // The index list is serialized to JSON and passed as a one-element list under
                // "params" to the modal, view-only multitext form.
                List<String> param = new ArrayList<>(Collections.singletonList(SerializationUtils.toJsonString(indexes)));
                parameter.setCustomParam("params", param);
                parameter.setCustomParam("operateType", "");
                parameter.setShowTitle(false);
                parameter.setShowClose(false);
                parameter.setHasRight(true);
                parameter.setParentPageId(this.getView().getPageId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            } catch (Exception e) {
                // Failures are only logged, so a failed lookup opens nothing and shows no message.
                logger.error("获取组织使用数据索引异常...", e);
            }
        }
    }

    /**
     * 启动模型还原任务.
     */
    private void restoreModel() {
        // Dispatches a realtime scheduled job that runs the restore task for the chosen type and
        // shows its progress in a job form.
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            this.getView().showTipNotification("Please select the data type.");
            return;
        }
        String entity = baseEntity.getString("number");
        JobInfo jobInfo = new JobInfo();
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName("Model restoration task");
        // A random id is used for each dispatch, so repeated restores never share a job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.bos.bd.task.BaseDataModelRestorerTask");
        Map<String, Object> params = new HashMap<>(1);
        params.put("entity", entity);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption("Restore Progress");
        // The close callback id is handled first in closedCallBack, which sends the result to
        // modelRestoreTip.
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "restore_model_large_task_back"));
        jobFormInfo.setClickClassName("kd.bos.form.plugin.bdctrl.task.BaseDataOpTaskClick");
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The restore callback is handled before the cast below because its return data is a map,
        // not a selected-row collection.
        String actionId = event.getActionId();
        if ("restore_model_large_task_back".equals(actionId)) {
            this.modelRestoreTip(event);
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        // A null or empty return means the picker was closed without picks, and nothing changes.
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        Tab tab = this.getControl(KEY_TAP);
        String currentTab = tab.getCurrentTab();
        // The same action id fills the add or the delete entries depending on which tab is active
        // when the picker closes.
        if (CB_ACTION_SELECT_ORG.equals(actionId) && KEY_TAP_ADD.equals(currentTab)) {
            this.fillSelectOrgEntry(KEY_ENTRY_ADD_ORG, "addorgid", "addorgnumber",
                    "addorgname", selectedRows);
        } else if (CB_ACTION_SELECT_ORG.equals(actionId) && KEY_TAP_DEL.equals(currentTab)) {
            this.fillSelectOrgEntry(KEY_ENTRY_DEL_ORG, "delorgid", "delorgnumber",
                    "delorgname", selectedRows);
        } else if (CB_ACTION_SELECT_BD.equals(actionId) && KEY_TAP_ADD.equals(currentTab)) {
            this.fillSelectBaseDataEntry(KEY_ENTRY_ADD_BIT, "addbdbitindex", "addbdnumber",
                    "addbdname", selectedRows);
        } else if (CB_ACTION_SELECT_BD.equals(actionId) && KEY_TAP_DEL.equals(currentTab)) {
            this.fillSelectBaseDataEntry(KEY_ENTRY_DEL_BIT, "delbitindex", "delbdnumber",
                    "delbdname", selectedRows);
        } else if (BTN_BIT_FILL.equals(actionId)) {
            // Fill results are handled in any tab because its action id is unique.
            this.refreshBaseDataUseRel(selectedRows);
        }
    }

    /**
     * Runs the usage-range refresh for the picked orgs in the background while onProgress polls
     * the shared cache key.
     */
    private void refreshBaseDataUseRel(ListSelectedRowCollection rows) {
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            this.getView().showTipNotification("Please select the data type.");
            return;
        }
        // Swaps the fill button for the progress bar and resets its percent to 0 before starting,
        // so an earlier run's 100 is not shown.
        this.getView().setVisible(Boolean.FALSE, BTN_BIT_FILL);
        this.getView().setVisible(Boolean.TRUE, KEY_FILL_PROGRESS);
        ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_FILL_PROGRESS);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(bar.getKey(),"percent",0);
        bar.start();
        String entity = baseEntity.getString("number");
        // The background task is given the request context so the service calls inside it run with
        // the current request's context.
        BaseDataThreadPools.executeIncludeRequestContext(() -> {
            String progressKey = "bos_bd_ctrl_fill_progress";
            try {
                List<Long> orgIds = new ArrayList<>(100);
                for (int i = 0; i < rows.size(); i++) {
                    ListSelectedRow row = rows.get(i);
                    orgIds.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
                    // Orgs are sent in batches of 100, and the percentage is written after each
                    // full batch. For 250 rows, i = 99 writes 40 and i = 199 writes 80. The last
                    // 50 are sent after the loop.
                    if (orgIds.size() == 100) {
                        BaseDataServiceHelper.refreshBaseDataUseRange(entity, orgIds);
                        orgIds.clear();
                        // 记录处理的索引，用于显示进度.
                        getView().getPageCache().put(progressKey, String.valueOf(100 * (i + 1) / rows.size()));
                    }
                }
                if (!orgIds.isEmpty()) {
                    BaseDataServiceHelper.refreshBaseDataUseRange(entity, orgIds);
                }
            } catch (Throwable t) {
                // Failures are only logged. The "100" below is written in every case, so
                // onProgress always finishes and shows its completion notice.
                logger.error("执行补偿任务失败...", t);
            }
            // 标记完成
            this.getView().getPageCache().put(progressKey, "100");
        }, null);
    }


    private void modelRestoreTip(ClosedCallBackEvent event) {
        // A job form closed without a result gives null, and no message is shown.
        Object returnData = event.getReturnData();
        if (null == returnData) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskInfo = result.get("taskinfo");
        // "taskinfo" holds a JSON TaskInfo. Only a finished task produces a notification.
        if (!kd.bos.orm.util.StringUtils.isEmpty(taskInfo)) {
            TaskInfo info = SerializationUtils.fromJsonString(taskInfo.toString(), TaskInfo.class);
            if (info.isTaskEnd()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(info.getData(),
                        Map.class);
                Object success = data.get("success");
                // success is compared through its string form, so both Boolean true and the string
                // "true" count as success. msg is shown either way.
                if (Boolean.parseBoolean(String.valueOf(success))) {
                    this.getView().showSuccessNotification(String.valueOf(data.get("msg")));
                } else {
                    this.getView().showErrorNotification(String.valueOf(data.get("msg")));
                }
            }
        }
    }

    private void fillSelectOrgEntry(String entryKey, String orgIdKey, String numberKey,
                                    String nameKey, ListSelectedRowCollection selectedRows) {
        // Appends one entry row per picked org without checking for repeats; repeats collapse
        // later in getSelectOrgIds.
        IDataModel model = this.getModel();
        DynamicObjectCollection collection = model.getEntryEntity(entryKey);
        EntryProp entryProp = (EntryProp) model.getDataEntityType().getProperty(entryKey);
        EntryType entryType = (EntryType) entryProp.getItemType();
        for (ListSelectedRow selectedRow : selectedRows) {
            DynamicObject org = new DynamicObject(entryType);
            // The org id is stored as a string, which getSelectOrgIds parses back with
            // Long.valueOf.
            org.set(orgIdKey, selectedRow.getPrimaryKeyValue().toString());
            org.set(numberKey, selectedRow.getNumber());
            org.set(nameKey, selectedRow.getName());
            collection.add(org);
        }
        // The entry cache is updated and the view refreshed so the client grid shows the new rows.
        model.updateEntryCache(collection);
        this.getView().updateView(entryKey);
    }

    private void fillSelectBaseDataEntry(String entryKey, String bitKey, String numberKey,
                                         String nameKey, ListSelectedRowCollection selectedRows) {
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            return;
        }
        String entity = baseEntity.getString("number");

        // At most MAX_SHOW_ROW_SIZE rows are used. For example, 12000 picks keep only the first
        // 10000, and the rest are silently dropped.
        List<Long> dataIds = new ArrayList<>(selectedRows.size());
        // 最多显示10000行数据
        int showRowSize = Math.min(selectedRows.size(), MAX_SHOW_ROW_SIZE);
        for (int i = 0; i < showRowSize; i++) {
            ListSelectedRow row = selectedRows.get(i);
            dataIds.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
        }
        // Resolves each picked id to its bit index in one service call.
        Map<Long, Integer> idIndexMap = new BaseDataCommonService().getBaseDataId2BitIndexMap(dataIds, entity);

        IDataModel model = this.getModel();
        DynamicObjectCollection collection = model.getEntryEntity(entryKey);
        EntryProp entryProp = (EntryProp) model.getDataEntityType().getProperty(entryKey);
        EntryType entryType = (EntryType) entryProp.getItemType();
        for (int i = 0; i < showRowSize; i++) {
            ListSelectedRow selectedRow = selectedRows.get(i);
            DynamicObject bd = new DynamicObject(entryType);
            // The key is cast directly to Long here, while the id list above is parsed from the
            // string form.
            Long dataId = (Long) selectedRow.getPrimaryKeyValue();
            Integer bitIndex = idIndexMap.get(dataId);
            // A pick with no resolved bit index gets no entry row, so the entry can hold fewer
            // rows than were picked.
            if (null != bitIndex) {
                bd.set(bitKey, bitIndex);
                bd.set(numberKey, selectedRow.getNumber());
                bd.set(nameKey, selectedRow.getName());
                collection.add(bd);
            }
        }
        model.updateEntryCache(collection);
        this.getView().updateView(entryKey);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change entry is read. A null new value, such as a cleared org, returns
        // early and leaves the cached indexes as they were.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (null == newValue) {
            return;
        }
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if (KEY_BD_ENTITY.equals(propertyName)) {
            DynamicObject bdType = (DynamicObject) newValue;
            String entity = bdType.getString("number");
            // A type with an empty number is ignored, leaving the form as it was.
            if (StringUtils.isEmpty(entity)) {
                return;
            }
            // 设置tab可见
            this.getView().setVisible(Boolean.TRUE, "contentpanelap", "operatepanel");
            // 清空下面分录数据
            this.clearEntry();
            // A type change always returns the user to the query tab.
            Tab tab = this.getControl(KEY_TAP);
            tab.activeTab(KEY_TAP_QUERY);
            // Sets the same button visibility as the query branch of tabSelected.
            this.getView().setVisible(Boolean.FALSE, BTN_BIT_ADD, BTN_CLEAR_CACHE, BTN_BIT_DEL);
            this.getView().setVisible(Boolean.TRUE, BTN_CLEAR_CACHE, BTN_BIT_QUERY);

            // 加载基础资料列表
            BillList billList = this.getControl(KEY_BILL_LIST);
            // Retargets the list to the new type through its bill form id and entity id before the
            // cache refill and refresh.
            billList.changeBillFormId(entity);
            billList.setEntityId(entity);
            billList.setBillFormId(entity);
            // 缓存组织位图索引.
            Object value = this.getModel().getValue(KEY_ORG);
            this.cacheOrgBitIndexes((DynamicObject) value, entity);
            billList.clearSelection();
            billList.refresh();
        } else if (KEY_ORG.equals(propertyName)) {
            DynamicObject entityType = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
            // With no type chosen, the indexes are looked up with an empty type number.
            String entity = null == entityType ? StringUtils.getEmpty() : entityType.getString("number");
            // 缓存组织位图索引.
            this.cacheOrgBitIndexes((DynamicObject) newValue, entity);

            // Refreshing here makes the list re-run its filter against the newly cached indexes.
            BillList billList = this.getControl(KEY_BILL_LIST);
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * Stores the org's bit indexes as JSON in the page cache for getBitFilter and writes their
     * count into the label.
     */
    private void cacheOrgBitIndexes(DynamicObject org, String entity) {
        Label label = this.getView().getControl(LAB_BIT_COUNT);
        String text = ResManager.loadKDString("位图总数：%1$s", "BaseDataOrgBitMaintenancePlugin_13", SYSTEM_TYPE, new Object[0]);
        if (org == null) {
            // With no org, an empty JSON list is cached and the label shows 0, so the list then
            // returns no rows.
            this.getPageCache().putBigObject(CACHE_BIT_INDEXES, SerializationUtils.toJsonString(Collections.emptyList()));
            label.setText(String.format(text, 0));
            return;
        }
        List<Integer> indexes = new ArrayList<>(16);
        // A query failure is logged and leaves the list empty, so the label shows 0 and the list
        // shows nothing.
        try {
            indexes.addAll(BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId((Long) org.getPkValue(), entity));
        } catch (Exception e) {
            logger.error("查询位图数据异常", e);
        }
        // For indexes [2, 5, 9] the label count is 3 and the cache holds "[2,5,9]".
        label.setText(String.format(text, indexes.size()));
        this.getPageCache().putBigObject(CACHE_BIT_INDEXES, SerializationUtils.toJsonString(indexes));
    }

    /**
     * Empties all four add and delete entries and resets the non-CU org list, so picks made for
     * one type are never applied to another.
     */
    private void clearEntry() {
        IDataModel model = this.getModel();
        model.deleteEntryData(KEY_ENTRY_ADD_ORG);
        model.deleteEntryData(KEY_ENTRY_ADD_BIT);
        model.deleteEntryData(KEY_ENTRY_DEL_ORG);
        model.deleteEntryData(KEY_ENTRY_DEL_BIT);

        BillList unCuOrgBillList = this.getControl("uncuorgbilllist");
        if (null != unCuOrgBillList) {
            unCuOrgBillList.clearSelection();
            unCuOrgBillList.clearEntryState();
            unCuOrgBillList.clearData();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Each tab shows only its own action buttons.
        String tabKey = event.getTabKey();
        if (KEY_TAP_ADD.equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE, BTN_CLEAR_CACHE, BTN_BIT_QUERY, BTN_BIT_DEL, BTN_CLEAR_ALL_UN_CUBIT);
            this.getView().setVisible(Boolean.TRUE, BTN_BIT_ADD);
        } else if (KEY_TAP_DEL.equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE, BTN_BIT_ADD, BTN_BIT_QUERY, BTN_CLEAR_CACHE, BTN_CLEAR_ALL_UN_CUBIT);
            this.getView().setVisible(Boolean.TRUE, BTN_BIT_DEL);
        } else if (KEY_TAP_QUERY.equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE, BTN_BIT_ADD, BTN_CLEAR_CACHE, BTN_BIT_DEL, BTN_CLEAR_ALL_UN_CUBIT);
            this.getView().setVisible(Boolean.TRUE, BTN_CLEAR_CACHE, BTN_BIT_QUERY);
        } else if (KEY_TAP_CLEAR.equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE, BTN_BIT_ADD, BTN_CLEAR_CACHE, BTN_BIT_DEL, BTN_CLEAR_CACHE, BTN_BIT_QUERY);
            this.getView().setVisible(Boolean.TRUE, BTN_CLEAR_ALL_UN_CUBIT);
            // Entering the clear tab reloads the non-CU org list for the current type's control
            // view.
            this.loadUnCuOrgBillList();
        } else {
            // Every other tab key shows only the fill button and hides the progress bar.
            this.getView().setVisible(Boolean.FALSE, BTN_BIT_ADD, BTN_CLEAR_CACHE, BTN_BIT_DEL, BTN_BIT_QUERY,
                    KEY_FILL_PROGRESS, BTN_CLEAR_ALL_UN_CUBIT);
            this.getView().setVisible(Boolean.TRUE, BTN_BIT_FILL);
        }
    }

    /**
     * Filters the non-CU org list by the pk of the type's control view. It returns silently if the
     * list, the type or the view is missing.
     */
    private void loadUnCuOrgBillList() {
        BillList unCuOrgBillList = this.getControl("uncuorgbilllist");
        if (null == unCuOrgBillList) {
            return;
        }
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            return;
        }
        String entity = baseEntity.getString("number");
        // 组织使用视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return;
        }
        FilterParameter parameter = unCuOrgBillList.getQueryFilterParameter();
        parameter.setFilter(new QFilter("view", "=", ctrlView.getPkValue()));
        unCuOrgBillList.clearSelection();
        unCuOrgBillList.refresh();
    }

    /**
     * 获取组织ID对应的位图数据.
     *
     * @return 过滤条件.
     */
    private QFilter getBitFilter() {
        // 获取indexes.
        String value = this.getPageCache().getBigObject(CACHE_BIT_INDEXES);
        // Before any type or org has been cached, the filter is an in-filter over an empty list.
        if (StringUtils.isEmpty(value)) {
            return new QFilter("bitindex", "in", Collections.emptyList());
        }
        // The cached JSON is parsed back into an Integer list, matching the form written by
        // cacheOrgBitIndexes.
        List<?> bitIndexes = SerializationUtils.fromJsonStringToList(value, Integer.class);
        return new QFilter("bitindex", "in", bitIndexes);
    }


    /**
     * 重写获取总行数，加入位图过滤条件后进行count.
     */
    class ListDataProviderImpl extends ListDataProvider {
        @Override
        public int getRealCount() {
            // Count queries are built separately from row queries, so the same bit filter is
            // appended here to keep the total equal to the rows shown.
            QueryBuilder queryBuilder = getQueryBuilder();
            QFilter bitFilter = getBitFilter();
            List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
            filters.add(bitFilter);
            // The bit filter is appended to the builder's existing filters and written back into
            // that same builder.
            queryBuilder.setFilters(filters.toArray(new QFilter[0]));
            return CountQuery.getCount(queryBuilder);
        }

        @Override
        public void setQueryBuilder(QueryBuilder queryBuilder) {
            // 不需要超过最大行数的限制.
            queryBuilder.setExceedMaxCount(false);

            super.setQueryBuilder(queryBuilder);
        }
    }

    /**
     * 非CU组织列表使用的dataProvider.
     */
    static class UnCuOrgListDataProvider extends ListDataProvider {

        /**
         * Holds the form model so the current type is read on every query rather than fixed at
         * construction.
         */
        private IDataModel model;

        UnCuOrgListDataProvider(IDataModel model) {
            this.model = model;
        }

        @Override
        public void setQueryBuilder(QueryBuilder queryBuilder) {
            // 不需要超过最大行数的限制.
            queryBuilder.setExceedMaxCount(false);

            DynamicObject baseEntity = (DynamicObject) model.getValue(KEY_BD_ENTITY);
            if (null == baseEntity) {
                // Without a type, the query runs without the view filter.
                super.setQueryBuilder(queryBuilder);
                return;
            }
            String entity = baseEntity.getString("number");
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            if (null == ctrlView) {
                super.setQueryBuilder(queryBuilder);
                return;
            }
            List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
            // Adds the same control view filter that loadUnCuOrgBillList sets, and adds it on
            // every query this provider builds.
            filters.add(new QFilter("view", "=", ctrlView.getPkValue()));
            queryBuilder.setFilters(filters.toArray(new QFilter[0]));

            super.setQueryBuilder(queryBuilder);
        }
    }
}
