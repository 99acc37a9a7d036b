// Host stand-in: SearchEnterEvent, Enter pressed in a search box: the text typed, or the search field
// groups (each a map of "fieldName" to field names and "value" to the values), null when cleared.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String text;
    private List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source) {
        super(source);
    }

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public SearchEnterEvent(Object source, String text, List<Map<String, Object>> searchFields) {
        super(source);
        this.text = text;
        this.searchFields = searchFields;
    }

    public String getText() {
        return text;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
