// Host stand-in: DynamicComplexProperty, a property holding a row of another entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private final String complexTypeName;

    public DynamicComplexProperty(String name, String alias, String displayName, String complexTypeName) {
        super(name, alias, displayName, null);
        this.complexTypeName = complexTypeName;
    }

    /** Name of the entity whose rows this property refers to. */
    public String getComplexTypeName() {
        return complexTypeName;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
