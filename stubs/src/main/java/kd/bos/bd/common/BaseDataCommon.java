// Host stand-in: BaseDataCommon of kd.bos.bd.common, base-data system parameters from the host
// settings "strongcontrol" (entities under strong control),
// "param.assignbatchsize" and "param.cancelassignbatchsize" (records times orgs per batch, 5000 by
// default) and "param.opterminationoverlimit" (stop an operation over the limit, false by default) and "param.drmbatchsize"
// (the largest management transfer run at once, default 100000);
// "param.checkdelorg" (a delete must name the operating org, false by default); an operation's name
// comes from the entity's metadata; "param.changestrategybatchsize" (default 5000);
// "param.individualizebatchsize" (default 5000).
package kd.bos.bd.common;

import host.Host;

public class BaseDataCommon {

    public static boolean isStrongControlMode(String entity) {
        return Host.listed("strongcontrol", entity);
    }

    public static int getAssignBatchSize(boolean newModel) {
        return (int) Host.getLong("param.assignbatchsize", 5000L);
    }

    public static int getCancelAssignBatchSize() {
        return (int) Host.getLong("param.cancelassignbatchsize", 5000L);
    }

    public static boolean isOpTerminationOverLimit() {
        return Host.flag("param.opterminationoverlimit", false);
    }

    public static int getDrmBatchSize() {
        return (int) Host.getLong("param.drmbatchsize", 100000L);
    }

    public static boolean isCheckDelOpOrg() {
        return Host.flag("param.checkdelorg", false);
    }

    /** The name the entity's metadata gives the operation, else its key. */
    public static String getOpName(String entity, String opKey) {
        return kd.bos.basedata.common.BaseDataCommon.getOpName(entity, opKey);
    }

    public static int getChangeStrategyBatchSize() {
        return (int) Host.getLong("param.changestrategybatchsize", 5000L);
    }

    public static int getIndividualizeBatchSize() {
        return (int) Host.getLong("param.individualizebatchsize", 5000L);
    }
}
