// Host stand-in: JobFormInfo (skeleton; members are added as the project's files need them).
package kd.bos.schedule.form;

public class JobFormInfo {
}
