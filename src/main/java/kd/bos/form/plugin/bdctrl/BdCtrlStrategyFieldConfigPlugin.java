/*
 * Form plugin for setting up a base data control strategy field. The number field's button opens a
 * modal field picker for the chosen base data entity, and the picker's result fills both number
 * and name. Save and submit are cancelled for two reserved field numbers. When new data is
 * created, the basedata selector is limited to entity numbers read from the metadata database.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class BdCtrlStrategyFieldConfigPlugin extends AbstractFormPlugin implements ICloseCallBack {

    // 控件名
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String BASE_DATA = "basedata";

    // IDE 普通字段多选控件

    private static final String IDE_LISTFIELDID = "bdctrl_listfieldid";

    /**
     * Resource project name passed to every loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";



    @Override
    public void registerListener(EventObject e) {
        TextEdit numberEdit = this.getControl(BdCtrlStrategyFieldConfigPlugin.NUMBER);
        numberEdit.addButtonClickListener(this);
        this.addItemClickListeners(new String[] {"tbmain"});
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        Control src = (Control)evt.getSource();
        String key = src.getKey();
        // Only the number field's button is handled. A base data entity must be chosen first,
        // because showForm reads its dentityid.
        if (BdCtrlStrategyFieldConfigPlugin.NUMBER.equalsIgnoreCase(key.toLowerCase())) {
            if (this.getModel().getValue(BdCtrlStrategyFieldConfigPlugin.BASE_DATA) == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择基础数据。", "BdCtrlStrategyFieldConfigPlugin_0", SYSTEM_TYPE));
                return;
            }
            showForm();
        }
    }

    private void showForm() {
        DynamicObject entityObject = (DynamicObject)this.getModel().getValue(BdCtrlStrategyFieldConfigPlugin.BASE_DATA);
        // The chosen base data record's dentityid tells the picker which entity's fields to list.
        String entityId = entityObject.getString("dentityid");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BdCtrlStrategyFieldConfigPlugin.IDE_LISTFIELDID);
        parameter.setCaption(
            ResManager.loadKDString("选择字段", "BdCtrlStrategyFieldConfigPlugin_1", SYSTEM_TYPE));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, BdCtrlStrategyFieldConfigPlugin.IDE_LISTFIELDID);
        parameter.setCloseCallBack(closeCallBack);
        // 设置传参
        parameter.setCustomParam("entityId", entityId);
        // The picker is asked for single selection with no sequence and only entity-type fields.
        // The current number value is passed as checkedFields.
        parameter.setCustomParam("isMulti", false);
        parameter.setCustomParam("isNeedSeq", false);
        parameter.setCustomParam("isNeedBaseData", true); // 控制是否需要查询basedata字段
        parameter.setCustomParam("checkedFields", this.getModel().getValue(BdCtrlStrategyFieldConfigPlugin.NUMBER));
        List<String> fieldTypes = new ArrayList<>();
        fieldTypes.add("entity"); // 控制要显示的类型
        parameter.setCustomParam("fieldTypes", fieldTypes);
        this.getView().showForm(parameter);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (BdCtrlStrategyFieldConfigPlugin.IDE_LISTFIELDID.equals(e.getActionId())) {
            // A null result means the picker closed without a choice. Otherwise index 0 supplies
            // the number and index 1 the name, each read under the "value" key, so a result with
            // fewer than two entries throws.
            List<Map<String, Object>> fieldList = (List<Map<String, Object>>)e.getReturnData();
            if (fieldList == null) {
                return;
            } else {
                this.getModel().setValue(BdCtrlStrategyFieldConfigPlugin.NUMBER, fieldList.get(0).get("value"));
                this.getModel().setValue(BdCtrlStrategyFieldConfigPlugin.NAME, fieldList.get(1).get("value"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        // Only Save and Submit are checked, against the raw number value on the data entity.
        // Cancelling does not skip the call to super below.
        if (operate instanceof Save || operate instanceof Submit) {
            String number = (String)this.getModel().getDataEntity().get("number");
            if ("number".equals(number)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("不能添加编码为“number”的字段。", "BdCtrlStrategyFieldConfigPlugin_2", SYSTEM_TYPE));
                args.cancel = true;
            } else if ("srccreateorg".equals(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能添加编码为“srccreateorg”的字段。",
                    "BdCtrlStrategyFieldConfigPlugin_3", SYSTEM_TYPE));
                args.cancel = true;
            }
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置基础资料filter
        this.setBaseDataFilter();
    }

    // 设置基础资料filter
    private void setBaseDataFilter() {
        // Selects the numbers of non-template entity designs whose app has deploy status '2' and
        // whose inherit path contains any of the three listed ids.
        String sql =
            "select a.fNumber from t_meta_entityDesign a left join t_meta_bizApp  app on a.FBizAppId =app.fid  where "
                + " a.fIsTemplate = '0'  and app.fDeployStatus ='2' AND (a.fInheritPath like '%6138b0d200000eac%' or "
                + "a.fInheritPath like '%ab7efc31000015ac%' or a.fInheritPath like '%b0d31cea000006ac%')";
        // Collects the numbers into a set, which drops duplicates. They are read under the
        // lower-case column name fnumber.
        Set<String> idSet = DB.query(DBRoute.meta, sql, null, (rs) -> {
            Set<String> ids = new HashSet<>(16);
            while (rs.next()) {
                ids.add(rs.getString("fnumber"));
            }
            return ids;
        });
        BasedataEdit bde = (BasedataEdit)this.getControl("basedata");
        // The basedata selector is then limited to these entity numbers through an in filter.
        bde.setQFilter(new QFilter("number", "in", idSet));
    }
}
