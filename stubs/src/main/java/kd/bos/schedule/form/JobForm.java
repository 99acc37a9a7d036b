// Host stand-in: JobForm, dispatches a job from a form: the host runs its task at once on the
// calling thread and hands the ended task to the close callback the form named, as
// {"taskinfo": task JSON}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import host.Jobs;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;

public class JobForm {

    public static void dispatch(JobFormInfo info, IFormView view) {
        TaskInfo task = Jobs.run(info.getJobInfo());
        CloseCallBack cb = info.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof ICloseCallBack) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(task));
            ((ICloseCallBack) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(cb.getPlugin(), cb.getActionId(), returnData));
        }
    }
}
