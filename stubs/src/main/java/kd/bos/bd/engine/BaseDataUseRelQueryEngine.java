// Host stand-in: BaseDataUseRelQueryEngine, the bit indexes an org uses: rows of ENTITY_u (org,
// bitindex) in the store, in index order.
package kd.bos.bd.engine;

import java.util.ArrayList;
import java.util.List;

import host.Query;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataUseRelQueryEngine {

    public static List<Integer> getUseBaseDataIndexByOrgId(Long orgId, String entity) {
        List<Integer> indexes = new ArrayList<>();
        for (DynamicObject row : Query.find(BaseDataCommonService.useRelEntity(entity), new QFilter[] {new QFilter("org", "=", orgId)})) {
            indexes.add(row.getInt("bitindex"));
        }
        indexes.sort(null);
        return indexes;
    }
}
