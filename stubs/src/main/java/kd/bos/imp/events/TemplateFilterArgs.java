// Host stand-in: TemplateFilterArgs, the entity (and layout) whose import templates are asked for.
package kd.bos.imp.events;

import java.util.EventObject;

public class TemplateFilterArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public TemplateFilterArgs(Object source) {
        super(source);
    }

    public TemplateFilterArgs(String entity, String layout) {
        super(entity);
    }
}
