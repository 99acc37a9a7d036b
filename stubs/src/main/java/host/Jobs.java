// Host stand-in: the host's job framework. A dispatched job runs at once on the calling thread (its
// task class is a host task that does the job and leaves the task's data), unless the setting
// "jobrunning" keeps it running; it shows the task progress form, whose close ("closed CALLBACKID")
// hands the task back to the callback the job named. The task bar keeps the tasks, and
// "event taskClick {"taskId"}" runs the job's click handler on one (the last one by default).
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public final class Jobs {
    /** A host task: does a job and returns the data the task leaves (JSON text). */
    public interface Task {
        String run(JobInfo job);
    }

    /** A task in the task bar: its job, the view that dispatched it and the progress form shown for it. */
    public static final class Job {
        private final JobFormInfo jobFormInfo;
        private final TaskInfo task;
        private final FormView view;
        private String progressPageId;

        Job(JobFormInfo jobFormInfo, TaskInfo task, FormView view) {
            this.jobFormInfo = jobFormInfo;
            this.task = task;
            this.view = view;
        }

        public JobFormInfo getJobFormInfo() {
            return jobFormInfo;
        }

        public TaskInfo getTask() {
            return task;
        }

        public FormView getView() {
            return view;
        }

        public String getProgressPageId() {
            return progressPageId;
        }

        public void setProgressPageId(String progressPageId) {
            this.progressPageId = progressPageId;
        }
    }

    private static final Map<String, Job> TASKS = new LinkedHashMap<>();
    private static final Map<String, Object> RETURNS = new LinkedHashMap<>();
    private static int count;

    private Jobs() {
    }

    static void reset() {
        TASKS.clear();
        RETURNS.clear();
        count = 0;
    }

    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        TaskInfo task = new TaskInfo();
        task.setId("task" + (++count));
        if (!Host.flag("jobrunning", false)) {
            task.setData(run(job));
            task.setTaskEnd(true);
        }
        TASKS.put(task.getId(), new Job(info, task, (FormView) view));
        Recorder.add("job " + job.getName() + " " + task.getId() + (task.isTaskEnd() ? " ended" : " running"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sch_taskprogress");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCaption(info.getCaption());
        p.setCustomParam("sch_taskid", task.getId());
        p.setCloseCallBack(info.getCloseCallBack());
        view.showForm(p);
        if (task.isTaskEnd()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("taskinfo", JSON.toJSONString(task));
            RETURNS.put(p.getPageId(), data);
        }
    }

    private static String run(JobInfo job) {
        Task task = Tasks.get(job.getTaskClassname());
        return task == null ? null : task.run(job);
    }

    /** What the progress form shown with this page id returns when it closes. */
    static Object returned(String pageId) {
        return RETURNS.remove(pageId);
    }

    /** A click on a task in the task bar: its job's click handler runs, and may clear the task. */
    static void click(String taskId) {
        Job job = taskId == null ? TASKS.values().stream().reduce((a, b) -> b).orElse(null) : TASKS.get(taskId);
        if (job == null || job.jobFormInfo.getClickClassName() == null) {
            Recorder.add("no task" + (taskId == null ? "" : " " + taskId));
            return;
        }
        try {
            AbstractTaskClick handler = (AbstractTaskClick) Class.forName(job.jobFormInfo.getClickClassName())
                    .getDeclaredConstructor().newInstance();
            handler.setJob(job);
            ClickEventArgs e = new ClickEventArgs(handler);
            handler.click(e);
            if (e.isClearTask()) {
                TASKS.remove(job.task.getId());
                Recorder.add("task " + job.task.getId() + " cleared");
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task click " + job.jobFormInfo.getClickClassName() + " not found", e);
        }
    }
}
