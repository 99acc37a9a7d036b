// Host stand-in: FormConfig, a form's caption, entity and how its edit form is shown, from the metadata files.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String entityTypeId;
    private final LocaleString caption;
    private final ShowType viewShowType;

    public FormConfig(String entityTypeId, String caption, ShowType viewShowType) {
        this.entityTypeId = entityTypeId;
        this.caption = new LocaleString(caption);
        this.viewShowType = viewShowType;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public ShowType getViewShowType() {
        return viewShowType;
    }
}
