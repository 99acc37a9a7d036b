// Host stand-in: ValueMapItem, one item of a combo field: value and caption.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final String value;
    private final LocaleString name;
    private final boolean itemVisible;

    /**
     * Drops imageKey, unlike the library class, whose getImageKey returns it.
     */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this(value, name, true);
    }

    public ValueMapItem(String value, LocaleString name, boolean itemVisible) {
        this.value = value;
        this.name = name;
        this.itemVisible = itemVisible;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    public String getImageKey() {
        return "";
    }

    public boolean isItemVisible() {
        return itemVisible;
    }
}
