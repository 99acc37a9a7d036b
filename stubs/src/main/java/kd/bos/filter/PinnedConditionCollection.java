// Host stand-in: PinnedConditionCollection, the conditions pinned on a list's filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class PinnedConditionCollection extends ArrayList<PinnedCondition> {
    private static final long serialVersionUID = 1L;

    public PinnedConditionCollection(List<PinnedCondition> conditions) {
        super(conditions);
    }
}
