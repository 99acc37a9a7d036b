// Host stand-in: BDCtrlLogHelper, keeps where the next base-data control logs come from.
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
