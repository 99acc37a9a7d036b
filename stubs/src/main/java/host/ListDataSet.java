// Host stand-in: a DataSet over rows already read, from the store or from the database.
package host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class ListDataSet implements DataSet {
    private final List<Row> rows = new ArrayList<>();
    private int next;

    public ListDataSet(List<Map<String, Object>> rows) {
        for (Map<String, Object> r : rows) {
            this.rows.add(new MapRow(r));
        }
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
