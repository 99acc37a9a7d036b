// Host stand-in: UploadEvent (skeleton; members are added as the project's files need them).
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public UploadEvent(Object source) {
        super(source);
    }
}
