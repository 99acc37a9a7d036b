// Host stand-in: the host's form engine. Opens forms with the plug-ins their metadata names and runs
// the platform's open sequence on them, and carries out the runner's form commands: values set,
// clicks, toolbar items, operations, confirmations, closed callbacks and other events.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormPlugin;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Shown forms, confirmations and client callbacks do not go to a web client as they do on the
 * platform: they wait in these static collections until a runner command ("form", "confirm",
 * "closed", the "clientCallBack" event) acts on them, and everything stays until reset.
 */
public final class Forms {
    /** Opens views of a kind of form (lists); returns null for a form it does not open. */
    public interface Opener {
        FormView open(FormShowParameter p, JSONObject def, FormView parent);
    }

    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final List<Object[]> SHOWN = new ArrayList<>();
    private static final Map<String, Object[]> CONFIRMS = new LinkedHashMap<>();
    private static final List<Object[]> CLIENT_CALLBACKS = new ArrayList<>();
    private static final Map<String, BiConsumer<FormView, JSONObject>> EVENTS = new LinkedHashMap<>();
    private static final List<Opener> OPENERS = new ArrayList<>();
    private static FormView current;
    private static int pages;

    static {
        Main.register("form", Forms::form);
        Main.register("set", Forms::set);
        Main.register("click", a -> after(() -> click(current(), a.trim())));
        Main.register("item", a -> after(() -> item(current(), a.trim())));
        Main.register("do", a -> after(() -> doOperation(current(), a.trim())));
        Main.register("confirm", Forms::confirm);
        Main.register("closed", Forms::closed);
        Main.register("event", Forms::event);
        Main.register("op", Forms::op);
        EVENTS.put("beforeF7Select", Forms::beforeF7Select);
        EVENTS.put("clientCallBack", (v, j) -> fireClientCallBacks(j.getString("name")));
        EVENTS.put("close", (v, j) -> v.close());
        EVENTS.put("tabSelect", Forms::tabSelect);
        EVENTS.put("progress", Forms::progress);
        EVENTS.put("pageCache", (v, j) -> j.forEach((k, x) -> v.getPageCache().put(k, x == null ? null : x.toString())));
        try {
            Class.forName("host.Lists");
            Class.forName("host.Events");
            Class.forName("host.Imports");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Forms() {
    }

    static void reset() {
        VIEWS.clear();
        SHOWN.clear();
        CONFIRMS.clear();
        CLIENT_CALLBACKS.clear();
        current = null;
        pages = 0;
    }

    /** Adds a kind of view (the list engine adds lists). */
    public static void addOpener(Opener opener) {
        OPENERS.add(0, opener);
    }

    /** Adds an event the runner's "event NAME {json}" fires on the current view. */
    public static void addEvent(String name, BiConsumer<FormView, JSONObject> handler) {
        EVENTS.put(name, handler);
    }

    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** The form the runner acts on: the last opened, or the form below it once it has closed. */
    public static FormView current() {
        if (current == null) {
            throw new IllegalStateException("no form is open");
        }
        while (current.isClosed() && current.getParentView() instanceof FormView) {
            current = (FormView) current.getParentView();
        }
        return current;
    }

    // ---------------------------------------------------------------- opening

    /** The show parameter of the right class for a form, from the runner's JSON parameters. */
    public static FormShowParameter parameter(String formId, JSONObject json) {
        JSONObject def = Meta.def(formId);
        FormShowParameter p;
        if (def != null && "list".equals(def.getString("kind")) || json.containsKey("billFormId")) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(json.containsKey("billFormId") ? json.getString("billFormId") : def.getString("billFormId"));
            lp.setLookUp(json.getBooleanValue("lookUp"));
            if (json.containsKey("useOrgId")) {
                lp.setUseOrgId(json.getLongValue("useOrgId"));
            }
            JSONArray orgs = json.getJSONArray("useOrgIds");
            if (orgs != null) {
                orgs.forEach(o -> lp.getUseOrgIds().add(Long.valueOf(o.toString())));
            }
            JSONArray custPlugins = json.getJSONArray("custPlugins");
            if (custPlugins != null) {
                custPlugins.forEach(c -> lp.addCustPlugin(c.toString()));
            }
            p = lp;
        } else {
            MainEntityType type = Meta.type(formId);
            BillShowParameter bp = type instanceof BasedataEntityType && !(type instanceof OpenType) ? new BaseShowParameter()
                    : type instanceof BillEntityType && !(type instanceof OpenType) ? new BillShowParameter() : null;
            if (bp instanceof BaseShowParameter && json.containsKey("useOrgId")) {
                ((BaseShowParameter) bp).setUseOrgId(json.getLongValue("useOrgId"));
            }
            if (bp != null && json.containsKey("pkId")) {
                bp.setPkId(Store.key(json.get("pkId")));
                bp.setStatus(OperationStatus.EDIT);
            }
            p = bp == null ? new FormShowParameter() : bp;
        }
        p.setFormId(formId);
        p.setAppId(json.getString("appId") != null ? json.getString("appId") : def == null ? null : def.getString("appId"));
        if (json.containsKey("status")) {
            p.setStatus(OperationStatus.valueOf(json.getString("status")));
        }
        if (json.containsKey("parentPageId")) {
            p.setParentPageId(json.getString("parentPageId"));
        }
        if (json.containsKey("showType")) {
            p.getOpenStyle().setShowType(ShowType.valueOf(json.getString("showType")));
        }
        JSONObject params = json.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> p.setCustomParam(k, Json.plain(v)));
        }
        return p;
    }

    private static String form(String args) {
        String[] kv = Main.head(args);
        JSONObject json = Main.json(kv[1]);
        FormShowParameter p = null;
        FormView parent = json.containsKey("parentPageId") ? VIEWS.get(json.getString("parentPageId")) : null;
        if (kv[1].isEmpty()) {
            for (int i = SHOWN.size() - 1; i >= 0 && p == null; i--) {
                FormShowParameter shown = (FormShowParameter) SHOWN.get(i)[1];
                if (kv[0].equals(shown.getFormId()) && VIEWS.get(shown.getPageId()) == null) {
                    p = shown;
                    parent = (FormView) SHOWN.get(i)[0];
                }
            }
        }
        if (p == null) {
            p = parameter(kv[0], json);
        }
        FormView view = open(p, parent);
        List<String> lines = Recorder.take();
        lines.add(0, view == null ? "form " + kv[0] + " not opened" : "opened " + kv[0] + " as " + view.getPageId());
        return String.join("\n", lines);
    }

    /** Opens a form: plug-ins from metadata, then the platform's open sequence. */
    public static FormView open(FormShowParameter p, FormView parent) {
        pageId(p);
        if (parent != null && p.getParentPageId() == null) {
            p.setParentPageId(parent.getPageId());
        }
        if (parent == null && p.getParentPageId() != null) {
            parent = VIEWS.get(p.getParentPageId());
        }
        JSONObject def = Meta.def(p.getFormId());
        FormView view = null;
        for (Opener o : OPENERS) {
            view = o.open(p, def, parent);
            if (view != null) {
                break;
            }
        }
        if (view == null) {
            view = p instanceof ListShowParameter ? null : openForm(p, def, parent);
            if (view == null) {
                return null;
            }
        }
        VIEWS.put(view.getPageId(), view);
        current = view;
        return view;
    }

    private static FormView openForm(FormShowParameter p, JSONObject def, FormView parent) {
        FormView view = new FormView(p, def, p.getFormId(), new BillModel(Meta.type(p.getFormId())), parent);
        addPlugins(view, Meta.names(def, "plugins"));
        if (!start(view)) {
            return null;
        }
        BillModel model = (BillModel) view.getModel();
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (pk != null && model.load(pk)) {
            view.getPlugins().forEach(x -> x.afterLoadData(new EventObject(view)));
        } else {
            model.createNewData();
            // a new row from a tree list takes the focused node's row into the field named
            Object treeParent = p.getCustomParam("tree_parent_id");
            if (treeParent instanceof Map) {
                Map<?, ?> node = (Map<?, ?>) treeParent;
                IDataEntityProperty prop = model.getDataEntityType().getProperty(String.valueOf(node.get("key")));
                DynamicObject row = prop instanceof BasedataProp && node.get("value") != null
                        ? Store.get(((BasedataProp) prop).getBaseEntityId(), node.get("value")) : null;
                if (row != null) {
                    model.getDataEntity().set(prop.getName(), row);
                }
            }
            view.getPlugins().forEach(x -> x.afterCreateNewData(new EventObject(view)));
        }
        view.getPlugins().forEach(x -> x.beforeBindData(new EventObject(view)));
        view.getPlugins().forEach(x -> x.afterBindData(new EventObject(view)));
        return view;
    }

    /** Makes the plug-ins and hands them the view. */
    public static void addPlugins(FormView view, List<String> classNames) {
        for (String name : classNames) {
            try {
                IFormPlugin plugin = (IFormPlugin) Plugins.create(name);
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name + " not found", e);
            }
        }
    }

    /** initialize, registerListener and preOpenForm; false when a plug-in refused the opening. */
    public static boolean start(FormView view) {
        VIEWS.put(view.getPageId(), view);
        view.getPlugins().forEach(IFormPlugin::initialize);
        view.getPlugins().forEach(x -> x.registerListener(new EventObject(view)));
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(view, view.getFormShowParameter());
        view.getPlugins().forEach(x -> x.preOpenForm(e));
        if (e.isCancel()) {
            VIEWS.remove(view.getPageId());
            Recorder.add("open cancelled" + (e.getCancelMessage() == null ? "" : ": " + e.getCancelMessage()));
            return false;
        }
        return true;
    }

    public static void shown(FormView opener, FormShowParameter p) {
        pageId(p);
        p.setParentPageId(opener.getPageId());
        SHOWN.add(new Object[] {opener, p});
    }

    public static void confirmShown(FormView view, ConfirmCallBackListener listener) {
        if (listener != null) {
            CONFIRMS.put(listener.getCallBackId(), new Object[] {view, listener});
        }
    }

    public static void clientCallBack(FormView view, String name) {
        CLIENT_CALLBACKS.add(new Object[] {view, name});
    }

    /** Fires the client callbacks asked for (with this name, or all), each once. */
    public static void fireClientCallBacks(String name) {
        List<Object[]> due = new ArrayList<>();
        CLIENT_CALLBACKS.removeIf(c -> (name == null || name.equals(c[1])) && due.add(c));
        for (Object[] c : due) {
            FormView v = (FormView) c[0];
            v.getPlugins().forEach(p -> p.clientCallBack(new ClientCallBackEvent(v, (String) c[1])));
        }
    }

    // ---------------------------------------------------------------- commands

    /** Runs an action and returns the lines it recorded. */
    static String after(Runnable action) {
        action.run();
        return String.join("\n", Recorder.take());
    }

    private static String set(String args) {
        String[] kv = Main.head(args);
        String field = kv[0];
        int row = -1;
        if (field.endsWith("]") && field.contains("[")) {
            row = Integer.parseInt(field.substring(field.indexOf('[') + 1, field.length() - 1));
            field = field.substring(0, field.indexOf('['));
        }
        Object value = literal(kv[1]);
        String key = field;
        int r = row;
        return after(() -> current().getModel().setValue(key, value, r));
    }

    /** A value written in a command: JSON (numbers become Long), or else the text itself. */
    private static Object literal(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return Json.plain(JSON.parse(text));
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** beforeClick, then click and the operation the metadata binds the control to, unless cancelled. */
    private static void click(FormView view, String key) {
        Control c = view.getControl(key);
        BeforeClickEvent e = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.beforeClick(e);
        }
        if (e.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(new EventObject(c));
        }
        JSONObject spec = Controls.spec(view, key);
        if (spec != null && spec.getString("op") != null && !spec.getString("op").isEmpty()) {
            doOperation(view, spec.getString("op"));
        }
    }

    /** A toolbar item: its listeners are those of the toolbar the metadata names, or of every control; on a list, also its plug-ins. */
    private static void item(FormView view, String key) {
        JSONObject spec = Controls.spec(view, key);
        String opKey = spec == null ? null : spec.getString("op");
        String bar = spec == null ? null : spec.getString("toolbar");
        List<ItemClickListener> listeners = new ArrayList<>();
        Control source = bar == null ? view.getControl(key) : view.getControl(bar);
        if (bar != null) {
            listeners.addAll(source.getItemClickListeners());
        } else {
            for (Object k : view.getDef() == null || view.getDef().getJSONObject("controls") == null ? new JSONObject().keySet()
                    : view.getDef().getJSONObject("controls").keySet()) {
                view.getControl(k.toString()).getItemClickListeners().stream().filter(l -> !listeners.contains(l)).forEach(listeners::add);
            }
        }
        if (view instanceof IListView) {
            view.getPlugins().stream().filter(p -> p instanceof ItemClickListener && !listeners.contains(p))
                    .forEach(p -> listeners.add((ItemClickListener) p));
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, key, opKey);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        listeners.forEach(l -> l.itemClick(new ItemClickEvent(source, key, opKey)));
        if (opKey != null && !opKey.isEmpty()) {
            doOperation(view, opKey);
        }
    }

    /**
     * beforeDoOperation, the operation (an entity operation runs on the form's row or the selected
     * rows the plug-ins leave; a list's new or modify opens the edit form), afterDoOperation; a
     * save-and-new saves through the entity's save operation, then starts a new row. A form
     * opened from a list that writes its row marks the list's page cache "listdatachanged".
     */
    public static OperationResult doOperation(FormView view, String opKey) {
        String entity = view.getEntityId();
        JSONObject opDef = Meta.operations(entity).get(opKey);
        String type = opDef == null ? opKey : opDef.getString("type");
        String name = opDef == null ? opKey : opDef.getString("name");
        FormOperate op = "save".equals(type) || "saveandnew".equals(type) ? new Save(opKey, type, name)
                : "submit".equals(type) ? new Submit(opKey, type, name) : new FormOperate(opKey, type, name);
        ListSelectedRowCollection selected = selection(view);
        op.setListSelectedData(selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        view.getPlugins().forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Recorder.add("operation " + opKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return null;
        }
        OperationResult result = null;
        if (!(view instanceof IListView) && ("new".equals(type) || "copy".equals(type))) {
            newData(view, "copy".equals(type));
            Recorder.add("operation " + opKey);
        } else if (Lists.showBill(view, type)) {
            // the list opened its edit form
        } else if (opDef != null) {
            if (!op.getOption().getVariables().isEmpty()) {
                Recorder.add("option " + opKey + " " + op.getOption());
            }
            String run = "saveandnew".equals(type) ? typed(entity, "save") : opKey;
            result = selected != null
                    ? OperationServiceHelper.executeOperate(run, entity, before.getListSelectedData().getPrimaryKeyValues(), op.getOption())
                    : OperationServiceHelper.executeOperate(run, entity, new DynamicObject[] {view.getModel().getDataEntity()},
                            op.getOption());
            Recorder.add("operation " + opKey + ": " + result);
            if (result.isSuccess() && selected == null && view.getParentView() instanceof IListView) {
                view.getParentView().getPageCache().put("listdatachanged", "1");
            }
        } else if ("close".equals(type)) {
            view.close();
        } else {
            Recorder.add("operation " + opKey);
        }
        OperationResult r = result;
        view.getPlugins().forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, opKey, r)));
        if ("saveandnew".equals(type) && result != null && result.isSuccess() && !view.isClosed()) {
            newData(view, false);
        }
        return result;
    }

    /** The key of the entity's operation of this type (its save operation saves for save-and-new). */
    private static String typed(String entity, String type) {
        return Meta.operations(entity).entrySet().stream().filter(o -> type.equals(o.getValue().getString("type")))
                .map(Map.Entry::getKey).findFirst().orElse(type);
    }

    /** The selected rows of a list view; null for other views. */
    private static ListSelectedRowCollection selection(FormView view) {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : null;
    }

    private static String confirm(String args) {
        String[] kv = Main.head(args);
        Object[] c = CONFIRMS.remove(kv[0]);
        if (c == null) {
            return "no confirmation " + kv[0];
        }
        ConfirmCallBackListener l = (ConfirmCallBackListener) c[1];
        current = (FormView) c[0];
        MessageBoxResult result = MessageBoxResult.valueOf(kv[1].isEmpty() ? "Yes" : kv[1]);
        return after(() -> l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(c[0], kv[0], result)));
    }

    private static String closed(String args) {
        String[] kv = Main.head(args);
        for (int i = SHOWN.size() - 1; i >= 0; i--) {
            FormShowParameter p = (FormShowParameter) SHOWN.get(i)[1];
            CloseCallBack cb = p.getCloseCallBack();
            if (cb != null && kv[0].equals(cb.getActionId())) {
                SHOWN.remove(i);
                Object data = returnData(p, kv[1]);
                return after(() -> ((ICloseCallBack) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(cb.getPlugin(), kv[0], data)));
            }
        }
        return "no shown form with callback " + kv[0];
    }

    /**
     * What a closed form returns: a JSON object or value (without one, what a job's progress form
     * holds); an array for a form whose metadata says "returnType": "array"; for a list, [ids] become
     * its selected rows.
     */
    private static Object returnData(FormShowParameter p, String text) {
        if (text.isEmpty()) {
            return Jobs.returned(p.getPageId());
        }
        Object data = literal(text);
        JSONObject def = Meta.def(p.getFormId());
        if (data instanceof List && def != null && "array".equals(def.getString("returnType"))) {
            return ((List<?>) data).toArray();
        }
        if (data instanceof List && p instanceof ListShowParameter) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object id : (List<?>) data) {
                if (id instanceof Map) {
                    Map<?, ?> r = (Map<?, ?>) id;
                    rows.add(new ListSelectedRow(r.get("id"), java.util.Objects.toString(r.get("number"), null), java.util.Objects.toString(r.get("name"), null)));
                    continue;
                }
                rows.add(Lists.selectedRow(((ListShowParameter) p).getBillFormId(), id));
            }
            return rows;
        }
        return data;
    }

    private static String event(String args) {
        String[] kv = Main.head(args);
        BiConsumer<FormView, JSONObject> handler = EVENTS.get(kv[0]);
        if (handler == null) {
            return "unknown event " + kv[0];
        }
        JSONObject json = Main.json(kv[1]);
        return after(() -> handler.accept(current(), json));
    }

    /** {"key": field}: the field's lookup list listeners, with the list parameter they narrow. */
    private static void beforeF7Select(FormView view, JSONObject json) {
        BasedataEdit edit = view.getControl(json.getString("key"));
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setLookUp(true);
        lp.getListFilterParameter().getQFilters().addAll(edit.getQFilters());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, json.getIntValue("row"), lp);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        Recorder.add(e.isCancel() ? "F7 " + edit.getKey() + " cancelled"
                : "F7 " + edit.getKey() + " filters " + e.getCustomQFilters() + " list filters " + lp.getListFilterParameter().getQFilters()
                + " params " + Recorder.show(lp.getCustomParams()));
    }

    /** "ENTITY OPKEY ID... {options}": the operation on stored rows, with option variables given as JSON. */
    private static String op(String args) {
        String a = args.trim();
        OperateOption option = OperateOption.create();
        if (a.indexOf('{') > 0) {
            Main.json(a.substring(a.indexOf('{'))).forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
            a = a.substring(0, a.indexOf('{')).trim();
        }
        String[] w = a.split("\\s+");
        OperationResult result = OperationServiceHelper.executeOperate(w[1], w[0], Arrays.copyOfRange(w, 2, w.length), option);
        List<String> lines = Recorder.take();
        lines.add(result.toString());
        return String.join("\n", lines);
    }

    // ---------------------------------------------------------------- control events of forms

    static {
        EVENTS.put("treeNodeClick", (v, j) -> ((kd.bos.form.control.TreeView) v.getControl(key(j, "treeview")))
                .treeNodeClick(j.getString("parentId"), j.getString("nodeId")));
        EVENTS.put("treeNodeExpand", (v, j) -> ((kd.bos.form.control.TreeView) v.getControl(key(j, "treeview")))
                .queryTreeNodeChildren(j.getString("parentId"), j.getString("nodeId")));
        EVENTS.put("treeNodeCheck", (v, j) -> ((kd.bos.form.control.TreeView) v.getControl(key(j, "treeview")))
                .treeNodeCheck(j.getString("nodeId"), !Boolean.FALSE.equals(j.getBoolean("checked"))));
        EVENTS.put("hyperLinkClick", Forms::hyperLinkClick);
    }

    /** Gives a parameter without a page id the next one. */
    private static void pageId(FormShowParameter p) {
        // Page ids here are "page1", "page2" and so on, counted for the whole run, unlike the ids
        // the platform generates for its pages.
        if (p.getPageId() == null) {
            p.setPageId("page" + (++pages));
        }
    }

    static String key(JSONObject json, String defaultKey) {
        return json.getString("key") == null ? defaultKey : json.getString("key");
    }

    /** {"key": control, "field": column, "row": n}: a hyperlink clicked on a field or a grid cell. */
    private static void hyperLinkClick(FormView view, JSONObject json) {
        Control c = view.getControl(json.getString("key"));
        kd.bos.form.control.events.HyperLinkClickEvent e = new kd.bos.form.control.events.HyperLinkClickEvent(c,
                json.getString("field") == null ? c.getKey() : json.getString("field"), json.getIntValue("row"));
        new ArrayList<>(c.getHyperClickListeners()).forEach(l -> l.hyperLinkClick(e));
    }

    /**
     * A view closed itself: it is no longer shown, and when it was the runner's current view its
     * parent becomes current.
     */
    public static void afterClose(FormView view) {
        SHOWN.removeIf(s -> view.getPageId().equals(((FormShowParameter) s[1]).getPageId()));
        if (current == view && view.getParentView() instanceof FormView) {
            current = (FormView) view.getParentView();
        }
    }

    /** Whether a form shown with this page id has not been closed. */
    public static boolean isShown(String pageId) {
        return SHOWN.stream().anyMatch(s -> pageId.equals(((FormShowParameter) s[1]).getPageId()));
    }

    /** A form operation of a bill form: a new row, or a copy of the shown one, then afterCreateNewData or afterCopyData. */
    private static void newData(FormView view, boolean copy) {
        BillModel model = (BillModel) view.getModel();
        if (copy) {
            DynamicObject row = Store.copy(model.getDataEntity(), false);
            row.set("id", 0L);
            Store.storage(row).setFromDatabase(false);
            model.setDataEntity(row);
            view.getPlugins().forEach(x -> x.afterCopyData(new EventObject(view)));
        } else {
            model.createNewData();
            view.getPlugins().forEach(x -> x.afterCreateNewData(new EventObject(view)));
        }
    }

    /** {"key": tab container, "tab": tab}: the user selects a tab. */
    private static void tabSelect(FormView view, JSONObject json) {
        Tab tab = view.getControl(json.getString("key"));
        tab.setCurrentTab(json.getString("tab"));
        TabSelectEvent e = new TabSelectEvent(tab, json.getString("tab"));
        for (TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
            l.tabSelected(e);
        }
    }

    /** {"key": progress bar}: the client polls the bar, which shows the percent the listeners give. */
    private static void progress(FormView view, JSONObject json) {
        ProgressBar bar = view.getControl(json.getString("key"));
        ProgressEvent e = new ProgressEvent(bar);
        for (ProgresssListener l : new ArrayList<>(bar.getProgressListeners())) {
            l.onProgress(e);
        }
        Recorder.add("progress " + bar.getKey() + " " + e.getProgress() + "%");
    }
}
