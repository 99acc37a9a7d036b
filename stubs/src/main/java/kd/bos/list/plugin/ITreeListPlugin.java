// Host stand-in: ITreeListPlugin, a tree list plug-in and the tree events the host calls on it.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;

public interface ITreeListPlugin extends IListPlugin {
    default void initializeTree(EventObject e) {
    }

    default void refreshNode(RefreshNodeEvent e) {
    }

    default void treeNodeClick(TreeNodeEvent e) {
    }

    default void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    default void treeToolbarClick(EventObject e) {
    }
}
