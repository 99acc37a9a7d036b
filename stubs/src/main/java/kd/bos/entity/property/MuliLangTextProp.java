// Host stand-in: MuliLangTextProp, a field holding a String value.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp(String name, String alias, String displayName, Object defaultValue) {
        super(name, alias, displayName, defaultValue);
    }
}
