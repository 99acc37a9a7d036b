// Host stand-in: EntryGrid, the grid of an entry of the form's model: its rows, the rows the user
// selected (the runner's "event selectRows"; deleted rows leave them), column properties set on it
// (recorded), hyperlink listeners, bind listeners, and the package-data listeners that format its
// cells when the view redraws it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Recorder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    private DynamicObjectCollection rows() {
        return view.getModel().getEntryEntity(getKey());
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return bindListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The user clicked rows of the grid; they become its selection. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        Recorder.add("grid " + getKey() + " selected " + java.util.Arrays.toString(selectRows));
    }

    /**
     * A row of the entry was deleted: it leaves the selection and the rows below it move up; when no
     * row is left selected, the focus goes to the row now in its place (or the last row).
     */
    public void rowDeleted(int row) {
        int[] left = java.util.Arrays.stream(selectRows).filter(r -> r != row).map(r -> r > row ? r - 1 : r).toArray();
        int size = rows().size();
        selectRows = left.length > 0 || size == 0 || selectRows.length == 0 ? left : new int[] {Math.min(row, size - 1)};
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    public EntryData getEntryData() {
        return new EntryData(rows().toArray(new DynamicObject[0]));
    }

    public void setColumnProperty(String column, String property, Object value) {
        Recorder.add("column " + getKey() + "." + column + " " + property + " = " + Recorder.show(value instanceof Tips ? value.toString() : value));
    }

    /** The grid is drawn: each cell of each row goes to the package-data listeners; cells they format are recorded. */
    public void packageRows() {
        if (packageDataListeners.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
                PackageDataEvent e = new PackageDataEvent(view.getControl(p.getName()), rows.get(i), i);
                packageDataListeners.forEach(l -> l.packageData(e));
                if (e.isFormatted()) {
                    Recorder.add("cell " + getKey() + "[" + i + "]." + p.getName() + " shows " + Recorder.show(e.getFormatValue()));
                }
            }
        }
    }
}
