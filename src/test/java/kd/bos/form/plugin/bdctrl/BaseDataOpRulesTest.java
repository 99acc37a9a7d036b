/*
 * Runs delete, disable, enable and unaudit through the host's op command on rows built with demo
 * and node. Each test compares the printed outcome: the ids that succeeded, then one error line
 * per failed id. The option JSON after the ids carries the operating org and validator switches
 * such as ignorerefentityids, checkrefentityids and op_validate_id.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rules of the delete, tree delete, disable, enable and unaudit validators. */
class BaseDataOpRulesTest extends BaseDataHostTest {

    @Test
    void deleteNeedsTheOperatingOrgWhenAskedAndChecksOnlyCreateOrgOutsideControl() {
        demo(1001, "D1", 100, "2");
        demo(1002, "D2", 200, "2");
        // With no operating org given, row 1001 of org 100 is deleted.
        assertEquals("success ids=[1001]", runq("op bd_demo delete 1001"));
        // With checkdelorg on, a delete that names no org fails row 1002.
        run("setting param.checkdelorg true");
        assertEquals("failure ids=[]\n  error [1002] BaseDataDeleteValidator_3", run("op bd_demo delete 1002"));
        demo(1003, "D3", 100, "2");
        // Strategy row 1 is stored again for another entity. After that, 1003 is deleted even
        // though it is assigned to 200 and has the copy 1004, while 1002 of org 200 fails for org
        // 100.
        runq("data bd_demo {'id':1004,'number':'D3','createorg':200,'ctrlstrategy':'2','masterid':1003}",
            "data bd_bddefctrlstrtgy {'id':1,'basedataid':'other'}");
        run("sql insert into t_bd_demoUseReg (fdataid, fuseorgid, fisassign) values (1003, 200, '1')");
        assertEquals("failure ids=[1003]\n  error [1002] BaseDataDeleteValidator_0",
            runq("op bd_demo delete 1002 1003 {'createOrg':'100'}"));
    }

    @Test
    void treeDeleteKeepsReferencedChildAndItsParentUnlessTheReferenceIsIgnored() {
        node(2001, "01", 0, 100);
        node(2002, "01!11", 2001, 100);
        runq("data bd_demoref {'id':1,'tree':2002}");
        // The referenced child 2002 also keeps its parent 2001 from being deleted.
        assertEquals("failure ids=[]\n  error [2001] 子节点未能删除。\n  error [2002] referenced by bd_demoref.tree, not deleted",
            runq("op bd_demotree delete 2001 2002 {'createOrg':'100'}"));
        assertEquals("success ids=[2001, 2002]",
            runq("op bd_demotree delete 2001 2002 {'createOrg':'100','ignorerefentityids':'bd_demoref'}"));
        node(2001, "01", 0, 100);
        // 2002 is disabled and has the child 2003. With references checked only for bd_demo, both
        // children are deleted, yet 2001 still reports its child.
        runq("data bd_demotree {'id':2002,'number':'11','longnumber':'01!11','parent':2001,'createorg':100,'enable':'0'}",
            "data bd_demotree {'id':2003,'number':'21','longnumber':'01!11!21','parent':2002,'createorg':100}");
        assertEquals("failure ids=[2002, 2003]\n  error [2001] 子节点未能删除。",
            runq("op bd_demotree delete 2001 2002 2003 {'createOrg':'100','checkrefentityids':'bd_demo'}"));
    }

    @Test
    void treeDisableStopsAtAFailedNodeAndFailsItsChildrenWhenTheCheckIsNarrowed() {
        node(2001, "01", 0, 100);
        node(2002, "01!11", 2001, 200);
        // Org 200 may not disable root 2001 of org 100, yet its own child 2002 is disabled.
        assertEquals("failure ids=[2002]\n  error [2001] BaseDataDisableValidator_0",
            runq("op bd_demotree disable 2001 2002 {'createOrg':'200'}"));
        // Narrowing the check to 2001 with op_validate_id also fails 2002 as its child.
        assertEquals("failure ids=[]\n  error [2001] BaseDataDisableValidator_0\n  error [2002] BaseDataDisableValidator_2",
            runq("op bd_demotree disable 2001 2002 {'createOrg':'200','op_validate_id':'[2001]'}"));
        // Without an operating org, the same narrowed disable succeeds for both nodes.
        assertEquals("success ids=[2001, 2002]", runq("op bd_demotree disable 2001 2002 {'op_validate_id':'[2001]'}"));
    }

    @Test
    void enableFailsTheChildOfAParentFailingInTheSameBatch() {
        node(2001, "01", 0, 200);
        node(2002, "01!11", 2001, 100);
        // Both nodes are disabled first so that the enable has something to change.
        run("op bd_demotree disable 2001 2002");
        // Enabling as org 100 fails root 2001 of org 200, and 2002 fails because its parent fails
        // in the same batch.
        assertEquals("failure ids=[]\n  error [2001] 组织“集团”不是基础数据的创建组织，不允许启用。\n"
            + "  error [2002] 上级基础资料未启用，下级资料不能启用。", runq("op bd_demotree enable 2001 2002 {'createOrg':'100'}"));
    }

    @Test
    void unauditOnNewModelLeavesTheCreateOrgCheckToTheHost() {
        demo(1002, "D2", 200, "2");
        run("setting newmodelentities bd_demo");
        // On a new-model entity, the create-org refusal message comes from the host.
        assertEquals("failure ids=[]\n  error [1002] org 100 did not create this row: unaudit refused",
            runq("op bd_demo unaudit 1002 {'createOrg':'100'}"));
        assertEquals("success ids=[1002]", runq("op bd_demo unaudit 1002 {'createOrg':'200'}"));
    }
}
