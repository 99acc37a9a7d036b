/*
 * Checks the save validators and the save plug-in's personalisation, through forms opened as a use
 * org's list would open them and through direct "op" calls with options. edit and editAs open a
 * stored bd_demo row, apply set commands and save, returning the save's output. option builds the
 * line the form prints before the save, so expected strings can begin with it. Host state carries
 * over within a test, so later steps see the rows and settings that earlier ones left.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rules of the save validators and of the save plug-in's personalisation. */
class BaseDataSaveRulesTest extends BaseDataHostTest {

    /** Opens a stored row's form directly (no list hands it a use org), sets values and saves. */
    private static String edit(long id, String... sets) {
        // No use org means no params on the form, and the option line then reads useOrgID=null
        // with isPersonalizeData=0.
        return editAs(id, null, false, sets);
    }

    /**
     * Opens a stored row's form as the list of a use org opens it (the "useorgId" it passes, and
     * "isPersonalizeData" when it personalises), sets values and saves.
     */
    private static String editAs(long id, String useOrg, boolean personalise, String... sets) {
        // For id 1001, org "200" and personalise true this builds form bd_demo
        // {'pkId':1001,'params':{'useorgId':'200','isPersonalizeData':true}}. When useOrg is null
        // the whole params object is left out, so personalise then has no effect.
        runq("form bd_demo {'pkId':" + id + (useOrg == null ? "" : ",'params':{'useorgId':'" + useOrg + "'"
            + (personalise ? ",'isPersonalizeData':true" : "") + "}") + "}");
        // With no sets given, the row is saved unchanged.
        run(sets);
        return run("do save");
    }

    /** The line the form records when it hands the use org and the personalising flag to the save. */
    private static String option(String useOrg, boolean personalise) {
        // String concatenation turns a null org into "null", and the flag becomes 1 or 0 as the
        // form passes it.
        return "option save {base_date_save=true, useOrgID=" + useOrg + ", isPersonalizeData=" + (personalise ? 1 : 0)
            + ", currbizappid=bos}\n";
    }

    @Test
    void changedStrategyAndCreateOrgAreRefused() {
        demo(1001, "D1", 100, "2");
        // Both changed fields are refused on the same row, the strategy first and then the create
        // org, each pointing to its own dedicated function.
        assertEquals(option(null, false) + "operation save: failure ids=[]\n"
            + "  error [1001] “控制策略”不能直接修改，请通过“变更控制策略”功能变更。\n"
            + "  error [1001] “创建组织”不能直接修改，请通过“管理权转让”功能变更。", edit(1001, "set ctrlstrategy 5", "set createorg 200"));
    }

    @Test
    void lockedFieldOfAPersonalisedCopyFollowsTheMastersCreateOrgRule() {
        demo(1001, "D1", 100, "2");
        // Row 1002 is org 200's copy of master 1001, with name and number equal to the master's.
        runq("data bd_demo {'id':1002,'number':'D1','name':'D1','createorg':200,'org':200,'ctrlstrategy':'2','masterid':1001}");
        // The copy cannot change its name, follows the master's create-org rule, and is refused
        // under key _0.
        assertEquals(option("200", false) + "operation save: failure ids=[]\n  error [1002] BaseDataSaveValidator_0",
            editAs(1002, "200", false, "set name 改名"));
        // The copy may change its number, and the master's own org may change the name.
        assertEquals(option("200", false) + "operation save: success ids=[1002]", editAs(1002, "200", false, "set number D1B"));
        assertEquals(option("100", false) + "operation save: success ids=[1001]", editAs(1001, "100", false, "set name 主改名"));
    }

    @Test
    void optionRefusesEditsOfOtherOrgsRowsAndRowsAlreadyPersonalisedForTheOrg() {
        demo(1001, "D1", 100, "2");
        // Called with options and no form, a use org that did not create the row is refused, and
        // the error carries no row id.
        assertEquals("failure ids=[]\n  error 不能修改非本组织创建的数据。",
            runq("op bd_demo save 1001 {'isPersonalizeData':'0','useOrgID':'200'}"));
        assertEquals("success ids=[1001]", runq("op bd_demo save 1001 {'isPersonalizeData':'0','useOrgID':'100'}"));
        // Rewriting 1001 with useorg 200 makes it a row another org uses without a copy yet.
        runq("data bd_demo {'id':1001,'number':'D1','createorg':100,'ctrlstrategy':'2','masterid':1001,'useorg':200}");
        // Personalising succeeds while 1001 has no copy.
        assertEquals("success ids=[1001]", runq("op bd_demo save 1001 {'isPersonalizeData':'1'}"));
        runq("data bd_demo {'id':1002,'number':'D1','createorg':200,'ctrlstrategy':'2','masterid':1001}");
        // Once copy 1002 with masterid 1001 exists, the same call is refused as personalised
        // already, with a request to refresh the list.
        assertEquals("failure: 该数据已被其他用户个性化，请刷新列表。 ids=[]", runq("op bd_demo save 1001 {'isPersonalizeData':'1'}"));
    }

