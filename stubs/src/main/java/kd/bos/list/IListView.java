// Host stand-in: IListView, an open list of an entity's rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void refresh();

    /** The values of the list's filter panel; null before its first search. */
    ControlFilters getControlFilters();
}
