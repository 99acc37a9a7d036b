// Host stand-in: ComboProp, a field whose value is one of a list of items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> items;

    public ComboProp(String name, String alias, String displayName, Object defaultValue, List<ValueMapItem> items) {
        super(name, alias, displayName, String.class, defaultValue);
        this.items = items;
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }

    /** The caption of the item with this value, or null. */
    public String getItemByName(String value) {
        for (ValueMapItem item : items) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return null;
    }
}
