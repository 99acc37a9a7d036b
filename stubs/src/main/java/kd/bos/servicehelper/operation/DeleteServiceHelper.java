// Host stand-in: DeleteServiceHelper, removes rows from the host's store without running operations.
package kd.bos.servicehelper.operation;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(IDataEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.remove(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Query.find(entityName, filters)) {
            count += Store.remove(entityName, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
