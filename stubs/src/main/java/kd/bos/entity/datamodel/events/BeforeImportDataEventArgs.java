// Host stand-in: BeforeImportDataEventArgs, an event of importing rows into a form: the source row
// about to be imported; a plug-in may cancel it with a message.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> sourceData = new LinkedHashMap<>();
    private boolean cancel;
    private String cancelMessage;

    public BeforeImportDataEventArgs(Object source) {
        super(source);
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public void setSourceData(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
