// Host stand-in: FilterGrid, the grid in which a user enters a filter condition on an entity; a
// value set on it is recorded and becomes what the grid holds.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import host.Recorder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        Recorder.add("filter grid " + getKey() + " entity: " + entityNumber);
    }

    /** A FilterCondition, or a list of its rows. */
    @SuppressWarnings("unchecked")
    public void SetValue(Object value) {
        FilterCondition condition = new FilterCondition();
        if (value instanceof FilterCondition) {
            condition = (FilterCondition) value;
        } else if (value instanceof List) {
            condition.getFilterRow().addAll((List<Map<String, Object>>) value);
        }
        state.condition = condition;
        Recorder.add("filter grid " + getKey() + " = " + SerializationUtils.toJsonString(condition));
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** What the grid holds. */
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }

        /** The user enters a condition. */
        public void setFilterCondition(FilterCondition condition) {
            this.condition = condition;
        }
    }
}
