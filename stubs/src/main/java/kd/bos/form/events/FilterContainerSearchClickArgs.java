// Host stand-in: FilterContainerSearchClickArgs, a search in a list's filter panel: the fast filter
// values entered (each a map of "FieldName" and "Value" lists, taken from the search's
// "fastfilter" values), the common filter values (field to values), the fast filters built from them
// and the main orgs chosen.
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
    private Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(SearchClickEvent event, List<Long> selectMainOrgIds) {
        super(event.getSource());
        this.searchClickEvent = event;
        this.selectMainOrgIds = selectMainOrgIds;
    }

    public List<Map<String, List<Object>>> getFastFilterValues() {
        return searchClickEvent.getFilterValues().get("fastfilter");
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

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public void setCurrentCommonFilter(Map<String, List<Object>> currentCommonFilter) {
        this.currentCommonFilter = currentCommonFilter;
    }
}
