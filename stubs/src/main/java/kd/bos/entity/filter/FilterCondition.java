// Host stand-in: FilterCondition, the rows of a filter a user entered: each row a map of
// "fieldName", "compareType" and "value".
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {
    private List<Map<String, Object>> filterRow = new ArrayList<>();

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }
}
