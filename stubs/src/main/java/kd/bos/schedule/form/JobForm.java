// Host stand-in: JobForm (skeleton; members are added as the project's files need them).
package kd.bos.schedule.form;

public class JobForm {
}
