// Host stand-in: BeforeFilterF7SelectEvent (skeleton; members are added as the project's files need them).
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }
}
