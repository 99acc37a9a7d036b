// Host stand-in: ListCache, what a list keeps in its page cache: the filters of its tree list, and
// under a control's key the filter panel's title.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

/**
 * Stores tree list filters in the page cache as a JSON list of serialized QFilter strings,
 * rebuilding a fresh FilterParameter on each read.
 */
public class ListCache {
    private static final String TREE_FILTER = "treelistfilterparameter";
    private final IPageCache pageCache;
    private final String key;

    public ListCache(IPageCache pageCache) {
        this(pageCache, null);
    }

    public ListCache(IPageCache pageCache, String key) {
        this.pageCache = pageCache;
        this.key = key;
    }

    public void setFilterContainerTitle(LocaleString title) {
        pageCache.put(key + "_filterContainerTitle", SerializationUtils.toJsonString(title));
    }

    public FilterParameter getTreeListFilterParameter() {
        FilterParameter p = new FilterParameter();
        String text = pageCache.get(TREE_FILTER);
        if (text != null) {
            for (Object f : SerializationUtils.fromJsonStringToList(text, String.class)) {
                p.getQFilters().add(QFilter.fromSerializedString(f.toString()));
            }
        }
        return p;
    }

    public void setTreeListFilterParameter(FilterParameter p) {
        List<String> filters = new ArrayList<>();
        p.getQFilters().forEach(f -> filters.add(f.toSerializedString()));
        pageCache.put(TREE_FILTER, SerializationUtils.toJsonString(filters));
    }
}
