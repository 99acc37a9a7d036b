// Host stand-in: BaseDataServiceHelper, base-data facts: the master id field of an entity is the one
// its control strategy config (bd_bddefctrlstrtgy) names, else its "masterid" field, else "id".
package kd.bos.servicehelper.basedata;

import host.Meta;
import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static String getMasterIdPropName(String entity) {
        for (DynamicObject config : Query.find("bd_bddefctrlstrtgy", new QFilter[] {new QFilter("basedataid", "=", entity)})) {
            String name = config.getString("masteridpropname");
            if (name != null && !name.trim().isEmpty()) {
                return name;
            }
        }
        return Meta.type(entity).getProperty("masterid") != null ? "masterid" : "id";
    }
}
