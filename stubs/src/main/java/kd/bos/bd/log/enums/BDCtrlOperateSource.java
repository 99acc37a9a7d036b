// Host stand-in: BDCtrlOperateSource (skeleton; members are added as the project's files need them).
package kd.bos.bd.log.enums;

public enum BDCtrlOperateSource {
    INTERFACE_OP
}
