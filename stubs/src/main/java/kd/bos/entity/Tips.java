// Host stand-in: Tips, the tip text shown on a control or column: its content and type.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString content;
    private String type;

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type + ":" + (content == null ? null : content.getLocaleValue());
    }
}