    @Test
    void sharedPrivateAndNonCustomDataAreNotPersonalised() {
        // Strategies 5 and 7 are refused by name in the messages below, as the shared and the
        // private type.
        demo(1001, "D1", 100, "5");
        demo(1002, "D2", 100, "7");
        String personalise = option("200", true) + "operation save: failure: ";
        assertEquals(personalise + "“共享型”策略不允许个性化。 ids=[]", editAs(1001, "200", true, "set useorg 200", "set number S"));
        assertEquals(personalise + "“私有型”策略不允许个性化。 ids=[]", editAs(1002, "200", true, "set useorg 200", "set number S"));
        run("setting noncustom bd_demo");
        // With bd_demo marked noncustom, the data-type message replaces the private-strategy
        // message for the same row.
        assertEquals(personalise + "该资料类型不能个性化。 ids=[]", editAs(1002, "200", true, "set useorg 200", "set number S"));
        // The print still has one line per seeded row, so no refused attempt stored a copy.
        assertEquals(2, run("print bd_demo").split("\n").length);
    }

    @Test
    void treeRowsArePersonalisedOnlyAtTheirLastLevel() {
        // Root 2001 is stored as a non-leaf of its own, with a default strategy for the tree
        // entity.
        runq("data bd_bddefctrlstrtgy {'id':4,'basedataid':'bd_demotree','ctrlview':16}",
            "data bd_demotree {'id':2001,'number':'01','longnumber':'01','createorg':100,'ctrlstrategy':'2','isleaf':false}");
        String tree = "form bd_demotree {'pkId':2001,'params':{'useorgId':'200','isPersonalizeData':true}}";
        runq(tree, "set useorg 200");
        // Without assignundetail, a node with lower data is refused at once.
        assertEquals(option("200", true) + "operation save: failure: 01：存在下级资料，不允许个性化。 ids=[]", run("do save"));
        // With this setting, the check moves to whether the node is the last level in what org 200
        // can see, and the child from org 200 makes it fail.
        run("setting assignundetail bd_demotree");
        node(2002, "01!11", 2001, 200);
        runq(tree, "set useorg 200");
        assertEquals(option("200", true) + "operation save: failure: 01：不是组织可见范围的末级资料，不能个性化。 ids=[]", run("do save"));
        // Re-seeding 2002 as a separate root leaves 2001 with nothing under it, so the save
        // succeeds and the view is updated.
        node(2002, "02", 0, 100);
        runq(tree, "set useorg 200");
        assertEquals(option("200", true) + "operation save: success ids=[2001]\nupdate view", run("do save"));
    }

    @Test
    void newRowNeedsPermissionInItsOrgAndAControlUnit() {
        // Only org 100 grants add permission, so a new row with create org 200 is refused under
        // row id 0, since it has no id yet.
        run("setting permorgs 100");
        runq("form bd_demo {}", "set number N1", "set createorg 200");
        assertEquals(option("200", false) + "operation save: failure ids=[]\n  error [0] no permission to add bd_demo data in org 200",
            run("do save"));
        // With permissions open again, removing org 200 from the org structure makes it fail the
        // control-unit check instead.
        run("setting permorgs", "sql delete from t_org_structure where forgid = 200");
        assertEquals(option("200", false) + "operation save: failure ids=[]\n  error [0] 新增数据失败，创建组织不是组织视图上的管控单元。",
            run("do save"));
        runq("data bd_bddefctrlstrtgy {'id':1,'basedataid':'other'}");
        // After a default strategy row exists, even one naming another entity, that check no
        // longer refuses the save.
        assertEquals(option("200", false) + "operation save: success ids=[1000003]", run("do save"));
    }

    @Test
    void lockedFieldChangedOnAMasterIsPushedIntoItsCopiesOnlyForSyncedEntities() {
        demo(1001, "D1", 100, "2");
        runq("data bd_demo {'id':1002,'number':'D1','name':'D1','createorg':200,'org':200,'ctrlstrategy':'2','masterid':1001}");
        // Without syncdata, the master's name change stays out of the copy.
        editAs(1001, "100", false, "set name 甲");
        String copy = "{\"id\":1002,\"status\":\"A\",\"enable\":\"1\",\"masterid\":1001,\"bitindex\":0,\"sourcedata\":0,\"srcindex\":0,"
            + "\"number\":\"D1\",\"name\":";
        assertContains(run("print bd_demo"), copy + "\"D1\"");
        run("setting syncdata bd_demo");
        // With syncdata on, the name reaches the copy, but the number change does not, since the
        // copy still shows D1.
        editAs(1001, "100", false, "set name 乙", "set number D1M");
        assertContains(run("print bd_demo"), copy + "\"乙\"");
    }
}
