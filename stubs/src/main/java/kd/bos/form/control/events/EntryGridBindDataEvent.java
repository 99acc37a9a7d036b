// Host stand-in: EntryGridBindDataEvent, an entry grid binds its rows from a start row.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private int startIndex;

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }

    public EntryGridBindDataEvent(Object source, int startIndex) {
        super(source);
        this.startIndex = startIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
