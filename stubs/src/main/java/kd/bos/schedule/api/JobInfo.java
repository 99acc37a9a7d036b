// Host stand-in: JobInfo (skeleton; members are added as the project's files need them).
package kd.bos.schedule.api;

public class JobInfo {
}
