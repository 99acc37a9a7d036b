// Host stand-in: TreeNodeCheckListener, told when a node of a tree is checked or unchecked.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent e);
}
