/*
 * Backs a dialog that shows and edits per-field share and update rules for one entity under a
 * control strategy. When new data is created it reads the form's custom parameters and picks one
 * source of rules: an encoded rule string handed back from an earlier edit, the organisation rules
 * found by strategy entry id, or the system preset rules. Every source ends in
 * fillFieldRuleEntries, which rebuilds the grid. Clearing allow-share forces allow-update off and
 * locks that cell. On OK the grid is encoded back into the same string format and returned to the
 * parent, keyed by the organisation id.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.pojo.FieldRule;
import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;

/**
 * 字段管控详情
 */
public class BDCtrlStrategeDetailDialog extends AbstractFormPlugin {

	public static final String FENTRYID = "fentryid";
	
	public static final String FBASEID = "FBASEID";
	
	public static final String FORGID = "FOrgId";
	
	//传入的当前组织参数
	public static final String FCURRENTORGID = "currentOrg";
	
	public static final String FOLDDATA = "FOLDDATA";
	
	public static final String LOADED = "DATA_LOADED";

	
	/** 分录中字段管控列 */
	private static final String PROP_FIELDSTRTGY_ID = "detailid";
	/** 分录中属性名 */
	private static final String PROP_FIELDNUMBER = "fieldname";
	
	private static final String PROP_ISALLOWSHARE = "isallowshare";
	
	private static final String PROP_ISALLOWUPDATE = "isallowmodify";
	private static final String PROP_CNAME = "cname";
	
	/** 表单中分录标识 */
	private static final String MAIN_LIST = "entryentity";
	/** 表单中按钮"确定"标识 */
	private static final String OP_OK = "btnok";

	/** 表单中按钮"关闭"标识 */
	private static final String OP_CLOSE = "exit";
	
	@Override
	public void initialize() {
		
		// 添加插件事件监听
		this.addClickListeners(new String[] { OP_OK });
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		

		// Without an organisation parameter nothing is loaded, so the grid stays as the form
		// created it.
		Object org = getView().getFormShowParameter().getCustomParams().get(FORGID);
		if(org==null){
			return;
		}
		String entity = (String)getView().getFormShowParameter().getCustomParams().get(FBASEID);


		// A previously edited rule string takes priority over the entry id, so reopening the
		// dialog shows the user's unsaved choices instead of stored rules.
		Object fOldData = getView().getFormShowParameter().getCustomParams().get(FOLDDATA);
		if(fOldData!=null){
			showEditingFieldRule(fOldData, entity);
			return;
		}

		Object entryId = getView().getFormShowParameter().getCustomParams().get(FENTRYID);

		// A null or blank entry id means the dialog was opened from the global strategy rather
		// than for an organisation-level strategy entry.
		if(StringUtils.isBlank(entryId)){
			// 全局策略, 显示系统预设值
			showPresetFieldRule(entity);
			return;
		}

		// 单据业务组织下的字段规则, 直接通过分录id查询
		showOrgFieldRule(entity, entryId);
		
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		if(PROP_ISALLOWSHARE.equals(propName)){
			// Only the first change in the change set is read, which assumes one cell changed per
			// event.
			Object value = e.getChangeSet()[0].getNewValue();
			if(value instanceof Boolean){
				int row = e.getChangeSet()[0].getRowIndex();
				boolean isShare = (Boolean) value;
				if(!isShare){  // 不允许共享, 则从不允许变更
					getModel().setValue(PROP_ISALLOWUPDATE, false, row);
				}
				// The cell's enabled state follows the new share value, so turning share back on
				// unlocks allow-update but leaves it false.
				getView().setEnable((Boolean)value, row, PROP_ISALLOWUPDATE);
			}
		}		
	}
	
	@Override
	public void click(EventObject evt) {
		
		Button btn = (Button) evt.getSource();
		// Button keys are compared case-insensitively.
		if (OP_OK.equalsIgnoreCase(btn.getKey())) {
			closeAndReturnData();
		} else if (OP_CLOSE.equalsIgnoreCase(btn.getKey())) {
			this.getView().close();
		}
		
		
	}
	
