// Host stand-in: PinnedCondition, a condition pinned on a list's filter panel: its caption and the
// values it shows.
package kd.bos.filter;

public class PinnedCondition {
    private final String caption;
    private final String value;

    public PinnedCondition(String caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    @Override
    public String toString() {
        return caption + ": " + value;
    }
}
