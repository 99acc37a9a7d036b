// Host stand-in: BeforeFilterF7SelectEvent, a field of a list's filter panel is about to open its
// lookup list (of its referenced entity); plug-ins may narrow it with filters and custom parameters.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = qfilters;
    }

    private String refEntityId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
