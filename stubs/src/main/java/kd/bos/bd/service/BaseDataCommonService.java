// Host stand-in: BaseDataCommonService, what kind of base data an entity is: a tree (setting
// "treeentities") or on the new control model (setting "newmodelentities"), entity numbers listed;
// entities whose master id is another entity's (setting "othermasterid"); whose masters push changes into personalised copies (setting
// "syncdata"); the long-number delimiter
// (setting "longnumberdlm", default "!"); an org's bit indexes are rows of ENTITY_u (org,
// bitindex) in the store, and a row's own index is its bitindex field; a common search of base data
// keeps the rows that pass its filters and that one of the orgs may use.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Host;
import host.Query;
import host.Store;
import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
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

    /** The store entity that holds which bit indexes each org uses. */
    public static String useRelEntity(String entity) {
        return entity + "_u";
    }

    /** The bitindex of each stored row, by id; rows without one are left out. */
    public Map<Long, Integer> getBaseDataId2BitIndexMap(List<Long> dataIds, String entity) {
        Map<Long, Integer> map = new HashMap<>();
        for (DynamicObject row : Query.find(entity, new QFilter[] {new QFilter("id", "in", dataIds)})) {
            if (row.get("bitindex") != null) {
                map.put(row.getLong("id"), row.getInt("bitindex"));
            }
        }
        return map;
    }

    /** Gives each org the bit indexes it does not use yet. */
    public void saveOrUpdateRelBit(Map<Long, List<Integer>> rel, String entity) {
        String relEntity = useRelEntity(entity);
        rel.forEach((orgId, indexes) -> {
            for (Integer index : indexes) {
                QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("bitindex", "=", index)};
                if (Query.find(relEntity, filters).isEmpty()) {
                    DynamicObject row = Store.newObject(relEntity);
                    row.set("org", orgId);
                    row.set("bitindex", index);
                    Store.put(relEntity, row);
                }
            }
        });
    }

    /** Takes the bit indexes from each org. */
    public void deleteBitFromOrgUseRel(String entity, Map<Long, List<Integer>> rel) {
        String relEntity = useRelEntity(entity);
        rel.forEach((orgId, indexes) -> {
            QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("bitindex", "in", new ArrayList<>(indexes))};
            Query.find(relEntity, filters).forEach(row -> Store.remove(relEntity, row.getPkValue()));
        });
    }

    /** One control log entry an org: the operation and the bit indexes it touched. */
    public void writOpLog(Map<Long, List<Integer>> rel, String entity, String opKey, String appNumber) {
        List<BaseDataCtrlLog> logs = new ArrayList<>();
        rel.forEach((orgId, indexes) -> {
            BaseDataCtrlLog log = new BaseDataCtrlLog(appNumber, entity, opKey, orgId, opKey + " bit indexes " + indexes);
            log.setOpKey(opKey);
            logs.add(log);
        });
        BDCtrlLogServiceHelper.saveLogBatch(logs);
    }

    public static boolean isSyncData(String entity) {
        return Host.listed("syncdata", entity);
    }

    /** The bit indexes of the new model are not kept here. */
    public void generateBaseDataBitIndexAndSourceId(DynamicObject[] dataEntities, String entity) {
    }
}
