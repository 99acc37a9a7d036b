/*
 * Runs the base-data save, submit, audit, unaudit, delete, disable and enable operations through
 * the host's text commands, and checks the printed results and the stored rows. Each test seeds
 * rows with demo, node or "data" commands. It then opens a form and saves, or calls "op" with
 * options such as createOrg, and compares the output with "print" or "sql" dumps. Host state
 * carries over between calls within a test, so later commands see the rows, settings and
 * use-registration tables that earlier ones left. New rows get ids from the host's counter, such
 * as 1000003 here.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** One test a job of the base-data operations, run through the host's start. */
class BaseDataOperationsTest extends BaseDataHostTest {

    @Test
    void saveOfNewRowFillsOrgAndStrategyAndStoresItAsItsOwnMaster() {
        // The org setting comes before the form opens, so the new row's useorg, createorg,
        // srccreateorg and org all print as 100, and ctrlstrategy comes out as "2" without being
        // set.
        runq("setting org 100", "form bd_demo {}", "set number D001");
        // The id reported here reappears as the row's masterid in the print, which makes the row
        // its own master.
        assertContains(run("do save"), "operation save: success ids=[1000003]");
        assertContains(run("print bd_demo"), "{\"id\":1000003,\"status\":\"A\",\"enable\":\"1\",\"masterid\":1000003,"
            + "\"bitindex\":0,\"sourcedata\":0,\"srcindex\":0,\"useorg\":100,\"createorg\":100,\"srccreateorg\":100,"
            + "\"ctrlstrategy\":\"2\",\"org\":100,\"number\":\"D001\"}");
    }

    @Test
    void saveOfTreeNodeGivesItsLongNumberAndLevelAndMakesItsParentNoLeaf() {
        // Root node 2001 prints with level 1 and is a leaf until the save below puts a child under
        // it.
        node(2001, "01", 0, 100);
        runq("setting org 100", "form bd_demotree {}", "set number 'T1'", "set parent 2001", "do save");
        String rows = run("print bd_demotree");
        // The parent now prints isleaf false, while the new child is a leaf one level lower: 1 + 1
        // gives 2.
        assertContains(rows, "\"isleaf\":false,\"level\":1,\"number\":\"01\"");
        assertContains(rows, "\"isleaf\":true,\"level\":2,");
        // The child's long number is the parent's "01", then "!", then its own number "T1", so
        // "01!T1"; the quotes in 'T1' are not stored.
        assertContains(rows, "\"longnumber\":\"01!T1\"}");
    }

    @Test
    void subTenantSaveOfNewRowFromAnotherOrgStoresItAsTheOrgsPersonalisedRow() {
        // The source create org is 200 while the current org is 100, with sub-tenant mode on.
        runq("setting org 100", "setting subtenant true", "form bd_demo {}", "set number 'D9'", "set srccreateorg 200");
        // The save lists no ids, yet the row below is stored under a fresh id as its own master.
        assertContains(run("do save"), "operation save: success ids=[]");
        assertContains(run("print bd_demo"), "{\"id\":1000003,\"status\":\"A\",\"enable\":\"1\",\"masterid\":1000003,");
    }

