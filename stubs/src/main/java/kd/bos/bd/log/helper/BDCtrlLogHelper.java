// Host stand-in: BDCtrlLogHelper, where the base-data control logs of this request come from; the
// host keeps no control logs, so the source is only held.
package kd.bos.bd.log.helper;

import kd.bos.bd.log.enums.BDCtrlOperateSource;

public class BDCtrlLogHelper {
    private static BDCtrlOperateSource source;

    public static void setLogSourceType(BDCtrlOperateSource sourceType) {
        source = sourceType;
    }
}
