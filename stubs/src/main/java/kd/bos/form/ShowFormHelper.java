// Host stand-in: ShowFormHelper, makes the show parameter of an entity's lookup list (bos_listf7,
// shown modal); the selection mode and list style are the page's, which the host does not draw.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(entity, isMultiSelect);
    }
}
