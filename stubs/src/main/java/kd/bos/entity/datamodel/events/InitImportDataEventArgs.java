// Host stand-in: InitImportDataEventArgs, an event of importing rows into a form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public InitImportDataEventArgs(Object source) {
        super(source);
    }
}
