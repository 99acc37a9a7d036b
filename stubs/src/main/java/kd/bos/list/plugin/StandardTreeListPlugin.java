// Host stand-in: StandardTreeListPlugin, the base of tree list plug-ins whose tree groups the rows:
// the group edit form its tree buttons open, and the group delete they confirm.
package kd.bos.list.plugin;

import host.Recorder;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.OperationRunner;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {

    /** The group entity's edit form for a tree node (custom parameter "id"), modal, closing back under the action id. */
    protected BillShowParameter createFormShowParameter(String entityId, String nodeId, String actionId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entityId);
        p.setCustomParam("id", nodeId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(this, actionId));
        return p;
    }

    /** A confirmed group delete ("group_bar_del") runs the group entity's delete on the focused node, then refreshes the tree. */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (!"group_bar_del".equals(e.getCallBackId()) || e.getResult() != MessageBoxResult.Yes || getTreeModel() == null) {
            return;
        }
        String entity = getTreeModel().getGroupProp().getBaseEntityId();
        DynamicObject row = Store.get(entity, getTreeModel().getCurrentNodeId());
        OperationResult result = OperationRunner.execute(entity, "delete", row == null ? new DynamicObject[0] : new DynamicObject[] {row}, null);
        Recorder.add("operation delete: " + result);
        if (result.isSuccess()) {
            getTreeModel().refreshNode(getTreeModel().getRoot().getId());
        }
    }
}
