// Host stand-in: BDCtrlLogHelper, the source the control logs of this request are marked with.
package kd.bos.bd.log.helper;

import kd.bos.bd.log.enums.BDCtrlOperateSource;

public class BDCtrlLogHelper {
    private static BDCtrlOperateSource logSourceType;

    public static void setLogSourceType(BDCtrlOperateSource source) {
        logSourceType = source;
    }

    public static BDCtrlOperateSource getLogSourceType() {
        return logSourceType;
    }
}
