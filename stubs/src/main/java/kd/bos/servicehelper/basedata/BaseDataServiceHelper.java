// Host stand-in: BaseDataServiceHelper, base-data control services: an entity's control view is the
// ctrlview of its bd_bddefctrlstrtgy row in the store; handling new base data keeps no use ranges
// here and does nothing; the rows an org may use are those it created.
package kd.bos.servicehelper.basedata;

import java.util.List;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;


public class BaseDataServiceHelper {

    public static DynamicObject getCtrlview(String entity) {
        List<DynamicObject> rows = Query.find("bd_bddefctrlstrtgy", new QFilter[] {new QFilter("basedataid", "=", entity)});
        return rows.isEmpty() ? null : rows.get(0).getDynamicObject("ctrlview");
    }

    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }

    /** The entity's rows the org may use, whatever their audit status. */
    public static QFilter getBaseDataFilterNoAudit(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
