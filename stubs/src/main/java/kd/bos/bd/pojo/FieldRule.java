// Host stand-in: FieldRule, the share and update rule of one field of a base-data entity: its id,
// field number, display name, entity and the two flags.
package kd.bos.bd.pojo;

public class FieldRule {
    private Object id;
    private final String number;
    private final String showName;
    private final String entity;
    private final boolean share;
    private final boolean modify;

    public FieldRule(String number, String showName, String entity, boolean share, boolean modify) {
        this.number = number;
        this.showName = showName;
        this.entity = entity;
        this.share = share;
        this.modify = modify;
    }

    /** A stored rule, with the id of the row it was read from. */
    public FieldRule(Object id, String number, String showName, String entity, boolean share, boolean modify) {
        this(number, showName, entity, share, modify);
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getShowName() {
        return showName;
    }

    public boolean isShare() {
        return share;
    }

    public boolean isModify() {
        return modify;
    }
}
