// Host stand-in: TreeView, a tree control: the nodes added to it, focused, checked and expanded, and
// the listeners told of node clicks, checks and expansions (the runner's "event treeNodeClick",
// "treeNodeCheck" and "treeNodeExpand"). On a tree list, a node click or a query for a node's
// children goes to the host's list engine.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Lists;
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
        TreeNode added = node == null ? null : find(node.getId());
        state.focus(added != null ? added : node);
        Recorder.add("tree " + getKey() + " focus: " + state.focusNodeId);
    }

    public void expand(String nodeId) {
        Recorder.add("tree " + getKey() + " expand: " + nodeId);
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

        private Map<String, Object> focusNode;
        private List<String> selectedNodeIds = new ArrayList<>();

        /** The focused node: its id, parentid and text, as far as they are known; null when none. */
        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        /** Focuses a node without recording it (the user's own click). */
        public void focus(TreeNode node) {
            focusNodeId = node == null ? null : node.getId();
            focusNode = node == null ? null : new HashMap<>();
            selectedNodeIds = new ArrayList<>();
            if (node != null) {
                focusNode.put("id", node.getId());
                focusNode.put("parentid", node.getParentid());
                focusNode.put("text", node.getText());
                focusNode.put("isParent", node.getChildren() != null);
                selectedNodeIds.add(node.getId());
            }
        }

        public List<String> getSelectedNodeId() {
            return selectedNodeIds;
        }

        private final List<String> checkedNodeIds = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }

    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** A node is expanded: the query listeners add its children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        if (Lists.refreshNode(view, nodeId)) {
            return;
        }
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    /** A node is clicked: it becomes the focused and selected node, then the click listeners are told. */
    public void treeNodeClick(String parentId, String nodeId) {
        if (Lists.treeNodeClick(view, nodeId)) {
            return;
        }
        Recorder.add("tree " + getKey() + " click: " + nodeId);
        if (!nodeId.equals(state.focusNodeId)) {
            TreeNode known = find(nodeId);
            state.focus(known != null ? known : new TreeNode(parentId, nodeId, null));
        }
        state.selectedNodeIds = new ArrayList<>(java.util.Collections.singletonList(nodeId));
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }

    private final List<kd.bos.form.control.events.TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeCheckListener(kd.bos.form.control.events.TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** A node is checked or unchecked by the user (the runner's "event treeNodeCheck"): the check listeners are told. */
    public void treeNodeCheck(String nodeId, boolean checked) {
        state.checkedNodeIds.remove(nodeId);
        if (checked) {
            state.checkedNodeIds.add(nodeId);
        }
        kd.bos.form.control.events.TreeNodeCheckEvent e = new kd.bos.form.control.events.TreeNodeCheckEvent(this, nodeId, checked);
        for (kd.bos.form.control.events.TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(e);
        }
    }

    /** Adds nodes under the node being expanded; none when there are none. */
    public void addNodes(List<TreeNode> children) {
        if (children == null) {
            return;
        }
        nodes.addAll(children);
        Recorder.add("tree " + getKey() + " nodes: " + children);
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

    /** The node with this id among the nodes added, or null. */
    public TreeNode find(String nodeId) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void setMulti(boolean multi) {
        Recorder.add("tree " + getKey() + " multi: " + multi);
    }

    public void setRootVisible(boolean visible) {
        Recorder.add("tree " + getKey() + " root visible: " + visible);
    }

    public void checkNode(TreeNode node) {
        Recorder.add("tree " + getKey() + " check: " + node.getId());
    }

    /** The user double-clicks a node: it is focused, then the click listeners are told. */
    public void treeNodeDoubleClick(String nodeId) {
        TreeNode node = find(nodeId);
        state.focus(node != null ? node : new TreeNode(null, nodeId, null));
        TreeNodeEvent e = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeDoubleClick(e));
    }
}

