// Host stand-in: JobForm, dispatches a job and shows its progress form from the view; the job's
// result comes back through the form's close callback (the runner's "closed ID {"taskinfo": ...}").
package kd.bos.schedule.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_jobform");
        p.setCaption(jobFormInfo.getCaption());
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("task", job.getTaskClassname());
        params.put("params", job.getParams());
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(p);
    }
}
