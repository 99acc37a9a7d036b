/*
 * Tests the default strategy edit form bd_bddefctrlstrtgy. Choosing basedataid refills the
 * strategy combo, the app, the data type, the upgrade status and the strict flag's visibility, and
 * clears the entry. The tests also cover the sub-entity and unique-property pickers, the repair of
 * records with a blank strategy on save, the return to the strategy card after save, and the
 * control view lookup. The setup stores deployed app bos, four entity designs, an existing
 * strategy for bd_done, the app, cloud, entity and view schema records, and two
 * bos_assistantdatagroup rows, one with a blank strategy.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.HostTest;

class DefCtrlStrtgyFormPluginTest extends HostTest {

    /**
     * Stands for closing the entry picker with one row of bos_assistantdatagroup picked.
     */
    private static final String PICK_ENTITY = "closed op_set_entry_number [{\"id\":1,\"number\":\"bos_assistantdatagroup\",\"name\":\"分组\"}]";

    @BeforeEach
    void apps() {
        run("sql insert into t_meta_bizapp (fid, fbizcloudid, fdeploystatus, fvisible) values ('bos', 'cloudBD', '2', '1')",
            "sql insert into t_meta_entitydesign (fnumber, fbizappid, fistemplate, finheritpath) values "
                + "('bos_assistantdatagroup', 'bos', '0', 'a,ab7efc31000015ac'), ('bd_done', 'bos', '0', 'b0d31cea000006ac'),"
                + " ('bd_tpl', 'bos', '1', '6138b0d200000eac'), ('bd_solid', 'bos', '0', 'x360UHRKD8/UQ')",
            "data bd_bddefctrlstrtgy {\"id\":1,\"basedataid\":\"bd_done\",\"appsystem\":\"bos\"}",
            "data bos_devportal_bizapp {\"id\":\"bos\",\"number\":\"BASEDATA\",\"bizcloud\":\"cloudBD\",\"orgfunc\":\"10\"}",
            "data bos_devportal_bizcloud {\"id\":\"cloudBD\",\"number\":\"BD\"}",
            "data bos_entityobject {\"id\":\"bos_assistantdatagroup\",\"number\":\"bos_assistantdatagroup\",\"name\":\"辅助资料分类\"}",
            "data bos_org_viewschema {\"id\":10,\"number\":\"16\",\"name\":\"管控视图\"}",
            "data bos_assistantdatagroup {\"id\":7,\"number\":\"G7\",\"ctrlstrategy\":\" \"}",
            "data bos_assistantdatagroup {\"id\":8,\"ctrlstrategy\":\"7\"}");
    }

    @Test
    void choosingTheEntityRebuildsStrategiesAndFieldsAndClearsTheEntry() {
        // Of the four designs only bos_assistantdatagroup is offered. bd_done already has a
        // strategy row, and bd_tpl is marked as a template.
        assertContains(run("form bd_bddefctrlstrtgy"), "value ctrlview = null\nF7 basedataid filter number in [\"bos_assistantdatagroup\"]");
        // The echo line of basedataid is removed so the remaining lines are compared exactly.
        assertEquals("combo defaultctrlstrategy items: [1:1, 2:2, 5:5, 6:6, 7:7]\nvalue appsystem = \"bos\"\nvalue datatype = \"1\"\n"
            + "value upgradestatus = \"1\"\nvisible false: dr_strict_control_enable\nupdate view: entryentity",
            run("set basedataid bos_assistantdatagroup").replaceFirst("value basedataid = .*\n", ""));
        // After a row is added, clearing basedataid rebuilds the form and leaves the entry with
        // zero rows.
        run("item newentry", PICK_ENTITY);
        assertContains(run("set basedataid"), "visible false: dr_strict_control_enable\nupdate view: entryentity");
        assertEquals(0, Forms.current().getModel().getEntryRowCount("entryentity"));
        // These settings switch on the edition, tree entity, strong control and upgradable flags
        // for the entity. The combo narrows to 5 and 7, upgradestatus becomes 2, and the strict
        // flag shows.
        run("setting galaxyultimate true", "setting treeentities bos_assistantdatagroup", "setting strongcontrol bos_assistantdatagroup",
            "setting upgradable bos_assistantdatagroup");
        assertContains(run("set basedataid bos_assistantdatagroup"), "combo defaultctrlstrategy items: [5:5, 7:7]\nvalue appsystem = \"bos\"\n"
            + "value datatype = \"1\"\nvalue upgradestatus = \"2\"\nvisible true: dr_strict_control_enable");
        // Setting the same value again only echoes it, and nothing is rebuilt.
        assertEquals("value basedataid = \"bos_assistantdatagroup\"", run("set basedataid bos_assistantdatagroup"));
    }

    @Test
    void subEntityRowsComeFromThePickerAndTheUniquePropertyFillsItsField() {
        run("form bd_bddefctrlstrtgy", "set basedataid bos_assistantdatagroup");
        assertEquals("show bos_listf7 {\"entityId\":\"bos_assistantdatagroup\",\"op_set_entry_number\":true} (Modal) callback=op_set_entry_number",
            run("item newentry"));
        // Each picked row adds one entry row. Its caption comes from bos_entityobject and its
        // unique field name starts empty.
        assertEquals("entry rows = 1\nupdate view: entryentity\ncell entryentity[0].entryproname shows \"辅助资料分类\"\n"
            + "cell entryentity[0].uniquefieldname shows \"\"", run(PICK_ENTITY));
        // the only row is taken while none is selected
        assertContains(run("click uniquepronumber"), "callback=op_set_entry_unique");
        // With row 0 selected, the params also carry that row's entity as entity_entry_number.
        assertContains(run("event selectRows {\"key\":\"entryentity\",\"rows\":[0]}", "click uniquepronumber"),
            "\"entity_entry_number\":\"bos_assistantdatagroup\"} (Modal) callback=op_set_entry_unique");
        // Picking name fills both the property number and its column name fname.
        assertContains(run("closed op_set_entry_unique [{\"id\":2,\"number\":\"name\"}]"),
            "value uniquepronumber[0] = \"name\"\nvalue uniquefieldname[0] = \"fname\"");
        // An empty pick adds no row.
        run("item newentry", "closed op_set_entry_number []");
        assertEquals(0, Forms.current().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void deletedRowsLeaveTheSelection() {
        // Two rows are added, then row 1 is selected and deleted.
        run("form bd_bddefctrlstrtgy", "set basedataid bos_assistantdatagroup", "item newentry",
            "closed op_set_entry_number [{\"id\":1,\"number\":\"bos_assistantdatagroup\"},{\"id\":2,\"number\":\"bos_assistantdatagroup\"}]",
            "event selectRows {\"key\":\"entryentity\",\"rows\":[1]}", "item deleteentry");
        // The unique picker still opens for the remaining row, so the deleted index no longer
        // counts as selected.
        assertContains(run("click uniquepronumber"), "callback=op_set_entry_unique");
    }

    @Test
    void saveWithBlankStrategyRecordsOffersTheRepairFirst() {
        run("form bd_bddefctrlstrtgy", "set basedataid bos_assistantdatagroup");
        // Row 7's strategy is a single space, so save first asks to repair. Answering No does
        // nothing.
        assertEquals("confirm [confirmModifyCtrlstrategy]: 该资料存在未设置管控策略的数据，系统将按照“全局共享”的控制策略修复数据，请确认？", run("click btnsave"));
        assertEquals("", run("confirm confirmModifyCtrlstrategy No"));
        run("click btnsave");
        // Answering Yes sets blank strategies to 5, as the print of G7 shows.
        assertEquals("success: 修复成功", run("confirm confirmModifyCtrlstrategy Yes"));
        // the repair's SQL is seen by the store's loads
        assertContains(run("print bos_assistantdatagroup"), "\"number\":\"G7\",\"ctrlstrategy\":\"5\"");
    }

    @Test
    void afterSaveTheEntityAndCloudGoBackToTheStrategyForm() {
        // Opening the form from the card's add-new makes the card its parent, which is where the
        // return data goes.
        run("form bd_bdctrstratege_formcard", "item bt_addnew");
        assertContains(run("form bd_bddefctrlstrtgy"), "opened bd_bddefctrlstrtgy as page2");
        run("set basedataid bos_assistantdatagroup", "set defaultctrlstrategy 5", "set ctrlview 10");
        String out = run("do save");
        assertContains(out, "operation save: success");
        // Save clears the strategy caches and returns the cloud and entity type. The key is
        // spelled "clould", as printed.
        assertContains(out, "cache put: control plug-in bos_assistantdatagroup = null\ncache cleared: BD_CTRL_STRATEGY\n"
            + "cache cleared: use range bos_assistantdatagroup*\ncache cleared: BD_CTRL bos_assistantdatagroup*\n"
            + "return data: {\"clould\":\"cloudBD\",\"entityType\":\"bos_assistantdatagroup\"}");
        // On close the card's tree is cleared and rebuilt. It then focuses and clicks the entity
        // node and fills basedata and appsystem.
        out = run("event close");
        assertContains(out, "close bd_bddefctrlstrtgy\ntree treeview cleared");
        assertContains(out, "tree treeview focus: bos_assistantdatagroup\ntree treeview click: bos_assistantdatagroup");
        assertContains(out, "value basedata = \"bos_assistantdatagroup\"\nvalue appsystem = \"bos\"");
    }

    @Test
    void controlViewLookupNeedsTheEntityAndFollowsItsCreateOrgFunction() {
        // The systemId and entityId params prefill basedataid and set ctrlview to 10. The ctrlview
        // F7 then filters on treetype "16", the number of view schema 10.
        run("form bd_bddefctrlstrtgy {\"params\":{\"systemId\":\"bos\",\"entityId\":\"bos_assistantdatagroup\"}}");
        assertEquals("bos_assistantdatagroup", Forms.current().getModel().getDataEntity().getString("basedataid"));
        assertEquals("10", Forms.current().getModel().getDataEntity().getString("ctrlview"));
        assertContains(run("event beforeF7Select {\"key\":\"ctrlview\"}"), "list filters [treetype = \"16\"]");
        // Of the four designs, the solidify object selector offers only bd_solid.
        assertContains(run("event beforeF7Select {\"key\":\"solidifyobj\"}"), "filters [number in [\"bd_solid\"]]");
        // Once basedataid is cleared, the ctrlview F7 is cancelled with a tip, and adding an entry
        // row tips _4.
        run("set basedataid");
        assertEquals("tip: 请先选择基础资料\nF7 ctrlview cancelled", run("event beforeF7Select {\"key\":\"ctrlview\"}"));
        assertEquals("tip: DefCtrlStrtgyFormPlugin_4", run("item newentry"));
        // Non-admins get tip _6 for adding entry rows and _7 for deleting them.
        run("setting admin false");
        assertEquals("tip: DefCtrlStrtgyFormPlugin_6", run("item newentry"));
        assertEquals("tip: DefCtrlStrtgyFormPlugin_7", run("item deleteentry"));
    }
}
