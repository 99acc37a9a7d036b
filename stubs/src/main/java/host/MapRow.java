// Host stand-in: a Row over a map of field name to value (names compared without case).
package host;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.algo.Row;

public class MapRow implements Row {
    private final Map<String, Object> values;

    public MapRow(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public Object get(String field) {
        if (values.containsKey(field)) {
            return values.get(field);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }

    @Override
    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    @Override
    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return Filters.bool(v);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