	/**
	 * 关闭对话框并返回配置数据
	 */
	private void closeAndReturnData() {
		// 返回数据
		Map<String, Object> para = new HashMap<>(3);
		// itemId
		para.put("itemId",getView().getFormShowParameter().getCustomParams().get("itemId"));

		// metaType
		para.put("metaType",getView().getFormShowParameter().getCustomParams().get("metaType"));

		// 字段属性名, propertyName
		para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));


		// 策略ID, 用于判断是否为默认字段规则
		// 结果可能为: 存在FentryId则为单据业务组织下的字段规则
		// 不存在则是全局策略编辑的字段规则
		Object entryId = getView().getFormShowParameter().getCustomParams().get(FENTRYID);
		// The entry id is passed back as received and may be null for the global strategy.
		para.put(FENTRYID, entryId);

		// 构造字段规则
		// 格式:  number:fieldNumber-allowshare:isAllowShare-allowupdate:isAllowUpdate;number:creator-allowshare:true-allowupdate:false
		int rowNumber = getModel().getEntryRowCount(MAIN_LIST);
		// Rows are joined with ';' and their parts with '-'. For example, rows (creator, true,
		// false) and (name, false, false) give
		// "number:creator-allowshare:true-allowupdate:false;number:name-allowshare:false-allowupdate:false".
		// A null cell value is appended as "null".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rowNumber; i++) {
			if(i!=0){
				sb.append(';');
			}
			// 字段
			sb.append("number:").append(getModel().getValue(PROP_FIELDNUMBER, i)).append('-');
			// 允许分享
			sb.append("allowshare:").append(getModel().getValue(PROP_ISALLOWSHARE, i)).append('-');
			// 允许变更
			sb.append("allowupdate:").append(getModel().getValue(PROP_ISALLOWUPDATE, i));
		}
		String orgId = String.valueOf(getView().getFormShowParameter().getCustomParams().get(FORGID));
		// The rule string is stored under the organisation id itself, and that same id is returned
		// under currentOrg so the parent can find the key.
		para.put(orgId, sb.toString());
		
		// 返回当前组织ID
		para.put(FCURRENTORGID, orgId);
		
		
		// 返回
		getView().returnDataToParent(para);
		getView().close();
	}
	
	/**
	 * 显示正在编辑的字段规则
	 * 格式:  number:fieldNumber-allowshare:isAllowShare-allowupdate:isAllowUpdate;number:creator-allowshare:true-allowupdate:false
	 * @param editingData
	 * @param entity
	 */
	private void showEditingFieldRule(Object editingData, String entity) {	
		CtrlStrategyConfigService service = new CtrlStrategyConfigService();
		Map<String, String> proMap = service.getFieldNameMap(entity);

		String lastRule = (String) editingData;
		// Parsing reverses closeAndReturnData: split on ';', then '-', then ':'. For example,
		// "number:creator-allowshare:true-allowupdate:false" yields number "creator", share true
		// and update false. This relies on field numbers containing neither '-' nor ':'. The
		// display name comes from the entity's field map and is null for an unknown number. Any
		// flag text other than "true" parses as false.
		String[] fieldArray = lastRule.split(";");
		
		List<FieldRule> rules = new ArrayList<>(fieldArray.length);
		for (String fieldRule : fieldArray) {
			if(fieldRule.isEmpty()){
				continue;
			}
			String[] field = fieldRule.split("-");
			
			// 字段
			String number = field[0].split(":")[1];
			String name = proMap.get(number);
			
			// 允许分享
			boolean allowShare = Boolean.parseBoolean((field[1].split(":"))[1]);
			
			// 允许变更
			boolean allowUpdate = Boolean.parseBoolean(field[2].split(":")[1]);
			
			// 封装成对象
			FieldRule rule = new FieldRule(number, name, entity, allowShare, allowUpdate);
			rules.add(rule);
		}
		
		fillFieldRuleEntries(rules);
	}
	
	/**
	 * 显示单据的组织级字段规则
	 * @param entity
	 * @param entryId 策略分录主键
	 */
	private void showOrgFieldRule(String entity, Object entryId) {
		CtrlStrategyConfigService service = new CtrlStrategyConfigService();
		// The entry id must be numeric, or Long.valueOf throws. An empty result falls back to the
		// preset rules.
		List<FieldRule> rules = service.getOrgFieldRuleByEntryId(entity, Long.valueOf(entryId.toString()));
		if(CollectionUtils.isEmpty(rules)){
			showPresetFieldRule(entity);
			return;
		}
		
		fillFieldRuleEntries(rules);
	}



	/**
	 * 显示全局系统预设字段规则
	 * @param entity
	 */
	private void showPresetFieldRule(String entity) {
		CtrlStrategyConfigService service = new CtrlStrategyConfigService();
		List<FieldRule> rules = service.getPresetFieldRule(entity);
		fillFieldRuleEntries(rules);

	}
	
	/**
	 * 渲染分录列表数据
	 * @param rules
	 */
	private void fillFieldRuleEntries(List<FieldRule> rules){
		// 清空分录
		getModel().deleteEntryData(MAIN_LIST);
		// Existing rows are removed first, so each load replaces the grid instead of appending to
		// it. With no rules the grid is only refreshed, leaving it empty.
		if(CollectionUtils.isEmpty(rules)){
			getView().updateView(MAIN_LIST);  // 刷新
			return;
		}
		
		// 批量创建分录
		getModel().batchCreateNewEntryRow(MAIN_LIST, rules.size());
		
		// 填充值
		DynamicObjectCollection doc = getModel().getEntryEntity(MAIN_LIST);
		for (int i = 0; i < rules.size(); i++) {
			FieldRule rule = rules.get(i);
			
			DynamicObject dy = doc.get(i);
			dy.set(PROP_FIELDSTRTGY_ID, rule.getId());
			dy.set(PROP_CNAME, rule.getShowName());
			dy.set(PROP_FIELDNUMBER, rule.getNumber());
			dy.set(PROP_ISALLOWSHARE, rule.isShare());
			dy.set(PROP_ISALLOWUPDATE, rule.isModify());
			// A stored rule that forbids sharing has its update flag forced to false and the cell
			// locked, which keeps the same rule as propertyChanged.
			if(!rule.isShare()){
				getView().setEnable(false, i, PROP_ISALLOWUPDATE);
				dy.set(PROP_ISALLOWUPDATE, false);
			}
		}

		// Values were set directly on the row objects rather than through setValue, so no
		// property-change events fire. The cache and view are then refreshed explicitly.
		getModel().updateEntryCache(doc);
		getView().updateView(MAIN_LIST);  // 刷新
	}

}
