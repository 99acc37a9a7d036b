/*
 * Drives the change-control-strategy dialog opened over a bd_demo page. Opening it locks the
 * selected rows for modify, and the target combo lists the strategies allowed for them. Save
 * checks for a target, for function permission and against the batch size, then updates the rows
 * directly or as a background job. It returns true to the parent, closes and releases the locks.
 * For tree entities the change also covers lower rows, and the targets narrow. Each test starts
 * from metadata and two strategy-5 rows created by org 100.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class BdCtrlChangePluginTest extends HostTest {
    /**
     * The first %s is the id array, the second the current strategy, and the third the entity,
     * which %<s reuses for objecttype.
     */
    private static final String DIALOG = "form bdctrlchangepage {\"parentPageId\":\"page1\",\"params\":{\"ids\":%s,\"bdctrl\":\"%s\","
            + "\"entityID\":\"%s\",\"objecttype\":\"%<s\",\"useorg\":\"100\",\"appId\":\"bd\"}}";

    @BeforeEach
    void data() {
        run("meta src/test/resources/bdctrl/bd_ctrldemo.json",
            "data bd_demo {\"id\":1,\"number\":\"D1\",\"ctrlstrategy\":\"5\",\"createorg\":100,\"masterid\":1}",
            "data bd_demo {\"id\":2,\"number\":\"D2\",\"ctrlstrategy\":\"5\",\"createorg\":100,\"masterid\":2}",
            "form bd_demo {}");
    }

    private static String dialog(String ids, String bdctrl, String entity) {
        // For example, dialog("[1,2]", "5", "bd_demo") opens the dialog for rows 1 and 2 with
        // current strategy 5.
        return run(String.format(DIALOG, ids, bdctrl, entity));
    }

    @Test
    void changesTheStrategyOfTheLockedRowsAndReleasesThemOnClose() {
        String out = dialog("[1,2]", "5", "bd_demo");
        assertContains(out, "value oribdctrl = \"5\"");
        // The current strategy, 5, is left out of the targets, and both rows are locked once the
        // dialog opens.
        assertContains(out, "combo targetbdctrl items: [1:逐级分配, 2:自由分配, 6:管控范围内共享, 7:私有]\nlock bd_demo modify [1, 2]");
        run("set targetbdctrl 6");
        // The order is update, success tip, return value to the parent, close, and only then
        // release of the locks.
        assertEquals("ctrlstrategy of bd_demo [1, 2] = 6\nsuccess: 操作成功。\nreturn data: true\nclose bdctrlchangepage\n"
                + "release bd_demo modify [1, 2]", run("click save"));
        assertContains(run("print bd_demo"), "\"number\":\"D2\",\"ctrlstrategy\":\"6\"");
        // Reopening locks both rows again, which shows the earlier close released them.
        assertContains(dialog("[1,2]", "6", "bd_demo"), "lock bd_demo modify [1, 2]");
    }

    @Test
    void targetsNarrowForCopiedRowsAndForTreesWithSeveralCreators() {
        // Row 3 is a copy of row 1 with strategy 1, made by org 101.
        run("data bd_demo {\"id\":3,\"number\":\"D3\",\"ctrlstrategy\":\"1\",\"createorg\":101,\"masterid\":1}");
        assertContains(dialog("[1,3]", "1", "bd_demo"), "items: [2:自由分配, 5:全局共享, 6:管控范围内共享, 7:私有]\n"
                + "combo targetbdctrl items: [6:管控范围内共享, 7:私有]");
        assertContains(dialog("[1,3]", "7", "bd_demo"), "combo targetbdctrl items: [1:逐级分配, 6:管控范围内共享]");
        run("setting galaxyultimate true");
        // With galaxyultimate set, a copied row on strategy 1 may go only to 7.
        assertContains(dialog("[3]", "1", "bd_demo"), "items: [2:自由分配, 5:全局共享, 7:私有]\ncombo targetbdctrl items: [7:私有]");
        assertFalse(dialog("[3]", "7", "bd_demo").contains("items: [1"));

        run("setting galaxyultimate false", "setting treeentities bd_demotree",
            "data bd_demotree {\"id\":11,\"level\":1,\"longnumber\":\"01\",\"ctrlstrategy\":\"5\",\"createorg\":100,\"masterid\":11}",
            "data bd_demotree {\"id\":12,\"level\":2,\"longnumber\":\"01!02\",\"parent\":11,\"ctrlstrategy\":\"5\",\"createorg\":101,\"masterid\":12}",
            "data bd_demotree {\"id\":21,\"level\":1,\"longnumber\":\"02\",\"ctrlstrategy\":\"5\",\"createorg\":100,\"masterid\":21}");
        // Node 12 under 11 was created by org 101, so a branch with several creators narrows the
        // targets to 1.
        assertContains(dialog("[11]", "5", "bd_demotree"), "combo targetbdctrl items: [1:1, 6:6]\ncombo targetbdctrl items: [1:逐级分配]");
        // Picking 1 switches the private notice for the assign notice.
        assertContains(run("set targetbdctrl 1"), "visible false: privatenotice\nvisible true: assignnotice");
        // With root 21 added, no narrowed line follows, and locking comes straight after the first
        // list.
        assertContains(dialog("[11,21]", "5", "bd_demotree"), "combo targetbdctrl items: [1:1, 6:6]\nlock");
        run("data bd_demotree {\"id\":13,\"level\":2,\"longnumber\":\"01!03\",\"parent\":11,\"ctrlstrategy\":\"6\",\"createorg\":100,\"masterid\":9}",
            "setting galaxyultimate true");
        // Node 13 has strategy 6 and master 9, and with galaxyultimate set the first list is
        // empty.
        assertContains(dialog("[11]", "5", "bd_demotree"), "combo targetbdctrl items: []\ncombo targetbdctrl items: [1:逐级分配]");
    }

    @Test
    void treeChangeTakesTheLowerRows() {
        run("setting treeentities bd_demotree",
            "data bd_demotree {\"id\":11,\"longnumber\":\"01\",\"ctrlstrategy\":\"5\",\"createorg\":100,\"masterid\":11}",
            "data bd_demotree {\"id\":12,\"longnumber\":\"01!02\",\"parent\":11,\"ctrlstrategy\":\"5\",\"createorg\":101,\"masterid\":12}");
        dialog("[11]", "5", "bd_demotree");
        run("set targetbdctrl 1");
        // Changing node 11 also changes its lower node 12.
        assertContains(run("click save"), "ctrlstrategy of bd_demotree [11, 12] = 1");
        assertContains(run("print bd_demotree"), "\"parent\":11,\"ctrlstrategy\":\"1\"");
    }

    @Test
    void saveChecksTargetPermissionAndBatchSizeAndRunsLargeChangesAsJob() {
        dialog("[1,2]", "5", "bd_demo");
        // Saving without a target is refused with a tip.
        assertEquals("tip: “新控制策略”不能为空。", run("click save"));
        // The denied setting withholds the function permission that the save checks.
        run("set targetbdctrl 7", "setting denied /IN0GIK354+3");
        assertEquals("error: 您没有“演示资料”的“变更控制策略”操作的功能权限。", run("click save"));
        run("setting denied", "setting param.changestrategybatchsize 1", "setting param.opterminationoverlimit true");
        // Two rows exceed batch size 1, and with termination over the limit turned on, the save
        // stops with an error.
        assertEquals("error: BdCtrlChangePlugin_12", run("click save"));
        run("setting param.opterminationoverlimit false");
        // Without termination, the same two rows run as job task1 and a progress dialog opens,
        // whose close goes to the callback.
        assertEquals("ctrlstrategy of bd_demo [1, 2] = 7\njob BdCtrlChangePlugin_9 task1 ended\n"
                + "show sch_taskprogress {\"sch_taskid\":\"task1\"} (Modal) callback=change_strategy_large_task_back", run("click save"));
        // Only on that callback does the dialog report success, close and release its locks.
        assertEquals("success: 操作成功。\nreturn data: true\nclose bdctrlchangepage\nrelease bd_demo modify [1, 2]",
            run("closed change_strategy_large_task_back"));
        assertContains(run("print bd_demo"), "\"number\":\"D1\",\"ctrlstrategy\":\"7\"");

        dialog("[1,9]", "7", "bd_demo");
        run("set targetbdctrl 5");
        assertContains(run("click save"), "job BdCtrlChangePlugin_9 task2 ended");
        String out = run("closed change_strategy_large_task_back");
        // Row 9 does not exist. The job still ends, but the callback reports the missing row and
        // the dialog stays open.
        assertEquals("error: no bd_demo rows [9]", out);
        assertFalse(out.contains("close"));
        run("setting param.changestrategybatchsize 5");
        // With batch size 5, two rows run directly and give the same error.
        assertEquals("error: no bd_demo rows [9]", run("click save"));
    }

    @Test
    void rowsLockedElsewhereDisableSaveAndOnlyAFullLockIsReleased() {
        dialog("[1]", "5", "bd_demo");
        String out = dialog("[1,2]", "5", "bd_demo");
        // The first dialog still holds row 1, so only row 2 locks. Save and the target are
        // disabled, and the partial lock on 2 is released at once.
        assertContains(out, "lock bd_demo modify [2] failed [1]\nenable false: save,targetbdctrl\ntip: D1：locked for modify by user 1\n"
                + "release bd_demo modify [2]");
        // Closing this dialog only closes it, since it holds no lock.
        assertEquals("close bdctrlchangepage", run("event close"));
        // Row 2 locks fully, and no release follows.
        assertTrue(dialog("[2]", "5", "bd_demo").endsWith("lock bd_demo modify [2]"));
        // Row 2 is now held by the previous dialog as well, so both fail, and the message lists
        // each.
        assertContains(dialog("[2,1]", "5", "bd_demo"), "lock bd_demo modify [] failed [1, 2]\nenable false: save,targetbdctrl\n"
                + "message: 部分数据被锁定 | D1：locked for modify by user 1\r\nD2：locked for modify by user 1");
    }
}
