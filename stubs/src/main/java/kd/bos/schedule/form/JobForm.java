// Host stand-in: JobForm, dispatches a job from a form; the host records the dispatch (its job
// engine does not run it here).
package kd.bos.schedule.form;

import host.Recorder;
import kd.bos.form.IFormView;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        Recorder.add("job " + jobFormInfo.getJobInfo().getName() + " dispatched: " + jobFormInfo.getJobInfo().getTaskClassname()
                + " " + host.Recorder.show(jobFormInfo.getJobInfo().getParams()));
    }
}
