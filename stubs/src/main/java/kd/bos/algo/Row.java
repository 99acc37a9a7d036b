// Host stand-in: Row, one row of a DataSet, by field name.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Boolean getBoolean(String field);
}
