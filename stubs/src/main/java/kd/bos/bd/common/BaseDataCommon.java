// Host stand-in: BaseDataCommon, base-data system parameters from host settings: the largest
// management transfer run at once ("param.drmbatchsize", default 100000) and whether a larger one
// is refused ("param.opterminationoverlimit", default false).
package kd.bos.bd.common;

import host.Host;

public class BaseDataCommon {

    public static int getDrmBatchSize() {
        return (int) Host.getLong("param.drmbatchsize", 100000L);
    }

    public static boolean isOpTerminationOverLimit() {
        return Host.flag("param.opterminationoverlimit", false);
    }
}
