// Host stand-in: FilterContainerInitArgs, a list's filter panel is set up: its columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        super(event.getSource());
        this.filterContainerInitEvent = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    /** The column of the field among the common, scheme and fast columns, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        List<FilterColumn> all = new ArrayList<>(filterContainerInitEvent.getCommonFilterColumns());
        all.addAll(filterContainerInitEvent.getSchemeFilterColumns());
        all.addAll(filterContainerInitEvent.getFastFilterColumns());
        return all.stream().filter(c -> fieldName.equals(c.getFieldName())).findFirst().orElse(null);
    }
}
