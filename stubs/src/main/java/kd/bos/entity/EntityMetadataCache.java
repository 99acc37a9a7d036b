// Host stand-in: EntityMetadataCache, entity types and operations answered from the metadata files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }

    public static MainEntityType getDataEntityTypeById(String entityId) {
        return Meta.type(entityId);
    }

    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        return new ArrayList<>(Meta.operations(entityName).values());
    }

    public static Map<String, Object> getDataEntityOperate(String entityName, String opKey) {
        Map<String, Object> op = Meta.operations(entityName).get(opKey);
        return op == null ? new HashMap<>() : op;
    }
}
