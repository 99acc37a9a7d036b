// Host stand-in: BigIntProp, a field holding a Long value.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp(String name, String alias, String displayName, Object defaultValue) {
        super(name, alias, displayName, Long.class, defaultValue);
    }
}
