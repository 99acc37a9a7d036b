// Host stand-in: DecimalProp, a field holding a BigDecimal value.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name, String alias, String displayName, Object defaultValue) {
        super(name, alias, displayName, java.math.BigDecimal.class, defaultValue);
    }
}
