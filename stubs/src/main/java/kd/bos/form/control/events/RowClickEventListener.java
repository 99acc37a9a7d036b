// Host stand-in: RowClickEventListener, told of clicks on the rows of a grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
