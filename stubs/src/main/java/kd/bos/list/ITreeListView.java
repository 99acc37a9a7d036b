// Host stand-in: ITreeListView, the tree beside a list: its model and tree control.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    /** Focuses the tree's root node. */
    default void focusRootNode() {
        getTreeView().focusNode(getTreeModel().getRoot());
    }

    /** The tree control shows the node's children again. */
    default void refreshTreeNode(String nodeId, boolean expand) {
        host.Recorder.add("tree treeview refresh: " + nodeId);
    }
}
