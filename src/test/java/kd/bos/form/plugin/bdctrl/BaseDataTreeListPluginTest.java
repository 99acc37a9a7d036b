/*
 * Drives the tree list plug-in of a demo tree entity through the host: the list that TREE_LIST
 * opens, clicks on tree nodes, toolbar items and answers to confirms. It checks that tree nodes
 * and list rows follow the use org, and that new, disable, delete, assign, unassign,
 * individuation, strategy change and transfer are refused or widened to lower rows as the tree
 * requires. The rows come from BaseDataListData and are reloaded before each test.
 */
package kd.bos.form.plugin.bdctrl;

import static kd.bos.form.plugin.bdctrl.BaseDataListData.TREE_LIST;
import static kd.bos.form.plugin.bdctrl.BaseDataListData.searchOrg;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class BaseDataTreeListPluginTest extends HostTest {
    /**
     * Id of the tree's root node as the host prints it, used both in expected output and as a
     * click target.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @BeforeEach
    void rows() {
        // Both row sets are loaded before every test, so each test starts from the same data.
        run(BaseDataListData.ROWS);
        run(BaseDataListData.TREE);
    }

    @Test
    void treeShowsTheOrgsNodesAndNarrowsOnRefreshForAnotherOrg() {
        String out = run(TREE_LIST);
        assertContains(out, "tree root: " + ROOT + ":演示树资料\ntree node refreshed: " + ROOT + "\n");
        // For the default org 100, the root shows T1, T2 and T3, and the list holds all five rows,
        // 10 to 14.
        assertContains(out, "tree node " + ROOT + " children: [10:T1名, 13:T2名, 14:T3名]\n");
        assertContains(out, "list demo_tree rows [10, 11, 12, 13, 14]");
        // Clicking node 10 narrows the list to its lower rows, 11 and 12.
        assertContains(click("10"), "list demo_tree rows [11, 12]");
        out = run(searchOrg("102"));
        // Switching to org 102 rebuilds the root's children as 13 and 15 and empties the list
        // until the root is clicked.
        assertContains(out, "tree node " + ROOT + " children: [13:T2名, 15:T4名]\ntree treeview refresh: " + ROOT + "\n");
        assertContains(out, "list demo_tree rows []");
        assertContains(click(ROOT), "list demo_tree rows [13, 15]");
    }

    @Test
    void twoUseOrgsShowBothOrgsNodes() {
        // The argument carries the quotes between two org ids, so orgs 101 and 102 are searched
        // together.
        String out = run(TREE_LIST, searchOrg("101\",\"102"));
        assertContains(out, "tree node " + ROOT + " children: [13:T2名, 15:T4名]\n");
    }

    @Test
    void newDisableAndStrategyChangeAreRefusedWhereTheTreeForbids() {
        run(TREE_LIST);
        click("14");
        // Node 14 is disabled, so a new row under it is refused until it is enabled.
        assertEquals("tip: 上级T3：该数据被禁用，请先启用再新增下级明细。", run("item tblnew"));
        click("10");
        // Under node 10 the add form opens, passing use org 100.
        assertContains(run("item tblnew"), "edit form demo_tree ADDNEW\nshow demo_tree {\"useorgId\":\"100\"} (MainNewTabPage)");
        run("select 10");
        // Row 10 has lower rows, so disable asks first and names T1.
        assertEquals("confirm [disablebyall]: 禁用提示 | 本次禁用将禁用演示树资料的所有下级基础资料，包含下级组织创建的下级资料，以下数据：[T1],"
            + "有下级数据，是否继续？", run("item tbldisable"));
        // Leaf 11 is disabled at once, with batch size 5000 and create org 100 as options.
        assertEquals("option disable {batchop_batchsize=5000, appId=bos, createOrg=100}\noperation disable: success ids=[11]",
            run("select 11", "item tbldisable"));
        // A strategy change on 10 warns that all lower rows change. Row 13 is refused because
        // another org created it.
        assertEquals("confirm [bdctrlchangeConfirm]: 变更控制策略将会影响基础资料的使用，请谨慎考虑。\r\n本次变更将变更所有的下级资料，是否继续？",
            run("select 10", "item bdctrlchange"));
        assertEquals("tip: T2：当前组织不是数据的创建组织，不能变更控制策略。", run("select 13", "item bdctrlchange"));
    }

    @Test
    void deleteTakesTheLowerRows() {
        // Delete takes 10's lower rows, 11 and 12, without asking.
        assertContains(run(TREE_LIST, "select 10", "item tbldel"), "operation delete: success ids=[10, 11, 12]");
    }

    @Test
    void confirmedDisableTakesTheLowerRows() {
        run(TREE_LIST, "select 10", "item tbldisable");
        // Answering Yes widens the disable from 10 to 11 and 12.
        assertContains(run("confirm disablebyall Yes"), "operation disable: success ids=[10, 11, 12]");
    }

    @Test
    void newUnderSharedOrPersonalisedParentsAndIndividualisingParentsAreRefused() {
        // Row 16 is org 101's copy of row 10, and org 101 gets a name for the messages.
        run("data demo_tree {\"id\":16,\"number\":\"T1\",\"createorg\":101,\"ctrlstrategy\":\"2\",\"masterid\":10}",
            "data bos_org {\"id\":101,\"number\":\"sub\",\"name\":\"子公司\"}", TREE_LIST);
        click("13");
        // 13 is a shared-type node, whose levels must all have one create org.
        assertEquals("tip: “共享” 型策略下，所有层级的创建组织必须相同。", run("item tblnew"));
        click("10");
        // Node 10 has a personalised record in org 101, so no lower row may be added.
        assertEquals("tip: T1在组织：“子公司”存在下级资料或个性化记录，不允许添加下级资料。", run("item tblnew"));
        // Row 10 is registered as assigned to org 102, the list switches to that org, and 10 is
        // selected.
        run("sql INSERT INTO T_DEMO_TREEUseReg (FDATAID, FUSEORGID, FISASSIGN) VALUES (10, 102, '1')", searchOrg("102"), "select 10");
        assertEquals("tip: T1：存在下级资料，不允许个性化。", run("item bar_individuation"));
        run("setting assignundetail demo_tree");
        // With assignundetail, individuation of 10 reaches its confirm.
        assertContains(run("item bar_individuation"), "confirm [individualConfirm]");
        run("sql INSERT INTO T_DEMO_TREEUseReg (FDATAID, FUSEORGID, FISASSIGN) VALUES (11, 102, '1')");
        // Once child 11 is also assigned to org 102, node 10 is no longer the last level that org
        // sees.
        assertEquals("tip: T1：不是组织可见范围的末级资料，不能个性化。", run("item bar_individuation"));
    }

    @Test
    void treeAssignTakesLastLevelsAndCancelAssignAllTheLowerRows() {
        run(TREE_LIST, "select 10");
        // 10 is not a last level and cannot be assigned. Leaf 11 opens the org picker, and so does
        // 10 once assignundetail is set.
        assertEquals("tip: T1：不是组织可见范围的末级资料，不能分配。", run("item tblassign"));
        assertContains(run("select 11", "item tblassign"), "show bos_orgtreelistf7_assign ");
        run("setting assignundetail demo_tree");
        assertContains(run("select 10", "item tblassign"), "show bos_orgtreelistf7_assign ");
        // Unassign needs the whole branch: 10 alone or 10 and 11 is refused, while 10, 11 and 12
        // pass their ids as cancel_data.
        assertEquals("tip: T1：存在下级数据，取消分配时必须勾选所有下级数据才能取消分配。", run("item btn_bd_unassign"));
        assertEquals("tip: T1：存在下级数据，取消分配时必须勾选所有下级数据才能取消分配。", run("select 10 11", "item btn_bd_unassign"));
        assertContains(run("select 10 11 12", "item btn_bd_unassign"), "\"cancel_data\":[10,11,12]");
        run("setting newmodelentities demo_tree");
        // Marking the entity new-model still refuses 10 alone while the use registrations remain.
        assertEquals("tip: T1：存在下级数据，取消分配时必须勾选所有下级数据才能取消分配。", run("select 10", "item btn_bd_unassign"));
        run("sql DELETE FROM T_DEMO_TREEUseReg", "setting newmodelentities");
        // With the registrations deleted and the new-model setting cleared, 10 unassigns alone.
        assertContains(run("select 10", "item btn_bd_unassign"), "\"cancel_data\":[10]");
    }

    @Test
    void treeTransferAsksFirstThenTakesEveryLowerRow() {
        run(TREE_LIST, "select 10");
        // Transfer asks first, then opens the transfer page with all of 10's levels.
        assertEquals("confirm [org_change_confirm]: 管理权转让将转让选中资料的所有层级，确定吗？", run("item orgpermchange"));
        assertContains(run("confirm org_change_confirm Yes"), "show orgpermchangepage {\"orgFunc\":\"01\",\"createOrg\":100,\"viewNum\":\"16\","
            + "\"appId\":\"bos\",\"ids\":[10,11,12],");
        // Row 13's create org is not org 100, so it is refused.
        assertEquals("tip: T2：当前组织不是数据的管理组织，不能管理权转让。", run("select 13", "item orgpermchange"));
    }
}
