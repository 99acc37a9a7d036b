// Host stand-in: ListColumn, a column of a list: key, field and caption; it may offer a column filter.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Plain field holder for a list column; setListFieldKey ignores its argument, setHyperlink also
 * records each call, and toString shows the field key.
 */
public class ListColumn implements IListColumn {
    private String key;
    private String fieldName;
    private LocaleString caption;
    private boolean hyperlink;
    private String fieldKey;
    private boolean columnFilter = true;

    public ListColumn() {
    }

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
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setListFieldKey(String listFieldKey) {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
        host.Recorder.add("column " + key + " hyperlink " + hyperlink);
    }

    @Override
    public String toString() {
        return fieldKey + (columnFilter ? "" : " (no filter)");
    }
}
