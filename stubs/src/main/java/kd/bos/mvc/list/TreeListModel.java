// Host stand-in: TreeListModel, the host's tree model of a tree list; a node refresh asks the list's
// tree plug-ins for the node's children.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Lists;
import host.Recorder;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private final GroupProp groupProp;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private TreeNode root;
    private Object currentNodeId;

    public TreeListModel(GroupProp groupProp) {
        this.groupProp = groupProp;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
        Recorder.add("tree root: " + root);
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    @Override
    public GroupProp getGroupProp() {
        return groupProp;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    @Override
    public void refreshNode(Object nodeId) {
        Recorder.add("tree node refreshed: " + nodeId);
        if (view != null) {
            Lists.fireRefreshNode(view, nodeId);
        }
    }

    public void setGobackToRoot(boolean gobackToRoot) {
    }

    private ListView view;

    /** The list whose tree plug-ins a node refresh asks for the node's children. */
    public void setView(ListView view) {
        this.view = view;
    }
}
