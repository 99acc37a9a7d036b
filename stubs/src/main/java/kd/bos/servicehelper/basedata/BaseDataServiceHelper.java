// Host stand-in: BaseDataServiceHelper, base-data use range: the rows an org may use are those it
// created.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The entity's rows the org may use, whatever their audit status. */
    public static QFilter getBaseDataFilterNoAudit(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
