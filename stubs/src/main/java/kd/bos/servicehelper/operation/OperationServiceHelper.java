// Host stand-in: OperationServiceHelper, runs an entity's operation through the host's operation engine.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.OperationRunner;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return OperationRunner.execute(entityNumber, operationKey, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject row = Store.get(entityNumber, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return executeOperate(operationKey, entityNumber, rows.toArray(new DynamicObject[0]), option);
    }
}
