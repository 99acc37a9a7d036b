// Host stand-in: the runner's control events on the current form: text entered in a search box (searchEnter {"key", "text", "fields"}; no fields clears it), entry-grid
// rows selected (selectRows {"key", "rows"}) and a task clicked in the task bar (taskClick
// {"taskId"}); and "entry KEY", which prints the rows of an entry of the current form.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.mvc.form.FormView;

public final class Events {
    static {
        Forms.addEvent("searchEnter", Events::searchEnter);
        Forms.addEvent("selectRows", Events::selectRows);
        Forms.addEvent("taskClick", (v, j) -> Jobs.click(j.getString("taskId")));
        Main.register("entry", Events::entry);
    }

    private Events() {
    }

    private static void searchEnter(FormView view, JSONObject json) {
        Search search = view.getControl(json.getString("key") == null ? "searchap" : json.getString("key"));
        String text = json.getString("text");
        JSONArray fields = json.getJSONArray("fields");
        List<Map<String, Object>> searchFields = null;
        if (fields != null && text != null && !text.isEmpty()) {
            Map<String, Object> group = new LinkedHashMap<>();
            List<String> names = new ArrayList<>();
            fields.forEach(f -> names.add(f.toString()));
            group.put("fieldName", names);
            group.put("value", new ArrayList<>(Collections.singletonList(text)));
            searchFields = new ArrayList<>(Collections.singletonList(group));
        }
        SearchEnterEvent e = new SearchEnterEvent(search, text, searchFields);
        for (SearchEnterListener l : new ArrayList<>(search.getEnterListeners())) {
            l.search(e);
        }
    }

    private static void selectRows(FormView view, JSONObject json) {
        EntryGrid grid = view.getControl(json.getString("key"));
        JSONArray rows = json.getJSONArray("rows");
        int[] selected = new int[rows == null ? 0 : rows.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = rows.getIntValue(i);
        }
        grid.selectRows(selected);
    }

    private static String entry(String key) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (DynamicObject row : Forms.current().getModel().getEntryEntity(key.trim())) {
            sb.append(sb.length() == 0 ? "" : "\n").append(i++).append(": ").append(Main.show(row));
        }
        return sb.length() == 0 ? "(no rows)" : sb.toString();
    }
}
