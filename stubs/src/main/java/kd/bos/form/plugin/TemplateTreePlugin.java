// Host stand-in: TemplateTreePlugin, the host's plug-in of the base-data template's tree list: the
// tree's root node ("0", the group entity's caption, opened); the host builds each node's children
// from the group entity's rows under it (host.Lists).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateTreePlugin extends StandardTreeListPlugin {

    @Override
    public void initializeTree(EventObject e) {
        ITreeModel model = getTreeModel();
        if (model == null || model.getRoot() != null || model.getGroupProp() == null) {
            return;
        }
        TreeNode root = new TreeNode("", "0", model.getGroupProp().getEntityType().getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        model.setRoot(root);
    }
}
