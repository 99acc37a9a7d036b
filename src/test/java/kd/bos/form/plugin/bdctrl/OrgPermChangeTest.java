/*
 * Drives the management transfer form as the base-data list opens it, for rows created by org 101.
 * Saving moves both createorg and org to the target and logs the transfer. It also checks row
 * locks held by open pages, function and data-rule permission, a confirmation for shared-strategy
 * rows, per-row failures, and a path that runs the transfer as a job once a batch size is passed.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

/** The management transfer form the base-data list opens (orgpermchangepage, OrgPermChangePlugin). */
class OrgPermChangeTest extends HostTest {

    @BeforeEach
    void data() {
        // In this tree, 100 is the root, 101 and 102 sit under it, and 103 sits under 101. All
        // four are control units. Rows 7 and 8 have control strategy 1 and row 9 has strategy 6,
        // and all three are created by 101. The bos_list form is opened so that the transfer page
        // has a parent page.
        run("meta src/test/resources/bdctrl/bd_demo.json",
            "data bos_org {\"id\":100,\"number\":\"G\",\"name\":\"集团\"}",
            "data bos_org {\"id\":101,\"number\":\"S1\",\"name\":\"子公司一\"}",
            "data bos_org {\"id\":102,\"number\":\"S2\",\"name\":\"子公司二\"}",
            "data bos_org {\"id\":103,\"number\":\"S11\",\"name\":\"孙公司\"}",
            "data bos_org_viewschema {\"id\":16,\"number\":\"16\",\"treetype\":\"16\"}",
            "data bos_org_structure {\"id\":1,\"org\":100,\"view\":16,\"parent\":0,\"isctrlunit\":true}",
            "data bos_org_structure {\"id\":2,\"org\":101,\"view\":16,\"parent\":100,\"isctrlunit\":true}",
            "data bos_org_structure {\"id\":3,\"org\":102,\"view\":16,\"parent\":100,\"isctrlunit\":true}",
            "data bos_org_structure {\"id\":4,\"org\":103,\"view\":16,\"parent\":101,\"isctrlunit\":true}",
            "data bd_bddefctrlstrtgy {\"id\":1,\"basedataid\":\"bd_demo\",\"ctrlview\":16}",
            "data bd_demo {\"id\":7,\"number\":\"D07\",\"createorg\":101,\"ctrlstrategy\":\"1\"}",
            "data bd_demo {\"id\":8,\"number\":\"D08\",\"createorg\":101,\"ctrlstrategy\":\"1\"}",
            "data bd_demo {\"id\":9,\"number\":\"D09\",\"createorg\":101,\"ctrlstrategy\":\"6\"}",
            "form bos_list {\"billFormId\":\"bd_demo\"}");
    }

    /** Opens the form as the base-data list does, for these rows of org 101 unless another org is given. */
    private static String open(String ids, long org) {
        // The view number and org function given here scope the target org picker.
        return run("form orgpermchangepage {\"parentPageId\":\"page1\",\"params\":{\"ids\":" + ids + ",\"createOrg\":" + org
            + ",\"appId\":\"bd\",\"objecttype\":\"bd_demo\",\"entitynumber\":\"bd_demo\",\"viewNum\":\"16\",\"orgFunc\":\"16\"}}");
    }

    @Test
    void saveTransfersTheLockedRowsReportsToTheListAndLogs() {
        // Row 7 also gets registered as assigned to org 102.
        run("sql insert into t_bd_demoUseReg (fdataid, fuseorgid, fisassign) values (7, 102, '1')");
        assertContains(open("[7,8]", 101), "visible true: changenotice\nvalue oriorg = 101");
        assertContains(run("event beforeF7Select {\"key\":\"targetorg\"}"),
            "list filters [id <> 101, structure.isCtrlUnit = \"1\", id in [100,103]] params {\"orgViewSchemeNumber\":\"16\"}");
        run("set targetorg 100");
        assertContains(run("click save"), "return data: true\nsuccess: 操作成功。\nclose orgpermchangepage");
        String rows = run("print bd_demo");
        // Both createorg and org move to the target.
        assertContains(rows, "\"number\":\"D07\",\"createorg\":100,\"ctrlstrategy\":\"1\",\"org\":100}");
        assertContains(rows, "\"number\":\"D08\",\"createorg\":100,\"ctrlstrategy\":\"1\",\"org\":100}");
        // The log is written under the original org 101, with one line for each row.
        assertContains(run("print bd_ctrllog"), "\"opkey\":\"Transfer of Management Rights\",\"opname\":\"管理权转让\",\"org\":101,\"keyword\":null,\"description\":\"D07：管理权转让成功。\"");
        // Reopening as another org reports no lock, so the saved page has released its rows.
        assertFalse(open("[7,8]", 100).contains("locked"));
    }

