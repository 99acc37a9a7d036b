// Host stand-in: InitImportDataEventArgs, an import batch about to start: its source rows, the import
// option, and the cancel messages a plug-in gives rows by their index.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> sourceDataList;
    private final Map<String, Object> option;
    private final Map<Integer, List<String>> cancelMessages = new TreeMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList, Map<String, Object> option) {
        super(source);
        this.sourceDataList = sourceDataList;
        this.option = option;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    /** Cancels the row at this index with a message. */
    public void addCancelMessage(int rowIndex, int entryIndex, int subEntryIndex, String message) {
        cancelMessages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
    }

    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
