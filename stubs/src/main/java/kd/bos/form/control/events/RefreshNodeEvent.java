// Host stand-in: RefreshNodeEvent, a tree node is expanded; a plug-in hands back its child nodes.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private List<?> childNodes;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public List<?> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<?> childNodes) {
        this.childNodes = childNodes;
    }
}
