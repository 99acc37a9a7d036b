// Host stand-in: BDCtrlLogHelper, the source that the control logs of this request name.
package kd.bos.bd.log.helper;

import kd.bos.bd.log.enums.BDCtrlOperateSource;

public class BDCtrlLogHelper {
    private static BDCtrlOperateSource source;

    public static void setLogSourceType(BDCtrlOperateSource sourceType) {
        source = sourceType;
    }
}
