// Host stand-in: IndividualizeAdapter, entry handling of personalised copies; no tree sub-entries
// are known here, and cloned rows are left as they are.
package kd.bos.basedata.service.internal;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class IndividualizeAdapter {

    public static Set<String> getTreeSubEntryProps(IDataEntityType itemType) {
        return new HashSet<>();
    }

    public static void fixClonedRowsPid(Map<Object, Object> oldToNewPks, List<DynamicObject[]> rowPairs,
            List<DynamicObject> newRows, Set<String> treeSubEntryProps, ICollectionProperty entryProp) {
    }

    public static void cloneAddedEntries(ICollectionProperty entryProp, String uniqueKey, DynamicObjectCollection target,
            List<DynamicObject> added, BiFunction<DynamicObject, DynamicObject, Boolean> afterClone) {
    }
}
