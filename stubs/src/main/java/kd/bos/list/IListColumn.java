// Host stand-in: IListColumn, a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getFieldKey();
}
