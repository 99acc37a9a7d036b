// Host stand-in: MetadataServiceHelper, entity types answered from the metadata files.
package kd.bos.servicehelper;

import host.Meta;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
