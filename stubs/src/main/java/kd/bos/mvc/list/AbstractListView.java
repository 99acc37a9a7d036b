// Host stand-in: AbstractListView, the host's list view: it queries the entity's rows through the
// plug-ins' set-filter event and the entity's base-data controllers, records them, and keeps the
// selected rows, the values and fast filters of its filter panel and the conditions pinned on it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Lists;
import host.Meta;
import host.Query;
import host.Recorder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.PinnedConditionCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class AbstractListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<Object> rowIds = new ArrayList<>();

    public AbstractListView(ListShowParameter parameter, JSONObject def, String entityId, IDataModel model, FormView parent) {
        super(parameter, def, entityId, model, parent);
    }

    @Override
    public String getBillFormId() {
        return entityId;
    }

    public String getEntityTypeId() {
        return entityId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The rows come from the plug-ins' filters; the main orgs chosen are only recorded by the panel. */
    public void setSelectedMainOrgIds(List<Long> orgIds) {
    }

    /**
     * The filters before the plug-ins' set-filter event: the show parameter's, the fast filters of
     * the last search in the filter panel, then the tree's.
     */
    protected List<QFilter> baseFilters() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        filters.addAll(fastQFilters);
        return filters;
    }

    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this, baseFilters());
        for (Object p : plugins) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).setFilter(e);
            }
        }
        BillList list = getControl("billlistap");
        for (SetFilterListener l : new ArrayList<>(list.getSetFilterListeners())) {
            l.setFilter(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (e.getMainOrgQFilter() != null) {
            filters.add(e.getMainOrgQFilter());
        }
        ListShowParameter lp = (ListShowParameter) parameter;
        filters.addAll(Lists.controllerFilters(entityId, list, lp,
                lp.isLookUp() ? BasedataControllerSourceEnum.F7 : BasedataControllerSourceEnum.LIST));
        ListDataProvider provider = dataProvider();
        if (provider != null) {
            providedRows(provider, filters, e.getOrderBy());
            return;
        }
        rowIds = new ArrayList<>();
        for (Map<String, Object> row : Query.select(entityId, "id", filters.toArray(new QFilter[0]), e.getOrderBy(), -1, false)) {
            rowIds.add(row.get("id"));
        }
        Recorder.add("list " + entityId + " rows " + rowIds);
    }

    private boolean prepared;
    private ListDataProvider listDataProvider;

    /**
     * Once, before the list first reads its rows: its filter container is built, its columns are
     * made from the grid entity's fields and handed to the plug-ins (recorded when they change
     * them), and the plug-ins may hand in their own data provider; null keeps the store query.
     */
    private ListDataProvider dataProvider() {
        if (prepared) {
            return listDataProvider;
        }
        prepared = true;
        Control fc = getControl("filtercontainerap");
        if (fc instanceof FilterContainer) {
            for (FilterContainerInitListener l : new ArrayList<>(((FilterContainer) fc).getFilterContainerInitListeners())) {
                l.filterContainerInit(new FilterContainerInitEvent(fc));
            }
        }
        String gridEntity = ((BillList) getControl("billlistap")).getEntityId();
        List<IListColumn> columns = new ArrayList<>();
        for (IDataEntityProperty p : Meta.type(gridEntity).getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                columns.add(new ListColumn(p.getName()));
            }
        }
        String before = columns.toString();
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (Object p : plugins) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeCreateListColumns(columnsArgs);
            }
        }
        if (!before.equals(columns.toString())) {
            Recorder.add("list columns " + columns);
        }
        for (Object p : plugins) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        }
        listDataProvider = providerArgs.getListDataProvider();
        if (listDataProvider != null) {
            listDataProvider.setEntityName(gridEntity);
        }
        return listDataProvider;
    }

    /** The first page of a plug-in's data provider, recorded with the rows' numbers. */
    private void providedRows(ListDataProvider provider, List<QFilter> filters, String orderBy) {
        provider.setQFilters(filters);
        provider.setOrderByExpr(orderBy);
        List<Object> numbers = new ArrayList<>();
        rowIds = new ArrayList<>();
        for (DynamicObject row : provider.getData(0, (int) Host.getLong("listpagesize", 100L))) {
            rowIds.add(row.getPkValue());
            numbers.add(row.getString("number"));
        }
        Recorder.add("list " + ((BillList) getControl("billlistap")).getEntityId() + " rows " + rowIds + " numbers " + numbers
                + " of " + provider.getQueryResult().getDataCount());
    }

    private ControlFilters controlFilters;

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void setControlFilters(ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }

    private List<QFilter> fastQFilters = new ArrayList<>();

    /** The fast filters of the last search in the filter panel. */
    public void setFastQFilters(List<QFilter> filters) {
        fastQFilters = filters;
    }

    public void setPinnedCondition(PinnedConditionCollection conditions) {
        Recorder.add("pinned " + conditions);
    }
}
