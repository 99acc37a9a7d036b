// Host stand-in: IListColumn, a column of a list.
package kd.bos.list;

public interface IListColumn {
    void setHyperlink(boolean hyperlink);
    String getKey();
    String getFieldKey();
}
