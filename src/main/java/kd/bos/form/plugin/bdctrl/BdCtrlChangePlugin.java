/*
 * Runs a dialog that changes the control strategy of selected base data records. When the dialog's
 * data is created, it fills the target-strategy combo from the entity's strategy property, minus
 * the current strategy. Later steps may narrow that list further: when a selected record's id
 * differs from its master id, or when a tree entity's trees were created by different orgs. It
 * then locks the records for modify. On save it checks permission and batch size, then either
 * changes the strategy directly through ChangeCtrlStrategyService or dispatches a realtime job
 * whose result comes back through closedCallBack. A page-cache flag, set only when every record
 * was locked, tells pageRelease to release the locks.
 */
package kd.bos.form.plugin.bdctrl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataMutexUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.operation.validate.DataMutexResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 描述: 变更控制策略
 */
public class BdCtrlChangePlugin extends AbstractFormPlugin {

    public static final String BASEDATAUSEREGSUFFIX = "UseReg";

    private static final String BASEDATAEXCSUFFIX = "Exc";

    public static final String BASEDATAUSERANGESUFFIX = "_U";

    /**
     * Strategy codes, compared against the "bdctrl" custom parameter and the values of the
     * entity's ctrlstrategy combo items.
     */
    public static final String CTRLSTRATEGY_CU_ASSIGN = "1"; //逐级分配
    public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2"; //自由分配
    public static final String CTRLSTRATEGY_OU_ASSIGN = "3"; //按组织逐级分配
    public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4"; //按组织自由分配
    public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5"; //全局共享
    public static final String CTRLSTRATEGY_CU_SHARE = "6"; //管控范围内共享
    public static final String CTRLSTRATEGY_PRIVATE = "7"; //私有
    public static final String CTRLSTRATEGY = "ctrlstrategy";
    public static final String TARGETBDCTRL = "targetbdctrl";
    public static final String CREATEORG = "createorg";
    public static final String USEORG = "useorg";
    /**
     * Key of the save button; click treats any control whose lower-cased key starts with this as
     * save.
     */
    private static final String CTRL_SAVE = "save";

    /**
     * Operation key for both acquiring and releasing mutex locks; the two calls must use the same
     * key or the release misses the lock.
     */
    private static final String OP_MODIFY = "modify";

    /**
     * Page-cache key holding "true" only when batchRequireMutex locked every selected record;
     * pageRelease reads it.
     */
    private static final String KEY_MUTEX_LOCK_RET = "mutex_lock_Key";

    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    /**
     * Map keys used in the flattened node maps built by getChildrenByParentIds and read by the
     * tree checks.
     */
    private static final String MASTER_ID = "master_id";

    private static final String CREATEORG_ID = "createorg.id";


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Keeps the current strategy in the model field oribdctrl, copied from the "bdctrl" custom
        // parameter.
        this.getModel().setValue("oribdctrl", parameter.getCustomParam("bdctrl"));
        // Order matters: each of these calls may replace the target combo's items wholesale, so
        // the later, narrower restrictions win over the full list set first.
        setCtrlStrategy();
        initComboItems();
        treeBaseDataInitComboItems();
        super.afterCreateNewData(e);

