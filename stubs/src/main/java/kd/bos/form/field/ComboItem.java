// Host stand-in: ComboItem, one item a combo control offers: value and caption.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private String value;
    private LocaleString caption;

    public ComboItem() {
    }

    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return value + " " + (caption == null ? "" : caption.getLocaleValue());
    }
}
