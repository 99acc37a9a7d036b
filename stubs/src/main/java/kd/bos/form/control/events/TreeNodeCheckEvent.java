// Host stand-in: TreeNodeCheckEvent (skeleton; members are added as the project's files need them).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public TreeNodeCheckEvent(Object source) {
        super(source);
    }
}
