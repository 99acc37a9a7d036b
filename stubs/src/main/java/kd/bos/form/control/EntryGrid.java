// Host stand-in: EntryGrid, the grid of an entry of the form's model (the entry named by its key):
// its rows, the rows selected in it, column properties set (recorded) and bind listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Recorder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The rows the user selected. */
    public void selectRows(int[] rows) {
        selectRows = rows.clone();
        Recorder.add("selected " + getKey() + " rows " + java.util.Arrays.toString(rows));
    }

    public void setColumnProperty(String column, String property, Object value) {
        Recorder.add("column " + getKey() + "." + column + " " + property + " = " + Recorder.show(value));
    }
}
