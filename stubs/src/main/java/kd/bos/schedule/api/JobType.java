// Host stand-in: JobType (skeleton; members are added as the project's files need them).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
