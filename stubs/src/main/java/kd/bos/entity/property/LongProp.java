// Host stand-in: LongProp, a field holding a Long value.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp(String name, String alias, String displayName, Object defaultValue) {
        super(name, alias, displayName, Long.class, defaultValue);
    }
}
