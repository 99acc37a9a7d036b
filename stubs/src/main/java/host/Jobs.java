// Host stand-in: the host's job runner. A job's task class (a host task, named by the job) runs at
// once on the calling thread; the run is recorded and comes back as an ended task with its data.
package host;

import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public final class Jobs {
    /** A host task: runs with the job's parameters and returns its data. */
    public interface Task {
        Map<String, Object> execute(Map<String, Object> params);
    }

    private Jobs() {
    }

    public static TaskInfo run(JobInfo job) {
        Recorder.add("job " + job.getName() + ": " + job.getTaskClassname() + " " + Recorder.show(job.getParams()));
        Object data;
        try {
            data = ((Task) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance()).execute(job.getParams());
        } catch (ReflectiveOperationException | ClassCastException e) {
            data = java.util.Collections.singletonMap("message", "no task " + job.getTaskClassname());
        }
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString());
        task.setJobId(job.getId());
        task.setTaskEnd(true);
        task.setData(SerializationUtils.toJsonString(data));
        Recorder.add("job ended: " + task.getData());
        return task;
    }
}
