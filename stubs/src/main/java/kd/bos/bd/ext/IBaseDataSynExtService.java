// Host stand-in: IBaseDataSynExtService, an extension point of the sync of masters into
// personalised copies.
package kd.bos.bd.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataSynExtService {

    void beforeSaveIndividualizeData(DynamicObject[] masters, List<DynamicObject> copies);

    boolean entrySynExt(String entity, String entryName, DynamicObject master, DynamicObject copy);
}
