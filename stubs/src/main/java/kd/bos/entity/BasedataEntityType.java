// Host stand-in: BasedataEntityType, the main entity of a base-data form.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataEntityType extends BillEntityType {
    public BasedataEntityType(String name, String alias, String dbRouteKey, String displayName, String appId) {
        super(name, alias, dbRouteKey, displayName, appId);
    }

    /** The fields of the main entity by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicProperty) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
