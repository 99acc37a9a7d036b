// Host stand-in: the host's list engine. Opens lists of an entity's rows (a form whose metadata kind
// is "list", or any form opened with a billFormId) with the list plug-ins of the entity's metadata
// ("list": {"plugins", "controls", "tree": group field or "" for a tree the plug-ins build alone,
// "filter": filter panel columns}) and of the list form (one with "entityList": false keeps the
// entity's out; one with "fields" has its own model); runs the list open sequence (filter panel,
// tree and its root's children, then the rows); opens the edit form for a list's new and modify;
// asks the entity's base-data controllers ("controllers") for their filters; and carries out the
// runner's "select" and the list, tree and filter panel events (a filter search is a new request:
// the list's plug-ins are made anew). The base-data template's tree takes its nodes from the group
// entity's rows.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.AbstractBasedataController;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerSearchType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.list.plugin.ITreeListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class Lists {
    static {
        Forms.addOpener(Lists::open);
        Main.register("select", a -> Forms.after(() -> select(a)));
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
        boolean entityList = formDef == null || !Boolean.FALSE.equals(formDef.getBoolean("entityList"));
        for (JSONObject d : new JSONObject[] {entityDef == null || !entityList ? null : entityDef.getJSONObject("list"),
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
        JSONObject named = Meta.def(entity);
        if (named != null && "list".equals(named.getString("kind")) && named.getString("billFormId") != null) {
            def = named;
            entity = named.getString("billFormId");
        }
        if (lp.isLookUp()) {
            addUseFilter(entity, lp);
        }
        JSONObject list = listDef(def, entity);
        TreeListModel treeModel = null;
        if (list.getString("tree") != null) {
            DynamicProperty prop = Meta.type(entity).getProperty(list.getString("tree"));
            treeModel = new TreeListModel(prop instanceof GroupProp ? (GroupProp) prop : null);
        }
        boolean ownFields = def != null && "list".equals(def.getString("kind")) && def.getJSONObject("fields") != null;
        BillModel model = new BillModel(Meta.type(ownFields ? def.getString("name") : entity));
        if (ownFields) {
            model.createNewData();
        }
        if (lp.getCaption() == null) {
            lp.setCaption(def != null && def.getString("caption") != null ? def.getString("caption")
                    : Meta.type(entity).getDisplayName().getLocaleValue());
        }
        ListView view = new ListView(lp, list, entity, model, parent, treeModel);
        if (treeModel != null) {
            treeModel.setView(view);
        }
        List<String> names = Meta.names(list, "plugins");
        names.addAll(lp.getCustPlugins());
        Forms.addPlugins(view, names);
        if (!Forms.start(view)) {
            return null;
        }
        listen(view, treeModel != null);
        if (treeModel != null) {
            CreateTreeListViewEvent ce = new CreateTreeListViewEvent(view);
            listPlugins(view).forEach(x -> x.createTreeListView(ce));
        }
        filterContainerInit(view, list, null);
        if (treeModel != null) {
            plugins(view).forEach(x -> x.initializeTree(new EventObject(view)));
            TreeNode root = treeModel.getRoot();
            if (root != null && root.getIsOpened() && (root.getChildren() == null || root.getChildren().isEmpty())) {
                treeModel.refreshNode(root.getId());
            }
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

    /**
     * select [LIST] ID...: the list's selected rows, with number and name from the store; on a form,
     * those of the list control named first, or of the first list the form's metadata places on it.
     */
    private static void select(String args) {
        FormView view = Forms.current();
        List<String> ids = new ArrayList<>(java.util.Arrays.asList(args.trim().split("\\s+")));
        ids.remove("");
        BillList list = view instanceof ListView ? null : view.getControl(listKey(view, ids));
        String entity = list == null ? ((ListView) view).getBillFormId() : list.getEntityId();
        ListSelectedRowCollection rows = list == null ? ((ListView) view).getSelectedRows() : list.getSelectedRows();
        rows.clear();
        ids.forEach(id -> rows.add(selectedRow(entity, id)));
        Recorder.add("selected " + entity + " " + java.util.Arrays.asList(rows.getPrimaryKeyValues()));
    }

    /** The list control of a form that the ids name first (taken from them), or else its first one. */
    private static String listKey(FormView view, List<String> ids) {
        JSONObject controls = view.getDef() == null ? null : view.getDef().getJSONObject("controls");
        String first = null;
        for (String key : controls == null ? java.util.Collections.<String>emptySet() : controls.keySet()) {
            if ("BillList".equals(Controls.spec(view, key).getString("type"))) {
                if (!ids.isEmpty() && key.equalsIgnoreCase(ids.get(0))) {
                    return ids.remove(0);
                }
                first = first == null ? key : first;
            }
        }
        if (first == null) {
            throw new IllegalStateException("no list on " + view.getEntityId());
        }
        return first;
    }

    /**
     * A node of the list's tree is clicked: it is focused, the tree listeners are told, then the list
     * is filtered by the node; false for a view without a list tree.
     */
    public static boolean treeNodeClick(IFormView v, String nodeId) {
        if (!(v instanceof ListView) || ((ListView) v).getTreeListView() == null) {
            return false;
        }
        ListView view = (ListView) v;
        TreeListModel model = (TreeListModel) view.getTreeListView().getTreeModel();
        model.setCurrentNodeId(nodeId);
        TreeView tree = view.getTreeListView().getTreeView();
        TreeNode node = model.getRoot() == null || nodeId == null ? null : model.getRoot().getTreeNode(nodeId);
        tree.getTreeState().focus(node != null ? node : new TreeNode("", nodeId, null));
        TreeNodeEvent e = new TreeNodeEvent(tree, node == null ? "" : node.getParentid(), nodeId);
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
        List<QFilter> kept = KEPT_TREE_FILTERS.get(view);
        if (kept != null) {
            kept.clear();
            kept.addAll(model.getTreeFilter());
        }
        view.refresh();
        return true;
    }


    static {
        Forms.addEvent("filterSearch", (v, j) -> filterSearch((ListView) v, j));
        Forms.addEvent("filterF7", (v, j) -> filterF7((ListView) v, j.getString("field")));
        Forms.addEvent("listRowClick", (v, j) -> listRowClick((ListView) v, j.get("id")));
        Forms.addEvent("fuzzySearch", Lists::fuzzySearch);
    }

    /** A selected row of the entity: its key, with the stored row's number and name. */
    static ListSelectedRow selectedRow(String entity, Object id) {
        DynamicObject row = Store.get(entity, id);
        Object pk = Store.key(id);
        return row == null ? new ListSelectedRow(pk) : new ListSelectedRow(pk, row.getString("number"), row.getString("name"));
    }

    /** The list plug-ins of a view. */
    static List<IListPlugin> listPlugins(FormView view) {
        List<IListPlugin> list = new ArrayList<>();
        view.getPlugins().stream().filter(x -> x instanceof IListPlugin).forEach(x -> list.add((IListPlugin) x));
        return list;
    }

    /** On a tree list the tree's own buttons (btnnew, btnedit, btndel) go to the tree plug-ins' treeToolbarClick. */
    private static void listen(ListView view, boolean tree) {
        if (!tree) {
            return;
        }
        for (String key : new String[] {"btnnew", "btnedit", "btndel"}) {
            view.getControl(key).addClickListener(new ClickListener() {
                @Override
                public void click(EventObject e) {
                    plugins(view).forEach(x -> x.treeToolbarClick(e));
                }
            });
        }
    }

    /**
     * The list's filter panel from its "filter" metadata ({"common"|"scheme"|"fast": {field: [default
     * values]}}, "currentorg" standing for the current org; the use-org column takes several values
     * when the entity's metadata says "multiUseOrg"): the plug-ins set it up, then each column left
     * is recorded.
     */
    private static void filterContainerInit(ListView view, JSONObject list, FilterContainerSearchType searchType) {
        JSONObject filter = list.getJSONObject("filter");
        if (filter == null) {
            return;
        }
        JSONObject entityDef = Meta.def(view.getBillFormId());
        boolean multiUseOrg = entityDef != null && entityDef.getBooleanValue("multiUseOrg");
        FilterContainerInitEvent e = new FilterContainerInitEvent(view.getControl("filtercontainerap"));
        e.setFilterContainerSearchType(searchType);
        Object[][] kinds = {{"common", e.getCommonFilterColumns()}, {"scheme", e.getSchemeFilterColumns()}, {"fast", e.getFastFilterColumns()}};
        for (Object[] k : kinds) {
            JSONObject cols = filter.getJSONObject((String) k[0]);
            if (cols == null) {
                continue;
            }
            for (String field : cols.keySet()) {
                List<Object> values = new ArrayList<>();
                for (Object d : cols.getJSONArray(field)) {
                    values.add("currentorg".equals(d) ? String.valueOf(RequestContext.get().getOrgId()) : String.valueOf(d));
                }
                @SuppressWarnings("unchecked")
                List<FilterColumn> target = (List<FilterColumn>) k[1];
                if ("common".equals(k[0])) {
                    CommonFilterColumn c = new CommonFilterColumn(field, values);
                    c.setMulti(multiUseOrg && "useorg.id".equals(field));
                    target.add(c);
                } else {
                    target.add(new FilterColumn(field, values));
                }
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(e);
        listPlugins(view).forEach(x -> x.filterContainerInit(args));
        for (Object[] k : kinds) {
            @SuppressWarnings("unchecked")
            List<FilterColumn> cols = (List<FilterColumn>) k[1];
            for (FilterColumn c : cols) {
                StringBuilder items = new StringBuilder();
                if (c instanceof CommonFilterColumn) {
                    for (ComboItem i : ((CommonFilterColumn) c).getComboItems()) {
                        items.append(items.length() == 0 ? " items " : ", ").append(i.getValue()).append(' ').append(i.getCaption());
                    }
                }
                Recorder.add("filter " + k[0] + " " + c.getFieldName() + " " + c.getDefaultValues() + items);
            }
        }
    }

    /** {"customfilter": [...], "fastfilter": [...], "mainOrgIds": [...]}: a search in the filter panel, then the list reloads. */
    private static void filterSearch(ListView view, JSONObject json) {
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        for (String kind : new String[] {"customfilter", "fastfilter"}) {
            List<Map<String, List<Object>>> items = new ArrayList<>();
            JSONArray a = json.getJSONArray(kind);
            if (a != null) {
                for (Object o : a) {
                    Map<String, List<Object>> item = new LinkedHashMap<>();
                    ((JSONObject) o).forEach((k, x) -> item.put(k, new ArrayList<>((List<?>) Json.plain(x))));
                    items.add(item);
                }
            }
            values.put(kind, items);
        }
        List<Long> mainOrgIds = new ArrayList<>();
        JSONArray orgs = json.getJSONArray("mainOrgIds");
        if (orgs != null) {
            orgs.forEach(o -> mainOrgIds.add(Long.valueOf(o.toString())));
        }
        newRequest(view, values);
        SearchClickEvent search = new SearchClickEvent(view.getControl("filtercontainerap"), values);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(search, mainOrgIds);
        if (!values.get("customfilter").isEmpty()) {
            args.setCurrentCommonFilter(filterValues(values.get("customfilter")));
        }
        filterValues(values.get("fastfilter")).forEach((fields, v) -> {
            QFilter f = null;
            for (String field : fields.split(",")) {
                QFilter like = new QFilter(field, "like", "%" + (v.isEmpty() ? "" : v.get(0)) + "%");
                f = f == null ? like : f.or(like);
            }
            args.getFastQFilters().add(f);
        });
        view.setFastQFilters(new ArrayList<>(args.getFastQFilters()));
        listPlugins(view).forEach(x -> x.filterContainerSearchClick(args));
        listPlugins(view).forEach(x -> x.filterContainerAfterSearchClick(args));
        FilterContainer fc = view.getControl("filtercontainerap");
        new ArrayList<>(fc.getAfterSearchClickListeners()).forEach(l -> l.accept(search));
        view.refresh();
    }

    /** A field of the filter panel opens its lookup list: the filters the plug-ins put on it. */
    private static void filterF7(ListView view, String field) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view.getControl("filtercontainerap"), field);
        DynamicProperty ref = Meta.type(view.getBillFormId()).getProperty(field.split("\\.")[0]);
        if (ref instanceof BasedataProp) {
            e.setRefEntityId(((BasedataProp) ref).getBaseEntityId());
        }
        listPlugins(view).forEach(x -> x.filterContainerBeforeF7Select(e));
        FilterContainer fc = view.getControl("filtercontainerap");
        new ArrayList<>(fc.getBeforeF7SelectListeners()).forEach(l -> l.beforeF7Select(e));
        Recorder.add("filter F7 " + field + " filters " + e.getQfilters()
                + (e.getCustomParams().isEmpty() ? "" : " params " + Recorder.show(e.getCustomParams())));
    }

    /** A row of the list is clicked. */
    private static void listRowClick(ListView view, Object id) {
        ListRowClickEvent e = new ListRowClickEvent(view.getControl("billlistap"), selectedRow(view.getBillFormId(), id));
        listPlugins(view).forEach(x -> x.listRowClick(e));
    }

    /** A node's children are asked for on a tree list (the tree model refreshes it); false for other views. */
    public static boolean refreshNode(IFormView v, String nodeId) {
        if (!(v instanceof ListView) || ((ListView) v).getTreeListView() == null) {
            return false;
        }
        ((ListView) v).getTreeListView().getTreeModel().refreshNode(nodeId);
        return true;
    }

    /** The tree filters a list's running node refresh leaves when it ends. */
    private static final Map<ListView, List<QFilter>> KEPT_TREE_FILTERS = new HashMap<>();

    /**
     * The tree plug-ins hand back a node's children, and on a lookup the entity's base-data controllers
     * add their filters with the template tree plug-in as source; a node of the model that holds none
     * yet takes them.
     * On the base-data template's tree the host builds them when no plug-in did, and the node takes
     * them anew; the filters the plug-ins add to the tree for this refresh are dropped after it (a node
     * click during the refresh, such as the plug-in focusing the root, leaves the click's filters).
     */
    public static void fireRefreshNode(ListView view, Object nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(view.getTreeListView().getTreeView(), nodeId);
        List<QFilter> treeFilter = view.getTreeListView().getTreeModel().getTreeFilter();
        List<QFilter> before = new ArrayList<>(treeFilter);
        List<QFilter> outer = KEPT_TREE_FILTERS.put(view, before);
        boolean template;
        try {
            plugins(view).forEach(x -> x.refreshNode(e));
            ListShowParameter lp = (ListShowParameter) view.getFormShowParameter();
            plugins(view).stream().filter(x -> x instanceof TemplateTreePlugin && lp.isLookUp()).findFirst()
                    .ifPresent(x -> treeFilter.addAll(controllerFilters(view.getBillFormId(), x, lp, BasedataControllerSourceEnum.F7)));
            template = e.getChildNodes() == null && plugins(view).stream().anyMatch(x -> x instanceof TemplateTreePlugin);
            if (template) {
                e.setChildNodes(templateChildren(view, nodeId));
            }
        } finally {
            if (outer == null) {
                KEPT_TREE_FILTERS.remove(view);
            } else {
                KEPT_TREE_FILTERS.put(view, outer);
            }
        }
        treeFilter.clear();
        treeFilter.addAll(before);
        if (e.getChildNodes() == null) {
            return;
        }
        List<TreeNode> children = new ArrayList<>();
        e.getChildNodes().forEach(o -> children.add((TreeNode) o));
        TreeNode root = view.getTreeListView().getTreeModel().getRoot();
        TreeNode node = root == null || nodeId == null ? null : root.getTreeNode(nodeId.toString());
        if (node != null && template) {
            node.setChildren(children);
        } else if (node != null && (node.getChildren() == null || node.getChildren().isEmpty()) && !children.isEmpty()) {
            node.addChildren(children);
        }
        Recorder.add("tree node " + nodeId + " children: " + children);
    }

    /**
     * A list's "new" or "modify" operation opens the entity's edit form, new or on the first selected
     * row, after the list plug-ins' beforeShowBill; a new one from a list grouped by a tree gets the
     * focused group node ("tree_parent_id": {"key": group field, "value": node id}); false for other
     * views and operations.
     */
    public static boolean showBill(FormView v, String type) {
        if (!(v instanceof ListView) || !"new".equals(type) && !"modify".equals(type)) {
            return false;
        }
        ListView view = (ListView) v;
        FormShowParameter fp = Forms.parameter(view.getBillFormId(), new JSONObject());
        if (!(fp instanceof BillShowParameter)) {
            return false;
        }
        BillShowParameter p = (BillShowParameter) fp;
        if ("modify".equals(type)) {
            if (view.getSelectedRows().isEmpty()) {
                Recorder.add("no row selected");
                return true;
            }
            p.setPkId(Store.key(view.getSelectedRows().get(0).getPrimaryKeyValue()));
            p.setStatus(OperationStatus.EDIT);
        }
        p.getOpenStyle().setShowType(FormMetadataCache.getFormConfig(view.getBillFormId()).getViewShowType());
        ITreeModel tree = view.getTreeListView() == null ? null : view.getTreeListView().getTreeModel();
        Object node = tree == null ? null : tree.getCurrentNodeId();
        if ("new".equals(type) && node != null && tree.getGroupProp() != null && !(tree.getGroupProp() instanceof ParentBasedataProp)
                && (tree.getRoot() == null || !node.equals(tree.getRoot().getId()))) {
            Map<String, Object> parent = new LinkedHashMap<>();
            parent.put("key", tree.getGroupProp().getName());
            parent.put("value", node);
            p.setCustomParam("tree_parent_id", parent);
        }
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(view, p);
        listPlugins(view).forEach(x -> x.beforeShowBill(e));
        Recorder.add("edit form " + p.getFormId() + " " + p.getStatus() + (p.getPkId() == null ? "" : " " + p.getPkId()));
        view.showForm(p);
        return true;
    }

    /**
     * The filters that the base-data controllers registered on an entity ("controllers") add for a
     * lookup list, a list or a fuzzy search of it.
     */
    public static List<QFilter> controllerFilters(String entity, Object source, ListShowParameter lp, BasedataControllerSourceEnum kind) {
        List<QFilter> filters = new ArrayList<>();
        for (String name : Meta.names(Meta.def(entity), "controllers")) {
            try {
                AbstractBasedataController c = (AbstractBasedataController) Plugins.create(name);
                BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(source, lp, kind);
                c.buildBaseDataCoreFilter(e);
                filters.addAll(e.getQfilters());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("controller " + name + " not found", ex);
            }
        }
        if (!Meta.names(Meta.def(entity), "controllers").isEmpty()) {
            Recorder.add("controller " + kind + " filters " + filters);
        }
        return filters;
    }

    /**
     * A lookup of a new-model entity carries the platform's use filter for its use orgs, which the
     * base-data controller may swap for its own: a filter on the rows' bit index, holding the rows
     * those orgs may use.
     */
    private static void addUseFilter(String entity, ListShowParameter lp) {
        List<Long> orgs = new ArrayList<>(lp.getUseOrgIds());
        if (lp.getUseOrgId() != 0) {
            orgs.add(lp.getUseOrgId());
        }
        if (BaseDataCommonService.isNewModel(entity) && !orgs.isEmpty()) {
            lp.getListFilterParameter().getQFilters()
                    .add(new QFilter("bitindex", ">=", 0).and(BaseDataServiceHelper.getBaseDataFilter(entity, orgs, false)));
        }
    }

    /**
     * {"key": field, "text": search text}: the fuzzy search of a base-data field: its entity's rows
     * that pass the controllers' filters and whose number or name holds the text.
     */
    private static void fuzzySearch(FormView view, JSONObject json) {
        String key = json.getString("key");
        BasedataEdit edit = view.getControl(key);
        String entity = ((BasedataProp) view.getModel().getDataEntityType().getProperty(key)).getBaseEntityId();
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(entity);
        lp.setLookUp(true);
        lp.setParentPageId(view.getPageId());
        String orgProp = ((BasedataProp) view.getModel().getDataEntityType().getProperty(key)).getOrgProp();
        Object org = orgProp == null ? null : view.getModel().getValue(orgProp);
        if (org != null) {
            lp.setUseOrgId((Long) Store.key(org));
        }
        addUseFilter(entity, lp);
        String text = json.getString("text");
        QFilter search = text == null || text.isEmpty() ? null
                : new QFilter("number", "like", "%" + text + "%").or("name", "like", "%" + text + "%");
        edit.setSearchFilter(search);
        List<QFilter> controlled = controllerFilters(entity, edit, lp, BasedataControllerSourceEnum.FUZZY);
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        filters.addAll(controlled);
        if (search != null) {
            filters.add(search);
        }
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : Query.select(entity, "id", filters.toArray(new QFilter[0]), null, -1, false)) {
            ids.add(row.get("id"));
        }
        Recorder.add("fuzzy " + key + " rows " + ids);
    }

    /**
     * A filter search is a new request of the list: its plug-ins are made anew (the listeners the old
     * ones registered on its controls are dropped) and start again (initialize, registerListener),
     * and the filter panel is set up again with the searched values as its control filters.
     */
    private static void newRequest(ListView view, Map<String, List<Map<String, List<Object>>>> values) {
        List<String> names = new ArrayList<>();
        view.getPlugins().forEach(p -> names.add(p.getClass().getName()));
        view.getPlugins().clear();
        view.getControls().forEach(Lists::dropListeners);
        Forms.addPlugins(view, names);
        view.getPlugins().forEach(IFormPlugin::initialize);
        view.getPlugins().forEach(x -> x.registerListener(new EventObject(view)));
        listen(view, view.getTreeListView() != null);
        ControlFilters controlFilters = new ControlFilters();
        values.values().forEach(items -> filterValues(items).forEach((f, v) -> controlFilters.setFilter(f.split(",")[0], v)));
        view.setControlFilters(controlFilters);
        filterContainerInit(view, view.getDef(), FilterContainerSearchType.Common);
    }

    /** The values of filter panel items by their fields (joined with commas). */
    private static Map<String, List<Object>> filterValues(List<Map<String, List<Object>>> items) {
        Map<String, List<Object>> map = new LinkedHashMap<>();
        for (Map<String, List<Object>> item : items) {
            List<Object> fields = item.get("FieldName");
            if (fields != null && !fields.isEmpty()) {
                List<Object> v = item.get("Value");
                map.put(fields.stream().map(String::valueOf).collect(Collectors.joining(",")),
                        v == null ? new ArrayList<>() : new ArrayList<>(v));
            }
        }
        return map;
    }

    /** Empties the listener lists of a control (fields of its classes named "...Listeners"). */
    private static void dropListeners(Control c) {
        for (Class<?> k = c.getClass(); k != Object.class; k = k.getSuperclass()) {
            for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                if (List.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase().endsWith("listeners")) {
                    try {
                        f.setAccessible(true);
                        ((List<?>) f.get(c)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /**
     * A node's children on the base-data template's tree: the group entity's rows under it (the
     * root's: those without a parent) that pass the tree's filters other than the focused node's
     * own, by number.
     */
    private static List<TreeNode> templateChildren(ListView view, Object nodeId) {
        TreeListModel model = (TreeListModel) view.getTreeListView().getTreeModel();
        GroupProp group = model.getGroupProp();
        List<QFilter> filters = new ArrayList<>();
        model.getTreeFilter().stream().filter(f -> f != null && !group.getName().equals(f.getProperty())).forEach(filters::add);
        String id = nodeId == null ? TemplateTreePlugin.ROOT_ID : nodeId.toString();
        filters.add(TemplateTreePlugin.ROOT_ID.equals(id) ? new QFilter("parent", "is null", null)
                : new QFilter("parent", "=", Store.key(id)));
        List<TreeNode> children = new ArrayList<>();
        QFilter[] all = filters.toArray(new QFilter[0]);
        for (Map<String, Object> row : Query.select(group.getBaseEntityId(), "id,name", all, "number", -1, false)) {
            Object name = row.get("name");
            children.add(new TreeNode(id, String.valueOf(row.get("id")), name == null ? null : name.toString()));
        }
        return children;
    }
}
