// Host stand-in: QueryBuilder, what a list queries: its entity, fields and filters.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private String entityName;
    private String selectFields = "id";
    private QFilter[] filters = new QFilter[0];

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    /**
     * Ignores the flag, unlike the library class, which stores it.
     */
    public void setExceedMaxCount(boolean exceedMaxCount) {
    }
}
