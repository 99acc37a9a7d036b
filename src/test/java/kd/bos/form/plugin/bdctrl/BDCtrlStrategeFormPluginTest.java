/*
 * Exercises the bd_bdctrstratege_formcard form, which edits base-data control strategies per
 * entity. SETUP seeds cloud and app metadata tables, entity objects, two orgs, two view schemas,
 * default strategies and one org strategy. Each test opens the form and usually selects an entity
 * with CLICK, then edits, saves, deletes, searches or runs the data tools. It checks the echoed UI
 * commands and the stored rows read back through print and sql. The tree fills lazily: clouds
 * appear at open, and apps with their entities appear on expand. The detail-dialog round trip is
 * covered through the fieldrule hyperlink.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.HostTest;
import kd.bos.dataentity.entity.DynamicObject;

class BDCtrlStrategeFormPluginTest extends HostTest {

    /** Two deployed clouds and one cloud whose only app is not deployed; one configured entity with one org strategy. */
    static final String[] SETUP = {
        "sql insert into t_meta_bizcloud (fid, fvisible) values ('cloudBD', '1'), ('cloudFI', '1'), ('cloudHR', '1')",
        "sql insert into t_meta_bizcloud_l (fid, flocaleid, fname) values ('cloudBD', 'zh_CN', '基础服务云'), ('cloudFI', 'zh_CN', '财务云'),"
            + " ('cloudHR', 'zh_CN', '人力云')",
        "sql insert into t_meta_bizapp (fid, fbizcloudid, fdeploystatus, fvisible) values ('appBD', 'cloudBD', '2', '1'),"
            + " ('appFI', 'cloudFI', '2', '1'), ('appHR', 'cloudHR', '1', '1')",
        "sql insert into t_meta_appruntime (fid, fappid) values ('appBD', 'appBD')",
        "sql insert into t_meta_appruntime_l (fappid, flocaleid, fname) values ('appBD', 'zh_CN', '基础资料')",
        "data bos_devportal_bizapp {\"id\":\"appBD\",\"number\":\"BASEDATA\",\"name\":\"基础\",\"bizcloud\":\"cloudBD\",\"deploystatus\":\"2\"}",
        "data bos_devportal_bizapp {\"id\":\"appFI\",\"number\":\"FI\",\"name\":\"财务\",\"bizcloud\":\"cloudFI\",\"deploystatus\":\"2\"}",
        "data bos_entityobject {\"id\":\"bos_assistantdatagroup\",\"number\":\"bos_assistantdatagroup\",\"name\":\"辅助资料分类\"}",
        "data bos_entityobject {\"id\":\"bd_fidata\",\"number\":\"bd_fidata\",\"name\":\"财务资料\"}",
        "data bos_org {\"id\":100,\"number\":\"root\",\"name\":\"集团\"}",
        "data bos_org {\"id\":101,\"number\":\"sub\",\"name\":\"子公司\"}",
        "data bos_org_viewschema {\"id\":10,\"number\":\"16\",\"name\":\"管控视图\",\"treetype\":\"16\"}",
        "data bos_org_viewschema {\"id\":11,\"number\":\"17\",\"name\":\"另一视图\",\"treetype\":\"16\"}",
        "data bd_bddefctrlstrtgy {\"id\":500,\"basedataid\":\"bos_assistantdatagroup\",\"appsystem\":\"appBD\",\"datatype\":\"1\","
            + "\"defaultctrlstrategy\":\"5\",\"ctrlview\":10,\"upgradestatus\":\"1\"}",
        "data bd_bddefctrlstrtgy {\"id\":501,\"basedataid\":\"bd_fidata\",\"appsystem\":\"appFI\",\"datatype\":\"2\",\"defaultctrlstrategy\":\"5\",\"ctrlview\":10}",
        "data bd_bddefctrlstrtgy {\"id\":502,\"basedataid\":\"bd_hrdata\",\"appsystem\":\"appHR\"}",
        "data bd_basedataview {\"id\":600,\"basedata\":\"bos_assistantdatagroup\",\"ctrlview\":10}",
        "data bd_bdctrlstrtgy {\"id\":700,\"basedataview\":600,\"cu\":100,\"entryentity\":[{\"id\":701,\"createorg\":100,\"ctrlstrategy\":\"5\","
            + "\"subentry_fieldstrtgy\":[{\"id\":702,\"seq\":1,\"fieldnumber\":\"name\",\"isallowshare\":\"1\",\"isallowupdate\":\"1\"}]}]}",
        "data bd_ctrlstgyfieldcfg {\"basedata\":\"bos_assistantdatagroup\",\"number\":\"name\",\"name\":\"名称\",\"isallowshare\":true,\"isallowupdate\":false}"};

    /**
     * Selecting this node loads default strategy 500, and through view 600, org strategy 700 with
     * its entry 701.
     */
    static final String CLICK = "event treeNodeClick {\"nodeId\":\"bos_assistantdatagroup\",\"parentId\":\"appBD\"}";

    @BeforeEach
    void setup() {
        run(SETUP);
    }

    /**
     * Reads a row of the currently open form's entryentity by position.
     */
    private static DynamicObject row(int i) {
        return Forms.current().getModel().getEntryEntity("entryentity").get(i);
    }

    @Test
    void treeListsDeployedCloudsThenAppsAndEntitiesOfTheExpandedCloud() {
        // cloudHR is absent because its only app, appHR, has deploystatus '1' while the listed
        // apps have '2'.
        String out = run("form bd_bdctrstratege_formcard");
        assertContains(out, "tree treeview node: -1:全部[cloudBD:基础服务云, cloudFI:财务云]\ntree treeview expand: -1");
        // Save, delete and the three data tools stay disabled until an entity node is clicked.
        assertContains(out, "enable false: bu_save,bt_delete,bt_datacheck,bt_datarepair,bt_upgrade");
        // The app node's caption comes from t_meta_appruntime_l (基础资料), not from the
        // bos_devportal_bizapp name 基础.
        assertEquals("tree treeview node: appBD:基础资料[bos_assistantdatagroup:辅助资料分类]\ntree treeview expand: cloudBD",
            run("event treeNodeExpand {\"nodeId\":\"cloudBD\",\"parentId\":\"-1\"}"));
        // Clicking an app node rather than an entity leaves save disabled.
        assertContains(run("event treeNodeClick {\"nodeId\":\"appBD\",\"parentId\":\"cloudBD\"}"), "enable false: bu_save");
    }

    @Test
    void clickingAnEntityFillsTheOrgStrategyEntryFromItsViewAndStrategies() {
        run("form bd_bdctrstratege_formcard");
        String out = run(CLICK);
        // basetype, controlview and defaultstratege are copied from default strategy 500's
        // datatype, ctrlview and defaultctrlstrategy.
        assertContains(out, "value basedata = \"bos_assistantdatagroup\"\nvalue appsystem = \"appBD\"\nvalue basetype = \"1\"\n"
            + "value controlview = 10\nvalue defaultstratege = \"5\"");
        assertContains(out, "enable true: bt_datacheck,bt_datarepair,bt_upgrade");
        // A non-tree entity offers strategy 2; the tree-entity test below shows it dropped.
        assertContains(out, "combo controlstratege items: [1:1, 2:2, 5:5, 6:6, 7:7]");
        assertEquals(1, Forms.current().getModel().getEntryRowCount("entryentity"));
        assertEquals(100L, row(0).getDynamicObject("manageorg").getPkValue());
        assertEquals("5", row(0).get("controlstratege"));
        // gridentryid keeps the stored entry id as a string, which later travels to the detail
        // dialog as fentryid.
        assertEquals("701", row(0).get("gridentryid"));
    }

    @Test
    void savingChangedRowsWritesTheStrategiesAndClearsTheCaches() {
        // advconbaritemnew opens an org picker. Closing it with orgs 100 and 101 leaves org 101 as
        // row 1.
        run("form bd_bdctrstratege_formcard", CLICK, "set controlstratege[0] 7", "item advconbaritemnew");
        run("closed bos_assistantdatagroup [100, 101]");
        assertEquals(101L, row(1).getDynamicObject("manageorg").getPkValue());
        String out = run("item bu_save");
        // Saving clears the local control cache and the use-range cache for keys starting with the
        // entity id.
        assertContains(out, "cache cleared: local control cache\ncache cleared: use range bos_assistantdatagroup*\nsuccess: 保存成功。");
        out = run("print bd_bdctrlstrtgy");
        // Entry 701 is updated in place to strategy 7, and org 101 gets a new strategy row with
        // creator "1".
        assertContains(out, "\"cu\":100,\"entryentity\":[{\"id\":701,\"managestrategy\":0,\"createorg\":100,\"ctrlstrategy\":\"7\"");
        assertContains(out, "\"cu\":101,\"creator\":\"1\"");
        // The new row gets the default strategy 5 and a field rule copied from
        // bd_ctrlstgyfieldcfg, with isallowupdate false stored as "0".
        assertContains(out, "\"ctrlstrategy\":\"5\",\"subentry_fieldstrtgy\":[{\"seq\":1,\"fieldnumber\":\"name\",\"isallowshare\":\"1\",\"isallowupdate\":\"0\"");
        // The save writes a bd_ctrllog row under opkey save. Its description reports no
        // basic-information change.
        out = run("print bd_ctrllog");
        assertContains(out, "\"opkey\":\"save\"");
        // The old view's name is read through bos_org_viewschema_main, from the bos_org_viewschema rows.
        assertContains(out, "\"description\":\"辅助资料分类：基本信息无变动。\"");
    }

    @Test
    void anEntityLockedByAnotherUserIsReportedAndItsEditingIsDisabled() {
        // A modify lock on default strategy 500 held by another user shows a tip. It disables
        // every editing control, the data tools and the fieldrule hyperlink column.
        run("setting locked bd_bddefctrlstrtgy:500", "form bd_bdctrstratege_formcard");
        String out = run(CLICK);
        assertContains(out, "tip: The data (bd_bddefctrlstrtgy 500) is locked by another user for modify.\n"
            + "enable false: advconap,advconap1,bt_addnew,bu_save,bt_delete,fieldsetpanelap,bt_datacheck,bt_datarepair,bt_upgrade\n"
            + "column entryentity.fieldrule ln = false");
        assertContains(out, "enable false: bt_datacheck,bt_datarepair,bt_upgrade");
    }

    @Test
    void adminRangeDisabledAppsAndBlacklistedCloudsNarrowTheTree() {
        // The admin app range keeps only clouds of the listed apps. Clearing it restores both, the
        // blacklist then drops cloudFI, and disabling both apps leaves the root with no children.
        assertContains(run("setting adminapps appFI", "form bd_bdctrstratege_formcard"), "node: -1:全部[cloudFI:财务云]");
        assertContains(run("setting adminapps", "setting cloudblacklist cloudFI", "form bd_bdctrstratege_formcard"), "node: -1:全部[cloudBD:基础服务云]");
        assertContains(run("setting disabledapps appBD,appFI", "form bd_bdctrstratege_formcard"), "node: -1:全部\n");
    }

    @Test
    void unsavedChangesAreOfferedForSavingBeforeAnotherEntityLoads() {
        // The unsaved default change triggers a save prompt when another entity is clicked.
        // Answering Yes saves the previous entity, then loads bd_fidata.
        run("form bd_bdctrstratege_formcard", CLICK, "set defaultstratege 7");
        assertContains(run("event treeNodeClick {\"nodeId\":\"bd_fidata\",\"parentId\":\"appFI\"}"),
            "confirm [bd_fidata]: 存在未保存的基础数据管控策略，是否保存？");
        assertContains(run("confirm bd_fidata Yes"), "success: 保存成功。");
        assertContains(run("print bd_bddefctrlstrtgy"), "\"basedataid\":\"bos_assistantdatagroup\",\"appsystem\":\"appBD\",\"datatype\":\"1\",\"defaultctrlstrategy\":\"7\"");
        assertEquals("bd_fidata", ((DynamicObject) Forms.current().getModel().getValue("basedata")).getPkValue());
        assertContains(run("item bt_exit"), "close bd_bdctrstratege_formcard");
    }

    @Test
    void saveIsRefusedWithoutAdminRightsStrategyOrRowStrategy() {
        // The save checks run in this order: admin rights cancel the operation, an empty row
        // strategy is refused next, then an empty default strategy. Nothing reaches storage, so 5
        // remains.
        run("form bd_bdctrstratege_formcard", CLICK, "setting admin false");
        assertContains(run("item bu_save"), "tip: 管理员才可以设置管控策略。\noperation save cancelled");
        run("setting admin true", "set controlstratege[0] \"\"");
        assertContains(run("item bu_save"), "tip: 请至少配置一项控制策略。");
        run("set defaultstratege \"\"");
        assertContains(run("item bu_save"), "tip: 默认控制策略不能为空。");
        assertContains(run("print bd_bdctrlstrtgy"), "\"ctrlstrategy\":\"5\"");
    }

    @Test
    void treeEntityShowsStoredFreeAssignmentByCaptionAndSavesItBackAsTwo() {
        // For a tree entity, a stored 2 is shown by the caption 自由分配 because the combo has no item
        // 2. Saving converts it back to "2".
        run("setting treeentities bos_assistantdatagroup", "sql update t_bd_ctrlstrategydetail set fctrlstrategy = '2'",
            "form bd_bdctrstratege_formcard");
        assertContains(run(CLICK), "combo controlstratege items: [1:1, 5:5, 6:6, 7:7]");
        assertEquals("自由分配", row(0).get("controlstratege"));
        run("item bu_save");
        assertContains(run("print bd_bdctrlstrtgy"), "\"ctrlstrategy\":\"2\"");
    }

    @Test
    void ruleTextReturnedByTheDetailDialogIsSavedIntoTheOrgRules() {
        run("form bd_bdctrstratege_formcard", CLICK);
        // The hyperlink opens the detail dialog modally with the entity, the org number and the
        // entry id, answering through callback selectfieldRule.
        assertContains(run("event hyperLinkClick {\"key\":\"entryentity\",\"field\":\"fieldrule\",\"row\":0}"),
            "show bd_ctrl_stratege_detail {\"FBASEID\":\"bos_assistantdatagroup\",\"FOrgId\":\"root\",\"fentryid\":\"701\"} (Modal) callback=selectfieldRule");
        // The rule string the dialog returns is kept on the row and sent back as FOLDDATA on the
        // next open.
        run("form bd_ctrl_stratege_detail", "set isallowshare[0] false", "click btnok");
        assertContains(run("event hyperLinkClick {\"key\":\"entryentity\",\"field\":\"fieldrule\",\"row\":0}"),
            "\"FOLDDATA\":\"number:name-allowshare:false-allowupdate:false\"");
        run("item bu_save");
        // Saving writes the returned rule into existing subentry 702 rather than adding a row.
        assertContains(run("print bd_bdctrlstrtgy"), "{\"id\":702,\"seq\":1,\"fieldnumber\":\"name\",\"isallowshare\":\"0\",\"isallowupdate\":\"0\"}");
    }

    @Test
    void changingTheViewAsksToClearTheRulesAndNoRestoresTheOldView() {
        run("form bd_bdctrstratege_formcard", CLICK);
        // The view picker is filtered to the tree type of the current view.
        assertContains(run("event beforeF7Select {\"key\":\"controlview\"}"), "list filters [treetype = \"16\"]");
        // Changing the view asks for confirmation because the rules would be cleared. No puts view
        // 10 back, and Yes empties the grid.
        assertContains(run("set controlview 11"), "confirm [comfirmmodview]: 修改“控制视图”，将清空控制规则，请确认？");
        assertEquals("value controlview = 10", run("confirm comfirmmodview No"));
        run("event beforeF7Select {\"key\":\"controlview\"}", "set controlview 11", "confirm comfirmmodview Yes");
        assertEquals(0, Forms.current().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void deleteIsRefusedWhileTheEntityHasDataAndOnYesRemovesItsConfiguration() {
        // An existing bos_assistantdatagroup record blocks the delete. Removing it from
        // t_bas_assistantdata lets the confirmation appear.
        run("data bos_assistantdatagroup {\"id\":1}", "form bd_bdctrstratege_formcard", CLICK);
        assertContains(run("item bt_delete"), "tip: 存在明细的业务资料数据，不可以删除管控策略配置。\noperation delete cancelled");
        run("sql delete from t_bas_assistantdata");
        assertContains(run("item bt_delete"), "confirm [comfirmdelete]");
        String out = run("confirm comfirmdelete Yes");
        // Confirming removes the org strategies and the default strategy, clears both caches and
        // clears the tree.
        assertContains(out, "cache cleared: local control cache\ncache cleared: use range bos_assistantdatagroup*\ntree treeview cleared");
        assertContains(out, "success: 删除成功。");
        assertEquals("(no rows)", run("print bd_bdctrlstrtgy"));
        assertFalse(run("print bd_bddefctrlstrtgy").contains("bos_assistantdatagroup"));
        // A default strategy flagged issystem passes to the confirmation but then fails with an
        // error.
        run("data bd_bddefctrlstrtgy {\"id\":503,\"basedataid\":\"bos_assistantdatagroup\",\"issystem\":true}", CLICK, "item bt_delete");
        assertEquals("error: 预置数据不能删除。", run("confirm comfirmdelete Yes"));
    }

    @Test
    void dataCheckAndRepairReadTheUseRegistrationsAndTheUpgradeMarksTheModel() {
        // Record 7 has a duplicated use registration for org 100, and record 8 has none. The check
        // and the upgrade both fail on the duplicate.
        run("data bos_assistantdatagroup {\"id\":7,\"createorg\":100}", "data bos_assistantdatagroup {\"id\":8,\"createorg\":100}",
            "sql insert into T_BAS_ASSISTANTDATAUseReg (fdataid, fuseorgid) values (7, 100), (7, 100)", "form bd_bdctrstratege_formcard", CLICK);
        assertContains(run("item bt_datacheck"), "tip: 数据校验失败：存在重复的使用范围数据。");
        assertContains(run("item bt_upgrade"), "tip: 模型升级失败。存在重复的使用范围数据，请先修复。");
        // Repair leaves exactly one registration per record, including a new one for record 8 from
        // its create org. The upgrade then sets upgradestatus "2".
        assertContains(run("item bt_datarepair"), "success: 数据修复成功。");
        assertEquals("{\"fdataid\":7,\"fuseorgid\":100}\n{\"fdataid\":8,\"fuseorgid\":100}",
            run("sql select fdataid, fuseorgid from T_BAS_ASSISTANTDATAUseReg order by fdataid"));
        assertContains(run("item bt_upgrade"), "value upgradestatus = \"2\"");
    }

    @Test
    void searchStepsThroughMatchingEntitiesAndReportsAMissingObject() {
        run("form bd_bdctrstratege_formcard");
        // Each Enter with the same text moves to the next matching entity. After the last match
        // the search restarts with a completion message.
        String first = run("event searchEnter {\"text\":\"资料\"}");
        String second = run("event searchEnter {\"text\":\"资料\"}");
        assertContains(first + second, "tree treeview click: bos_assistantdatagroup");
        assertContains(first + second, "tree treeview click: bd_fidata");
        assertFalse(second.contains("已搜索完成"));
        assertEquals(first, run("event searchEnter {\"text\":\"资料\"}").replace("\nsuccess: 已搜索完成。", ""));
        // Text that matches no entity yields only a tip.
        assertEquals("tip: 业务对象不存在。", run("event searchEnter {\"text\":\"没有\"}"));
    }
}
