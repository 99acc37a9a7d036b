/*
 * Covers the org-list assign form opened from the data list of bd_assigndemo. Setup opens that
 * list and selects 11 and 12, and open passes the list's page id along with any extra params.
 * Tests check the data-rule gate, refusals reported per record and org, tree data that brings its
 * superiors along after confirmations about customised copies, and batches above a size limit.
 * Those batches run as jobs whose result is reported when the progress form closes, or seen
 * through a task click.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Assigning the records selected on the data list (and passed as assign_data) to the orgs selected
 * on the org list (AssignWithOrgListPlugin), and the task of a large assignment (BaseDataOpTaskClick).
 */
class AssignWithOrgTest extends AssignTestBase {

    @BeforeEach
    void openLists() {
        // open names this list as page1 in dataListPageId.
        run("form bos_list {\"billFormId\":\"bd_assigndemo\"}", "select 11 12");
    }

    /**
     * extra must begin with a comma, since it is spliced after ServiceAppId inside the params
     * object.
     */
    private static String open(String extra) {
        return run("form bos_orgtreelistf7_assign {\"appId\":\"bos\",\"params\":{\"entityNumber\":\"bd_assigndemo\",\"useOrgId\":100,"
                + "\"dataListPageId\":\"page1\",\"ServiceAppId\":\"bos\"" + extra + "}}");
    }

    @Test
    void assignsSelectedRecordsToSelectedOrgsAfterTheDataRule() {
        // assign_data adds record 13 to the list's selection of 11 and 12.
        String out = open(",\"assign_data\":\"[13]\"");
        assertContains(out, "title filtercontainerap: 基础数据分配\nupdate view: filtercontainerap\nproperty filtercontainerap.tips = null");
        // Assigning with no org picked gives a tip.
        assertEquals("tip: 请选择要分配的组织。", run("click btnok"));
        // A data rule that admits only 11 fails D2 and D3 in a result form, and nothing is
        // written, not even for 11.
        run("select 101 105", "setting datarule.bd_assigndemo id = 11");
        assertEquals("show bos_operationresult {\"errorMsg\":[\"D2：很抱歉，您没有“分配”操作所需的数据规则权限，请联系管理员。\","
                + "\"D3：很抱歉，您没有“分配”操作所需的数据规则权限，请联系管理员。\"]} (Modal)", run("click btnok"));
        assertEquals("(no rows)", useReg());
        // Once all three are admitted, each record goes to both orgs, six rows in all.
        run("setting datarule.bd_assigndemo id in (11,12,13)");
        assertEquals("success: 分配成功。", run("click btnok"));
        assertEquals("{\"fdataid\":11,\"fuseorgid\":101}\n{\"fdataid\":11,\"fuseorgid\":105}\n{\"fdataid\":12,\"fuseorgid\":101}\n"
                + "{\"fdataid\":12,\"fuseorgid\":105}\n{\"fdataid\":13,\"fuseorgid\":101}\n{\"fdataid\":13,\"fuseorgid\":105}", useReg());
    }

    @Test
    void refusedRecordsAreListedByNumberAndTheOthersAssigned() {
        open("");
        run("select 101 105", "setting assignrefused 12");
        // Refused D2 is listed once per org, while D1 is still assigned.
        assertEquals("message: 分配失败。 | D2：不能分配给组织“华东公司”。\r\nD2：不能分配给组织“北京公司”。", run("click btnok"));
        assertEquals("{\"fdataid\":11,\"fuseorgid\":101}\n{\"fdataid\":11,\"fuseorgid\":105}", useReg());
        run("select 102");
        // A single failure shows as an error rather than a message.
        assertEquals("error: D2：不能分配给组织“上海公司”。", run("click btnok"));
    }

