// Host stand-in: BooleanProp, a field holding a Boolean value.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name, String alias, String displayName, Object defaultValue) {
        super(name, alias, displayName, Boolean.class, defaultValue);
    }
}
