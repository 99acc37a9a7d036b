// Host stand-in: ITreeModel, the tree of a tree list: root, focused node, group field and the filter
// the focused node puts on the list.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    GroupProp getGroupProp();

    List<QFilter> getTreeFilter();

    void refreshNode(Object nodeId);
}
