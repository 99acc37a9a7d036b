/*
 * Tests the field config form bd_ctrlstgyfieldcfg. Its number button opens the field picker for
 * the chosen basedata and copies the picked key and caption back. Save and submit refuse reserved
 * field numbers, and the basedata selector is filtered to eligible entity designs read from
 * t_meta_bizapp and t_meta_entitydesign.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class BdCtrlStrategyFieldConfigPluginTest extends HostTest {

    /**
     * bd_demo is registered as an entity object so the picker and the selector can resolve it.
     */
    @BeforeEach
    void data() {
        run("meta src/test/resources/bdctrl/bd_ctrldemo.json",
            "data bos_entityobject {\"id\":\"bd_demo\",\"number\":\"bd_demo\",\"dentityid\":\"bd_demo\"}");
    }

    @Test
    void numberButtonPicksAFieldAndSaveRefusesTheReservedNumbers() {
        run("form bd_ctrlstgyfieldcfg");
        assertEquals("tip: 请先选择基础数据。", run("click number"));
        run("set basedata bd_demo");
        // The picker opens modal, single-select, without seq, for entity fields only. Its callback
        // key is the picker's form id.
        assertEquals("show bdctrl_listfieldid {\"entityId\":\"bd_demo\",\"isMulti\":false,\"isNeedSeq\":false,\"isNeedBaseData\":true,"
                + "\"fieldTypes\":[\"entity\"]} (Modal) callback=bdctrl_listfieldid", run("click number"));
        run("form bdctrl_listfieldid", "event treeNodeClick {\"key\":\"bd_fieldtree\",\"nodeId\":\"amount\"}");
        assertContains(run("click btnok"), "close bdctrl_listfieldid\nvalue number = \"amount\"\nvalue name = \"金额\"");
        assertEquals("operation save: success ids=[1000001]", run("do save"));

        // Both save and submit are cancelled with a tip for field numbers such as number and
        // srccreateorg. Both names appear among the fields of the picker's tree.
        run("set number number");
        assertEquals("tip: 不能添加编码为“number”的字段。\noperation save cancelled", run("do save"));
        run("set number srccreateorg");
        assertEquals("tip: 不能添加编码为“srccreateorg”的字段。\noperation submit cancelled", run("do submit"));
    }

    @Test
    void basedataSelectorOffersDeployedEntityDesignsOfTheBaseDataTemplates() {
        // Only bd_demo and bd_tree combine three things: an app with deploy status 2, a
        // non-template flag, and an inherit path holding one of the ids used here. bd_tpl is a
        // template, bd_undeployed's app has status 1, and bd_bill's path is all zeros.
        run("sql insert into t_meta_bizapp (fid, fdeploystatus) values ('a1', '2')",
            "sql insert into t_meta_bizapp (fid, fdeploystatus) values ('a2', '1')",
            "sql insert into t_meta_entitydesign values ('bd_demo', 'a1', '0', 'x,6138b0d200000eac')",
            "sql insert into t_meta_entitydesign values ('bd_tree', 'a1', '0', 'b0d31cea000006ac')",
            "sql insert into t_meta_entitydesign values ('bd_tpl', 'a1', '1', 'ab7efc31000015ac')",
            "sql insert into t_meta_entitydesign values ('bd_undeployed', 'a2', '0', 'ab7efc31000015ac')",
            "sql insert into t_meta_entitydesign values ('bd_bill', 'a1', '0', '0000000000000000')");
        // The same filter is set when the form opens and again when the basedata F7 is about to
        // show.
        assertContains(run("form bd_ctrlstgyfieldcfg"), "F7 basedata filter number in [\"bd_demo\",\"bd_tree\"]");
        assertContains(run("event beforeF7Select {\"key\":\"basedata\"}"), "list filters [number in [\"bd_demo\",\"bd_tree\"]]");
    }
}
