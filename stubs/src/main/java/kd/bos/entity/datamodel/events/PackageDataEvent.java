// Host stand-in: PackageDataEvent (skeleton; members are added as the project's files need them).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public PackageDataEvent(Object source) {
        super(source);
    }
}