    @Test
    void rowsLockedByAnOpenTransferBlockAnotherUntilItsPageIsReleased() {
        open("[7,8]", 101);
        // Row 8 is held by the first page. The new page takes row 9, fails on row 8, disables
        // editing and gives row 9 back.
        assertContains(open("[8,9]", 101), "lock bd_demo modify [9] failed [8]\ntip: D08：locked for modify by user 1\n"
            + "enable false: save,targetorg\nrelease bd_demo modify [9]");
        // When every row is locked, one message lists them all.
        assertContains(open("[7,8]", 101), "message: 部分数据被锁定 | D07：locked for modify by user 1\r\nD08：");
        // Row 9 is free again, so this page locks it.
        assertContains(open("[9]", 101), "value oriorg = 101");
        // Closing the page that holds row 9 frees the row for the next open.
        run("event close {}");
        assertFalse(open("[9]", 101).contains("locked"));
    }

    @Test
    void saveNeedsFunctionAndDataPermission() {
        open("[7,8]", 101);
        run("set targetorg 100", "setting denied 4730fc9f000000ac");
        // The permission id that is denied is the transfer operation's.
        assertContains(run("click save"), "error: 您没有“演示资料”的“OrgPermChangePlugin_7”操作的功能权限。");
        run("setting denied", "setting datarule.bd_demo number <> 'D08'");
        // The data rule rejects D08, and D07 stays with 101 as well, so nothing is saved.
        assertContains(run("click save"),
            "show bos_operationresult {\"errorMsg\":[\"D08：很抱歉，您没有“OrgPermChangePlugin_7”操作所需的数据规则权限，请联系管理员。\"]} (Modal)");
        assertContains(run("print bd_demo"), "\"number\":\"D07\",\"createorg\":101");
    }

    @Test
    void dataSharedInAUnitAsksFirstByWhereTheTargetStands() {
        open("[9]", 101);
        run("set targetorg 100");
        // Row 9 uses strategy 6. Org 100 is 101's parent, so the warning says the visible range
        // grows.
        assertContains(run("click save"), "confirm [org_change_confirm]: 转让目标组织是原创建组织的上级组织，转让后，数据可见范围变大");
        run("set targetorg 102");
        // Org 102 is a sibling of 101.
        assertContains(run("click save"), "转让目标组织非原创建组织的上级组织，转让后，原始创建组织及其所有下级组织将不可见数据");
        run("set targetorg 103");
        // Org 103 is under 101.
        assertContains(run("click save"), "转让目标组织为原创建组织的下级组织，转让后，数据可见范围缩小");
        // Cancel leaves the row unchanged, and Yes saves it.
        run("confirm org_change_confirm Cancel");
        assertContains(run("print bd_demo"), "\"number\":\"D09\",\"createorg\":101");
        run("click save");
        assertContains(run("confirm org_change_confirm Yes"), "success: 操作成功。\nclose orgpermchangepage");
        assertContains(run("print bd_demo"), "\"number\":\"D09\",\"createorg\":103");
    }

    @Test
    void rowsOfAnotherOrgFailAndTheListGetsTheCounts() {
        run("data bd_demo {\"id\":10,\"number\":\"D10\",\"createorg\":102}", "data bd_demo {\"id\":11,\"number\":\"D11\",\"createorg\":102}");
        open("[7,10,11]", 101);
        run("set targetorg 100");
        // One row moves and two fail. The count and the reasons go back to the list before the
        // page closes.
        assertContains(run("click save"), "message: 管理权转让成功1失败2条 | D10: the data was not created by the current org.\r\n"
            + "D11: the data was not created by the current org.\nclose orgpermchangepage");
        assertContains(run("print bd_demo"), "\"number\":\"D07\",\"createorg\":100");
        open("[10]", 101);
        run("set targetorg 100");
        // With a single row that fails, the reason comes as a tip rather than a message.
        assertContains(run("click save"), "tip: D10: the data was not created by the current org.");
    }

    @Test
    void aLargeTransferRunsAsAJobReportedWhenItsFormCloses() {
        // A batch size of 1 makes two rows too many for a direct save, so the transfer runs as a
        // job.
        run("setting param.drmbatchsize 1");
        open("[7,8]", 101);
        // Row 8 is changed to org 102 after the page opened, so the job fails that row only.
        run("set targetorg 100", "data bd_demo {\"id\":8,\"number\":\"D08\",\"createorg\":102,\"ctrlstrategy\":\"1\"}");
        assertContains(run("click save"), "job OrgPermChangePlugin_13 task1 ended\nshow sch_taskprogress {\"sch_taskid\":\"task1\"} (Modal) callback=org_change_confirm");
        assertContains(run("closed org_change_confirm"),
            "return data: true\ntip: D08: the data was not created by the current org.\nclose orgpermchangepage");
        assertContains(run("print bd_demo"), "\"number\":\"D07\",\"createorg\":100");
        open("[7,8]", 101);
        run("set targetorg 100", "click save");
        // The task info that comes back on close carries the job's error message.
        assertContains(run("closed org_change_confirm {\"taskinfo\":\"{\\\"taskEnd\\\":true,\\\"data\\\":{\\\"response\\\":"
            + "{\\\"errorMsg\\\":\\\"job failed\\\"}}}\"}"), "error: job failed");
        run("setting param.opterminationoverlimit true");
        // With the termination flag on, going over the batch size stops the save with an error
        // instead of starting a job.
        assertContains(run("click save"), "error: OrgPermChangePlugin_12");
    }
}
