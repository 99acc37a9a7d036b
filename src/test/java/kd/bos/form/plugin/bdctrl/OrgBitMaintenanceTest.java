/*
 * Drives the org bit maintenance form through text commands sent to the host and checks the lines
 * it prints back. The @BeforeEach method builds one scenario that every test starts from: a
 * three-org view, a new-model base-data type, and a bitmap. Each test then works one tab of the
 * form. Bits that tests add or delete are checked by printing the bd_demo_u rows and the
 * bd_ctrllog rows.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

/** The org bit maintenance form (bd_orgbitmaintenance, BaseDataOrgBitMaintenancePlugin). */
class OrgBitMaintenanceTest extends HostTest {

    /**
     * Org 100 is the root and a control unit, 101 is a control unit under it, and 102 is under 100
     * but is not a control unit. Rows 51 to 53 carry bits 1 to 3, and 54 has no bit. Org 100 holds
     * bits 1 and 3, and org 102 holds bit 2.
     */
    @BeforeEach
    void data() {
        // The form is opened last, so it sees every row loaded before it.
        run("meta src/test/resources/bdctrl/bd_demo.json",
            "data bos_org {\"id\":100,\"number\":\"G\",\"name\":\"集团\"}",
            "data bos_org {\"id\":101,\"number\":\"S1\",\"name\":\"子公司一\"}",
            "data bos_org {\"id\":102,\"number\":\"S2\",\"name\":\"子公司二\"}",
            "data bos_org_viewschema {\"id\":16,\"number\":\"16\",\"treetype\":\"16\"}",
            "data bos_org_structure {\"id\":1,\"org\":100,\"view\":16,\"parent\":0,\"isctrlunit\":true}",
            "data bos_org_structure {\"id\":2,\"org\":101,\"view\":16,\"parent\":100,\"isctrlunit\":true}",
            "data bos_org_structure {\"id\":3,\"org\":102,\"view\":16,\"parent\":100}",
            "data bd_bddefctrlstrtgy {\"id\":1,\"basedataid\":\"bd_demo\",\"ctrlview\":16,\"upgradestatus\":\"2\"}",
            "setting newmodelentities bd_demo",
            "data bos_entityobject {\"id\":1,\"number\":\"bd_demo\",\"name\":\"演示资料\"}",
            "data bd_demo {\"id\":51,\"number\":\"A1\",\"bitindex\":1}",
            "data bd_demo {\"id\":52,\"number\":\"A2\",\"bitindex\":2}",
            "data bd_demo {\"id\":53,\"number\":\"A3\",\"bitindex\":3}",
            "data bd_demo {\"id\":54,\"number\":\"A4\"}",
            "data bd_demo_u {\"org\":100,\"bitindex\":1}",
            "data bd_demo_u {\"org\":100,\"bitindex\":3}",
            "data bd_demo_u {\"org\":102,\"bitindex\":2}",
            "form bd_orgbitmaintenance {}");
    }

    @Test
    void choosingATypeListsTheOrgsRowsAndAddTabAddsPickedBits() {
        // Before a type is chosen, the count shows 0 even though org 100 holds two bits.
        assertContains(run("set org 100"), "text bit_count = 位图总数：0");
        // Id 1 is the bos_entityobject row for bd_demo.
        String out = run("set basedataentity 1");
        assertContains(out, "tab tabap shows querytap");
        // Org 100's bits 1 and 3 map to rows 51 and 53, so the list shows two rows.
        assertContains(out, "text bit_count = 位图总数：2\nlist billlistap columns [number, name, bitindex, ctrlstrategy, createorg]\n"
            + "list billlistap bd_demo rows [51, 53] count 2");
        run("event tabSelect {\"key\":\"tabap\",\"tab\":\"addtap\"}");
        // The org picker is scoped by the strategy's ctrlview 16.
        assertContains(run("do batch_select_org"), "show bos_listf7 {\"orgViewSchemeNumber\":\"16\",\"orgFuncId\":\"16\"} (Modal) callback=select_org");
        assertContains(run("closed select_org [101]"), "entry rows = 1\nupdate view: addorgentry");
        run("do batch_select_bd");
        // Row 54 is picked even though it has no bit.
        assertContains(run("closed select_bd [52,54]"), "entry rows = 2\nupdate view: addbdindexentry");
        // Picking orgs fills the entry, but a row of it must also be selected before Add does
        // anything.
        assertContains(run("click add"), "tip: 请选择组织。");
        run("event selectRows {\"key\":\"addorgentry\",\"rows\":[0]}");
        assertContains(run("click add"), "success: 添加成功。");
        String rel = run("print bd_demo_u");
        // Row 52's bit 2 is now registered for org 101.
        assertContains(rel, "{\"org\":101,\"bitindex\":2,");
        // Row 54 has no bitindex, so it must not add a row with bit 0.
        assertFalse(rel.contains("\"bitindex\":0"), rel);
        assertContains(run("print bd_ctrllog"), "\"entity\":\"bd_demo\",\"opkey\":\"new\",\"opname\":\"new\",\"org\":101");
        // Org 101 now counts one bit, and that bit maps to row 52.
        assertContains(run("set org 101"), "text bit_count = 位图总数：1\nlist billlistap bd_demo rows [52] count 1");
    }

