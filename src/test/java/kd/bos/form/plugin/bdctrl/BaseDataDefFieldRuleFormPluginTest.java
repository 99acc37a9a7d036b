/*
 * Drives the bd_ctrl_field_defrule form, which edits an entity's default field rules, meaning the
 * bd_ctrlstgyfieldcfg rows flagged defaultrule. Setup stores two default rules and one non-default
 * status rule, and only the default rules appear in the defruleentry grid. The tests add fields
 * through a list picker, delete selected rows and save with OK. They also cover the read-only mode
 * for non-admins or a missing entity. Messages echo as unresolved resource keys such as
 * BaseDataDefFieldRuleFormPlugin_0.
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

class BaseDataDefFieldRuleFormPluginTest extends HostTest {

    private static final String OPEN = "form bd_ctrl_field_defrule {\"params\":{\"entity\":\"bos_assistantdatagroup\"}}";

    @BeforeEach
    void rules() {
        run("data bd_ctrlstgyfieldcfg {\"basedata\":\"bos_assistantdatagroup\",\"number\":\"name\",\"name\":\"名称\",\"isallowshare\":true,"
            + "\"isallowupdate\":true,\"defaultrule\":true}",
            "data bd_ctrlstgyfieldcfg {\"basedata\":\"bos_assistantdatagroup\",\"number\":\"number\",\"name\":\"编码\",\"isallowshare\":false,"
            + "\"isallowupdate\":true,\"defaultrule\":true}",
            "data bd_ctrlstgyfieldcfg {\"basedata\":\"bos_assistantdatagroup\",\"number\":\"status\",\"name\":\"状态\",\"isallowshare\":true}");
    }

    /** Each grid row as "number/name/share/update". */
    private static List<String> grid() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : Forms.current().getModel().getEntryEntity("defruleentry")) {
            rows.add(r.get("fieldnumber") + "/" + r.get("fieldname") + "/" + r.get("isallowshare") + "/" + r.get("isallowupdate"));
        }
        return rows;
    }

    @Test
    void adminPicksFieldsDeletesRowsAndSavesTheDefaultRules() {
        // The number rule has share false, so its update cell is disabled and shows false although
        // stored true.
        assertEquals("opened bd_ctrl_field_defrule as page1\nenable false [1]: isallowupdate\nentry rows = 2\nupdate view: defruleentry", run(OPEN));
        assertEquals(List.of("name/名称/true/true", "number/编码/false/false"), grid());
        // addrule opens a modal field list of the entity, flagged op_set_default_rule.
        assertEquals("show bos_listf7 {\"entityId\":\"bos_assistantdatagroup\",\"op_set_default_rule\":true} (Modal) callback=op_set_default_rule",
            run("item addrule"));
        // The picked fields replace the grid. number keeps its flags, name is dropped, and the new
        // ctrlview starts with share true and update false.
        run("closed op_set_default_rule [{\"id\":1,\"number\":\"number\",\"name\":\"编码\"},{\"id\":2,\"number\":\"ctrlview\",\"name\":\"控制视图\"}]");
        assertEquals(List.of("number/编码/false/false", "ctrlview/控制视图/true/false"), grid());
        // Deleting the selected row 0 removes number before OK saves.
        run("event selectRows {\"key\":\"defruleentry\",\"rows\":[0]}", "item delrule");
        assertEquals("success: BaseDataDefFieldRuleFormPlugin_0", run("click btnok"));
        // After saving, only the untouched non-default status row and the new ctrlview default row
        // remain, so the earlier default rows were replaced.
        String out = run("print bd_ctrlstgyfieldcfg");
        assertContains(out, "\"number\":\"status\"");
        assertContains(out, "\"isallowshare\":true,\"isallowupdate\":false,\"defaultrule\":true,\"basedata\":\"bos_assistantdatagroup\","
            + "\"number\":\"ctrlview\",\"name\":\"控制视图\"}");
        assertEquals(2, out.split("\n").length);
    }

    @Test
    void nonAdminOrMissingEntityGetsTheReadOnlyPanelAndIsRefused() {
        // Without admin rights the grid still loads, but the panel is disabled, OK is hidden, row
        // checkboxes are off, and each action is refused with its own tip.
        run("setting admin false");
        assertContains(run(OPEN), "entry rows = 2\nupdate view: defruleentry\nenable false: contentpanel\nvisible false: btnok\n"
            + "control defruleentry: {\"selchexkbox\":false}");
        assertEquals("tip: BaseDataDefFieldRuleFormPlugin_2", run("item addrule"));
        assertEquals("tip: BaseDataDefFieldRuleFormPlugin_4", run("item delrule"));
        assertEquals("tip: BaseDataDefFieldRuleFormPlugin_6", run("click btnok"));
        run("setting admin true");
        // Without the entity param even an admin gets the read-only layout, no rows load, and
        // addrule does nothing.
        assertEquals("opened bd_ctrl_field_defrule as page2\nenable false: contentpanel\nvisible false: btnok\n"
            + "control defruleentry: {\"selchexkbox\":false}", run("form bd_ctrl_field_defrule"));
        assertEquals("", run("item addrule"));
    }

    @Test
    void emptyPickClearsTheGridAndDeleteWithoutSelectionOnlyWarns() {
        run(OPEN, "item addrule");
        // A cancelled pick leaves the grid unchanged.
        run("closed op_set_default_rule \"cancelled\"");
        assertEquals(2, grid().size());
        // Deleting with no selected row only warns.
        assertEquals("tip: BaseDataDefFieldRuleFormPlugin_5", run("item delrule"));
        // An empty pick clears the grid, so OK leaves only the non-default status row stored.
        run("item addrule", "closed op_set_default_rule []");
        assertEquals(List.of(), grid());
        run("click btnok");
        assertEquals(1, run("print bd_ctrlstgyfieldcfg").split("\n").length);
    }
}
