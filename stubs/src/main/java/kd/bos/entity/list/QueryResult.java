// Host stand-in: QueryResult, what a list's data provider found: the rows of the page and the count.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private int dataCount;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public void setCollection(DynamicObjectCollection collection) {
    }
}