    @Test
    void deleteTabTakesBitsFromTheOrgsPickedThere() {
        // On the delete tab, the bits are picked first and the orgs afterwards.
        run("set basedataentity 1", "event tabSelect {\"key\":\"tabap\",\"tab\":\"deltap\"}", "do batch_select_bd");
        assertContains(run("closed select_bd [51]"), "update view: delbdindexentry");
        // Clicking Delete with no org entry rows gives a different tip from the add tab's.
        assertContains(run("click delete"), "tip: 请添加组织。");
        run("do batch_select_org", "closed select_org [100]", "event selectRows {\"key\":\"delorgentry\",\"rows\":[0]}");
        assertContains(run("click delete"), "success: 删除成功。");
        // Deleting bit 1 from org 100 leaves only bit 3, which is row 53.
        assertContains(run("set org 100"), "rows [53] count 1");
        assertContains(run("print bd_ctrllog"), "\"opkey\":\"delete\",\"opname\":\"delete\",\"org\":100,\"keyword\":null,\"description\":\"delete bit indexes [1]\"");
        // The query tab's own button removes the selected list row's bit from the current org,
        // which empties org 100's list.
        run("select 53");
        assertContains(run("click deleteseletedbit"), "list billlistap bd_demo rows [] count 0");
    }

    @Test
    void fillRunsInTheBackgroundAndTheBarPollsTo100() {
        run("set basedataentity 1", "event tabSelect {\"key\":\"tabap\",\"tab\":\"filltap\"}");
        // The fill picker is the org tree F7, which gets a customized title on top of the view
        // scheme.
        assertContains(run("click btnfill"), "show bos_orgtreelistf7 {\"orgViewSchemeNumber\":\"16\",\"orgFuncId\":\"16\",\"isOrgF7TitleCustomized\":true} (Modal) callback=btnfill");
        // Confirming the orgs starts the background fill and the bar at 0%.
        assertContains(run("closed btnfill [100,101]"), "visible true: progressbarap\nproperty progressbarap.percent = 0\nprogress progressbarap started");
        // The first poll finds the fill finished, so it hides the bar, shows the button again and
        // reports 100%.
        assertContains(run("event progress {\"key\":\"progressbarap\"}"),
            "visible false: progressbarap\nvisible true: btnfill\nsuccess: fill org data rel complete.\nprogress progressbarap stopped\nprogress progressbarap 100%");
        // A poll after the run has ended reports 1%.
        assertContains(run("event progress {\"key\":\"progressbarap\"}"), "progress progressbarap 1%");
        // A strategy row without ctrlview makes the fill refuse to start.
        run("data bd_bddefctrlstrtgy {\"id\":1,\"basedataid\":\"bd_demo\"}");
        assertContains(run("click btnfill"), "tip: 组织视图不存在。");
    }

    @Test
    void clearAllAndModelRestoreRunOnlyAfterYes() {
        run("set basedataentity 1");
        // Opening the clear tab lists all three structure rows, control units included.
        assertContains(run("event tabSelect {\"key\":\"tabap\",\"tab\":\"cleartab\"}"), "list uncuorgbilllist bos_org_structure rows [1, 2, 3] count 3");
        assertContains(run("click clearalluncubit"), "confirm [clearalluncubit]: 将执行清除所有非CU组织位图数据");
        // Answering No leaves org 102's non-control-unit bit in place.
        run("confirm clearalluncubit No");
        assertContains(run("print bd_demo_u"), "\"org\":102");
        // Structure row 3 is org 102.
        run("select uncuorgbilllist 3");
        // This clears only the selected org and needs no confirmation.
        assertContains(run("do clear_uncuorg_bit_only"), "success: clear org bit success.");
        assertFalse(run("print bd_demo_u").contains("\"org\":102"));
        run("click clearalluncubit");
        assertContains(run("confirm clearalluncubit Yes"), "success: clear all uncu org bit success.");
        // After clearing all, only control unit 100's bits 1 and 3 remain.
        assertContains(run("print bd_demo_u"), "{\"org\":100,\"bitindex\":1,\"id\":1000001}\n{\"org\":100,\"bitindex\":3,\"id\":1000002}");
        // The restore button stays hidden until the backdoor click shows it.
        assertContains(run("click model_backdoor"), "visible true: btn_model_restore");
        run("click btn_model_restore");
        // The restore runs as a scheduled job, and its progress form calls back when it closes.
        assertContains(run("confirm btn_model_restore Yes"),
            "job Model restoration task task1 ended\nshow sch_taskprogress {\"sch_taskid\":\"task1\"} (Modal) callback=restore_model_large_task_back");
        assertContains(run("closed restore_model_large_task_back"), "success: data model of bd_demo restored");
        // Restoring sets upgradestatus from 2 to 1.
        assertContains(run("print bd_bddefctrlstrtgy"), "\"upgradestatus\":\"1\"");
        // With no new-model entities, clearing is refused because the model is old.
        run("setting newmodelentities");
        assertContains(run("click clearalluncubit"), "tip: odl model does not need to clear bit data.");
    }

    @Test
    void onlyAnAdminOpensTheForm() {
        // Opening needs an admin user, so a non-admin's open is cancelled.
        run("setting admin false");
        assertContains(run("form bd_orgbitmaintenance {}"), "open cancelled: 当前用户没有权限使用该功能。");
    }
}
