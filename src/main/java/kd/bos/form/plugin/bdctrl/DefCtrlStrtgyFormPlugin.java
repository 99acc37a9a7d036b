/*
 * Edits the default control strategy record of one base data entity. Choosing the entity in
 * basedataid rebuilds the defaultctrlstrategy combo, sets the app system, datatype, upgrade status
 * and strict-control visibility, and clears the entry grid. Entry rows name sub-entities, and
 * optionally a unique property of each, picked in a modal bos_basetpl list. closedCallBack routes
 * that list's result by action id, and packageData shows display names for the rows. Before
 * saving, beforeClick checks for records with a blank ctrlstrategy and offers to repair them.
 * After a successful save or draft, afterDoOperation clears control caches and returns the entity
 * and cloud ids to the parent view.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Serves as the F7 listener for ctrlview and as the confirm callback for the blank-strategy repair
 * prompt.
 */
public class DefCtrlStrtgyFormPlugin extends AbstractFormPlugin
    implements BeforeF7SelectListener,IConfirmCallBack {

    private static final Log LOGGER = LogFactory.getLog(DefCtrlStrtgyFormPlugin.class);

    public static final String BASEDATA_SYSTEM_ID = "0efa1992000000ac";



    private static final String BILL_OPERATION_DRAFT = "draft";
    private static final String BILL_OPERATION_SAVE = "save";

    private static final String BASEDATAID = "basedataid";
    private static final String NUMBER = "number";
    private static final String DEFAULT_CTRLSTRATEGY = "defaultctrlstrategy";
    /**
     * Callback id for the repair confirmation; confirmCallBack compares against the same literal,
     * so the two must stay equal.
     */
    private static final String CONFIRM_MODIFYCTRLSTRATEGY = "confirmModifyCtrlstrategy";
    private static final String CTRLSTRATEGY = "ctrlstrategy";

    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    private static final String APPSYSTEM = "appsystem";
    /**
     * Entry column holding the number of the unique property chosen for a row; its click opens the
     * single-select property list.
     */
    private static final String PROP_UNIQUE_PRO_NAME = "uniquepronumber";
    /**
     * Entry column holding the alias of that unique property, derived in propertyChanged and also
     * in packageData.
     */
    private static final String PROP_UNIQUE_FIELD_NAME = "uniquefieldname";
    private static final String PROP_ENTRY_PRO_NUMBER = "entrypronumber";
    private static final String PROP_ENTRY_PRO_NAME = "entryproname";
    private static final String PROP_ENTRY_ENTITY = "entryentity";

    /**
     * Registers the click listener on the uniquepronumber text so that click() can open the
     * property picker for the selected row.
     */
    @Override
    public void initialize(){
        super.initialize();

        TextEdit textEdit = this.getControl(PROP_UNIQUE_PRO_NAME);
        textEdit.addClickListener(this);

        // 分录行数据包处理，将实体、属性名称适当的变形
        EntryGrid grid = this.getControl(PROP_ENTRY_ENTITY);
        // The listener formats only the entryproname and uniquefieldname cells; other columns are
        // left untouched.
        grid.addPackageDataListener(this::packageData);
    }

    /**
     * Toolbar clicks go to itemClick, ctrlview F7 to beforeF7Select and btnsave clicks to
     * beforeClick. The solidifyobj filter is rebuilt by a metadata query every time that F7 opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("contoolbar");
        BasedataEdit ctrlview = (BasedataEdit) this.getControl("ctrlview");
        ctrlview.addBeforeF7SelectListener(this);

        Button button  = (Button) this.getControl("btnsave");
        button.addClickListener(this);

        BasedataEdit solidifyObj = (BasedataEdit) this.getControl("solidifyobj");
        solidifyObj.addBeforeF7SelectListener(evt -> {
            evt.addCustomQFilter(getSolidifyObjFilter());
        });
    }

    /**
     * Handles two fields: a new base data entity resets the header and entries, and a new unique
     * property number fills that row's field alias.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty pro = e.getProperty();
        if (BASEDATAID.equalsIgnoreCase(pro.getName())) {
            boolean isVisible = false;
            // Null when the entity was cleared; the strict-control field then stays hidden, while
            // the entries are still wiped below.
            DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
            if (null != basedata) {
                String entity = basedata.getString(NUMBER);
                this.setCtrlStrategy(entity);
                String appid = BizAppServiceHelp.getAppIdByFormNum(entity);
                this.getModel().setValue(APPSYSTEM, appid);
                this.setDatatype(appid);

                // Upgradable entities get upgradestatus "2", all others "1"; afterBindData does
                // not recompute this value.
                boolean isAbleUpgradeModel = BaseDataAutoUpgradeService.isAbleUpgradeModel(entity);
                if (isAbleUpgradeModel) {
                    this.getModel().setValue("upgradestatus", "2");
                } else {
                    this.getModel().setValue("upgradestatus", "1");
                }
                // The strict-control switch is shown only for a non-blank entity number that
                // BaseDataCommon reports as strong control mode.
                isVisible = StringUtils.isNotBlank(entity) && BaseDataCommon.isStrongControlMode(entity);
            }

            this.getView().setVisible(isVisible, new String[]{"dr_strict_control_enable"});
            // Entry rows refer to sub-entities of the previous entity, so they are dropped on
            // every change of basedataid, including clearing it.
            this.getModel().deleteEntryData(PROP_ENTRY_ENTITY);
            this.getView().updateView(PROP_ENTRY_ENTITY);
        } else if (PROP_UNIQUE_PRO_NAME.equals(pro.getName())) {
            EntryGrid grid = this.getView().getControl(PROP_ENTRY_ENTITY);
            // Needs at least one selected grid row; the first selected row is taken as the row the
            // new value belongs to.
            int row = grid.getSelectRows()[0];
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change in the set is read; a blank value leaves field as "" and so
            // clears the alias.
            Object uniqueNumber = changeSet[0].getNewValue();
            String field = "";
            if (StringUtils.isNotBlank(uniqueNumber)) {
                Object baseData = this.getModel().getValue(BASEDATAID);
                String entity = ((DynamicObject) baseData).getString(NUMBER);
                Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(entity)
                    .getAllEntities();
                DynamicObject[] dataEntities = grid.getEntryData().getDataEntitys();
                // Looks up the sub-entity named in the row's entrypronumber. If either that entity
                // or the property is missing, the alias is written as "".
                EntityType type = allEntities.get(dataEntities[row].getString(PROP_ENTRY_PRO_NUMBER));
                if (null != type) {
                    DynamicProperty property = type.getProperty(String.valueOf(uniqueNumber));
                    field = null != property ? property.getAlias() : "";
                }
            }
            this.getModel().setValue(PROP_UNIQUE_FIELD_NAME, field, row);
            this.getView().updateView(PROP_ENTRY_ENTITY);
        }
    }

    /**
     * Reads the systemId and entityId custom params of a new record. ctrlview defaults to the
     * app's orgfunc, and the basedataid F7 is limited to entities without a strategy record.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String systemId = (String) this.getView().getFormShowParameter().getCustomParam("systemId");
        String viewId = this.getViewSchemaByAppSystem(systemId);
        this.getModel().setValue("ctrlview",viewId);
        this.setBasedataFilter();
        this.setDatatype(systemId);
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        // When the caller fixes the entity, it is preset and the field is disabled so that the
        // user cannot switch it.
        if (StringUtils.isNotEmpty(entityId)){
            this.getModel().setValue("basedataid",entityId);
            this.getView().setEnable(Boolean.FALSE,"basedataid");
        }
    }

    /**
     * Refreshes the combo items, app system, datatype and strict-control visibility for a loaded
     * record without clearing its entries, unlike propertyChanged.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.setBasicValues();
    }

    private void setBasicValues() {
        boolean isVisible = false;
        DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
        if(null != basedata) {
            String entity = basedata.getString(NUMBER);
            this.setCtrlStrategy(entity);
            String appId = BizAppServiceHelp.getAppIdByFormNum(basedata.getString(NUMBER));
            this.getModel().setValue(APPSYSTEM, appId);
            this.setDatatype(appId);
            isVisible = StringUtils.isNotBlank(entity) && BaseDataCommon.isStrongControlMode(entity);
        }

        this.getView().setVisible(isVisible, new String[]{"dr_strict_control_enable"});
    }

    /**
     * Rebuilds the defaultctrlstrategy items from the entity's own ctrlstrategy combo property,
     * keeping image, name, value and visibility of each item.
     */
    private void setCtrlStrategy(String entityId) {
        try {
            boolean isGalaxyUltimate = OrgUnitServiceHelper.isGalaxyUltimate();
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
            ComboProp property = (ComboProp)dt.getProperty(CTRLSTRATEGY);
            boolean isTreeBaseData = BaseDataCommonService.isTreeType(entityId);
            ComboEdit comboEdit = (ComboEdit)this.getControl(DEFAULT_CTRLSTRATEGY);
            List<ComboItem> comboItems = new ArrayList(5);
            Iterator items = property.getComboItems().iterator();

            // The inner do-while skips unwanted items and the method returns only when the
            // iterator is exhausted, so the combo is replaced once with the filtered list.
            while(true) {
                ValueMapItem item;
                String strategy;
                do {
                    if (!items.hasNext()) {
                        comboEdit.setComboItems(comboItems);
                        return;
                    }

                    item = (ValueMapItem)items.next();
                    strategy = item.getValue();
                } while(isGalaxyUltimate && ("1".equals(strategy) || "6".equals(strategy)) || isTreeBaseData && "2".equals(strategy));

                comboItems.add(new ComboItem(item.getImageKey(), item.getName(), strategy, item.isItemVisible()));
            }
        } catch (Exception e) {
            LOGGER.error("设置管控策略下拉项异常...", e);
        }
    }

    /**
     * Limits the basedataid F7 to numbers of non-template entity designs in deployed apps whose
     * inherit path contains one of three fixed ids. Entities already listed in
     * T_BD_DefaultCtrlStrategy are left out.
     */
    private void setBasedataFilter() {
        String sql = "select a.fnumber from t_meta_entitydesign a  left join t_meta_bizapp  app on a.Fbizappid =app.fid  where  a.fistemplate = '0'  and app.FDEPLOYSTATUS ='2'  AND (a.FINHERITPATH like '%6138b0d200000eac%' or a.FINHERITPATH like '%ab7efc31000015ac%' or a.FINHERITPATH like '%b0d31cea000006ac%')";
        Set<String> idSet = (Set)DB.query(DBRoute.meta, sql, (Object[])null, (rs) -> {
            Set<String> ids = new HashSet(16);

            while(rs.next()) {
                ids.add(rs.getString("fnumber"));
            }

            return ids;
        });
        // The strategy table is read on the route of bd_bddefctrlstrtgy rather than the meta route
        // used by the first query.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
        String dbRouteKey = entityType.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        Set<String> excludeNumberet = (Set)DB.query(dbRoute, "select fbasedataid from T_BD_DefaultCtrlStrategy", (Object[])null, (rs) -> {
            Set<String> set = new HashSet(16);

            while(rs.next()) {
                set.add(rs.getString("fbasedataid"));
            }

            return set;
        });
        // Removes every candidate number that also appears as an fbasedataid, so each entity can
        // get only one default strategy record through this form.
        idSet.removeIf(excludeNumberet::contains);

        BasedataEdit bde = this.getControl(BASEDATAID);
        bde.setQFilter(new QFilter(NUMBER, "in", idSet));
    }

    /**
     * Collects every entity design number whose inherit path contains the given fragment. The
     * query runs again on each solidifyobj F7 open, so newly added designs show up without
     * reopening the form.
     */
    private QFilter getSolidifyObjFilter() {
        String sql = "select fnumber from t_meta_entitydesign where FINHERITPATH like '%360UHRKD8/UQ%';";
        List<String> solidifyObjs = DB.query(DBRoute.meta, sql, (rs) -> {
            List<String> result = new ArrayList<>(10);
            while (rs.next()) {
                result.add(rs.getString("fnumber"));
            }
            return result;
        });

        return new QFilter(NUMBER, "in", solidifyObjs);
    }

    /**
     * A null id leaves datatype unchanged. Otherwise the app id must exist: the app numbered
     * BASEDATA gives 1, and any other app gives 2.
     */
    private void setDatatype(String systemId) {
        if (systemId == null){
            return;
        }
        DynamicObject obj = QueryServiceHelper.queryOne("bos_devportal_bizapp","number",new QFilter[]{new QFilter("id","=",systemId)});
        if("BASEDATA".equals(obj.getString("number"))) {
            this.getModel().setValue("datatype",Integer.valueOf(1));
        } else {
            this.getModel().setValue("datatype",Integer.valueOf(2));
        }
    }

    /**
     * Returns the orgfunc of the given app as the default ctrlview value, or null when no systemId
     * was passed.
     */
    private String getViewSchemaByAppSystem(String systemId) {
        String viewId = null;
        if (systemId == null){
            return viewId;
        }
        QFilter idFilter = new QFilter("id", "=", systemId);
        DynamicObject objSystem = QueryServiceHelper.queryOne("bos_devportal_bizapp", "name, orgfunc", new QFilter[]{idFilter});
         viewId = objSystem.getString("orgfunc");
        return viewId;
    }

    /**
     * Acts only on successful operations. The key is lower-cased with an English locale, so for
     * example "Save" and "SAVE" both match.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operResult = afterDoOperationEventArgs.getOperationResult();
        if (operResult != null && operResult.isSuccess()) {
            String sOperation = afterDoOperationEventArgs.getOperateKey();
            if (StringUtils.isBlank(sOperation)) {
                return;
            }

            String operationKey = sOperation.toLowerCase(Locale.ENGLISH);
            switch (operationKey) {
                case "draft":
                case "save":
                    DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
                    // The entity's primary key is a string and serves as the cache key for every
                    // clearing call below.
                    String entityType = (String) basedata.getPkValue();
                    String baseDataCtrlPlugin = (String) this.getModel().getValue("plugin");
                    // Stores the plugin field value as the entity's control plugin before the
                    // strategy caches are cleared.
                    BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPlugin);
                    DynamicObject appsystem = (DynamicObject) this.getModel().getValue(APPSYSTEM);
                    DynamicObject bizclould = appsystem.getDynamicObject("bizcloud");
                    String type = BaseDataCtrlCacheMrg.getType4CtrlStrgy();
                    // Clears the strategy-type cache, then the entity's use-range entries, then
                    // all BD_CTRL entries prefixed with the entity, so later reads rebuild from
                    // the saved record.
                    BaseDataCtrlCacheMrg.clearCache(type);
                    BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityType);
                    //清全量缓存
                    BaseDataCtrlCacheMrg.clearCacheWithPrefix("BD_CTRL",entityType);
                    Map<String, String> data = new HashMap<>();
                    data.put("entityType", entityType);
                    data.put("clould", (String) bizclould.getPkValue());
                    // Hands the entity id and the pk of the app's bizcloud back to the opener; the
                    // app system and its bizcloud must be set, or this dereference fails.
                    this.getView().returnDataToParent(data);
                default:
                    return;
            }
        }
    }
    /**
     * Without a selected base data the F7 is cancelled with a tip. Otherwise, when the entity has
     * a createorg field, the list is filtered by that field's org function as treetype.
     */
    @Override
        public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
            DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
            if (null == basedata) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择基础资料", "DefCtrlStrtgyFormPlugin_0", BOS_BD_FORMPLUGIN));
                beforeF7SelectEvent.setCancel(true);
            } else {
                String entityName = basedata.getString(NUMBER);
                Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityName).getAllFields();
                OrgProp pro = (OrgProp) map.get("createorg");
                if (pro != null) {
                    String orgFunc = pro.getOrgFunc();
                    ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    listShowParameter.setCaption(ResManager.loadKDString("管控视图方案", "DefCtrlStrtgyFormPlugin_1", BOS_BD_FORMPLUGIN));

                    // An empty org function falls back to treetype "16"; when the entity has no
                    // createorg field, no filter is added at all.
                    if (StringUtils.isEmpty(orgFunc)) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("treetype", "=", "16"));
                    } else {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("treetype", "=", orgFunc));
                        // With isGalaxyUltimate a set org function additionally limits the list to
                        // rows whose isdefault is "1".
                        if (OrgUnitServiceHelper.isGalaxyUltimate()) {
                            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isdefault", "=", "1"));
                        }
                    }
                }
            }
    }

    /**
     * Runs only for btnsave and only with a base data chosen. It probes for one record of that
     * entity whose ctrlstrategy is a single space.
     */
    public void beforeClick(BeforeClickEvent evt) {
        DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
        if (null != basedata && evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            if (!Objects.equals(control.getKey(), "btnsave")) {
                return;
            }

            try {
                String entityId = basedata.getString("id");
                String selectProperties = "id";
                QFilter qFilter = new QFilter(CTRLSTRATEGY, "=", " ");
                QFilter[] qFilters = new QFilter[]{qFilter};
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityId, selectProperties, qFilters);
                // A hit cancels this save and asks for confirmation; confirmCallBack does not
                // resume the save, so the user has to save again after repairing.
                if (null != obj) {
                    evt.setCancel(true);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_MODIFYCTRLSTRATEGY, (IConfirmCallBack) this);
                    this.getView().showConfirm(ResManager.loadKDString("该资料存在未设置管控策略的数据，系统将按照“全局共享”的控制策略修复数据，请确认？", "DefCtrlStrtgyFormPlugin_2", BOS_BD_FORMPLUGIN), MessageBoxOptions.YesNo, confirmCallBacks);
                }
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
    }

    /**
     * Only a Yes on the repair prompt triggers the update; No closes the box with no change.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("confirmModifyCtrlstrategy".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            this.modifyCtrlstrategy();
            this.getView().showSuccessNotification(ResManager.loadKDString("修复成功", "DefCtrlStrtgyFormPlugin_3", BOS_BD_FORMPLUGIN));
        }

    }

    /**
     * Sets every blank ctrlstrategy of the chosen entity's table to "5", then passes the affected
     * records to baseDataAddnewHandler.
     */
    private void modifyCtrlstrategy() {
        DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
        String entityId = basedata.getString("id");
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityId);
        String baseDataTableName = dt.getAlias();
        String dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        QFilter qFilter = new QFilter(CTRLSTRATEGY, "=", " ");
        QFilter[] qFilters = new QFilter[]{qFilter};
        // The records are loaded before the update, since afterwards the blank-strategy filter
        // would no longer match them.
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(entityId, qFilters);
        // Copies the cached values into an array sized to the map, since baseDataAddnewHandler
        // takes an array.
        DynamicObject[] objs = new DynamicObject[objMap.size()];
        Collection<DynamicObject> objCol = objMap.values();
        Iterator<DynamicObject> iter = objCol.iterator();
        int i = 0;

        for(; iter.hasNext(); ++i) {
            objs[i] = iter.next();
        }

        StringBuilder modifySql = new StringBuilder();
        // The table name is the entity type's alias, and the update runs on that entity's own
        // route.
        modifySql.append("update ").append(baseDataTableName).append(" set fctrlstrategy = ? ");
        modifySql.append(" where fctrlstrategy = ?");
        List<Object[]> params = new ArrayList(1);
        // A single parameter set, so the batch executes one statement replacing " " with "5".
        params.add(new Object[]{"5", " "});
        DB.executeBatch(dbRoute, modifySql.toString(), params);
        BaseDataServiceHelper.baseDataAddnewHandler(objs);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // newentry opens the multi-select property list with current rows preselected; deleteentry
        // removes the selected rows.
        if ("newentry".equals(itemKey)) {
            String caption = ResManager.getKDString("DefCtrlStrtgyFormPlugin_5", BOS_BD_FORMPLUGIN);
            this.showEntityEntryPropForm(caption, "op_set_entry_number", true, fsp -> {
                // 辅助属性字段多选时回填勾选
                DynamicObjectCollection rows = this.getModel().getEntryEntity(PROP_ENTRY_ENTITY);
                // Preselection keys are each row's entrypronumber hashCode widened to long. For
                // example, a hashCode of -5 gives -5L, and a row with an empty number gives 0.
                Object[] pks = rows.stream().mapToLong(value -> {
                    String number = value.getString(PROP_ENTRY_PRO_NUMBER);
                    return StringUtils.isEmpty(number) ? 0 : Long.parseLong(String.valueOf(number.hashCode()));
                }).boxed().toArray();
                fsp.setSelectedRows(pks);
            });

        } else if ("deleteentry".equals(itemKey)) {
            this.deleteEntry();
        }
    }

    /**
     * 显示实体属性FieldID列表界面
     * @param caption 界面标题
     * @param actionId 操作标识
     * @param isMultiSelect 是否支持多选
     * @param consumer 额外配置
     */
    private void showEntityEntryPropForm(String caption, String actionId, boolean isMultiSelect, Consumer<ListShowParameter> consumer) {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            this.getView().showTipNotification(ResManager.getKDString("DefCtrlStrtgyFormPlugin_6", BOS_BD_FORMPLUGIN));
            return;
        }
        Object baseData = this.getModel().getValue(BASEDATAID);
        if (null == baseData) {
            this.getView().showTipNotification(ResManager.getKDString("DefCtrlStrtgyFormPlugin_4", BOS_BD_FORMPLUGIN));
            return;
        }
        String entity = ((DynamicObject) baseData).getString(NUMBER);
        ListShowParameter fsp = ShowFormHelper.createShowListForm("bos_basetpl", isMultiSelect, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        fsp.getOpenStyle().setShowType(ShowType.Modal);

        // Passes billPosition explicitly as null together with the entity number that the list
        // plugin reads.
        fsp.setCustomParam("billPosition", null);
        fsp.setCustomParam("entityId", entity);
        fsp.setCustomParam(actionId, Boolean.TRUE);
        fsp.setCaption(caption);
        fsp.addCustPlugin("kd.bos.form.plugin.bdctrl.BdCtrlListFieldIdPlugin");
        consumer.accept(fsp);
        this.getView().showForm(fsp);
    }

    /**
     * 删除分录数据
     */
    private void deleteEntry() {
        // Row deletion is allowed only for admin users; others get a tip and nothing changes.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            this.getView().showTipNotification(ResManager.getKDString("DefCtrlStrtgyFormPlugin_7", BOS_BD_FORMPLUGIN));
            return;
        }
        EntryGrid entryGrid = this.getControl(PROP_ENTRY_ENTITY);
        int[] indexes = entryGrid.getEntryState().getSelectedRows();
        if (indexes.length > 0) {
            // Deletes all selected rows in one call; with nothing selected, only a tip is shown.
            this.getModel().deleteEntryRows(PROP_ENTRY_ENTITY, indexes);
        } else {
            this.getView().showTipNotification(ResManager.getKDString("DefCtrlStrtgyFormPlugin_8", BOS_BD_FORMPLUGIN));
        }
    }

    /**
     * 分录行数据格式化处理 1. 分录属性实体名称 2. 对应属性的显示名称
     *
     * @param event 事件
     */
    private void packageData(PackageDataEvent event) {
        Control control = (Control) event.getSource();
        Object baseData = this.getModel().getValue(BASEDATAID);
        // Formats nothing while no base data is chosen, and ignores every column other than
        // entryproname and uniquefieldname.
        if (null == baseData
            || !(PROP_ENTRY_PRO_NAME.equals(control.getKey()) || PROP_UNIQUE_FIELD_NAME.equals(control.getKey()))) {
            return;
        }
        String entity = ((DynamicObject) baseData).getString(NUMBER);
        Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(entity).getAllEntities();
        DynamicObject data = event.getRowData();
        // Each row's entrypronumber must name an entity of the current base data, since its
        // display name or property is read with no null check.
        EntityType entityType = allEntities.get(data.getString(PROP_ENTRY_PRO_NUMBER));
        if (PROP_ENTRY_PRO_NAME.equals(control.getKey())) {
            event.setFormatValue(entityType.getDisplayName().toString());
        } else if (PROP_UNIQUE_FIELD_NAME.equals(control.getKey())) {
            DynamicProperty property = entityType.getProperty(data.getString(PROP_UNIQUE_PRO_NAME));
            // An unknown or empty unique property number displays as an empty alias.
            event.setFormatValue(null == property ? "" : property.getAlias());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Only the uniquepronumber text opens the unique property picker, limited through
        // entity_entry_number to the row's sub-entity.
        if (Objects.equals(control.getKey(), "uniquepronumber")) {
            EntryGrid grid = this.getView().getControl(PROP_ENTRY_ENTITY);
            int[] selectRows = grid.getSelectRows();
            DynamicObject[] dataEntities = grid.getEntryData().getDataEntitys();
            // The tip appears only when the selection count and the row count both differ from 1.
            // For example, 3 rows with 1 selected pass, and so does a single row, which is used
            // when none is selected.
            if (selectRows.length != 1 && dataEntities.length != 1) {
                this.getView().showTipNotification(ResManager.getKDString("DefCtrlStrtgyFormPlugin_10", BOS_BD_FORMPLUGIN));
                return;
            }
            DynamicObject data = dataEntities[selectRows.length == 1 ? selectRows[0] : 0];
            String number = data.getString(PROP_ENTRY_PRO_NUMBER);
            // A row without a sub-entity number has no properties to choose from, so the picker is
            // not opened.
            if (StringUtils.isBlank(number)) {
                this.getView().showTipNotification(ResManager.getKDString("DefCtrlStrtgyFormPlugin_11", BOS_BD_FORMPLUGIN));
                return;
            }
            String caption = ResManager.getKDString("DefCtrlStrtgyFormPlugin_9", BOS_BD_FORMPLUGIN);
            this.showEntityEntryPropForm(caption, "op_set_entry_unique", false, fsp -> fsp.setCustomParam("entity_entry_number", number));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Action ids match those passed to showEntityEntryPropForm; results of other dialogs are
        // ignored here apart from the super call.
        if ("op_set_entry_number".equals(actionId)) {
            this.backFillEntryNumber(e);
        } else if ("op_set_entry_unique".equals(actionId)) {
            this.setEntryUnique(e);
        }
    }

    /**
     * 辅助属性多选后回填到单据
     *
     * @param e 事件
     */
    private void backFillEntryNumber(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A non-collection result, such as a closed dialog with no return, leaves the entries as
        // they are.
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        // An empty selection clears every row, matching a picker in which everything was unticked.
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getModel().deleteEntryData(PROP_ENTRY_ENTITY);
            this.getView().updateView(PROP_ENTRY_ENTITY);
            return;
        }
        // 勾选的同时用于过滤掉取消勾选的分录数据
        Set<String> selectNumbers = selectedRows.stream().map(ListSelectedRow::getNumber).collect(Collectors.toSet());
        DynamicObjectCollection currPageRows = this.getModel().getEntryEntity(PROP_ENTRY_ENTITY);
        // 当前分录的字段属性名称
        Set<String> existFields = new HashSet<>(currPageRows.size());
        Iterator<DynamicObject> iterator = currPageRows.iterator();
        // Keeps rows whose number is still selected, so their unique property survives, and
        // removes the rest. With rows A and B and a selection of B and C, A is removed.
        while (iterator.hasNext()) {
            String number = iterator.next().getString(PROP_ENTRY_PRO_NUMBER);
            if (selectNumbers.contains(number)) {
                existFields.add(number);
            } else {
                iterator.remove();
            }
        }
        // 遍历选择的辅助属性，将没有存在的字段添加到分录
        for (ListSelectedRow row : selectedRows) {
            String number = row.getNumber();
            if (!existFields.contains(number)) {
                DynamicObject field = currPageRows.addNew();
                field.set(PROP_ENTRY_PRO_NUMBER, number);
                field.set(PROP_ENTRY_PRO_NAME, row.getName());
            }
        }
        // 重新赋值到模型
        this.getModel().updateEntryCache(currPageRows);
        this.getView().updateView(PROP_ENTRY_ENTITY);
    }

    /**
     * 设置分录的唯一标识值
     *
     * @param e 事件
     */
    private void setEntryUnique(ClosedCallBackEvent e) {
        // Writes the first picked property number into the first selected grid row;
        // propertyChanged then derives uniquefieldname from it.
        Object returnData = e.getReturnData();
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        try {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (!CollectionUtils.isEmpty(selectedRows)) {
                String uniqueNumber = selectedRows.get(0).getNumber();
                EntryGrid grid = this.getView().getControl(PROP_ENTRY_ENTITY);
                int row = grid.getSelectRows()[0];
                this.getModel().setValue(PROP_UNIQUE_PRO_NAME, uniqueNumber, row);
            }
        }catch (Exception ex){
            this.getView().showTipNotification(ResManager.getKDString("DefCtrlStrtgyFormPlugin_12",BOS_BD_FORMPLUGIN));
            LOGGER.error("设置分录唯一标识失败...",ex);
        }
    }

}
