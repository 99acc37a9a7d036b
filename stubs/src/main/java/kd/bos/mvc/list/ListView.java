// Host stand-in: ListView, the host's list view, with the tree beside it for a tree list.
package kd.bos.mvc.list;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * When built with a tree model, appends its tree filters to the inherited base filters; otherwise
 * treeListView stays null.
 */
public class ListView extends AbstractListView {
    private final ITreeListView treeListView;

    public ListView(ListShowParameter parameter, JSONObject def, String entityId, IDataModel model, FormView parent,
            TreeListModel treeModel) {
        super(parameter, def, entityId, model, parent);
        this.treeListView = treeModel == null ? null : new ITreeListView() {
            @Override
            public ITreeModel getTreeModel() {
                return treeModel;
            }

            @Override
            public TreeView getTreeView() {
                return getControl("treeview");
            }
        };
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    @Override
    protected List<QFilter> baseFilters() {
        List<QFilter> filters = super.baseFilters();
        if (treeListView != null) {
            filters.addAll(treeListView.getTreeModel().getTreeFilter());
        }
        return filters;
    }
}
