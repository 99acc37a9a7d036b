// Host stand-in: AbstractTaskClick, the base of a job's task-click handler: the task clicked (from
// host.Jobs), its job, the view that dispatched it (while open) and the main view.
package kd.bos.schedule.form;

import host.Jobs;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private Jobs.Job job;

    /** The task this handler is for. */
    public void setJob(Jobs.Job job) {
        this.job = job;
    }

    public abstract void click(ClickEventArgs e);

    public TaskInfo queryTask() {
        return job.getTask();
    }

    public String getTaskId() {
        return job.getTask().getId();
    }

    public JobFormInfo getJobFormInfo() {
        return job.getJobFormInfo();
    }

    /** The view that dispatched the job; null once it is closed. */
    public IFormView getParentView() {
        return job.getView().isClosed() ? null : job.getView();
    }

    public IFormView getMainView() {
        return job.getView().getMainView();
    }

    /** Whether the progress form this handler showed is still open. */
    public boolean isExistProgressForm() {
        return job.getProgressPageId() != null && host.Forms.isShown(job.getProgressPageId());
    }

    public void setProgressPageId(String pageId) {
        job.setProgressPageId(pageId);
    }
}
