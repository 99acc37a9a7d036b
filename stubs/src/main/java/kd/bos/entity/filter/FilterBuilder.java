// Host stand-in: FilterBuilder, builds a filter condition against an entity; a row naming a field
// the entity does not have is a business error.
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        for (Map<String, Object> row : condition.getFilterRow()) {
            String field = String.valueOf(row.get("fieldName"));
            String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
            if (entityType.getProperty(head) == null) {
                throw new KDBizException("“" + entityType.getName() + "” has no field “" + field + "”.");
            }
        }
    }
}
