// Host stand-in: TreeView, a tree control: the nodes added to it, focused, checked and expanded, and
// the listeners told of node clicks, checks and expansions.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Recorder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final TreeState state = new TreeState();

    public void addNode(TreeNode node) {
        nodes.add(node);
        Recorder.add("tree " + getKey() + " node: " + node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        Recorder.add("tree " + getKey() + " cleared");
    }

    public void updateNode(TreeNode node) {
        Recorder.add("tree " + getKey() + " updated: " + node);
    }

    public void focusNode(TreeNode node) {
        state.focusNodeId = node == null ? null : node.getId();
        Recorder.add("tree " + getKey() + " focus: " + state.focusNodeId);
    }

    public void expand(String nodeId) {
        Recorder.add("tree " + getKey() + " expand: " + nodeId);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return clickListeners;
    }

    public TreeState getTreeState() {
        return state;
    }

    /** What the user has done on the tree: the focused node. */
    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        private final List<String> checkedNodeIds = new ArrayList<>();

        /** The checked nodes. */
        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }

    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return checkListeners;
    }

    /** Adds nodes under the node being expanded; none when there are none. */
    public void addNodes(List<TreeNode> children) {
        if (children == null) {
            return;
        }
        nodes.addAll(children);
        Recorder.add("tree " + getKey() + " nodes: " + children);
    }

    /** Asks the query listeners for the node's children, as expanding the node does. */
    public void queryTreeNodeChildren(String parentNodeId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    public void checkNodes(List<TreeNode> checked) {
        List<String> ids = new ArrayList<>();
        for (TreeNode n : checked) {
            if (!state.checkedNodeIds.contains(n.getId())) {
                state.checkedNodeIds.add(n.getId());
            }
            ids.add(n.getId());
        }
        Recorder.add("tree " + getKey() + " checked: " + ids);
    }

    public void uncheckNodes(List<String> nodeIds) {
        state.checkedNodeIds.removeAll(nodeIds);
        Recorder.add("tree " + getKey() + " unchecked: " + nodeIds);
    }
}
