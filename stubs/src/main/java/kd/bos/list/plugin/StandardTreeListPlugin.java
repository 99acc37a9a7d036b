// Host stand-in: StandardTreeListPlugin, the base of tree list plug-ins whose tree groups the rows:
// the group edit form its tree buttons open, and the group delete they confirm; a delete on the list
// takes the rows deleteOperation gives, and a confirmed "disablebyall" disables the selection with
// the lower rows getChildrenDynamicObject gives.
package kd.bos.list.plugin;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import host.Forms;
import host.Recorder;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.OperationRunner;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.form.FormView;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
    /** Set while the disable a "disablebyall" Yes asked for runs. */
    private boolean disableByAll;

    /** The group entity's edit form for a tree node (custom parameter "id"), modal, closing back under the action id. */
    protected BillShowParameter createFormShowParameter(String entityId, String nodeId, String actionId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entityId);
        p.setCustomParam("id", nodeId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(this, actionId));
        return p;
    }

    /** The rows a delete on the tree list takes: the selection. */
    public ListSelectedRowCollection deleteOperation(BeforeDoOperationEventArgs args) {
        return args.getListSelectedData();
    }

    /** The lower rows a confirmed disable takes along with the selection: none. */
    public DynamicObjectCollection getChildrenDynamicObject(BeforeDoOperationEventArgs args, BasedataEntityType entityType) {
        return new DynamicObjectCollection();
    }

    /** A delete takes the rows deleteOperation gives; the disable of a "disablebyall" Yes adds the lower rows. */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String type = ((AbstractOperate) args.getSource()).getType();
        if (args.getListSelectedData() == null || getTreeModel() == null) {
            return;
        }
        if ("delete".equals(type)) {
            args.setListSelectedData(deleteOperation(args));
        } else if ("disable".equals(type) && disableByAll) {
            Set<Object> ids = new LinkedHashSet<>(Arrays.asList(args.getListSelectedData().getPrimaryKeyValues()));
            getChildrenDynamicObject(args, getTreeModel().getGroupProp().getEntityType()).forEach(c -> ids.add(c.getPkValue()));
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            ids.forEach(id -> rows.add(new ListSelectedRow(id)));
            args.setListSelectedData(rows);
        }
    }

    /**
     * A confirmed group delete ("group_bar_del") runs the group entity's delete on the focused node,
     * then refreshes the tree; a confirmed "disablebyall" runs the list's disable.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("disablebyall".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            disableByAll = true;
            try {
                Forms.doOperation((FormView) getView(), "disable");
            } finally {
                disableByAll = false;
            }
            return;
        }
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
