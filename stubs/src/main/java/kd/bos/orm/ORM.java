// Host stand-in: ORM, reads and writes entity rows in the host's store.
package kd.bos.orm;

import host.ListDataSet;
import host.Meta;
import host.Query;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

/**
 * Reads and writes rows through the host's store and query. Insert and update both put the row
 * under its entity name, and the algoKey arguments are not read. The five-argument count counts
 * distinct rows of the selected fields, whatever distinct holds.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }

    public IDataEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }

    public Object insert(DynamicObject obj) {
        Store.put(obj.getDataEntityType().getName(), obj);
        return obj.getPkValue();
    }

    public void update(DynamicObject obj) {
        Store.put(obj.getDataEntityType().getName(), obj);
    }

    public DynamicObject getById(String entityName, Object id) {
        return Store.get(entityName, id);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !Query.find(entityName, filters).isEmpty();
    }

    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        return query(entityName, "*", filters);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.collection(entityName, Query.select(entityName, selectFields, filters, null, -1, false), selectFields);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Query.find(entityName, filters).size();
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, WithDistinctable distinct) {
        return Query.select(entityName, selectFields, filters, null, -1, true).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return new ListDataSet(Query.select(entityName, selectFields, filters, orderBys, top, false));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top, WithDistinctable distinct) {
        return new ListDataSet(Query.select(entityName, selectFields, filters, orderBys, top, distinct != null));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }
}
