// Host stand-in: runner events on a form's controls: tree node double clicks, files uploaded through
// a toolbar, a filter condition entered in a filter grid, entry grids binding their rows, a search in
// a list's filter container.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

final class FormEvents {
    private FormEvents() {
    }

    static void register() {
        Forms.addEvent("treeNodeDoubleClick", (v, j) -> ((TreeView) v.getControl(j.getString("key"))).treeNodeDoubleClick(j.getString("nodeId")));
        Forms.addEvent("upload", FormEvents::upload);
        Forms.addEvent("filterGrid", FormEvents::filterGrid);
        Forms.addEvent("entryGridBindData", FormEvents::entryGridBindData);
        Forms.addEvent("filterContainerSearchClick", FormEvents::filterContainerSearchClick);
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

    /** {"fastFilterValues": [{"FieldName": [...], "Value": [...]}]}: the plug-ins are told, then the list reads its rows. */
    @SuppressWarnings("unchecked")
    private static void filterContainerSearchClick(FormView view, JSONObject json) {
        Object values = Json.plain(json.getJSONArray("fastFilterValues") == null ? new JSONArray() : json.getJSONArray("fastFilterValues"));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(view.getControl("filtercontainerap"),
                (List<Map<String, List<Object>>>) values);
        view.getPlugins().stream().filter(p -> p instanceof IListPlugin).forEach(p -> ((IListPlugin) p).filterContainerSearchClick(args));
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
    }
}
