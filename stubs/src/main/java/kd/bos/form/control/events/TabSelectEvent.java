// Host stand-in: TabSelectEvent (skeleton; members are added as the project's files need them).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public TabSelectEvent(Object source) {
        super(source);
    }
}
