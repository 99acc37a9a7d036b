// Host stand-in: BasedataEdit, the control of a base-data field, whose lookup list listeners may
// narrow; a fuzzy search in it keeps its search filter.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    /** The filter the field's lookup list always applies; recorded. */
    public void setQFilter(kd.bos.orm.query.QFilter filter) {
        host.Recorder.add("F7 " + getKey() + " filter " + filter);
    }

    private kd.bos.orm.query.QFilter searchFilter;

    public kd.bos.orm.query.QFilter getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(kd.bos.orm.query.QFilter searchFilter) {
        this.searchFilter = searchFilter;
    }
}
