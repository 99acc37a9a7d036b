// Host stand-in: CloneUtils, deep copies of rows (with their entries); with clearPrimaryKeyValue the
// copies and their entry rows lose their ids.
package kd.bos.dataentity.entity;

import host.Store;
import kd.bos.dataentity.metadata.IDataEntityType;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored in this stub, so every stored value is copied. In the platform's
     * CloneUtils, setting it to true limits the copy to properties bound to the database.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject copy = Store.copy((DynamicObject) dataEntity, false);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        return clone(dataEntity);
    }

    private static void clearIds(DynamicObject row) {
        Store.storage(row).values().remove("id");
        for (Object v : Store.storage(row).values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(CloneUtils::clearIds);
            }
        }
    }
}
