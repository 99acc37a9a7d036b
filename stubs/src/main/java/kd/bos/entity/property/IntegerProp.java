// Host stand-in: IntegerProp, a field holding a Integer value.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name, String alias, String displayName, Object defaultValue) {
        super(name, alias, displayName, Integer.class, defaultValue);
    }
}
