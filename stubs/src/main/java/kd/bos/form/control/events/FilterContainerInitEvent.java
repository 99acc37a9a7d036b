// Host stand-in: FilterContainerInitEvent, the columns of a list's filter panel as it is set up:
// common, scheme and fast filter columns, which plug-ins may change or remove; the common columns
// shown (all of them here) and the kind of search that set it up again (none at the first set-up).
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    private FilterContainerSearchType filterContainerSearchType;

    /** The field names of the common columns shown. */
    public List<String> getShowCommonFilterColumns() {
        List<String> names = new ArrayList<>();
        commonFilterColumns.forEach(c -> names.add(c.getFieldName()));
        return names;
    }

    public FilterContainerSearchType getFilterContainerSearchType() {
        return filterContainerSearchType;
    }

    public void setFilterContainerSearchType(FilterContainerSearchType filterContainerSearchType) {
        this.filterContainerSearchType = filterContainerSearchType;
    }
}
