// Host stand-in: BaseDataCustomControllerEvent (skeleton; members are added as the project's files need them).
package kd.bos.form.field.events;

import java.util.EventObject;

public class BaseDataCustomControllerEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BaseDataCustomControllerEvent(Object source) {
        super(source);
    }
}
