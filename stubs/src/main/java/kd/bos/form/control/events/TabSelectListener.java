// Host stand-in: TabSelectListener (skeleton; members are added as the project's files need them).
package kd.bos.form.control.events;

public interface TabSelectListener {
}
