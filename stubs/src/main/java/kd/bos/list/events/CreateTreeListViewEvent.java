// Host stand-in: CreateTreeListViewEvent, a list is about to make the tree beside it.
package kd.bos.list.events;

import java.util.EventObject;

public class CreateTreeListViewEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }
}