    @Test
    void saveByUsingOrgOfRowItDidNotCreateMakesPersonalisedCopy() {
        demo(1001, "D1", 100, "2");
        // Row 1001 belongs to org 100, and the form is opened as org 200's list opens it with
        // personalising on. A new use org and number then make the save store a copy instead of
        // changing 1001.
        runq("form bd_demo {'pkId':1001,'params':{'useorgId':'200','isPersonalizeData':true}}", "set useorg 200", "set number D1X");
        // The form hands its params to the save as options: useorgId becomes useOrgID, and the
        // true flag becomes 1.
        assertContains(run("do save"), "option save {base_date_save=true, useOrgID=200, isPersonalizeData=1, currbizappid=bos}\n"
            + "operation save: success ids=[1001]");
        String rows = run("print bd_demo");
        // The master keeps its number D1.
        assertContains(rows, "{\"id\":1001,\"status\":\"A\",\"enable\":\"1\",\"masterid\":1001,\"bitindex\":0,\"sourcedata\":0,"
            + "\"srcindex\":0,\"number\":\"D1\"");
        // The copy gets a new id, 1000003, but masterid 1001. It takes the new number D1X, keeps
        // the master's name D1, and has createorg and org 200.
        assertContains(rows, "\"id\":1000003,\"status\":\"A\",\"enable\":\"1\",\"masterid\":1001,\"bitindex\":0,\"sourcedata\":0,"
            + "\"srcindex\":0,\"number\":\"D1X\",\"name\":\"D1\",\"createorg\":200,\"org\":200");
        // The personalisation is also logged for org 200, keyed by the copy's number.
        assertContains(run("print bd_ctrllog"), "\"opkey\":\"individuation\",\"opname\":\"individuation\",\"org\":200,"
            + "\"keyword\":\"D1X\",\"description\":\"D1X:个性化成功。\"");
    }

    @Test
    void submitFillsEntryUniqueValuesAndCopiesCreateOrgIntoOrg() {
        // This default strategy row names the entry entity and its unique-id field, and that is
        // what lets submit fill uniqueid on new entry rows.
        runq("data bd_bddefctrlstrtgy {'id':1,'basedataid':'bd_demo','ctrlview':16,"
                + "'entryentity':[{'entrypronumber':'entryentity','uniquepronumber':'uniqueid'}]}",
            "data bd_demo {'id':1001,'number':'D1','createorg':100,'org':0,'ctrlstrategy':'2','masterid':1001,"
                + "'entryentity':[{'id':501,'qty':1,'uniqueid':501}]}",
            "form bd_demo {'pkId':1001}", "set qty[1] 7");
        // Index 1 is past the single stored entry row, and the print shows a second entry row with
        // qty 7 next to row 501.
        assertContains(run("do submit"), "operation submit: success ids=[1001]");
        // Submit moves status to B and copies createorg 100 into org, which was stored as 0. The
        // added entry row's uniqueid equals its own id, 1000004, while row 501 keeps qty 1.
        assertContains(run("print bd_demo"), "\"status\":\"B\",\"enable\":\"1\",\"masterid\":1001,\"bitindex\":0,\"sourcedata\":0,\"srcindex\":0,"
            + "\"number\":\"D1\",\"createorg\":100,"
            + "\"org\":100,\"ctrlstrategy\":\"2\",\"entryentity\":[{\"id\":501,\"qty\":1,\"uniqueid\":501},"
            + "{\"id\":1000004,\"qty\":7,\"uniqueid\":1000004}]");
    }

    @Test
    void auditRecordsUseOfOldModelRowsAndReportsEachRowWhenTheHandlerFails() {
        demo(1001, "D1", 100, "2");
        demo(1002, "D2", 200, "2");
        // Audit writes one use-registration row per audited row, with the row's create org as use
        // org and fisassign "0".
        assertEquals("success ids=[1001, 1002]", run("op bd_demo audit 1001 1002"));
        assertEquals("{\"fdataid\":1001,\"fuseorgid\":100,\"fisassign\":\"0\"}\n{\"fdataid\":1002,\"fuseorgid\":200,\"fisassign\":\"0\"}",
            run("sql select fdataid, fuseorgid, fisassign from t_bd_demoUseReg order by fdataid"));
        // Once the registration table is gone, writing use records fails, and the next audit
        // reports that failure once for each row.
        run("sql drop table t_bd_demoUseReg cascade");
        assertEquals("failure ids=[1001, 1002]\n  error [1001] 保存使用范围记录失败。\n  error [1002] 保存使用范围记录失败。",
            run("op bd_demo audit 1001 1002"));
    }

