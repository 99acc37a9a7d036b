// Host stand-in: ShowFormHelper (skeleton; members are added as the project's files need them).
package kd.bos.form;

public class ShowFormHelper {
}
