// Host stand-in: ListColumn, a column of a list showing a field, which may offer a column filter.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private String fieldKey;
    private boolean columnFilter = true;

    public ListColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    @Override
    public String toString() {
        return fieldKey + (columnFilter ? "" : " (no filter)");
    }
}
