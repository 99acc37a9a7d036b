// Host stand-in: ListDataProvider, gives a list the rows of a page: here the store's rows of the
// list's entity that pass its filters, in its order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityName;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final QueryResult queryResult = new QueryResult();

    public DynamicObjectCollection getData(int start, int limit) {
        List<Map<String, Object>> ids = Query.select(entityName, "id", qFilters.toArray(new QFilter[0]), orderByExpr, -1, false);
        DynamicObjectCollection rows = new DynamicObjectCollection(Meta.type(entityName), null);
        for (int i = start; i < ids.size() && i < start + limit; i++) {
            DynamicObject row = Store.get(entityName, ids.get(i).get("id"));
            if (row != null) {
                rows.add(row);
            }
        }
        queryResult.setDataCount(ids.size());
        queryResult.setCollection(rows);
        return rows;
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
