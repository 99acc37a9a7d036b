// Host stand-in: TabSelectListener, told when the user selects a tab.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent event);
}
