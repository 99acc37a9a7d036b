// Host stand-in: WithDistinctable, asks a query for distinct rows.
package kd.bos.orm.query;

public final class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable();

    private WithDistinctable() {
    }

    public static WithDistinctable get() {
        return DISTINCT;
    }
}
