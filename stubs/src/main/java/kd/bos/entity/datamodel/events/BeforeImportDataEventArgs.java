// Host stand-in: BeforeImportDataEventArgs, an event of importing rows into a form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeImportDataEventArgs(Object source) {
        super(source);
    }
}
