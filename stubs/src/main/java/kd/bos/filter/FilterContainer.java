// Host stand-in: FilterContainer, the filter area of a list: its init listeners are told when the
// list builds it, and what a plug-in sets on it is recorded.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import host.Recorder;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public List<FilterContainerInitListener> getFilterContainerInitListeners() {
        return initListeners;
    }

    public void setQuickSearchAll(boolean quickSearchAll) {
        Recorder.add("filter container " + getKey() + " quick search all: " + quickSearchAll);
    }
}
