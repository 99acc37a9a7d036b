// Host stand-in: BDCtrlOperateSource, where a control operation came from.
package kd.bos.bd.log.enums;

public enum BDCtrlOperateSource {
    INTERFACE_OP;

    public String getValue() {
        return name();
    }
}
