// Host stand-in: ListCache, what a list keeps in its page cache under a control's key.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

public class ListCache {
    private final IPageCache pageCache;
    private final String key;

    public ListCache(IPageCache pageCache, String key) {
        this.pageCache = pageCache;
        this.key = key;
    }

    public void setFilterContainerTitle(LocaleString title) {
        pageCache.put(key + "_filterContainerTitle", SerializationUtils.toJsonString(title));
    }
}