    @Test
    void unauditOfRowCreatedByAnotherOrgFailsWithTheProjectsValidatorOnOldModel() {
        demo(1001, "D1", 100, "2");
        demo(1002, "D2", 200, "2");
        runq("op bd_demo audit 1001 1002");
        // With createOrg 100, row 1001 (created by 100) goes back to status A. Row 1002 (created
        // by 200) fails the creator check and keeps audited status C.
        assertEquals("failure ids=[1001]\n  error [1002] 当前组织不是基础数据的创建组织，反审核失败。",
            runq("op bd_demo unaudit 1001 1002 {'createOrg':'100'}"));
        String rows = run("print bd_demo");
        assertContains(rows, "{\"id\":1001,\"status\":\"A\"");
        assertContains(rows, "{\"id\":1002,\"status\":\"C\"");
    }

    @Test
    void deleteRefusesOtherOrgDerivedAndAssignedRowsAndDeletesFreeRow() {
        demo(1001, "D1", 100, "2");
        demo(1002, "D2", 200, "2");
        demo(1003, "D3", 100, "2");
        // Row 1004 has masterid 1003, so 1003 now has a copy made by org 200.
        runq("data bd_demo {'id':1004,'number':'D3','createorg':200,'ctrlstrategy':'2','masterid':1003}");
        demo(1005, "D5", 100, "2");
        // Row 1005 is registered as assigned to org 200.
        run("sql insert into t_bd_demoUseReg (fdataid, fuseorgid, fisassign) values (1005, 200, '1')");
        // Each refused row gets its own validator key: _0 for 1002 from another org, _1 for 1003
        // with a copy, _2 for 1005 as assigned. Only the free row 1001 is deleted.
        assertEquals("failure ids=[1001]\n  error [1002] BaseDataDeleteValidator_0\n  error [1003] BaseDataDeleteValidator_1\n"
            + "  error [1005] BaseDataDeleteValidator_2", runq("op bd_demo delete 1001 1002 1003 1005 {'createOrg':'100'}"));
        assertFalse(run("print bd_demo").contains("\"id\":1001"));
    }

    @Test
    void treeDeleteRefusesParentOfUndeletableChild() {
        node(2001, "01", 0, 100);
        node(2002, "01!11", 2001, 200);
        node(2003, "01!12", 2001, 100);
        node(2010, "02", 0, 100);
        // Child 2002 belongs to org 200 and is refused, so its parent 2001 also fails because a
        // child was not deleted. 2010 and 2003 are deleted, listed in that order rather than in
        // the order they were passed.
        assertEquals("failure ids=[2010, 2003]\n  error [2002] 当前业务组织不是基础数据的创建组织，不允许删除。\n  error [2001] 子节点未能删除。",
            runq("op bd_demotree delete 2010 2001 2002 2003 {'createOrg':'100'}"));
        String rows = run("print bd_demotree");
        assertContains(rows, "\"id\":2001");
        assertFalse(rows.contains("\"id\":2003"));
        // Under base-data control a child assigned to another org stays, and so does its parent.
        runq("data bos_entityobject {'id':'bd_demotree','number':'bd_demotree'}",
            "data bd_bddefctrlstrtgy {'id':4,'basedataid':'bd_demotree','ctrlview':16}");
        // A fresh two-level branch, with both nodes created by org 100.
        node(2020, "03", 0, 100);
        node(2021, "03!31", 2020, 100);
        // The child is registered as assigned to org 200, and that alone must keep it and its
        // parent.
        run("sql insert into t_bd_demotreeUseReg (fdataid, fuseorgid, fisassign) values (2021, 200, '1')");
        // Neither row is deleted: the assigned child is refused and the parent fails on its child.
        assertEquals("failure ids=[]\n  error [2021] 当前数据已被分配，不允许删除。\n  error [2020] 子节点未能删除。",
            runq("op bd_demotree delete 2020 2021 {'createOrg':'100'}"));
    }

