// Host stand-in: the host's import of rows into a form ("event import {"option": {...}, "rows": [...]}"
// on an open form). One batch: initImportData with every source row, then row by row, skipping the
// rows given cancel messages: beforeImportData, the row into the form's model (the stored row when
// its id is known, else a new one; plain values, and references given as {"id"|"number"|"name"},
// each naming its "importprop"), propertyChanged of the fields it changed, afterImportData; each
// row's outcome is recorded.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormPlugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public final class Imports {
    static {
        Forms.addEvent("import", Imports::importRows);
    }

    private Imports() {
    }

    @SuppressWarnings("unchecked")
    static void importRows(FormView view, JSONObject json) {
        Map<String, Object> option = json.getJSONObject("option") == null ? new LinkedHashMap<>()
                : (Map<String, Object>) Json.plain(json.getJSONObject("option"));
        List<Map<String, Object>> rows = new ArrayList<>();
        JSONArray source = json.getJSONArray("rows");
        if (source != null) {
            source.forEach(r -> rows.add((Map<String, Object>) Json.plain(r)));
        }
        rows.forEach(r -> markImportProps(view.getModel().getDataEntityType(), r));
        List<IFormPlugin> plugins = view.getPlugins();
        InitImportDataEventArgs init = new InitImportDataEventArgs(view, rows, option);
        plugins.forEach(p -> p.initImportData(init));
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            List<String> messages = init.getCancelMessages().get(i);
            if (messages != null) {
                Recorder.add("import row " + i + " cancelled: " + String.join(" ", messages));
                continue;
            }
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, row, option);
            plugins.forEach(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                Recorder.add("import row " + i + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
                continue;
            }
            BaseModel model = (BaseModel) view.getModel();
            if (row.get("id") == null || !model.load(row.get("id"))) {
                model.createNewData();
            }
            fill(view, model.getDataEntity(), row);
            ImportDataEventArgs after = new ImportDataEventArgs(view, row);
            plugins.forEach(p -> p.afterImportData(after));
            Recorder.add("import row " + i + ": " + Json.row(model.getDataEntity()));
        }
    }

    /** The row's values on the fields of the form's entity; then propertyChanged of each field they changed. */
    private static void fill(FormView view, DynamicObject data, Map<String, Object> row) {
        List<PropertyChangedArgs> changes = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty p = data.getDynamicObjectType().getProperty(e.getKey());
            if (p == null || "id".equals(p.getName())) {
                continue;
            }
            Object v = e.getValue();
            if (p instanceof DynamicComplexProperty && v instanceof Map) {
                v = reference(((DynamicComplexProperty) p).getComplexTypeName(), (Map<?, ?>) v);
            }
            if (v != null && !(v instanceof Map)) {
                Object old = data.get(p.getName());
                data.set(p.getName(), Json.typed(p, v));
                if (!Objects.equals(Store.key(old), Store.key(data.get(p.getName())))) {
                    changes.add(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(0, data, old, data.get(p.getName()))}));
                }
            }
        }
        changes.forEach(view::propertyChanged);
    }

    /** The id of the referenced row given by its id, number or name; null when none matches. */
    private static Object reference(String entity, Map<?, ?> ref) {
        if (ref.get("id") != null) {
            return ref.get("id");
        }
        for (String key : new String[] {"number", "name"}) {
            if (ref.get(key) != null) {
                List<DynamicObject> found = Query.find(entity, new QFilter[] {new QFilter(key, "=", ref.get(key))});
                return found.isEmpty() ? null : found.get(0).getPkValue();
            }
        }
        return null;
    }

    /** A reference cell names the property it is given by ("importprop"): its id, number or name. */
    @SuppressWarnings("unchecked")
    private static void markImportProps(DynamicObjectType type, Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (type.getProperty(e.getKey()) instanceof DynamicComplexProperty && e.getValue() instanceof Map) {
                Map<String, Object> cell = (Map<String, Object>) e.getValue();
                for (String key : new String[] {"id", "number", "name"}) {
                    if (!cell.containsKey("importprop") && cell.get(key) != null) {
                        cell.put("importprop", key);
                    }
                }
            }
        }
    }
}
