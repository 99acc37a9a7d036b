// Host stand-in: TemplateTreePlugin, the host's plug-in of the base-data template's tree list: the
// tree's root node (ROOT_ID, the group entity's caption, opened); the host builds each node's
// children from the group entity's rows under it (host.Lists).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateTreePlugin extends StandardTreeListPlugin {
    /** The id of the tree's root node, which stands for all rows. */
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void initializeTree(EventObject e) {
        ITreeModel model = getTreeModel();
        if (model == null || model.getRoot() != null || model.getGroupProp() == null) {
            return;
        }
        TreeNode root = new TreeNode("", ROOT_ID, model.getGroupProp().getEntityType().getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        model.setRoot(root);
    }
}
