// Host stand-in: BaseDataCheckRefrence, finds the store rows of other entities (or of the entity
// itself, beside its own parent field) whose reference fields point at the given rows; the ignore
// set leaves entities out, a non-empty check set looks only at the entities it names.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ParentBasedataProp;

public class BaseDataCheckRefrence {
    private final Set<String> ignoreRefEntityIds = new HashSet<>();
    private final Set<String> checkRefEntityIds = new HashSet<>();

    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    public Set<String> getCheckRefEntityIds() {
        return checkRefEntityIds;
    }

    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] dataIds) {
        Map<Object, BaseDataCheckRefrenceResult> results = new HashMap<>();
        Set<Object> ids = new HashSet<>();
        for (Object id : dataIds) {
            ids.add(Store.key(id));
        }
        for (String entity : new ArrayList<>(Store.entities())) {
            if (ignoreRefEntityIds.contains(entity) || !checkRefEntityIds.isEmpty() && !checkRefEntityIds.contains(entity)) {
                continue;
            }
            for (DynamicObject row : Store.rows(entity)) {
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    if (!(p instanceof BasedataProp) || p instanceof ParentBasedataProp
                            || !type.getName().equals(((BasedataProp) p).getBaseEntityId())) {
                        continue;
                    }
                    Object ref = Store.key(Store.storage(row).values().get(p.getName()));
                    if (ref != null && ids.contains(ref) && !results.containsKey(ref)) {
                        results.put(ref, new BaseDataCheckRefrenceResult(entity + "." + p.getName()));
                    }
                }
            }
        }
        return results;
    }
}
