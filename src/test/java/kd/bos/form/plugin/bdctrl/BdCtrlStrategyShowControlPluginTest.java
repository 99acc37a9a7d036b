/*
 * Tests the field rules applied when a bd_demo form is opened from a bd_demo list whose page cache
 * names a create org. Fields that are not shared are hidden and fields that may not be updated are
 * locked. With strict entry control on, cells of copied entry rows are locked as well. The setup
 * stores orgs 100 and 200, a view of bd_demo, and a strategy whose field flags belong to create
 * org 100. It also stores bd_demo row 1 of org 100 with entry rows 51 and 52, then caches
 * createOrg 200 on list page1.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class BdCtrlStrategyShowControlPluginTest extends HostTest {
    /**
     * This is the shared start of the disable line. The field order is the order the host prints.
     */
    private static final String LOCKED = "enable false: createorg,sourcedata,amount,org,ctrlstrategy,remark,bitindex,number,masterid,srccreateorg,";

    @BeforeEach
    void data() {
        run("meta src/test/resources/bdctrl/bd_ctrldemo.json",
            "data bos_org {\"id\":100,\"number\":\"o100\"}",
            "data bos_org {\"id\":200,\"number\":\"o200\"}",
            "data bd_basedataview {\"id\":7,\"basedata\":\"bd_demo\"}",
            "data bd_bdctrlstrtgy {\"id\":1,\"basedataview\":7,\"entryentity\":[{\"createorg\":100,\"subentry_fieldstrtgy\":["
                + "{\"fieldnumber\":\"amount\",\"isallowshare\":\"0\",\"isallowupdate\":\"0\"},"
                + "{\"fieldnumber\":\"name\",\"isallowshare\":\"1\",\"isallowupdate\":\"1\"},"
                + "{\"fieldnumber\":\"entryentity.qty\",\"isallowshare\":\"1\",\"isallowupdate\":\"1\"},"
                + "{\"fieldnumber\":\"entryentity\",\"isallowshare\":\"1\",\"isallowupdate\":\"1\"}]}]}",
            "data bd_demo {\"id\":1,\"number\":\"D1\",\"createorg\":100,\"org\":100,\"masterid\":1,"
                + "\"entryentity\":[{\"id\":51,\"qty\":1,\"srcid\":51},{\"id\":52,\"qty\":2,\"srcid\":9}]}",
            "form bos_list {\"billFormId\":\"bd_demo\"}",
            "event pageCache {\"createOrg\":\"200\"}");
    }

    @Test
    void formOpenedForAnotherOrgHidesUnsharedFieldsAndLocksTheNonUpdatableOnes() {
        // Org 200 opens org 100's row. amount has isallowshare 0, so it is hidden, and name, qty,
        // entryentity and the entry buttons, all allowed updates, are enabled again after the
        // blanket lock.
        String out = run("form bd_demo {\"pkId\":1,\"parentPageId\":\"page1\"}");
        assertContains(out, "visible false: amount\n" + LOCKED + "deleteentry,entryentity,enable,useorg,srcindex,memoentry,name,newentry,id,status\n"
                + "enable true: name,qty,entryentity,newentry,deleteentry");
        // In VIEW status the same fields are locked, but none are enabled again.
        out = run("form bd_demo {\"pkId\":1,\"parentPageId\":\"page1\",\"status\":\"VIEW\"}");
        assertContains(out, "deleteentry,entryentity,enable,useorg,srcindex,memoentry,name,newentry,id,status");
        assertEquals(false, out.contains("enable true"));
    }

    @Test
    void rulesApplyOnlyUnderAParentToAStoredRowOfAnotherOrgOrACopy() {
        // Without a parent page no rules run and the form just opens.
        assertEquals("opened bd_demo as page2", run("form bd_demo {\"pkId\":1}"));
        // A new row under page1 takes org 200 from the cache for its use, create and source org
        // fields, and org is locked. No field strategy lines appear.
        assertEquals("opened bd_demo as page3\nvalue useOrg = 200\nvalue createOrg = 200\nvalue useorg = 200\nvalue srccreateorg = 200\n"
                + "value srccreateorg = 200\nvalue org = 200\nenable false: org", run("form bd_demo {\"parentPageId\":\"page1\"}"));
        run("form bos_list {\"billFormId\":\"bd_demo\"}", "event pageCache {\"createOrg\":\"100\"}");
        // Under a list caching org 100, the same as row 1's create org, only useOrg is set.
        assertEquals("opened bd_demo as page5\nvalue useOrg = 100", run("form bd_demo {\"pkId\":1,\"parentPageId\":\"page4\"}"));

        // Rows 2 and 3 are both created by org 200 and opened from the org 100 list. Only row 2,
        // whose masterid 1 is row 1's, gets the amount rule; row 3, with its own masterid, only
        // has number locked.
        run("data bd_demo {\"id\":2,\"number\":\"D1\",\"createorg\":200,\"org\":200,\"masterid\":1}");
        assertContains(run("form bd_demo {\"pkId\":2,\"parentPageId\":\"page4\"}"), "visible false: amount\n");
        run("data bd_demo {\"id\":3,\"number\":\"D3\",\"createorg\":200,\"org\":200,\"masterid\":3}");
        assertEquals("opened bd_demo as page7\nvalue useOrg = 100\nenable false: number",
            run("form bd_demo {\"pkId\":3,\"parentPageId\":\"page4\"}"));
    }

    @Test
    void strictEntryRulesLockCellsOfCopiedRowsOncePerRequest() {
        // Strict control is enabled on bd_demo's entryentity, with srcid as the unique property.
        run("data bd_bddefctrlstrtgy {\"id\":1,\"basedataid\":\"bd_demo\",\"dr_strict_control_enable\":true,"
                + "\"entryentity\":[{\"entrypronumber\":\"entryentity\",\"uniquepronumber\":\"srcid\"}]}");
        // Row 1 (id 52, srcid 9) has a srcid that differs from its own id, so its id, srcid and
        // note cells are locked and qty stays open. Row 0 (id 51, srcid 51) is left alone.
        String rules = "visible false: amount\n" + LOCKED + "enable,useorg,srcindex,memoentry,name,id,status\nenable true: name,qty,entryentity\n"
                + "enable false [1]: id,srcid,note\nenable true [1]: qty";
        assertEquals("opened bd_demo as page2\nvalue useOrg = 200\n" + rules, run("form bd_demo {\"pkId\":1,\"parentPageId\":\"page1\"}"));
        // Binding the entry grid again applies the same set of rules.
        assertEquals(rules, run("event entryGridBindData {}"));
        // With the strict flag cleared, binding the grid changes no cells.
        run("data bd_bddefctrlstrtgy {\"id\":1,\"basedataid\":\"bd_demo\"}");
        run("form bd_demo {\"pkId\":1,\"parentPageId\":\"page1\"}");
        assertEquals("", run("event entryGridBindData {}"));
    }
}
