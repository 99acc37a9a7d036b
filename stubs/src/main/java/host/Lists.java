// Host stand-in: the host's list engine. Opens lists of an entity's rows (a form whose metadata kind
// is "list", or any form opened with a billFormId) with the list plug-ins of the entity's metadata
// ("list": {"plugins", "controls", "tree": group field}) and of the list form; runs the list open
// sequence; and carries out the runner's "select" and the list and tree events.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.GroupProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.ITreeListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public final class Lists {
    static {
        Forms.addOpener(Lists::open);
        Main.register("select", a -> Forms.after(() -> select(a)));
        Forms.addEvent("treeNodeClick", (v, j) -> treeNodeClick((ListView) v, j.getString("nodeId")));
        Forms.addEvent("refresh", (v, j) -> ((ListView) v).refresh());
    }

    private Lists() {
    }

    /** The list part of the definitions: the entity's, then the list form's own. */
    static JSONObject listDef(JSONObject formDef, String entity) {
        JSONObject entityDef = Meta.def(entity);
        JSONObject list = new JSONObject(true);
        JSONObject controls = new JSONObject(true);
        controls.put("billlistap", "BillList");
        controls.put("toolbarap", "Toolbar");
        controls.put("treeview", "TreeView");
        List<Object> plugins = new ArrayList<>();
        for (JSONObject d : new JSONObject[] {entityDef == null ? null : entityDef.getJSONObject("list"),
            formDef != null && "list".equals(formDef.getString("kind")) ? formDef : null}) {
            if (d != null) {
                list.putAll(d);
                if (d.getJSONObject("controls") != null) {
                    controls.putAll(d.getJSONObject("controls"));
                }
                if (d.getJSONArray("plugins") != null) {
                    plugins.addAll(d.getJSONArray("plugins"));
                }
            }
        }
        list.put("controls", controls);
        list.put("plugins", plugins);
        return list;
    }

    static FormView open(FormShowParameter p, JSONObject def, FormView parent) {
        if (!(p instanceof ListShowParameter)) {
            return null;
        }
        ListShowParameter lp = (ListShowParameter) p;
        String entity = lp.getBillFormId() == null ? p.getFormId() : lp.getBillFormId();
        JSONObject list = listDef(def, entity);
        TreeListModel treeModel = null;
        if (list.getString("tree") != null) {
            DynamicProperty prop = Meta.type(entity).getProperty(list.getString("tree"));
            treeModel = new TreeListModel(prop instanceof GroupProp ? (GroupProp) prop : null);
        }
        ListView view = new ListView(lp, list, entity, new BillModel(Meta.type(entity)), parent, treeModel);
        List<String> names = Meta.names(list, "plugins");
        names.addAll(lp.getCustPlugins());
        Forms.addPlugins(view, names);
        if (!Forms.start(view)) {
            return null;
        }
        if (treeModel != null) {
            plugins(view).forEach(x -> x.initializeTree(new EventObject(view)));
        }
        view.getPlugins().forEach(x -> x.afterCreateNewData(new EventObject(view)));
        view.getPlugins().forEach(x -> x.beforeBindData(new EventObject(view)));
        view.refresh();
        view.getPlugins().forEach(x -> x.afterBindData(new EventObject(view)));
        return view;
    }

    static List<ITreeListPlugin> plugins(FormView view) {
        List<ITreeListPlugin> list = new ArrayList<>();
        view.getPlugins().stream().filter(x -> x instanceof ITreeListPlugin).forEach(x -> list.add((ITreeListPlugin) x));
        return list;
    }

    /** select ID...: the list's selected rows, with number and name from the store. */
    private static void select(String args) {
        ListView view = (ListView) Forms.current();
        ListSelectedRowCollection rows = view.getSelectedRows();
        rows.clear();
        for (String id : args.trim().split("\\s+")) {
            if (id.isEmpty()) {
                continue;
            }
            DynamicObject row = Store.get(view.getBillFormId(), id);
            Object pk = Store.key(id);
            rows.add(row == null ? new ListSelectedRow(pk) : new ListSelectedRow(pk, row.getString("number"), row.getString("name")));
        }
        Recorder.add("selected " + view.getBillFormId() + " " + java.util.Arrays.asList(rows.getPrimaryKeyValues()));
    }

    /** A node of the list's tree is focused: tree listeners, then the list is filtered by the node. */
    static void treeNodeClick(ListView view, String nodeId) {
        TreeListModel model = (TreeListModel) view.getTreeListView().getTreeModel();
        model.setCurrentNodeId(nodeId);
        TreeView tree = view.getTreeListView().getTreeView();
        TreeNodeEvent e = new TreeNodeEvent(tree, null, nodeId);
        plugins(view).forEach(x -> x.treeNodeClick(e));
        for (TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
            l.treeNodeClick(e);
        }
        BuildTreeListFilterEvent b = new BuildTreeListFilterEvent(view, nodeId);
        plugins(view).forEach(x -> x.buildTreeListFilter(b));
        model.getTreeFilter().clear();
        if (!b.isCancel() && model.getGroupProp() != null && nodeId != null && nodeId.matches("\\d+")) {
            model.getTreeFilter().add(new QFilter(model.getGroupProp().getName(), "=", Long.valueOf(nodeId)));
        }
        view.refresh();
    }
}
