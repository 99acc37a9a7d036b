/*
 * Turns the tree-list F7 into an export picker for assistant data groups, but only when the form
 * id is the tree-list F7 and the custom param exportGroup is the string "true". In that mode the
 * confirm button is relabelled and the tree is rebuilt for the use org, and tree node clicks
 * narrow the list through setFilter. Clicking the button starts a chain of two modal forms tied
 * together by close-callback keys: a template picker, then an export progress form. closedCallBack
 * routes on those keys, and closing the progress form also closes this list.
 */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.imp.ImportPluginUtils;
import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * 辅助资料数据组导出列表插件
 */
public class AssistantGroupExportListPlugin extends StandardTreeListPlugin {

	private final static String PROP_ID = "id";
	private final static String PROP_BIZ_CLOUD = "fbizcloudid";

	private final static String PARAM_EXPORT_GROUP = "exportGroup";
	
	private final static String BTN_EXPORT = "btnok";

	private final static String TEMP_TREELIST_F7 = "bos_treelistf7";

	private final static String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";
	/**
	 * Package-visible; it is used here both as the template layout filter value and inside the
	 * template filter arguments.
	 */
	final static String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
	
	/**
	 * Tree node ids with this marker are business-cloud nodes, not group ids; setFilter depends on
	 * it.
	 */
	private final static String PREFIX_CLOUD = "cloud_";
	
	private static final String CALL_BACK_PROGRESS = "callBackProgress";

	private static final String CALL_BACK_SELECT_TEMP = "callBackSelectTemp";
	
