// Host stand-in: ListDataProvider, gives a list its rows and its row count from the query builder the
// list hands it.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private QueryBuilder queryBuilder;

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** The rows from start, at most limit of them (all for a negative limit). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = QueryServiceHelper.query(queryBuilder.getEntityName(), queryBuilder.getSelectFields(),
                queryBuilder.getFilters());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        page.addAll(rows.subList(Math.min(start, to), to));
        return page;
    }

    public int getRealCount() {
        return CountQuery.getCount(queryBuilder);
    }
}
