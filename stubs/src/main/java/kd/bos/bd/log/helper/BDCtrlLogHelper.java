// Host stand-in: BDCtrlLogHelper, where the next base-data control logs come from; the host's logs
// do not keep it.
package kd.bos.bd.log.helper;

import kd.bos.bd.log.enums.BDCtrlOperateSource;

public class BDCtrlLogHelper {

    public static void setLogSourceType(BDCtrlOperateSource source) {
    }
}
