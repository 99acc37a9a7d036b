// Host stand-in: BillList, the grid of a list: its entity, selected rows, data source and the
// set-filter listeners told before it queries its rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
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

    private final EntryState entryState = new EntryState();

    /** Clears the selected rows (before the list reloads). */
    public void setClearSelection(boolean clearSelection) {
        if (clearSelection) {
            clearSelection();
        }
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The list's data source: its entity's route; no archive. */
    public ListModel getListModel() {
        return new ListModel(null, Meta.type(getEntityId()).getDBRouteKey());
    }

    /** What the grid keeps between loads. */
    public static class EntryState {
        private boolean keepPageData;

        public boolean isKeepPageData() {
            return keepPageData;
        }

        public void setKeepPageData(boolean keepPageData) {
            this.keepPageData = keepPageData;
        }
    }

    /** The list's data source: archive and route keys. */
    public static class ListModel {
        private final String achiveKey;
        private final String routeKey;

        public ListModel(String achiveKey, String routeKey) {
            this.achiveKey = achiveKey;
            this.routeKey = routeKey;
        }

        public String getAchiveKey() {
            return achiveKey;
        }

        public String getRouteKey() {
            return routeKey;
        }
    }
}
