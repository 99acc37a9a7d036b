// Host stand-in: ListCache, what a list keeps in its page cache: the filters of its tree list.
package kd.bos.list;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

public class ListCache {
    private static final String TREE_FILTER = "treelistfilterparameter";
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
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
        java.util.List<String> filters = new java.util.ArrayList<>();
        p.getQFilters().forEach(f -> filters.add(f.toSerializedString()));
        pageCache.put(TREE_FILTER, SerializationUtils.toJsonString(filters));
    }
}
