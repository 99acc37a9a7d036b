// Host stand-in: InitImportDataEventArgs, an event of importing rows into a form: all the source
// rows of the import.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Map<String, Object>> sourceDataList = new ArrayList<>();

    public InitImportDataEventArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public void setSourceDataList(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }
}
