// Host stand-in: BaseDataCommonService, what kind of base data an entity is, from host settings:
// "newmodel" (entities on the new control model), "treetype" (tree entities) and "syncdata"
// (entities whose masters push changes into personalised copies), each a list of entity numbers,
// empty by default; the long-number separator comes from the entity's parent field.
package kd.bos.bd.service;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;

public class BaseDataCommonService extends AbstractBaseDataService {

    public static boolean isNewModel(String entity) {
        return Host.listed("newmodel", entity);
    }

    public static boolean isTreeType(String entity) {
        return Host.listed("treetype", entity);
    }

    public static boolean isSyncData(String entity) {
        return Host.listed("syncdata", entity);
    }

    public static String getLongNumberDLM(String entity) {
        IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entity).getProperty("parent");
        return p instanceof ParentBasedataProp ? ((ParentBasedataProp) p).getLongNumberDLM() : ".";
    }

    /** The bit indexes of the new model are not kept here. */
    public void generateBaseDataBitIndexAndSourceId(DynamicObject[] dataEntities, String entity) {
    }
}