    @Test
    void disableOfTreeParentDisablesTheChildrenAndRowOfAnotherOrgFails() {
        node(2001, "01", 0, 100);
        node(2002, "01!11", 2001, 200);
        node(2003, "01!11!21", 2002, 100);
        node(2010, "02", 0, 100);
        // Only 2001 is listed, yet the loop below shows its whole branch disabled, including 2002
        // from org 200 and its own child 2003.
        assertEquals("success ids=[2001]", runq("op bd_demotree disable 2001 {'createOrg':'100'}"));
        String rows = run("print bd_demotree");
        for (String id : new String[] {"2001", "2002", "2003"}) {
            assertContains(rows, "{\"id\":" + id + ",\"status\":\"A\",\"enable\":\"0\"");
        }
        // The other root, 2010, is not under 2001 and stays enabled.
        assertContains(rows, "{\"id\":2010,\"status\":\"A\",\"enable\":\"1\"");
        demo(1002, "D2", 200, "2");
        // A flat row created by org 200 cannot be disabled with createOrg 100.
        assertEquals("failure ids=[]\n  error [1002] BaseDataDisableValidator_0", runq("op bd_demo disable 1002 {'createOrg':'100'}"));
    }

    @Test
    void enableOfChildWhoseParentStaysDisabledFails() {
        node(2001, "01", 0, 100);
        node(2003, "01!12", 2001, 100);
        runq("op bd_demotree disable 2001 {'createOrg':'100'}");
        // Enabling the child alone fails while its parent is disabled. Enabling parent and child
        // in one call succeeds.
        assertEquals("failure ids=[]\n  error [2003] 上级基础资料未启用，下级资料不能启用。", runq("op bd_demotree enable 2003 {'createOrg':'100'}"));
        assertEquals("success ids=[2001, 2003]", runq("op bd_demotree enable 2001 2003 {'createOrg':'100'}"));
    }

    @Test
    void controlFieldConfigSaveCancelsForNumberAndReconcilesStrategyRules() {
        // Two field-config rows for bd_demo, one of them for the field named "number".
        runq("data bd_ctrlstgyfieldcfg {'id':12,'basedata':'bd_demo','number':'name'}",
            "data bd_ctrlstgyfieldcfg {'id':13,'basedata':'bd_demo','number':'number'}");
        // the "number" row is refused in second place of a batch too
        assertEquals("failure: 不能添加编码为“number”的字段。 ids=[]", run("op bd_ctrlstgyfieldcfg save 12 13"));
        // Strategy 5 has an entry for org 200 with field rules for name and qty. Config 13 is
        // re-seeded as "remark", replacing the "number" row, and 11 covers name.
        runq("data bd_bdctrlstrtgy {'id':5,'basedataview':2,'cu':200,'entryentity':[{'createorg':200,'ctrlstrategy':'2',"
                + "'subentry_fieldstrtgy':[{'seq':1,'fieldnumber':'name','isallowshare':'1','isallowupdate':'0'},"
                + "{'seq':2,'fieldnumber':'qty','isallowshare':'0','isallowupdate':'1'}]}]}",
            "data bd_ctrlstgyfieldcfg {'id':11,'basedata':'bd_demo','number':'name','isallowshare':true,'isallowupdate':false}",
            "data bd_ctrlstgyfieldcfg {'id':13,'basedata':'bd_demo','number':'remark','isallowshare':true,'isallowupdate':true}");
        // Saving the remark config reconciles the strategy's field rules with the configs on file.
        assertEquals("success ids=[13]", run("op bd_ctrlstgyfieldcfg save 13"));
        String rows = run("print bd_bdctrlstrtgy");
        // Name keeps seq 1 and is given id 1000002. qty is dropped, and remark takes seq 2 with
        // share and update both "1", from the config's true values.
        assertContains(rows, "{\"id\":1000002,\"seq\":1,\"fieldnumber\":\"name\",\"isallowshare\":\"1\",\"isallowupdate\":\"0\"},"
            + "{\"seq\":2,\"fieldnumber\":\"remark\",\"isallowshare\":\"1\",\"isallowupdate\":\"1\"");
        // The print holds a second field-rule list, where remark follows name at seq 3.
        assertContains(rows, "\"fieldnumber\":\"name\",\"isallowshare\":\"1\",\"isallowupdate\":\"0\"},"
            + "{\"seq\":3,\"fieldnumber\":\"remark\"");
        // qty has no config row and is gone from every strategy row in the print.
        assertFalse(rows.contains("qty"));
    }
}
