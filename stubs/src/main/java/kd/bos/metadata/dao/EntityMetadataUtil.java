// Host stand-in: EntityMetadataUtil, the field lists of the form designer: an entity's fields from
// the metadata files as {"Id", "Name", "Items"} with each field {"Id", "Name", "Type"} (a reference
// field also "IsBaseData": true; an entry "Type": "Entity" with its own "Items").
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class EntityMetadataUtil {

    /** The entity's fields and entries; "seq" fields only when asked. */
    public static Map<String, Object> getListFields(String entityId, boolean isNeedSeq) {
        MainEntityType type = Meta.type(entityId);
        return node(entityId, type.getDisplayName().getLocaleValue(), null, items(type, isNeedSeq));
    }

    /** The designer's own items, as the field list of a new control. */
    public static Map<String, Object> getFieldlist(List<Map<String, Object>> items) {
        return node("", "", null, new ArrayList<Object>(items));
    }

    private static List<Object> items(DynamicObjectType type, boolean isNeedSeq) {
        List<Object> items = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || !isNeedSeq && "seq".equals(name)) {
                continue;
            }
            String caption = p.getDisplayName().getLocaleValue();
            if (p instanceof DynamicCollectionProperty) {
                items.add(node(name, caption, "Entity",
                        items(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), isNeedSeq)));
                continue;
            }
            Map<String, Object> field = node(name, caption, p.getClass().getSimpleName().replaceAll("Prop$", "Field"), null);
            if (p instanceof DynamicComplexProperty) {
                field.put("IsBaseData", true);
            }
            items.add(field);
        }
        return items;
    }

    private static Map<String, Object> node(String id, String name, String type, List<Object> items) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("Id", id);
        node.put("Name", name);
        if (type != null) {
            node.put("Type", type);
        }
        if (items != null) {
            node.put("Items", items);
        }
        return node;
    }
}
