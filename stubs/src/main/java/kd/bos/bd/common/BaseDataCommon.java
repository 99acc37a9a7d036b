// Host stand-in: BaseDataCommon, base-data system parameters from host settings:
// "param.changestrategybatchsize" (default 5000) and "param.optermination" (stop an operation over
// its batch size instead of running it as a job; default false).
package kd.bos.bd.common;

import host.Host;

public class BaseDataCommon {

    public static int getChangeStrategyBatchSize() {
        return (int) Host.getLong("param.changestrategybatchsize", 5000L);
    }

    public static boolean isOpTerminationOverLimit() {
        return Host.flag("param.optermination", false);
    }
}
