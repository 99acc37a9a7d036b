// Host stand-in: AbstractListView, the host's list view: it queries the entity's rows through the
// plug-ins' set-filter event and the entity's base-data controllers, records them, and keeps the
// selected rows, the values and fast filters of its filter panel and the conditions pinned on it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Forms;
import host.Lists;
import host.Query;
import host.Recorder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.PinnedConditionCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class AbstractListView extends FormView implements IListView, Forms.Selectable {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<Long> selectedMainOrgIds = new ArrayList<>();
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

    @Override
    public ListSelectedRowCollection selectedRows() {
        return selectedRows;
    }

    public void setSelectedMainOrgIds(List<Long> orgIds) {
        selectedMainOrgIds = orgIds;
    }

    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    /** The ids of the rows the list showed last. */
    public List<Object> getRowIds() {
        return rowIds;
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
        rowIds = new ArrayList<>();
        for (Map<String, Object> row : Query.select(entityId, "id", filters.toArray(new QFilter[0]), e.getOrderBy(), -1, false)) {
            rowIds.add(row.get("id"));
        }
        Recorder.add("list " + entityId + " rows " + rowIds);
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
