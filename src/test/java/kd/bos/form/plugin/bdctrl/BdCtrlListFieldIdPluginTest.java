/*
 * Tests the field picker form bdctrl_listfieldid through HostTest's scripted commands, in two
 * ways: tree mode, reached from the number button of bd_ctrlstgyfieldcfg, and the list modes
 * chosen by op_set_* params. The setup leaves the config form ready so that the next "form
 * bdctrl_listfieldid" opens the picker for bd_demo. Each assertion compares the exact text the
 * host prints for tree nodes, tips, return data, closes and value changes.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class BdCtrlListFieldIdPluginTest extends HostTest {

    /**
     * The order here matters. Basedata must be set before number is clicked, because without it
     * the button only shows a tip (see the config form test). The picker's tree is built from that
     * entity.
     */
    @BeforeEach
    void data() {
        run("meta src/test/resources/bdctrl/bd_ctrldemo.json",
            "data bos_entityobject {\"id\":\"bd_demo\",\"number\":\"bd_demo\",\"dentityid\":\"bd_demo\"}",
            "form bd_ctrlstgyfieldcfg", "set basedata bd_demo", "click number");
    }

    @Test
    void treeModeFillsTheFieldTreeAndReturnsTheChosenField() {
        assertContains(run("form bdctrl_listfieldid"), "tree bd_fieldtree node: bd_demo:演示资料[number:number, name:name, status:status, "
                + "enable:enable, createorg:createorg, org:org, ctrlstrategy:ctrlstrategy, useorg:useorg, masterid:masterid, "
                + "srccreateorg:srccreateorg, bitindex:bitindex, sourcedata:sourcedata, srcindex:srcindex, amount:金额, entryentity:明细]");
        // A click on the entity's root node selects a node that is not a field, so OK answers with
        // a tip instead of returning anything.
        run("event treeNodeClick {\"key\":\"bd_fieldtree\",\"nodeId\":\"bd_demo\"}");
        assertEquals("tip: 请选择一个字段。", run("click btnok"));
        // A double click returns at once. The return data holds the value plus Name, Key and
        // _Type_ entries, the picker closes, and the calling form's number and name take the
        // node's key and caption.
        assertEquals("return data: [{\"value\":\"entryentity\"},{\"propertyName\":\"Name\",\"alias\":\"entryentity\",\"value\":\"明细\"},"
                + "{\"propertyName\":\"Key\",\"alias\":\"entryentity\",\"value\":\"entryentity\"},{\"propertyName\":\"_Type_\",\"value\":\"Entity\"}]\n"
                + "close bdctrl_listfieldid\nvalue number = \"entryentity\"\nvalue name = \"明细\"",
                run("event treeNodeDoubleClick {\"key\":\"bd_fieldtree\",\"nodeId\":\"entryentity\"}"));
    }

    @Test
    void treeLeavesOutUnstoredFieldsAndCancelReturnsNothing() {
        // Closing the first picker and clicking number again opens a fresh tree. It ends at amount
        // and entryentity; memoentry is never listed.
        run("closed bdctrl_listfieldid", "click number");
        String out = run("form bdctrl_listfieldid");
        assertContains(out, "amount:金额, entryentity:明细]");
        assertEquals(false, out.contains("memoentry"));
        // Cancel only closes the picker, so no return data or value lines follow.
        assertEquals("close bdctrl_listfieldid", run("click btncancel"));
    }

    @Test
    void ruleModesListMetadataFieldsFilteredBySearchValues() {
        // With op_set_default_rule the picker shows bd_demo's fields as list rows. The count of 21
        // includes both "id" entries, one from the header and one from the entry.
        String out = run("form bdctrl_listfieldid {\"params\":{\"op_set_default_rule\":true,\"entityId\":\"bd_demo\"}}");
        assertContains(out, "filter container filtercontainerap quick search all: false\n"
                + "list columns [number (no filter), name (no filter), status, createorg, org, ctrlstrategy, useorg, masterid, srccreateorg, "
                + "bitindex, sourcedata, srcindex]\nlist bos_basetpl rows");
        assertContains(out, "numbers [id, number, name, status, enable, createorg, org, ctrlstrategy, useorg, masterid, srccreateorg, bitindex, "
                + "sourcedata, srcindex, amount, remark, entryentity, id, qty, srcid, note] of 21");
        // Values in one filter row are alternatives matched as substrings of the number. "am"
        // matches name and amount, and "qt" matches qty.
        assertContains(run("event filterContainerSearchClick {\"fastFilterValues\":[{\"FieldName\":[\"number\"],\"Value\":[\"am\",\"qt\"]}]}"),
                "numbers [name, amount, qty] of 3");
        // Number alone would also match amount and entryentity. They drop out here because their
        // captions, 金额 and 明细, lack "n".
        assertContains(run("event filterContainerSearchClick {\"fastFilterValues\":[{\"FieldName\":[\"number\",\"name\"],\"Value\":[\"n\"]}]}"),
                "numbers [number, name, enable, bitindex, srcindex] of 5");
        // An empty value list matches nothing, while an empty filter list (next step) restores all
        // 21 rows.
        assertContains(run("event filterContainerSearchClick {\"fastFilterValues\":[{\"FieldName\":[\"name\"],\"Value\":[]}]}"),
                "numbers [] of 0");
        assertContains(run("event filterContainerSearchClick {\"fastFilterValues\":[]}"), "of 21");
        // With no row picked, OK prints nothing.
        assertEquals("", run("click btnok"));

        // Entry-number mode lists only the entry entities of bd_demo.
        assertContains(run("form bdctrl_listfieldid {\"params\":{\"op_set_entry_number\":true,\"entityId\":\"bd_demo\"}}"),
                "numbers [entryentity] of 1");
        // Unique mode lists candidate fields of the entry named by entity_entry_number, which here
        // is only srcid. Without that param the list is empty.
        assertContains(run("form bdctrl_listfieldid {\"params\":{\"op_set_entry_unique\":true,\"entityId\":\"bd_demo\","
                + "\"entity_entry_number\":\"entryentity\"}}"), "numbers [srcid] of 1");
        assertContains(run("form bdctrl_listfieldid {\"params\":{\"op_set_entry_unique\":true,\"entityId\":\"bd_demo\"}}"), "numbers [] of 0");
    }
}
