// Host stand-in: DynamicSimpleProperty, a property holding a plain value of one Java type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private final Class<?> propertyType;

    public DynamicSimpleProperty(String name, String alias, String displayName, Class<?> propertyType, Object defaultValue) {
        super(name, alias, displayName, defaultValue);
        this.propertyType = propertyType;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }
}
