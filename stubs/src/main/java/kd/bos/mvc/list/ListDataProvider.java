// Host stand-in: ListDataProvider, gives a list the rows of a page and its row count: from the query
// builder the list hands it, or else the store's rows of the list's entity that pass its filters, in
// its order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Serves a list page. With a query builder set, its query is run in full and sliced to start and
 * limit. Otherwise the ids that pass qFilters are read from the store in orderByExpr order and
 * loaded one by one, and their count goes into queryResult for getRealCount.
 */
public class ListDataProvider {
    private QueryBuilder queryBuilder;
    private String entityName;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final QueryResult queryResult = new QueryResult();

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** The rows from start, at most limit of them (all for a negative limit). */
    public DynamicObjectCollection getData(int start, int limit) {
        if (queryBuilder != null) {
            DynamicObjectCollection rows = QueryServiceHelper.query(queryBuilder.getEntityName(), queryBuilder.getSelectFields(),
                    queryBuilder.getFilters());
            int to = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
            DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            page.addAll(rows.subList(Math.min(start, to), to));
            return page;
        }
        List<Map<String, Object>> ids = Query.select(entityName, "id", qFilters.toArray(new QFilter[0]), orderByExpr, -1, false);
        DynamicObjectCollection rows = new DynamicObjectCollection(Meta.type(entityName), null);
        for (int i = start; i < ids.size() && (limit < 0 || i < start + limit); i++) {
            DynamicObject row = Store.get(entityName, ids.get(i).get("id"));
            if (row != null) {
                rows.add(row);
            }
        }
        queryResult.setDataCount(ids.size());
        return rows;
    }

    public int getRealCount() {
        return queryBuilder != null ? CountQuery.getCount(queryBuilder) : queryResult.getDataCount();
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
