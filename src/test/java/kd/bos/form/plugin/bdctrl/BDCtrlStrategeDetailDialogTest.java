/*
 * Drives the bd_ctrl_stratege_detail dialog through the HostTest command runner. A setup step
 * stores one org strategy for bos_assistantdatagroup, with entry 701 holding two field rules, and
 * one configured field. Each test opens the dialog with FOrgId and FBASEID, and in some tests
 * fentryid or FOLDDATA. It then reads the entryentity grid through grid() and checks the echoed
 * output. The tests cover the three sources the grid can fill from and the encoded string that OK
 * returns under the org.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.HostTest;
import kd.bos.dataentity.entity.DynamicObject;

class BDCtrlStrategeDetailDialogTest extends HostTest {

    /**
     * OPEN is an unterminated JSON prefix, so every caller appends its remaining params and the
     * closing "}}".
     */
    private static final String OPEN = "form bd_ctrl_stratege_detail {\"params\":{\"FOrgId\":\"root\",\"FBASEID\":\"bos_assistantdatagroup\"";

    @BeforeEach
    void rules() {
        // Entry 701 holds flags as "1"/"0" strings, and the bd_ctrlstgyfieldcfg row is the list
        // shown when no entry rules apply.
        run("data bd_bdctrlstrtgy {\"id\":700,\"cu\":100,\"entryentity\":[{\"id\":701,\"createorg\":100,\"ctrlstrategy\":\"5\",\"subentry_fieldstrtgy\":["
            + "{\"id\":702,\"fieldnumber\":\"name\",\"isallowshare\":\"1\",\"isallowupdate\":\"1\"},"
            + "{\"id\":703,\"fieldnumber\":\"number\",\"isallowshare\":\"0\",\"isallowupdate\":\"1\"}]}]}",
            "data bd_ctrlstgyfieldcfg {\"basedata\":\"bos_assistantdatagroup\",\"number\":\"ctrlview\",\"name\":\"控制视图\",\"isallowshare\":true,"
            + "\"isallowupdate\":true}");
    }

    /** Each grid row as "number/name/share/update". */
    private static List<String> grid() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : Forms.current().getModel().getEntryEntity("entryentity")) {
            // Missing values concatenate as the text "null", which the second test relies on for
            // an unknown field such as "x/null/false/false".
            rows.add(r.get("fieldname") + "/" + r.get("cname") + "/" + r.get("isallowshare") + "/" + r.get("isallowmodify"));
        }
        return rows;
    }

    @Test
    void entryRulesFillTheGridAndOkReturnsThemEncodedUnderTheOrg() {
        // The number rule is stored with share "0", so its modify cell on row 1 is disabled and
        // reads false even though update was stored as "1".
        assertContains(run(OPEN + ",\"fentryid\":\"701\"}}"), "enable false [1]: isallowmodify\nentry rows = 2\nupdate view: entryentity");
        assertEquals(List.of("name/name/true/true", "number/number/false/false"), grid());
        // Unticking share also clears and disables modify. Ticking it again only re-enables the
        // cell, so row 0 returns allowupdate:false.
        assertEquals("value isallowshare[0] = false\nvalue isallowmodify[0] = false\nenable false [0]: isallowmodify", run("set isallowshare[0] false"));
        assertEquals("value isallowshare[0] = true\nenable true [0]: isallowmodify", run("set isallowshare[0] true"));
        // Rules are joined by ';' as number:X-allowshare:Y-allowupdate:Z and keyed by the org
        // number "root", next to currentOrg and fentryid.
        assertEquals("return data: {\"currentOrg\":\"root\",\"fentryid\":\"701\","
            + "\"root\":\"number:name-allowshare:true-allowupdate:false;number:number-allowshare:false-allowupdate:false\"}\n"
            + "close bd_ctrl_stratege_detail", run("click btnok"));
    }

    @Test
    void anEditedStringComesFirstAndOtherwiseThePresetRulesAreShown() {
        // FOLDDATA takes precedence over entry 701. "TRUE" reads as true and "yes" as false, and
        // with share false the update flag also shows false.
        run(OPEN + ",\"fentryid\":\"701\",\"FOLDDATA\":\"number:name-allowshare:true-allowupdate:TRUE;number:x-allowshare:yes-allowupdate:true\"}}");
        assertEquals(List.of("name/name/true/true", "x/null/false/false"), grid());
        // the empty string an OK on an empty grid returns opens as an empty grid
        assertContains(run(OPEN + ",\"fentryid\":\"701\",\"FOLDDATA\":\"\"}}"), "as page2\nupdate view: entryentity");
        // Without fentryid, and below with an unknown entry 999, the grid falls back to the
        // configured field list.
        run(OPEN + "}}");
        assertEquals(List.of("ctrlview/控制视图/true/true"), grid());
        run(OPEN + ",\"fentryid\":\"999\"}}");
        assertEquals(List.of("ctrlview/控制视图/true/true"), grid());
    }

    @Test
    void withoutAnOrgNothingIsLoadedAndOkReturnsUnderNull() {
        // Without FOrgId no rows load and no grid refresh is echoed.
        assertEquals("opened bd_ctrl_stratege_detail as page1", run("form bd_ctrl_stratege_detail {\"params\":{\"FBASEID\":\"bos_assistantdatagroup\"}}"));
        assertEquals(List.of(), grid());
        // The rules are then keyed by the text "null" with an empty value, and currentOrg is
        // "null" too.
        assertContains(run("click btnok"), "return data: {\"null\":\"\",\"currentOrg\":\"null\"}");
    }
}
