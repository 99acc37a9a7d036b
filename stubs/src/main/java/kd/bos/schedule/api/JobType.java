// Host stand-in: JobType, how a job is run (here every job runs at once).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