    @Test
    void treeDataAssignsAfterConfirmationAddingSuperiorsAndAskingAboutCustomData() {
        // Marks the entity as tree data, gives D2 the parent D1, and adds a copy of D2 created by
        // 101 with the same master.
        run("setting treeentities bd_assigndemo", "data bd_assigndemo {\"id\":12,\"number\":\"D2\",\"createorg\":100,\"parent\":11,\"masterid\":12}",
            "data bd_assigndemo {\"id\":21,\"number\":\"D2\",\"createorg\":101,\"parent\":11,\"masterid\":12}", "select 12");
        open("");
        run("select 102");
        // Assigning a leaf asks first; No does nothing, and asking again then Yes assigns.
        assertEquals("confirm [confirmAssign]: 树形基础资料分配叶子节点时会将上级资料一同分配，请确认是否继续？", run("click btnok"));
        assertEquals("", run("confirm confirmAssign No"));
        run("click btnok");
        assertEquals("success: 分配成功。", run("confirm confirmAssign Yes"));
        // The superior D1, which 上海公司 can't yet use, is assigned with D2.
        assertEquals("{\"fdataid\":11,\"fuseorgid\":102}\n{\"fdataid\":12,\"fuseorgid\":102}", useReg());

        // With assignundetail set the confirmation text changes, and the refusal of 12 only shows
        // after Yes.
        run("setting assignundetail bd_assigndemo", "setting assignrefused 12");
        assertContains(run("click btnok"), "树形基础资料分配时会将上级资料一同分配，请确认是否继续？");
        assertEquals("error: D2：不能分配给组织“上海公司”。", run("confirm confirmAssign Yes"));
        run("setting assignrefused", "click btnok");
        // 华东公司 is added as the superior of 上海公司 below 集团, and holds a customised copy of D2.
        assertEquals("confirm [TREE_DATA_ASSIGN_ACTION]: 编码“D2”在组织“华东公司”中存在个性化数据，分配后将会自动修复资料层级，点击确定继续分配，取消不分配。",
                run("confirm confirmAssign Yes"));
        // A customised D1 in 上海公司 makes the notice list both customised copies.
        run("data bd_assigndemo {\"id\":22,\"number\":\"D1\",\"createorg\":102,\"masterid\":11}", "click btnok");
        String out = run("confirm confirmAssign Yes");
        assertContains(out, "检测到被分配数据的父级资料在组织中存在个性化数据");
        assertContains(out, "编码“D2”在组织“华东公司”中存在个性化数据。");
        assertContains(out, "编码“D1”在组织“上海公司”中存在个性化数据。");
        // The answer assigns to the orgs checked then, the added superior 华东公司 too, without checking again.
        run("setting assignrefused 12");
        assertEquals("success: 分配成功。", run("confirm TREE_DATA_ASSIGN_ACTION Yes"));
        assertEquals("{\"fdataid\":11,\"fuseorgid\":101}\n{\"fdataid\":11,\"fuseorgid\":102}\n{\"fdataid\":12,\"fuseorgid\":101}\n"
                + "{\"fdataid\":12,\"fuseorgid\":102}", useReg());
    }

    @Test
    void largeBatchRunsAsJobWhoseResultArrivesInClosed() {
        open("");
        // Two records to two orgs make four pairs, above a batch size of 3; with termination on,
        // the assign fails outright.
        run("select 101 105", "setting param.assignbatchsize 3", "setting param.opterminationoverlimit true");
        assertEquals("error: 分配失败。AssignWithOrgListPlugin_12", run("click btnok"));
        run("setting param.opterminationoverlimit false", "setting assignrefused 12");
        // With termination off, the pairs run as a job, and its progress form opens with callback
        // assign_large_task_back.
        assertEquals("job 分配任务 task1 ended\nshow sch_taskprogress {\"sch_taskid\":\"task1\"} (Modal) callback=assign_large_task_back",
                run("click btnok"));
        assertEquals("{\"fdataid\":11,\"fuseorgid\":101}\n{\"fdataid\":11,\"fuseorgid\":105}", useReg());
        // The job's refusals are reported when the progress form closes.
        assertEquals("message: 分配失败。 | D2：不能分配给组织“华东公司”。\r\nD2：不能分配给组织“北京公司”。", run("closed assign_large_task_back"));
        run("setting assignrefused", "click btnok");
        assertEquals("success: 分配成功。", run("closed assign_large_task_back"));
        run("setting param.assignbatchsize 4");
        // At batch size 4 the four pairs fit, so they are assigned directly.
        assertEquals("success: 分配成功。", run("click btnok"));
    }

    @Test
    void taskClickClearsAnEndedTaskAndShowsTheProgressOfARunningOne() {
        open("");
        // A batch size of 1 turns even one pair into a job; a task click without an id then clears
        // the ended task1.
        run("select 101", "setting param.assignbatchsize 1", "click btnok");
        assertEquals("message: BaseDataOpTaskClick_0\ntask task1 cleared", run("event taskClick {}"));

        run("setting jobrunning true");
        // A job still running reports nothing when its progress form closes.
        assertEquals("job 分配任务 task2 running\nshow sch_taskprogress {\"sch_taskid\":\"task2\"} (Modal) callback=assign_large_task_back",
                run("click btnok"));
        assertEquals("", run("closed assign_large_task_back"));
        // Clicking the running task reopens its progress form with a caption, and a second click
        // while it is open does nothing.
        String out = run("event taskClick {\"taskId\":\"task2\"}");
        assertContains(out, "show sch_taskprogress {\"ServiceAppId\":\"bos\",\"sch_clientjobinfo\":\"{\\\"caption\\\":\\\"分配进度\\\"");
        assertContains(out, "\"sch_taskid\":\"task2\"} (Modal) callback=assign_large_task_back");
        assertEquals("", run("event taskClick {\"taskId\":\"task2\"}"));
        run("closed assign_large_task_back", "event close {}");
        // After the progress form and the page have closed, clicking the task shows only a
        // message.
        assertEquals("message: BaseDataOpTaskClick_1", run("event taskClick {\"taskId\":\"task2\"}"));
    }
}
