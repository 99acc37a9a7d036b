// Host stand-in: TimeProp, a field holding a Integer value.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    public TimeProp(String name, String alias, String displayName, Object defaultValue) {
        super(name, alias, displayName, Integer.class, defaultValue);
    }
}
