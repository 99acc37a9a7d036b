// Host stand-in: EntryGrid, the grid of an entry of the form's model: its rows, and the rows the user
// selected.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The rows the user selected. */
    public void setSelectRows(int[] rows) {
        selectRows = rows;
    }

    /** The grid's rows: the model's rows of the entry this grid shows. */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(getKey()));
    }
}
