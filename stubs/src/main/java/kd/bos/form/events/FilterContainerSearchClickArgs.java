// Host stand-in: FilterContainerSearchClickArgs, a search in a list's filter panel: the fast filter
// values entered (each a map of "FieldName" and "Value" lists), the fast filters built from them and
// the main orgs chosen.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private SearchClickEvent searchClickEvent;
    private List<QFilter> fastQFilters = new ArrayList<>();
    private List<Long> selectMainOrgIds = new ArrayList<>();
    private List<Map<String, List<Object>>> fastFilterValues = new ArrayList<>();

    public FilterContainerSearchClickArgs(Object source, List<Map<String, List<Object>>> fastFilterValues) {
        super(source);
        this.fastFilterValues = fastFilterValues;
    }

    public FilterContainerSearchClickArgs(SearchClickEvent event, List<Long> selectMainOrgIds) {
        super(event.getSource());
        this.searchClickEvent = event;
        this.selectMainOrgIds = selectMainOrgIds;
    }

    public List<Map<String, List<Object>>> getFastFilterValues() {
        return fastFilterValues;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
