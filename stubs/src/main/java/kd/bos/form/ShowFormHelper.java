// Host stand-in: ShowFormHelper, builds the show parameters of lists.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A list of the entity's rows; a lookup list opens in the lookup form, modal. */
    public static ListShowParameter createShowListForm(String entity, boolean isLookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setLookUp(isLookUp);
        if (isLookUp) {
            p.setFormId("bos_listf7");
            p.getOpenStyle().setShowType(ShowType.Modal);
        }
        return p;
    }
}
