// Host stand-in: ComboItem, one item offered by a combo control: value, caption, image and visibility.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private String imageKey;
    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this.imageKey = imageKey;
        this.caption = caption;
        this.value = value;
        this.itemVisible = itemVisible;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return value + ":" + (caption == null ? null : caption.getLocaleValue()) + (itemVisible ? "" : "(hidden)");
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }
}
