// Host stand-in: FilterContainerSearchClickArgs, a search a user started in a list's filter
// container, with the fast filter values entered: each a map of "FieldName" and "Value" lists.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, List<Object>>> fastFilterValues;

    public FilterContainerSearchClickArgs(Object source, List<Map<String, List<Object>>> fastFilterValues) {
        super(source);
        this.fastFilterValues = fastFilterValues;
    }

    public List<Map<String, List<Object>>> getFastFilterValues() {
        return fastFilterValues;
    }
}
