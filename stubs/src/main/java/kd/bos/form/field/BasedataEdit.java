// Host stand-in: BasedataEdit, the control of a base-data field, whose lookup list listeners may
// narrow; a fuzzy search in it keeps its search filter.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter searchFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    /** The filter the field's lookup list always applies, in place of those set before; recorded. */
    public void setQFilter(QFilter filter) {
        host.Recorder.add("F7 " + getKey() + " filter " + filter);
        this.qFilters = new ArrayList<>(java.util.Collections.singletonList(filter));
    }

    /** The filters the field's lookup list always applies. */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(QFilter searchFilter) {
        this.searchFilter = searchFilter;
    }
}
