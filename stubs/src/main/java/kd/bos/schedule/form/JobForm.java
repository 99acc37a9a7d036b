// Host stand-in: JobForm, dispatches a job from a form (host.Jobs: it runs at once and its progress
// form hands the ended task back to the job's close callback).
package kd.bos.schedule.form;

import host.Jobs;
import kd.bos.form.IFormView;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        Jobs.dispatch(jobFormInfo, view);
    }
}
