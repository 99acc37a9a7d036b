// Host stand-in: SearchEnterEvent, text entered in a search box: the search field groups (each a
// map of "fieldName" to field names and "value" to the values), null when cleared.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source) {
        super(source);
    }

    public SearchEnterEvent(Object source, List<Map<String, Object>> searchFields) {
        super(source);
        this.searchFields = searchFields;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
