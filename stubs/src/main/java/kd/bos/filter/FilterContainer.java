// Host stand-in: FilterContainer, a list's filter panel: its init listeners are told when the list
// builds it; the main orgs it selects go to the list; what a plug-in sets on it is recorded.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import host.Recorder;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.form.control.events.FilterContainerInitListener;

public class FilterContainer extends Control {

    public void setSelectedMainOrgIds(List<Long> orgIds) {
        if (view instanceof AbstractListView) {
            ((AbstractListView) view).setSelectedMainOrgIds(orgIds);
        }
        Recorder.add("main orgs " + orgIds);
    }

    public void setTitle(LocaleString title) {
        Recorder.add("title " + getKey() + ": " + (title == null ? null : title.getLocaleValue()));
    }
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
