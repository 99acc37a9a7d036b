// Host stand-in: BusinessDataReader, loads the references of rows; the store's rows resolve their
// references when read, so nothing is left to load.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {

    public static void loadRefence(DynamicObject[] dataEntities, DynamicObjectType type) {
    }
}
