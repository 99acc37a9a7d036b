// Host stand-in: VarcharProp, a field holding a String value.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
    public VarcharProp(String name, String alias, String displayName, Object defaultValue) {
        super(name, alias, displayName, defaultValue);
    }
}
