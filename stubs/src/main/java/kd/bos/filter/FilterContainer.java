// Host stand-in: FilterContainer, a list's filter panel: its init listeners are told when the list
// builds it; it tells its listeners before a field opens its
// lookup list and after a search; what a plug-in sets on it is recorded.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import host.Recorder;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<Consumer<SearchClickEvent>> afterSearchClickListeners = new ArrayList<>();

    public void setSelectedMainOrgIds(List<Long> orgIds) {
        Recorder.add("main orgs " + orgIds);
    }

    public void setTitle(LocaleString title) {
        Recorder.add("title " + getKey() + ": " + (title == null ? null : title.getLocaleValue()));
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public List<FilterContainerInitListener> getFilterContainerInitListeners() {
        return initListeners;
    }

    public void setQuickSearchAll(boolean quickSearchAll) {
        Recorder.add("filter container " + getKey() + " quick search all: " + quickSearchAll);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void addAfterSearchClickListener(Consumer<SearchClickEvent> listener) {
        afterSearchClickListeners.add(listener);
    }

    public List<Consumer<SearchClickEvent>> getAfterSearchClickListeners() {
        return afterSearchClickListeners;
    }
}