	private final static String BOS_FORM_BUSINESS = "bos-bd-formplugin";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { BTN_EXPORT });
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();

		Object exportGroup = listShowParameter.getCustomParam(PARAM_EXPORT_GROUP);
		// Both checks must hold, or the button keeps its default text; initializeTree repeats the
		// same condition.
		if ("true".equals(exportGroup) && TEMP_TREELIST_F7.equals(listShowParameter.getFormId())) {
			
			//修改按钮名称为导出
			Map<String, Object> param = new HashMap<>(1);
			param.put("text", new LocaleString(ResManager.loadKDString("导出", "AssistantGroupExportListPlugin_2", BOS_FORM_BUSINESS)));
			getView().updateControlMetadata("btnok", param);
		}
	}

	@Override
	public void initializeTree(EventObject e) {

		ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
		String formId = lsp.getFormId();
		long useOrgId = lsp.getUseOrgId();
		Object exportGroup = lsp.getCustomParam(PARAM_EXPORT_GROUP);
		// Outside export mode nothing is set here, so the tree model keeps whatever the superclass
		// built.
		if ("true".equals(exportGroup) && TEMP_TREELIST_F7.equals(formId)) {

			String rootNodeText = ResManager.loadKDString("全部", "AssistantGroupExportListPlugin_0", BOS_FORM_BUSINESS);
			// Root id "0" is what setFilter treats as show-all.
			TreeNode root = new TreeNode("", "0", rootNodeText);
			AssistantTreeUtils.buildAssistantTree(root, useOrgId);
			root.setIsOpened(true);
			this.getTreeModel().setRoot(root);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
		// A blank node or the root adds no filter, so every row is listed.
		if (StringUtils.isBlank(currentNodeId) || "0".equals(currentNodeId)) {
			return;
		}

		// Cloud node ids are split on "_" and the second segment is compared with fbizcloudid, so
		// "cloud_ABC" filters on "ABC". Any other id is parsed as a long group id; a non-numeric
		// id makes Long.valueOf throw NumberFormatException.
		if (currentNodeId.contains(PREFIX_CLOUD)) {
			QFilter filter = new QFilter(PROP_BIZ_CLOUD, QCP.equals, currentNodeId.split("_")[1]);
			e.getQFilters().add(filter);
		} else {
			QFilter filter = new QFilter(PROP_ID, QCP.equals, Long.valueOf(currentNodeId));
			e.getQFilters().add(filter);
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control control = (Control) evt.getSource();
		if (BTN_EXPORT.equals(control.getKey())) {
			// check选中的辅助数据组是否为空
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			// Cancelling the click stops the button's default handling, so nothing happens beyond
			// the tip.
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的数据。", "AssistantGroupExportListPlugin_1", BOS_FORM_BUSINESS));
				evt.setCancel(true);
				return;
			}
			// 打开模板选择页面
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_selectexporttemplate");
			showParameter.setCustomParam("TemplateType", "IMPT");
			showParameter.setCustomParam("BillFormId", ENTITY_ASSISTANT_GROUP);

			// 过滤
			QFilter filter = new QFilter("applylayout", QCP.equals, ASSISTANT_DATA_ENTITYID).or("applylayout",
					QCP.equals, QEmptyValue.value);
			QFilter customFilter = ImportPluginUtils
					.fireGetTemplateCustomFilter(new TemplateFilterArgs(ENTITY_ASSISTANT_GROUP, ASSISTANT_DATA_ENTITYID), ENTITY_ASSISTANT_GROUP);
			if (null != customFilter) {
				filter.and(customFilter);
			}
			// The filter reaches the picker only as a serialized string custom param.
			showParameter.setCustomParam("TemplateListAddFilter", filter.toSerializedString());
			showParameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_SELECT_TEMP));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(showParameter);
			// Cancelled so the button's default handling does not run; the export continues from
			// the picker's close callback.
			evt.setCancel(true);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String key = evt.getActionId();
		if (CALL_BACK_SELECT_TEMP.equals(key)) {
			Object templateIds = evt.getReturnData();
			// Null return data means the picker closed without a choice, so the flow stops here.
			if (null == templateIds) {
				// 用户拒绝关闭或按了叉关闭
				return;
			}

			// The return data must be an Object array; only its first element is used, parsed from
			// its string form.
			long templateId = Long.parseLong(((Object[]) templateIds)[0].toString());
			// 进入导出进度条页面
			showProgressForm(templateId);
		} else if (CALL_BACK_PROGRESS.equals(key)) {
			// 导出完毕后从列表关闭页面。
			getView().close();
		}
	}

	/**
	 * 显示导出进度界面
	 */
	private void showProgressForm(long templateId) {
		// 显示 页面
		FormShowParameter showParameter = new FormShowParameter();
		// Progress form parameters; its close callback key makes closedCallBack close this list.
		showParameter.setFormId("bos_exportdataprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> customParams = showParameter.getCustomParams();
		customParams.put("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
		customParams.put("entitynumber", ENTITY_ASSISTANT_GROUP);
		// A blank caption on the show parameter falls back to the form config caption.
		customParams.put("entityname",
				StringUtils.isBlank(getView().getFormShowParameter().getCaption()) ? getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue() : getView().getFormShowParameter().getCaption());
		customParams.put("templateId", String.valueOf(templateId));
		customParams.put("fillparent", "false"); // 设置列表界面fillparent属性为false
		customParams.put("EXPORT_LIST_TYPE", "IMPT");
		IListView listview = (IListView) this.getView();
		// Archive and route keys come from the list model of the "billlistap" control, so the
		// export uses the same data source as the list.
		BillList billList = (BillList) listview.getControl("billlistap");
		String achiveKey = billList.getListModel().getAchiveKey();
		customParams.put("achieveKey", achiveKey);
		String routeKey = billList.getListModel().getRouteKey();
		customParams.put("routeKey", routeKey);
		customParams.put("billViewExport", false);
		// 增加下载附件的权限控制
		customParams.put("hasDownloadAttachmentPerm", "true");
		customParams.put("concurrentID","");
		showParameter.setCloseCallBack(new CloseCallBack(AssistantGroupExportListPlugin.this, CALL_BACK_PROGRESS));
		getView().showForm(showParameter);
	}

}
