/*
 * Handles a click on a background basic-data operation task. A finished task is cleared with a
 * message, and a running task without a parent view only gets a message. Otherwise a modal
 * progress form opens on the parent view, carrying the job info and task id so it follows the same
 * task.
 */
package kd.bos.form.plugin.bdctrl.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 基础资料操作后台任务的点击处理
 */
public class BaseDataOpTaskClick extends AbstractTaskClick {

	private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = queryTask();
		IFormView parentView = getParentView();
		// The end check comes first, so a finished task is cleared even while its parent view is
		// still open.
		if (taskInfo.isTaskEnd()) {
			// 清理任务，隐藏功能
			e.setClearTask(true);
			getMainView().showMessage(ResManager.getKDString("BaseDataOpTaskClick_0", SYSTEM_TYPE));
		} else if (parentView == null) {
			// 任务正在执行中，找不到父视图时只做提示
			getMainView().showMessage(ResManager.getKDString("BaseDataOpTaskClick_1", SYSTEM_TYPE));
		} else {
			// 显示确定的任务执行进度
			showProgressForm(parentView);
		}
	}

	private void showProgressForm(IFormView view) {
		// Returning early keeps repeated clicks from opening a second progress form.
		if (isExistProgressForm()) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sch_taskprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (!StringUtils.isEmpty(getJobFormInfo().getCaption())) {
			showParameter.setCaption(getJobFormInfo().getCaption());
		}
		showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
		// The whole job form info is serialized to JSON so it can travel as a single custom
		// parameter.
		String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
		showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
		showParameter.getCustomParams().put("sch_taskid", getTaskId());
		showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
		view.showForm(showParameter);
		// The form is shown on the parent view, but the action is sent through the main view; the
		// new page id is then stored with setProgressPageId.
		getMainView().sendFormAction(view);
		setProgressPageId(showParameter.getPageId());
	}
}
