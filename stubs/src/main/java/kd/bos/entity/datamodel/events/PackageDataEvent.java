// Host stand-in: PackageDataEvent, one cell of a grid being drawn: its column control (the source),
// its row's data and row index, and the value a listener formats it to.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private DynamicObject rowData;
    private int rowIndex;
    private Object formatValue;
    private boolean formatted;

    public PackageDataEvent(Object source) {
        super(source);
    }

    public PackageDataEvent(Object source, DynamicObject rowData, int rowIndex) {
        super(source);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
        this.formatted = true;
    }

    public boolean isFormatted() {
        return formatted;
    }
}
