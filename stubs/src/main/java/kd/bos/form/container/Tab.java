// Host stand-in: Tab, a tab container: the tab shown, and the listeners told when a tab is selected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import host.Recorder;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }

    /** Shows a tab. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        Recorder.add("tab " + getKey() + " shows " + tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The tab the user selected. */
    public void setCurrentTab(String tabKey) {
        currentTab = tabKey;
    }
}
