// Host stand-in: QFilterHint, how a like filter matches.
package kd.bos.orm.query;

public enum QFilterHint {
    CONTAINS
}
