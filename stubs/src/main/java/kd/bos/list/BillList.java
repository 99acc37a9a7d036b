// Host stand-in: BillList, the grid of a list: its entity, selected rows and the set-filter
// listeners told before it queries its rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.Recorder;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;

public class BillList extends Control {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private String entityId;

    private IListView list() {
        return (IListView) view;
    }

    public String getEntityId() {
        return entityId != null ? entityId : list().getBillFormId();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public void clearSelection() {
        list().getSelectedRows().clear();
    }

    public void refresh() {
        list().refresh();
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    /** Shows the rows of another entity in the grid. */
    public void setBillFormId(String billFormId) {
        this.entityId = billFormId;
        Recorder.add("list " + getKey() + " shows " + billFormId);
    }
}
