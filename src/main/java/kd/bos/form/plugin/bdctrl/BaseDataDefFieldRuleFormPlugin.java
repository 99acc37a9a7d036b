/*
 * Edits the default field rules of the entity passed in the "entity" custom parameter. Existing
 * rules are loaded into the grid on creation. Non-admin users, or a missing entity, get a
 * read-only panel with the save button hidden. The add action opens a field-picking list with the
 * current rows preselected. Its close callback merges the selection into the grid: unselected rows
 * are dropped, kept rows are left unchanged, and new rows get share true and update false. Delete
 * removes the selected rows. Save, for admins only, turns every row into a rule and stores the
 * list. As in the detail dialog, clearing allow-share forces allow-update off.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.pojo.FieldRule;
import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 默认字段规则编辑界面
 */
public class BaseDataDefFieldRuleFormPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(BaseDataDefFieldRuleFormPlugin.class);

    private static final String SYSTEM_TYPE_F = "bos-bd-formplugin";

    private static final String PARAM_ENTITY = "entity";

    private static final String PROP_DEF_RULE_ENTRY = "defruleentry";
    private static final String PROP_FIELDNUMBER = "fieldnumber";
    private static final String PROP_FIELD_NAME = "fieldname";
    private static final String PROP_ISALLOWSHARE = "isallowshare";
    private static final String PROP_ISALLOWUPDATE = "isallowupdate";

    private static final String OP_ADD_RULE = "addrule";
    private static final String OP_DEL_RULE = "delrule";
    private static final String OP_SAVE = "btnok";

    @Override
    public void initialize() {
        super.initialize();

        // 注册Toolbar Item的事件
        this.addItemClickListeners(new String[] { "defruletool" });

        // 注册保存按钮事件
        this.addClickListeners(new String[]{OP_SAVE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = getView().getFormShowParameter();
        Object entity = parameter.getCustomParam(PARAM_ENTITY);
        if(!StringUtils.isEmpty(entity)){
            // 渲染单据已有的默认字段规则(如果存在的话)
            fillDefaultFieldRule(entity.toString());
        }

        // 当前用户是否是管理员
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        
        // Rules are loaded before this check, so a non-admin still sees them, only read-only.
        if (!isAdminUser || StringUtils.isEmpty(entity)) {
            getView().setEnable(Boolean.FALSE, "contentpanel");
            getView().setVisible(Boolean.FALSE, OP_SAVE);
            
            // 是否允许多选
            Map<String, Object> map = new HashMap<>(1);
            // This turns off multi-selection on the rule grid for read-only viewers.
            map.put("selchexkbox", false);
            getView().updateControlMetadata(PROP_DEF_RULE_ENTRY, map);  
        }
    }

    /**
     * 渲染第一次创建时的默认字段规则
     * @param entity
     */
    private void fillDefaultFieldRule(String entity){
        // 清空分录
        getModel().deleteEntryData(PROP_DEF_RULE_ENTRY);
        
        // 加载默认字段规则
        CtrlStrategyConfigService service = new CtrlStrategyConfigService();
        // The service returns the rules already saved for the entity. An empty list leaves an
        // empty, refreshed grid.
        List<FieldRule> rules = service.getDefaultFieldRule(entity);
        if(CollectionUtils.isEmpty(rules)){
            getView().updateView(PROP_DEF_RULE_ENTRY);  // 刷新
            return;
        }
        
        // 批量新增分录
        getModel().batchCreateNewEntryRow(PROP_DEF_RULE_ENTRY, rules.size());
        
        // 渲染现有规则
        DynamicObjectCollection rows = getModel().getEntryEntity(PROP_DEF_RULE_ENTRY);
        for (int i = 0; i < rules.size(); i++) {
            FieldRule rule = rules.get(i);
            DynamicObject row = rows.get(i);
            row.set(PROP_FIELDNUMBER, rule.getNumber());
            row.set(PROP_FIELD_NAME, rule.getShowName());
            row.set(PROP_ISALLOWSHARE, rule.isShare());
            row.set(PROP_ISALLOWUPDATE, rule.isModify());
            
            // The stored update flag is overridden for non-shared fields, so the grid never shows
            // an allowed update without sharing.
            if(!rule.isShare()){   // 不许分享, 则字段不许变更
                getView().setEnable(false, i, PROP_ISALLOWUPDATE);
                row.set(PROP_ISALLOWUPDATE, false);
            }
        }

        // 更新模型, 刷新界面
        getModel().updateEntryCache(rows);
        // Rows were set directly, so the cache must be updated before the refresh shows them.
        getView().updateView(PROP_DEF_RULE_ENTRY);  // 刷新
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        if(OP_ADD_RULE.equals(itemKey)){
            // 选择字段设置默认字段规则
            showEntityPropForm();
        }else if(OP_DEL_RULE.equals(itemKey)){
            // 删除选中行
            deleteRuleEntry();
        }
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        
        Control c = (Control) evt.getSource();
        if(!OP_SAVE.equals(c.getKey())){
            return;
        }
        
        try{

            // 当前用户为管理员
            if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                getView().showTipNotification(ResManager.getKDString("BaseDataDefFieldRuleFormPlugin_6", SYSTEM_TYPE_F,
                        new Object[0]));
                return;
            }
            
            // 获取当前实体标识
            FormShowParameter parameter = getView().getFormShowParameter();
            Object entityParam = parameter.getCustomParam(PARAM_ENTITY);
            if(!StringUtils.isEmpty(entityParam)){

                String entity = entityParam.toString();
                
                DynamicObjectCollection rows = getModel().getEntryEntity(PROP_DEF_RULE_ENTRY);
                List<FieldRule> rules = new ArrayList<>(rows.size());
                // Every current grid row becomes a rule, carrying its number, display name and
                // both flags. The save call receives the complete list for the entity.
                rows.forEach(r -> rules.add(new FieldRule(r.getString(PROP_FIELDNUMBER), r.getString(PROP_FIELD_NAME), 
                    entity, r.getBoolean(PROP_ISALLOWSHARE), r.getBoolean(PROP_ISALLOWUPDATE))));
                new CtrlStrategyConfigService().saveDefFieldRule(entity, rules);
            }
            getView().showSuccessNotification(ResManager.getKDString("BaseDataDefFieldRuleFormPlugin_0", SYSTEM_TYPE_F,
                    new Object[0]));
        }catch (KDBizException e){
            LOGGER.error("默认字段规则保存失败...", e);
            getView().showErrorNotification(e.getMessage());
        }catch (Exception e){
            LOGGER.error("默认字段规则保存失败...", e);
            getView().showErrorNotification(
                    ResManager.getKDString("BaseDataDefFieldRuleFormPlugin_1", SYSTEM_TYPE_F,
                            new Object[0]));
        }
        
        
    }

    /**
     * 选择当前单据的字段，封装后将结果作为当前的默认规则
     */
    private void showEntityPropForm(){
        
         // 当前用户为管理员
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            getView().showTipNotification(ResManager.getKDString("BaseDataDefFieldRuleFormPlugin_2", SYSTEM_TYPE_F,
                    new Object[0]));
            return;
        }

        // 获取当前实体标识
        FormShowParameter parameter = getView().getFormShowParameter();
        Object entity = parameter.getCustomParam(PARAM_ENTITY);
        if(StringUtils.isEmpty(entity)){
           return;
        }

        ListShowParameter fsp = ShowFormHelper.createShowListForm("bos_basetpl", true, 0, true);
        // The action id set here must match the one closedCallBack checks, or the selection is
        // never merged.
        fsp.setCloseCallBack(new CloseCallBack(this, "op_set_default_rule"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("billPosition", null);
        fsp.setCustomParam("entityId", entity);
        // 标识打开的字段策略选择界面
        fsp.setCustomParam("op_set_default_rule", Boolean.TRUE);
        fsp.setCaption(ResManager.getKDString("BaseDataDefFieldRuleFormPlugin_3", SYSTEM_TYPE_F, new Object[0]));
        fsp.addCustPlugin("kd.bos.form.plugin.bdctrl.BdCtrlListFieldIdPlugin");

        // 需要恢复默认选中的行, 做法: 长整形的FieldName上, 设置唯一标识, 选中行使用这些标识.
        DynamicObjectCollection rows = getModel().getEntryEntity(PROP_DEF_RULE_ENTRY);
        // Current rows are preselected by the hash of their field number. hashCode is an int, so
        // parsing its decimal text only widens it to long; an empty number maps to 0. Rows whose
        // hash the list does not use as a row id will simply not appear selected.
        Object[] pks = rows.stream().mapToLong(value -> {
            String number = value.getString(PROP_FIELDNUMBER);
            return StringUtils.isEmpty(number) ? 0 : Long.parseLong(String.valueOf(number.hashCode()));
        }).boxed().toArray();
        fsp.setSelectedRows(pks);

        getView().showForm(fsp);
    }
    
    /**
     *  删除默认字段规则
     */
    private void deleteRuleEntry() {

        // 当前用户为管理员
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            getView().showTipNotification(ResManager.getKDString("BaseDataDefFieldRuleFormPlugin_4", SYSTEM_TYPE_F,
                    new Object[0]));
            return;
        }

        // 默认规则分录
        EntryGrid entryGrid = getControl(PROP_DEF_RULE_ENTRY);
        // Indexes come from the grid's current selection state. Pressing delete with nothing
        // selected shows a tip and changes nothing.
        int[] indexes = entryGrid.getEntryState().getSelectedRows();
        if (indexes.length > 0) {
            getModel().deleteEntryRows("defruleentry", indexes);
        }else{
            getView().showTipNotification(ResManager.getKDString("BaseDataDefFieldRuleFormPlugin_5", SYSTEM_TYPE_F,
                    new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        if("op_set_default_rule".equals(actionId)){  // 默认字段规则列表编辑
            backFillDefaultFieldRule(e);
        }
    }

    /***
     * 回填默认字段规格配置, 填充字段名称, 新增字段默认允许分享、不允许变更。如果某字段不允许分享, 则字段不允许变更
     * @param e
     */
    private void backFillDefaultFieldRule(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A cancelled or non-list return leaves the grid untouched.
        if(!(returnData instanceof ListSelectedRowCollection)){
            return;
        }

        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        // Confirming with no selection is treated as removing every rule.
        if(CollectionUtils.isEmpty(selectedRows)){
            getModel().deleteEntryData(PROP_DEF_RULE_ENTRY);  // 清空分录
            getView().updateView(PROP_DEF_RULE_ENTRY);        // 刷新页面
            return;
        }

        // 选中的字段ID, 编辑的话, 和现存字段取个交集即可 删除, 然后两者的差集则为需要新增的字段
        Set<String> selectNumbers = selectedRows.stream().map(ListSelectedRow::getNumber).collect(Collectors.toSet());

        // 统计已经规则列表已经选择的字段
        DynamicObjectCollection currPageRows = getModel().getEntryEntity(PROP_DEF_RULE_ENTRY);
        Set<String> existFields = new HashSet<>(currPageRows.size());
        Iterator<DynamicObject> iterator = currPageRows.iterator();
        // This edits the model's row collection in place. For example, if the rows are {a, b} and
        // the selection is {b, c}, a is removed, b is kept with its flags, and c is added in the
        // next loop.
        while(iterator.hasNext()){
            DynamicObject row = iterator.next();
            String number = row.getString(PROP_FIELDNUMBER);
            if(selectNumbers.contains(number)){
                existFields.add(number);
            }else{
                iterator.remove();   // 不存在
            }
        }
        
        // 遍历选择的字段, 去除已经存在的字段。新增字段默认允许分享、不允许变更
        for (ListSelectedRow row : selectedRows) {
            String number = row.getNumber();
            if(!existFields.contains(number)){
                // 新增字段
                DynamicObject field = currPageRows.addNew();
                field.set(PROP_FIELDNUMBER, number);
                field.set(PROP_FIELD_NAME, row.getName());
                field.set(PROP_ISALLOWSHARE, Boolean.TRUE);
                field.set(PROP_ISALLOWUPDATE, Boolean.FALSE);
            }
        }

        // 遍历检查允许分享和允许变更的关系
        for (int i = 0; i < currPageRows.size(); i++) {
            DynamicObject row = currPageRows.get(i);
            // This only locks cells. Kept rows retain their stored update value, and new rows
            // already have update set to false.
            if(!row.getBoolean(PROP_ISALLOWSHARE)){ // 不允许分享, 则不允许变更
                getView().setEnable(Boolean.FALSE, i, PROP_ISALLOWUPDATE);
            }
        }

        // 更新模型, 刷新界面
        getModel().updateEntryCache(currPageRows);
        getView().updateView(PROP_DEF_RULE_ENTRY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        // 允许分享变化
        if(PROP_ISALLOWSHARE.equals(propName)){
            defaultFieldRuleChanged(e);
        }
    }

    private void defaultFieldRuleChanged(PropertyChangedArgs e){
        // Only the first change is read. Turning share on re-enables the update cell but does not
        // set the update flag back to true.
        Object value = e.getChangeSet()[0].getNewValue();
        if(value instanceof Boolean){
            int row = e.getChangeSet()[0].getRowIndex();
            boolean isShare = (Boolean) value;
            if(!isShare){  // 不允许分享, 则从不允许变更
                getModel().setValue(PROP_ISALLOWUPDATE, false, row);
            }
            getView().setEnable((Boolean)value, row, PROP_ISALLOWUPDATE);
        }
    }

}
