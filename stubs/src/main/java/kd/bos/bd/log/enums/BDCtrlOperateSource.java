// Host stand-in: BDCtrlOperateSource, where a base-data control operation comes from, with its code.
package kd.bos.bd.log.enums;

public enum BDCtrlOperateSource {
    INTERFACE_OP("1");

    private final String value;

    BDCtrlOperateSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
