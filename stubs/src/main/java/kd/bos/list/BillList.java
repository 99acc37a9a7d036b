// Host stand-in: BillList, the grid of a list: its entity, selected rows, data source and the
// set-filter listeners told before it queries its rows; placed on a form, it queries its rows itself.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import host.Meta;
import com.alibaba.fastjson.JSONObject;

import host.Controls;
import host.Recorder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private String entityId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<CreateListDataProviderListener> dataProviderListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private List<IListColumn> columns;

    private IListView list() {
        return (IListView) view;
    }

    public String getEntityId() {
        return entityId != null ? entityId : view instanceof IListView ? list().getBillFormId() : specEntity();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? list().getSelectedRows() : selectedRows;
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    public void refresh() {
        if (view instanceof IListView) {
            list().refresh();
        } else {
            query();
        }
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    private final EntryState entryState = new EntryState();

    /** Clears the selected rows (before the list reloads). */
    public void setClearSelection(boolean clearSelection) {
        if (clearSelection) {
            clearSelection();
        }
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The list's data source: its entity's route; no archive. */
    public ListModel getListModel() {
        return new ListModel(null, Meta.type(getEntityId()).getDBRouteKey());
    }

    /** What the grid keeps between loads. */
    public static class EntryState {

        public void setKeepPageData(boolean keepPageData) {
        }
    }

    /** The list's data source: archive and route keys. */
    public static class ListModel {
        private final String achiveKey;
        private final String routeKey;

        public ListModel(String achiveKey, String routeKey) {
            this.achiveKey = achiveKey;
            this.routeKey = routeKey;
        }

        public String getAchiveKey() {
            return achiveKey;
        }

        public String getRouteKey() {
            return routeKey;
        }
    }

    // ---------------------------------------------------------------- a list placed on a form

    /** The entity the form's metadata gives the list ("controls": {"key": {"type": "BillList", "billFormId": ...}}). */
    private String specEntity() {
        JSONObject spec = view instanceof FormView ? Controls.spec((FormView) view, getKey()) : null;
        return spec == null ? null : spec.getString("billFormId");
    }

    public void setBillFormId(String billFormId) {
        this.entityId = billFormId;
    }

    /** Shows another entity's rows; its columns are made again. */
    public void changeBillFormId(String billFormId) {
        this.entityId = billFormId;
        this.columns = null;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        dataProviderListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    /** The focused row: the first selected one, or a row without a key when none is. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getSelectedRows().isEmpty() ? new ListSelectedRow(null) : getSelectedRows().get(0);
    }

    public void clearData() {
        Recorder.add("list " + getKey() + " cleared");
    }

    public void clearEntryState() {
    }

    /**
     * The rows of a list placed on a form: its columns once, then the set-filter listeners, then the
     * data provider (the listeners may give their own) with the query builder; rows and count are
     * recorded.
     */
    private void query() {
        String entity = getEntityId();
        if (entity == null) {
            return;
        }
        if (columns == null) {
            columns = new ArrayList<>();
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
            columnsListeners.forEach(l -> l.beforeCreateListColumns(args));
            Recorder.add("list " + getKey() + " columns " + columns.stream().map(IListColumn::getKey).collect(Collectors.toList()));
        }
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(queryFilterParameter.getQFilters()));
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        QueryBuilder builder = new QueryBuilder();
        builder.setEntityName(entity);
        builder.setFilters(filters.toArray(new QFilter[0]));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        dataProviderListeners.forEach(l -> l.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setQueryBuilder(builder);
        List<Object> ids = provider.getData(0, -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        Recorder.add("list " + getKey() + " " + entity + " rows " + ids + " count " + provider.getRealCount());
    }
}
