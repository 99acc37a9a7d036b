// Host stand-in: SearchEnterEvent (skeleton; members are added as the project's files need them).
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public SearchEnterEvent(Object source) {
        super(source);
    }
}
