// Host stand-in: TreeView, a tree control: the nodes added to it, focused, checked and expanded, and
// the listeners told of node clicks, checks and expansions. On a tree list, a node click or a query
// for a node's children goes to the host's list engine.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Lists;
import host.Recorder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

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
        state.focus(node);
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

        /** The focused node as the client reports it: id, parentid and text; null when none. */
        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        /** Focuses a node without recording it (the user's own click). */
        public void focus(TreeNode node) {
            focusNodeId = node == null ? null : node.getId();
            focusNode = null;
            if (node != null) {
                focusNode = new HashMap<>();
                focusNode.put("id", node.getId());
                focusNode.put("parentid", node.getParentid());
                focusNode.put("text", node.getText());
            }
        }
    }

    /** Clicks a node as the user would: on a tree list, the host's node click; else recorded. */
    public void treeNodeClick(String parentId, String nodeId) {
        if (!Lists.treeNodeClick(view, nodeId)) {
            Recorder.add("tree " + getKey() + " click: " + nodeId);
        }
    }

    /** Asks for a node's children: on a tree list, the tree model refreshes the node; else recorded. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        if (!Lists.refreshNode(view, nodeId)) {
            Recorder.add("tree " + getKey() + " query children: " + nodeId);
        }
    }
}
