// Host stand-in: TemplateFilterArgs (skeleton; members are added as the project's files need them).
package kd.bos.imp.events;

import java.util.EventObject;

public class TemplateFilterArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public TemplateFilterArgs(Object source) {
        super(source);
    }
}
