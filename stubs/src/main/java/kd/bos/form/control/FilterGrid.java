// Host stand-in: FilterGrid (skeleton; members are added as the project's files need them).
package kd.bos.form.control;

public class FilterGrid extends Control {
}
