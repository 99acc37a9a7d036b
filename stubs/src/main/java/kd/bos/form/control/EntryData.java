// Host stand-in: EntryData, the rows an entry grid shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntryData {
    private final DynamicObjectCollection rows;

    public EntryData(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObject[] getDataEntitys() {
        return rows.toArray(new DynamicObject[0]);
    }
}
