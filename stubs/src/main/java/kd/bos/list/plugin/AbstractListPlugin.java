// Host stand-in: AbstractListPlugin, the base of list plug-ins: the list's selected rows; a reload
// queries the list's rows again.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void reload() {
        ((IListView) getView()).refresh();
    }
}
