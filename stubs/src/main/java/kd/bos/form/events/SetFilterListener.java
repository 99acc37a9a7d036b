// Host stand-in: SetFilterListener, told before a list queries its rows.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
