// Host stand-in: DataEntityCacheManager, the entity cache of a type; the host caches no rows, so
// removing them changes nothing.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByDt() {
    }
}
