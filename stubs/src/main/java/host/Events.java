// Host stand-in: the runner's control events on the current form: text entered in a search box
// (searchEnter {"key", "text", "fields"}; no fields clears it), entry-grid rows selected (selectRows
// {"key", "rows"}), a task clicked in the task bar (taskClick {"taskId"}), tree node double clicks,
// files uploaded through a toolbar, a filter condition entered in a filter grid, entry grids binding
// their rows, a search in a list's filter container; and "entry KEY", which prints the rows of an
// entry of the current form.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Each handler builds the event object and calls the control's listeners directly in the runner's
 * thread, where the platform receives such control events as requests from its web client.
 */
public final class Events {
    static {
        Forms.addEvent("searchEnter", Events::searchEnter);
        Forms.addEvent("selectRows", Events::selectRows);
        Forms.addEvent("taskClick", (v, j) -> Jobs.click(j.getString("taskId")));
        Forms.addEvent("treeNodeDoubleClick", (v, j) -> ((TreeView) v.getControl(j.getString("key"))).treeNodeDoubleClick(j.getString("nodeId")));
        Forms.addEvent("upload", Events::upload);
        Forms.addEvent("filterGrid", Events::filterGrid);
        Forms.addEvent("entryGridBindData", Events::entryGridBindData);
        Forms.addEvent("filterContainerSearchClick", Events::filterContainerSearchClick);
        Main.register("entry", Events::entry);
    }

    private Events() {
    }

    private static void searchEnter(FormView view, JSONObject json) {
        Search search = view.getControl(Forms.key(json, "searchap"));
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

    /** {"key": toolbar, "callbackKey", and "urls": [...], or a "file" to read, or its "content"}. */
    private static void upload(FormView view, JSONObject json) {
        Toolbar bar = view.getControl(json.getString("key"));
        List<Object> urls = new ArrayList<>();
        if (json.getJSONArray("urls") != null) {
            urls.addAll(json.getJSONArray("urls"));
        } else if (json.getString("file") != null || json.getString("content") != null) {
            String name = json.getString("file") == null ? "upload.txt" : Paths.get(json.getString("file")).getFileName().toString();
            urls.add(TempFileCache.put(name, content(json)));
        }
        Recorder.add("upload " + urls);
        UploadEvent e = new UploadEvent(bar, urls.toArray(), json.getString("callbackKey"));
        for (UploadListener l : new ArrayList<>(bar.getUploadListeners())) {
            l.upload(e);
        }
    }

    private static byte[] content(JSONObject json) {
        if (json.getString("content") != null) {
            return json.getString("content").getBytes(StandardCharsets.UTF_8);
        }
        try {
            return Files.readAllBytes(Paths.get(json.getString("file")));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + json.getString("file"), e);
        }
    }

    /** {"key": filter grid, "filterRow": [{"fieldName", "compareType", "value"}]}: what the user entered. */
    private static void filterGrid(FormView view, JSONObject json) {
        FilterGrid grid = view.getControl(json.getString("key"));
        JSONArray rows = json.getJSONArray("filterRow");
        FilterCondition condition = SerializationUtils.fromJsonString(
                new JSONObject().fluentPut("filterRow", rows == null ? new JSONArray() : rows).toJSONString(), FilterCondition.class);
        grid.getFilterGridState().setFilterCondition(condition);
    }

    /** {"key": entry}: the grid binds its rows; without a key, every entry grid the form defines. */
    private static void entryGridBindData(FormView view, JSONObject json) {
        List<String> keys = new ArrayList<>();
        if (json.getString("key") != null) {
            keys.add(json.getString("key"));
        } else if (view.getDef() != null && view.getDef().getJSONObject("controls") != null) {
            for (Map.Entry<String, Object> c : view.getDef().getJSONObject("controls").entrySet()) {
                if ("EntryGrid".equals(String.valueOf(c.getValue()))) {
                    keys.add(c.getKey());
                }
            }
        }
        for (String key : keys) {
            Control grid = view.getControl(key);
            if (grid instanceof EntryGrid) {
                for (EntryGridBindDataListener l : new ArrayList<>(((EntryGrid) grid).getDataBindListeners())) {
                    l.entryGridBindData(new EntryGridBindDataEvent(grid));
                }
            }
        }
    }

    /**
     * {"fastFilterValues": [{"FieldName": [...], "Value": [...]}]}: the plug-ins are told through the
     * panel's search (its fast filter values), then the list reads its rows.
     */
    @SuppressWarnings("unchecked")
    private static void filterContainerSearchClick(FormView view, JSONObject json) {
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        values.put("customfilter", new ArrayList<>());
        JSONArray fast = json.getJSONArray("fastFilterValues");
        values.put("fastfilter", (List<Map<String, List<Object>>>) Json.plain(fast == null ? new JSONArray() : fast));
        SearchClickEvent search = new SearchClickEvent(view.getControl("filtercontainerap"), values);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(search, new ArrayList<>());
        view.getPlugins().stream().filter(p -> p instanceof IListPlugin).forEach(p -> ((IListPlugin) p).filterContainerSearchClick(args));
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
    }
}
