// Host stand-in: BaseDataCommonService, what kind of base data an entity is: a tree (setting
// "treeentities") or on the new control model (setting "newmodelentities"), entity numbers listed;
// the long-number delimiter (setting "longnumberdlm", default "!"); entities whose master id is
// another entity's row (setting "othermasterid"); a common search of base data keeps the rows that
// pass its filters and that one of the orgs may use.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataCommonService extends AbstractBaseDataService {

    public static boolean isTreeType(String entity) {
        return Host.listed("treeentities", entity);
    }

    public static boolean isNewModel(String entity) {
        return Host.listed("newmodelentities", entity);
    }

    public static String getLongNumberDLM(String entity) {
        return Host.get("longnumberdlm", "!");
    }

    public static boolean isOtherMasterIdType(String entity) {
        return Host.listed("othermasterid", entity);
    }

    public static boolean isPropertyExists(DynamicObject obj, String property) {
        return property != null && obj.getDynamicObjectType().getProperty(property) != null;
    }

    /** The search filters joined with AND, and the rows one of the orgs may use. */
    public QFilter getBaseDataFuzzQueryFilter(String entity, List<QFilter> filters, Set<Long> orgIds) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entity, new ArrayList<>(orgIds), false);
        QFilter all = null;
        for (QFilter f : filters) {
            all = all == null ? QFilter.fromSerializedString(f.toSerializedString()) : all.and(f);
        }
        return all == null ? filter : all.and(filter);
    }
}
