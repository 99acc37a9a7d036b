// Host stand-in: TreeView, a tree control: the nodes added to it, focused, checked and expanded, and
// the listeners told of node clicks, checks and expansions.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Recorder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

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
        TreeNode added = node == null ? null : find(node.getId());
        state.focus(added != null ? added : node);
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

        private Map<String, Object> focusNode;
        private List<String> selectedNodeIds = new ArrayList<>();

        /** The focused node: id, parentid, text and isParent; null when none is focused. */
        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public List<String> getSelectedNodeId() {
            return selectedNodeIds;
        }

        void focus(TreeNode node) {
            if (node == null) {
                focusNode = null;
                selectedNodeIds = new ArrayList<>();
                return;
            }
            focusNode = new LinkedHashMap<>();
            focusNode.put("id", node.getId());
            focusNode.put("parentid", node.getParentid());
            focusNode.put("text", node.getText());
            focusNode.put("isParent", node.getChildren() != null);
            selectedNodeIds = new ArrayList<>(Collections.singletonList(node.getId()));
        }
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

    public void queryTreeNodeChildren(String parentId, String nodeId) {
        Recorder.add("tree " + getKey() + " children of: " + nodeId);
    }

    public void checkNode(TreeNode node) {
        Recorder.add("tree " + getKey() + " check: " + node.getId());
    }

    /** The user clicks a node: it is focused, then the click listeners are told. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = clicked(parentId, nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(e));
    }

    /** The user double-clicks a node: it is focused, then the click listeners are told. */
    public void treeNodeDoubleClick(String nodeId) {
        TreeNode node = find(nodeId);
        TreeNodeEvent e = clicked(node == null ? null : node.getParentid(), nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeDoubleClick(e));
    }

    private TreeNodeEvent clicked(String parentId, String nodeId) {
        TreeNode node = find(nodeId);
        state.focus(node != null ? node : new TreeNode(parentId, nodeId, null));
        state.focusNodeId = nodeId;
        return new TreeNodeEvent(this, parentId, nodeId);
    }
}
