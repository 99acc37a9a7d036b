// Host stand-in: FieldProp, a field of an entity from the metadata files.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    public FieldProp(String name, String alias, String displayName, Class<?> propertyType, Object defaultValue) {
        super(name, alias, displayName, propertyType, defaultValue);
    }
}
