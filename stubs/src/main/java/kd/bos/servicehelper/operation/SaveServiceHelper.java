// Host stand-in: SaveServiceHelper, writes rows into the host's store without running operations.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            Store.put(dataEntities[i].getDataEntityType().getName(), dataEntities[i]);
            pks[i] = dataEntities[i].getPkValue();
        }
        return pks;
    }
}
