// Host stand-in: TextProp, a field holding a String value.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name, String alias, String displayName, Object defaultValue) {
        super(name, alias, displayName, String.class, defaultValue);
    }
}
