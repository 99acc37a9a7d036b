// Host stand-in: ControlFilters, the values a list's filter panel holds, by field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }

    /** The values of the field; empty when it holds none. */
    public List<Object> getFilter(String fieldName) {
        List<Object> values = filters.get(fieldName);
        return values == null ? new ArrayList<>() : values;
    }
}