        // 锁定数据
        List<Long> dataIds = this.getChangeStrategyDataIds();
        // With no ids nothing is locked and the cache flag stays unset, so pageRelease later does
        // nothing.
        if (!dataIds.isEmpty()) {
            batchRequireMutex(new HashSet<>(dataIds));
        }
    }

    // 获取要变更策略的数据id
    private List<Long> getChangeStrategyDataIds() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The "ids" custom parameter is a JSON array string; a missing parameter yields an
        // immutable empty list.
        Object param = parameter.getCustomParam("ids");
        if (null == param) {
            return Collections.emptyList();
        }
        List<?> ids = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
        List<Long> dataIds = new ArrayList<>(ids.size());
        // Each element goes back through toString and Long.valueOf, so the result holds Long
        // values whatever element type the deserializer produced, e.g. "[101,102]" becomes [101L,
        // 102L].
        ids.forEach(id -> dataIds.add(Long.valueOf(id.toString())));
        return dataIds;
    }

    /**
     * 根据基础资料id 获取基础资料编号
     *
     * @param dataMutexResults
     * @param entity
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    private Map<String, String> selectDataNumber(List<DataMutexResult> dataMutexResults, String entity) {
        // Entities of the other master-id type keep the number on the master record, so it is read
        // through masterid.number.
        String numberField = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid.number" : "number";
        List<Long> dataIds = new ArrayList<>(dataMutexResults.size());
        dataMutexResults.forEach(mutexResult -> dataIds.add(Long.valueOf(mutexResult.getId())));
        QFilter[] filters = {
                new QFilter("id", "in", dataIds)
        };
        // Keyed by the id as a string so it can be looked up directly with
        // DataMutexResult.getId().
        Map<String, String> result = new HashMap<>(dataIds.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id, " + numberField, filters, "")) {
            ds.forEach(r -> result.put(r.getString("id"), r.getString(numberField)));
        }
        return result;
    }

    /**
     * 批量加锁，存在加锁失败的数据时提示并释放已加锁的数据
     *
     * @param ids
     * @return void
     */
    private void batchRequireMutex(Set<Long> ids) {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityID");
        // Only the records that failed to lock come back; an empty result means every id is now
        // locked by this page.
        List<DataMutexResult> dataMutexResults = BaseDataMutexUtils.batchRequireAndReturnFailMutex(entityId, ids, OP_MODIFY);
        if (CollectionUtils.isEmpty(dataMutexResults)) {
            // The flag is written only on full success, so pageRelease releases only when this
            // page holds every lock.
            this.getView().getPageCache().put(KEY_MUTEX_LOCK_RET, Boolean.TRUE.toString());
            return;
        }
        // 将保存和新控制策略设置为不可用
        this.getView().setEnable(Boolean.FALSE, CTRL_SAVE, TARGETBDCTRL);

        Map<String, String> param = this.selectDataNumber(dataMutexResults, entityId);
        // The pattern puts the record number first and the lock message second.
        String msg = ResManager.loadKDString("%1$s：%2$s", "BdCtrlChangePlugin_14", BOS_BD_FORMPLUGIN);
        if (dataMutexResults.size() == 1) {
            DataMutexResult mutexResult = dataMutexResults.get(0);
            String dataId = mutexResult.getId();
            // Failed ids are dropped from the set so that what remains is exactly the ids this
            // call did lock.
            ids.remove(Long.valueOf(dataId));
            this.getView().showTipNotification(String.format(msg, param.get(dataId), mutexResult.getMessage()));
        } else {
            StringJoiner joiner = new StringJoiner("\r\n");
            for (DataMutexResult mutexResult : dataMutexResults) {
                String dataId = mutexResult.getId();
                // Several failures are joined with CRLF into one message box body, one line per
                // record.
                joiner.add(String.format(msg, param.get(dataId), mutexResult.getMessage()));
                ids.remove(Long.valueOf(dataId));
            }
            String title = ResManager.loadKDString("部分数据被锁定", "BdCtrlChangePlugin_13", BOS_BD_FORMPLUGIN);
            this.getView().showMessage(title, joiner.toString(), MessageTypes.Default);
        }
        // Releases the successfully locked part, so after any failure this page holds no locks.
        // For example, ids {1,2,3} with 2 locked elsewhere shows 2's message and releases {1,3};
        // the set is a fresh copy, so the caller's list is unchanged.
        if (!ids.isEmpty()) {
            BaseDataMutexUtils.batchRelease(entityId, OP_MODIFY, ids);
        }
    }


    /**
     * Page-release hook: gives back the modify locks, but only when the cache flag shows this page
     * took all of them.
     */
    public void pageRelease(EventObject e) {
        String lockCache = this.getView().getPageCache().get(KEY_MUTEX_LOCK_RET);
        if (Boolean.parseBoolean(lockCache)) {
            // Ids are read again from the show parameter, so they match the set that was locked in
            // afterCreateNewData.
            List<Long> ids = this.getChangeStrategyDataIds();
            if (ids.isEmpty()) {
                return;
            }
            String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityID");
            BaseDataMutexUtils.batchRelease(entityId, OP_MODIFY, ids);
        }
    }


    /**
     * 根据pids 获取 孩子节点的基本数据
     *
     * @param entity 基础资料实体
     * @param pIds 基础资料父节点
     * @param masterIdPropName masterId名称
     * @return java.util.List<java.util.Map<java.lang.String, java.lang.String>>
     */
    private List<Map<String, String>> getChildrenByParentIds(String entity, List<Long> pIds, String masterIdPropName) {
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);
        // The master-id field is requested too, so each node's master id can be compared with its
        // own id later.
        List<String> fields = Arrays.asList("id", "number", "longnumber", "level", CTRLSTRATEGY, CREATEORG, masterIdPropName);
        List<DynamicObject> nodes = service.getChildNodesByParentIds(pIds, null, fields, true);
        List<Map<String, String>> result = new ArrayList<>(nodes.size());
        for (DynamicObject node : nodes) {
            // Flattens each node into string values under fixed keys, which the tree checks parse
            // back with Long.valueOf and Integer.parseInt.
            Map<String, String> map = new HashMap<>(7);
            map.put("id", node.getString("id"));
            map.put("ctrlstrategy", node.getString(CTRLSTRATEGY));
            // Create org and master id are read as Long through the helper and stored as decimal
            // strings.
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(node, CREATEORG);
            map.put(CREATEORG_ID, createOrgId.toString());
            Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(node, masterIdPropName);
            map.put(MASTER_ID, masterId.toString());
            map.put("number", node.getString("number"));
            map.put("level", node.getString("level"));
            map.put("longnumber", node.getString("longnumber"));
            result.add(map);
        }
        return result;
    }


    /**
     * 树形基础资料控制策略转换，判断树形是否只能转换成逐级分配
     */
    private void treeBaseDataInitComboItems() {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityID");
        // The tree restrictions apply only to tree-type entities; other entities keep the items
        // set earlier.
        if (!BaseDataCommonService.isTreeType(entityId)) {
            return;
        }
        List<Long> ids = this.getChangeStrategyDataIds();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        QFilter[] filters = {
                new QFilter("id", "in", ids)
        };
        DynamicObjectCollection objs = QueryServiceHelper.query(entityId, "level,longnumber", filters);
        Set<String> rootLongnumbers = new HashSet<>(16);
        String longNumberDLM = BaseDataCommonService.getLongNumberDLM(entityId);
        for (DynamicObject obj : objs) {
            int level = obj.getInt("level");
            String longnumber = obj.getString("longnumber");
            // The root long number is the whole long number at level 1, otherwise the part before
            // the first delimiter. With delimiter "." and "01.02.03" the root is "01". A deeper
            // node with no delimiter leaves it null, and null is then stored as a key.
            String rootLongNumber = null;
            if (1 == level) {
                rootLongNumber = longnumber;
            } else if (longnumber.contains(longNumberDLM)) {
                rootLongNumber = longnumber.substring(0, longnumber.indexOf(longNumberDLM));
            }
            rootLongnumbers.add(rootLongNumber);
        }

        // Child nodes are fetched and grouped under the same root long number, so every tree
        // touched by the selection can be checked as a whole.
        List<Map<String, String>> allObjs = this.getChildrenByParentIds(entityId,
                ids, masteridPropName);
        Map<String, List<Map<String, String>>> longNumberDataIdMap = new HashMap<>(16);
        for (Map<String, String> obj : allObjs) {
            String longnumber = obj.get("longnumber");
            String rootLongNumber = null;
            int level = Integer.parseInt(obj.get("level"));
            if (1 == level) {
                rootLongNumber = longnumber;
            } else if (longnumber.contains(longNumberDLM)) {
                rootLongNumber = longnumber.substring(0, longnumber.indexOf(longNumberDLM));
            }
            List<Map<String, String>> dataIds = longNumberDataIdMap.get(rootLongNumber);
            if (null == dataIds) {
                // A new list is created only for the first node of a root; put re-stores the same
                // list for later nodes.
                dataIds = new ArrayList<>(16);
            }
            dataIds.add(obj);
            longNumberDataIdMap.put(rootLongNumber, dataIds);
        }

        // 一棵树下的所有节点 只要有一个节点创建组织不相同 那树下的所有节点都不能变更控制策略
        Set<String> unModifiableRootLongNumbers = new HashSet<>(allObjs.size());
        // Fills unModifiableRootLongNumbers with every root whose grouped nodes have more than one
        // create org, and returns false if any such root exists.
        boolean isTreeBaseDaCreateByTheSameOrg = isTreeBaseDaCreateByTheSameOrg(allObjs, unModifiableRootLongNumbers, longNumberDataIdMap, longNumberDLM);
        // 存在可以修改树
        boolean haveModifiable = false;
        // 可以修改的根节点
        Set<String> modifiableRootLongNumbers = new HashSet<>(rootLongnumbers);
        // Modifiable roots are the roots of the selected records that were not marked as mixed; if
        // every selected tree is mixed, none remain.
        modifiableRootLongNumbers.removeAll(unModifiableRootLongNumbers);
        if (!modifiableRootLongNumbers.isEmpty()) {
            haveModifiable = true;
        }
        boolean isGalaxyUltimate = OrgUnitServiceHelper.isGalaxyUltimate();
        // Narrows the target to step-by-step assignment only when some tree mixes create orgs, no
        // selected tree is free of mixing, and isGalaxyUltimate is false.
        if (!isTreeBaseDaCreateByTheSameOrg && !haveModifiable && !isGalaxyUltimate) {
            setCtrlStrategyCuAssign();
        }


        // A node shared within the control scope whose id differs from its master id also forces
        // step-by-step assignment, but again only when no selected tree is modifiable.
        if (isHasIdentifyInCuShare(allObjs, masteridPropName) && !haveModifiable) {
            setCtrlStrategyCuAssign();
        }


    }

    /**
     * 管控范围内共享的节点中是否存在数据id与master_id不同的数据
     *
     * @param allObjs 所有节点数据
     * @param masteridPropName master_id
     * @return boolean
     */
    private boolean isHasIdentifyInCuShare(List<Map<String, String>> allObjs, String masteridPropName) {
        // Returns at the first node with strategy "6" and an id unequal to its master id; an empty
        // list gives false.
        for (Map<String, String> obj : allObjs) {
            Long dataId = Long.valueOf(obj.get("id"));
            String ctrlstrategy = obj.get("ctrlstrategy");
            Long masterid = Long.valueOf(obj.get(MASTER_ID));
            if (CTRLSTRATEGY_CU_SHARE.equals(ctrlstrategy) && !dataId.equals(masterid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces every target item with the single step-by-step assignment item ("1").
     */
    private void setCtrlStrategyCuAssign() {
        ComboEdit control = (ComboEdit) this.getControl(TARGETBDCTRL);
        List<ComboItem> items = new ArrayList<>();
        ComboItem ci = new ComboItem();
        ci.setValue(CTRLSTRATEGY_CU_ASSIGN);
        LocaleString caption = null;
        caption = getLocaleString(CTRLSTRATEGY_CU_ASSIGN, caption);
        ci.setCaption(caption);
        items.add(ci);
        control.setComboItems(items);
    }

    /**
     * 判断一棵树是否是同一个组织创建的
     */
    private boolean isTreeBaseDaCreateByTheSameOrg(List<Map<String, String>> allObjs, Set<String> unModifiableRootLongNumbers, Map<String, List<Map<String, String>>> longNumberDataIdMap, String longNumberDLM) {
        // Starts true and turns false as soon as any root group holds differing create orgs.
        boolean  isTreeBaseDaCreateByTheSameOrg = true;
        for (Map<String, String> obj : allObjs) {
            String longnumber = obj.get("longnumber");
            int level = Integer.parseInt(obj.get("level"));
            String rootLongNumber = null;
            if (1 == level) {
                rootLongNumber = longnumber;
            } else if (longnumber.contains(longNumberDLM)) {
                rootLongNumber = longnumber.substring(0, longnumber.indexOf(longNumberDLM));
            }
            // Every node is compared against the first node of its root group. For example, a
            // group "01" with create orgs 100, 100 and 200 marks "01" and returns false.
            List<Map<String, String>> sameRootLongNumberNodes = longNumberDataIdMap.get(rootLongNumber);
            if (!CollectionUtils.isEmpty(sameRootLongNumberNodes)) {
                Long createOrgId = Long.valueOf(sameRootLongNumberNodes.get(0).get(CREATEORG_ID));
                for (Map<String, String> node : sameRootLongNumberNodes) {
                    if (!createOrgId.equals(Long.valueOf(node.get(CREATEORG_ID)))) {
                        isTreeBaseDaCreateByTheSameOrg = false;
                        unModifiableRootLongNumbers.add(rootLongNumber);
                    }
                }
            }
        }
        return isTreeBaseDaCreateByTheSameOrg;
    }

    // 设置控制策略下拉框
    private void setCtrlStrategy() {
        String entityId = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("entityID"));
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
        // If the entity has no ctrlstrategy property, the target combo keeps its designed items.
        ComboProp property = (ComboProp) dt.getProperty(CTRLSTRATEGY);
        if (null != property) {
            boolean isTreeType = BaseDataCommonService.isTreeType(entityId);
            String oldBdCtrl = (String) this.getView().getFormShowParameter().getCustomParam("bdctrl");
            boolean isGalaxyUltimate = OrgUnitServiceHelper.isGalaxyUltimate();
            List<ComboItem> comboItems = new ArrayList<>(5);
            for (ValueMapItem item : property.getComboItems()) {
                String strategy = item.getValue();
                // When isGalaxyUltimate returns true, strategies "1" and "6" are never offered
                // here.
                boolean unLoadSomeCtrls = isGalaxyUltimate && (CTRLSTRATEGY_CU_ASSIGN.equals(strategy) || CTRLSTRATEGY_CU_SHARE.equals(strategy));
                if (isTreeType) {
                    // Tree entities also never get "2" or "7". For both kinds, the record's
                    // current strategy is left out so the change always picks a different one.
                    if (!oldBdCtrl.equals(strategy)
                            && !CTRLSTRATEGY_CU_FREE_ASSIGN.equals(strategy) && !CTRLSTRATEGY_PRIVATE.equals(strategy)
                            && !unLoadSomeCtrls) {
                        // Image key, caption and visibility are carried over from the entity
                        // metadata.
                        comboItems.add(new ComboItem(item.getImageKey(), item.getName(), strategy, item.isItemVisible()));
                    }
                } else {
                    // For a non-tree entity with current strategy "5" and isGalaxyUltimate false,
                    // every other combo value is offered.
                    if (!oldBdCtrl.equals(strategy) && (!unLoadSomeCtrls)) {
                        comboItems.add(new ComboItem(item.getImageKey(), item.getName(), strategy, item.isItemVisible()));
                    }
                }
            }
            ComboEdit comboEdit = (ComboEdit) this.getControl(TARGETBDCTRL);
            comboEdit.setComboItems(comboItems);
        }
    }

    private void initComboItems() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String bdctrl = customParams.get("bdctrl").toString();
        String entityID = customParams.get("entityID").toString();
        // master_id
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityID);
        List<Long> ids = this.getChangeStrategyDataIds();
        // 是否存在数据id不等于master_id
        boolean isExist = QueryServiceHelper.exists(entityID, new QFilter[]{
                new QFilter("id", "in", ids),
                new QFilter(masteridPropName, "!=", "id", true)
        });
        if (!isExist) {
            return;
        }
        boolean isGalaxyUltimate = OrgUnitServiceHelper.isGalaxyUltimate();
        // True only when isGalaxyUltimate holds and the current strategy is "1" or "6".
        boolean unLoadSomeCtrls = isGalaxyUltimate && (CTRLSTRATEGY_CU_ASSIGN.equals(bdctrl) || CTRLSTRATEGY_CU_SHARE.equals(bdctrl));
        // Current step-by-step assignment: offers shared within the control scope ("6", dropped
        // when unLoadSomeCtrls) and private ("7").
        if (CTRLSTRATEGY_CU_ASSIGN.equals(bdctrl)) {
            ComboEdit control = (ComboEdit) this.getControl(TARGETBDCTRL);
            List<ComboItem> items = new ArrayList<>();
            ComboItem ci = new ComboItem();
            LocaleString caption = null;
            if (!unLoadSomeCtrls) {
                ci.setValue(CTRLSTRATEGY_CU_SHARE);
                caption = getLocaleString(CTRLSTRATEGY_CU_SHARE, caption);
                ci.setCaption(caption);
                items.add(ci);
            }
            ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_PRIVATE);
            caption = getLocaleString(CTRLSTRATEGY_PRIVATE, caption);
            ci.setCaption(caption);
            items.add(ci);
            control.setComboItems(items);
        } else if (CTRLSTRATEGY_CU_SHARE.equals(bdctrl)) {
            ComboEdit control = (ComboEdit) this.getControl(TARGETBDCTRL);
            List<ComboItem> items = new ArrayList<>();
            ComboItem ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_CU_ASSIGN);
            LocaleString caption = null;
            caption = getLocaleString(CTRLSTRATEGY_CU_ASSIGN, caption);
            ci.setCaption(caption);
            items.add(ci);
            if (!unLoadSomeCtrls) {
                ci = new ComboItem();
                ci.setValue(CTRLSTRATEGY_PRIVATE);
                caption = getLocaleString(CTRLSTRATEGY_PRIVATE, caption);
                ci.setCaption(caption);
                items.add(ci);
            }
            control.setComboItems(items);
        } else if (CTRLSTRATEGY_PRIVATE.equals(bdctrl)) {
            if (isGalaxyUltimate) {
                return;
            }
            ComboEdit control = (ComboEdit) this.getControl(TARGETBDCTRL);
            List<ComboItem> items = new ArrayList<>();
            ComboItem ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_CU_ASSIGN);
            LocaleString caption = null;
            caption = getLocaleString(CTRLSTRATEGY_CU_ASSIGN, caption);
            ci.setCaption(caption);
            items.add(ci);
            ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_CU_SHARE);
            caption = getLocaleString(CTRLSTRATEGY_CU_SHARE, caption);
            ci.setCaption(caption);
            items.add(ci);
            control.setComboItems(items);
        }
    }

    /**
     * Returns a new localized caption for a known code; for an unknown code the passed-in caption
     * comes back unchanged, which is why callers pass their previous value.
     */
    private LocaleString getLocaleString(String ctrlStrategy, LocaleString caption) {
        switch (ctrlStrategy) {
            case CTRLSTRATEGY_GLOBAL_SHARE:
                caption = new LocaleString(ResManager.loadKDString("全局共享", "BdCtrlChangePlugin_4", BOS_BD_FORMPLUGIN));
                break;
            case CTRLSTRATEGY_OU_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("按组织逐级分配", "BdCtrlChangePlugin_2", BOS_BD_FORMPLUGIN));
                break;

            case CTRLSTRATEGY_OU_FREE_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("按组织自由分配", "BdCtrlChangePlugin_3", BOS_BD_FORMPLUGIN));
                break;

            case CTRLSTRATEGY_CU_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("逐级分配", "BdCtrlChangePlugin_0", BOS_BD_FORMPLUGIN));
                break;

            case CTRLSTRATEGY_PRIVATE:
                caption = new LocaleString(ResManager.loadKDString("私有", "BdCtrlChangePlugin_6", BOS_BD_FORMPLUGIN));
                break;

            case CTRLSTRATEGY_CU_SHARE:
                caption = new LocaleString(ResManager.loadKDString("管控范围内共享", "BdCtrlChangePlugin_5", BOS_BD_FORMPLUGIN));
                break;

            case CTRLSTRATEGY_CU_FREE_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("自由分配", "BdCtrlChangePlugin_1", BOS_BD_FORMPLUGIN));
                break;
            default:
                break;
        }
        return caption;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers clicks for save and the target combo; click acts only on the save key.
        this.addClickListeners(CTRL_SAVE, TARGETBDCTRL);
        // Both tree notices start hidden and are shown only by propertyChanged.
        this.getView().setVisible(Boolean.FALSE, "privatenotice");
        this.getView().setVisible(Boolean.FALSE, "assignnotice");
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if (c.getKey().toLowerCase().startsWith(CTRL_SAVE)) {
            String useOrg = (String) this.getView().getFormShowParameter().getCustomParam(USEORG);
            List<Long> ids = this.getChangeStrategyDataIds();
            // The entity here comes from the "objecttype" parameter, while locking and combo setup
            // use "entityID".
            String entityId = (String) this.getView().getFormShowParameter().getCustomParam("objecttype");
            String appId = (String) this.getView().getFormShowParameter().getCustomParam("appId");
            Object newBdCtrl = this.getModel().getValue(TARGETBDCTRL);
            // An empty target strategy stops the save with a tip, before any permission or size
            // check.
            if (newBdCtrl == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“新控制策略”不能为空。", "BdCtrlChangePlugin_7", BOS_BD_FORMPLUGIN));
                return;
            }

            // 权限校验
            Long userId = RequestContext.get().getCurrUserId();
            // useOrg must be a numeric string because it is parsed to a Long; a result of 0 means
            // no permission, and then nothing is changed.
            int permRes = PermissionServiceHelper.checkPermission(userId, Long.valueOf(useOrg), appId, entityId, "/IN0GIK354+3");
            if (0 == permRes) {
                String caption = FormMetadataCache.getFormConfig(entityId).getCaption().getLocaleValue();
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有“%s”的“变更控制策略”操作的功能权限。", "BdCtrlChangePlugin_11", BOS_BD_FORMPLUGIN), caption));
                return;
            }

            int strategyBatchSize = BaseDataCommon.getChangeStrategyBatchSize();
            boolean isOverLimit = ids.size() > strategyBatchSize;
            // Over the configured batch size, the save is refused only when termination on
            // over-limit is configured; otherwise it falls through to a background job.
            if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
                this.getView().showErrorNotification(ResManager.getKDString("BdCtrlChangePlugin_12", BOS_BD_FORMPLUGIN, strategyBatchSize));
                return;
            }

            // For example, with a batch size of 5000 and 6000 ids, and termination off, the change
            // runs as a job. Up to the batch size and at most 100000 ids, it runs synchronously in
            // this request.
            boolean isLargeTask = isOverLimit || ids.size() > 100000;
            if (!isLargeTask) {
                // The log source is set before the service call, so the change is logged as coming
                // from the interface.
                BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
                ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityId);
                BaseDataResponse response = service.changeCtrlStrategy(new HashSet<>(ids), newBdCtrl.toString(), appId, Long.valueOf(useOrg), true);
                this.showNotification(response);
            } else {
                // 大任务
                JobInfo jobInfo = getChangeStrategyJobInfo(ids, Long.valueOf(useOrg), appId, entityId);
                JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
                jobFormInfo.setCaption(ResManager.getKDString("BdCtrlChangePlugin_10", BOS_BD_FORMPLUGIN));
                // This action id must match the one checked in closedCallBack, or the task result
                // is never shown.
                jobFormInfo.setCloseCallBack(new CloseCallBack(this, "change_strategy_large_task_back"));
                jobFormInfo.setClickClassName("kd.bos.form.plugin.bdctrl.task.BaseDataOpTaskClick");
                JobForm.dispatch(jobFormInfo, this.getView());
            }
        }
    }

    private JobInfo getChangeStrategyJobInfo(List<Long> dataIds, Long useOrg, String appId, String entityId) {
        JobInfo jobInfo = new JobInfo();
        // The job's app id comes from the "ServiceAppId" parameter, separate from the "appId"
        // passed in the task parameters.
        jobInfo.setAppId((String) getView().getFormShowParameter().getCustomParam("ServiceAppId"));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.getKDString("BdCtrlChangePlugin_9", BOS_BD_FORMPLUGIN));
        // A random UUID gives each dispatch its own job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.bos.bd.task.LargeChangeStrategyTask");

        Map<String, Object> params = new HashMap<>(5);
        params.put("opOrgId", useOrg);
        params.put("appId", appId);
        params.put("entity", entityId);
        params.put("dataIds", dataIds);
        // The strategy is read from the model when the job is built, so it is the value checked as
        // non-null in click.
        params.put("strategy", this.getModel().getValue(TARGETBDCTRL));
        params.put("source", BDCtrlOperateSource.INTERFACE_OP.getValue());
        jobInfo.setParams(params);
        return jobInfo;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the large-task callback is handled; other callbacks need only the base handling.
        if (Objects.equals(event.getActionId(), "change_strategy_large_task_back")) {
            Object returnData = event.getReturnData();
            // No return data or no task info closes the dialog without a message.
            if (null == returnData) {
                this.getView().close();
                return;
            }
            @SuppressWarnings("unchecked") Map<String, Object> result = (Map<String, Object>) returnData;
            Object taskInfo = result.get("taskinfo");
            if (StringUtils.isEmpty(taskInfo)) {
                this.getView().close();
                return;
            }
            TaskInfo info = SerializationUtils.fromJsonString(taskInfo.toString(), TaskInfo.class);
            // Only a finished task's data is read; its "response" entry holds a BaseDataResponse
            // as JSON, parsed with fastjson. If the task has not ended, the dialog stays open.
            if (info.isTaskEnd()) {
                @SuppressWarnings("unchecked") Map<String, Object> data = SerializationUtils.fromJsonString(info.getData(), Map.class);
                Object resStr = data.get("response");
                if (!StringUtils.isEmpty(resStr)) {
                    BaseDataResponse response = JSON.parseObject(resStr.toString(), BaseDataResponse.class);
                    showNotification(response);
                }
            }
        }
    }

    private void showNotification(BaseDataResponse response) {
        // On failure the error is shown and the dialog stays open, so the user can pick again.
        if (!response.isSuccess()) {
            this.getView().showErrorNotification(response.getErrorMsg());
            return;
        }
        String pageId = this.getView().getFormShowParameter().getParentPageId();
        // The success tip is shown on the parent page's view without plugins, then sendFormAction
        // pushes that view's pending actions to the client.
        IFormView viewNoPlugin = this.getView().getViewNoPlugin(pageId);
        if (null != viewNoPlugin) {
            viewNoPlugin.showSuccessNotification(ResManager.loadKDString("操作成功。", "BdCtrlChangePlugin_8", BOS_BD_FORMPLUGIN));
            this.getView().sendFormAction(viewNoPlugin);
        }
        // Returns TRUE to the parent before closing, so the caller can tell the change succeeded.
        this.getView().returnDataToParent(Boolean.TRUE);
        this.getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        String entityID = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("entityID"));
        // Notices apply only to tree entities: private shows the private notice, step-by-step
        // assignment shows the assignment notice, and any other value hides both.
        if (TARGETBDCTRL.equals(propName) && BaseDataCommonService.isTreeType(entityID)) {
            String newValue = e.getChangeSet()[0].getNewValue().toString();
            switch (newValue) {
                case CTRLSTRATEGY_PRIVATE:
                    this.getView().setVisible(Boolean.TRUE, "privatenotice");
                    this.getView().setVisible(Boolean.FALSE, "assignnotice");
                    break;
                case CTRLSTRATEGY_CU_ASSIGN:
                    this.getView().setVisible(Boolean.FALSE, "privatenotice");
                    this.getView().setVisible(Boolean.TRUE, "assignnotice");
                    break;
                default:
                    this.getView().setVisible(Boolean.FALSE, "privatenotice");
                    this.getView().setVisible(Boolean.FALSE, "assignnotice");
                    break;
            }
        }
        // The view is refreshed after every property change, not only changes to the target field.
        this.getView().updateView();
    }
}
