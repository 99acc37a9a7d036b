// Host stand-in: ProgressBar (skeleton; members are added as the project's files need them).
package kd.bos.form.control;

public class ProgressBar extends Control {
}
