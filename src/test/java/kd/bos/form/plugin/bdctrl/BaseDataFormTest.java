/*
 * Drives the base-data form on the demo entity bd_demo. Setup loads its metadata and two orgs,
 * makes 100 the current org and both orgs creatable, and gives a view org strategies "5" (org 100)
 * and ",2,7" (org 101). It stores record D07 of org 100, opens a list as page1 and puts createOrg
 * 101 into that page's cache. The tests check how use and create orgs and the strategy are chosen
 * on open, copy and parent change, which save and submit options are passed, and which actions are
 * refused for a wrong org or missing permission.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

/** The base-data form (bos_basetpl's BaseDataFormPlugin and BaseDataCreateOrgPlugin) on a demo entity. */
class BaseDataFormTest extends HostTest {

    @BeforeEach
    void data() {
        run("meta src/test/resources/bdctrl/bd_demo.json",
            "data bos_org {\"id\":100,\"number\":\"G\",\"name\":\"集团\",\"enable\":\"1\"}",
            "data bos_org {\"id\":101,\"number\":\"S1\",\"name\":\"子公司一\",\"enable\":\"1\"}",
            "setting org 100", "setting createorgs 100,101",
            "data bd_basedataview {\"id\":2,\"basedata\":\"bd_demo\"}",
            strategy(3, 2, 100, "5"), strategy(4, 2, 101, ",2,7"),
            "data bd_demo {\"id\":7,\"number\":\"D07\",\"createorg\":100,\"useorg\":100,\"ctrlstrategy\":\"5\",\"bitindex\":3}",
            "form bos_list {\"billFormId\":\"bd_demo\"}",
            "event pageCache {\"createOrg\":\"101\"}");
    }

    /** A bd_bdctrlstrtgy row: the org's strategies for the entity of the base-data view. */
    static String strategy(long id, long view, long org, String strategies) {
        // The entry id is the strategy id times ten, so strategy(3, 2, 100, "5") writes entry 30
        // for create org 100.
        return "data bd_bdctrlstrtgy {\"id\":" + id + ",\"basedataview\":" + view + ",\"cu\":" + org
            + ",\"entryentity\":[{\"id\":" + (id * 10) + ",\"createorg\":" + org + ",\"ctrlstrategy\":\"" + strategies + "\"}]}";
    }

    @Test
    void openedFromListTakesItsOrgLimitsPickerAndPassesOrgToSave() {
        // Opened from list page1, the form takes org 101 from the list's cache. The first strategy
        // of ",2,7", "2", is set, and org is disabled.
        String out = run("form bd_demo {\"parentPageId\":\"page1\"}");
        assertContains(out, "value useOrg = 101\nvalue createOrg = 101");
        assertContains(out, "value org = 101\nenable false: org\nvalue ctrlstrategy = \"2\"");
        // The createorg picker only offers the orgs set through createorgs.
        assertContains(run("event beforeF7Select {\"key\":\"createorg\"}"), "F7 createorg filters [id in [100,101]]");
        run("set number D01");
        out = run("do save");
        // Save passes the use org and the base_date_save flag, and the stored row records 101 as
        // create, source create and org.
        assertContains(out, "option save {base_date_save=true, useOrgID=101, isPersonalizeData=0, currbizappid=bd}");
        assertContains(run("print bd_demo"), "\"createorg\":101,\"srccreateorg\":101,\"ctrlstrategy\":\"2\",\"org\":101,\"number\":\"D01\"");
        assertContains(run("do submit"), "option submit {new_submit=true, useOrgID=101");
    }

    @Test
    void saveAndNewSavesThenStartsARowWithTheOrgAgain() {
        run("form bd_demo {\"parentPageId\":\"page1\"}", "set number D02");
        // After the save, the new row again takes use and create org 101 from the list.
        assertContains(run("do saveandnew"), "operation saveandnew: success ids=[1000001]\nvalue useOrg = 101\nvalue createOrg = 101");
    }

    @Test
    void saveWithoutACreateOrgIsRefused() {
        // A bare set clears createorg, so save fails its required-field check.
        run("form bd_demo {}", "set createorg", "set number D03");
        assertContains(run("do save"), "operation save: failure ids=[]\n  error [0] 请填写“createorg”。");
    }

    @Test
    void addNewNeedsPermissionAndACreatableUseOrg() {
        // A denied add-new right cancels opening the form for org 101.
        run("setting denied new");
        assertContains(run("form bd_demo {\"parentPageId\":\"page1\",\"useOrgId\":101}"),
            "open cancelled: No add-new permission on bd_demo in org 101.");
        run("setting denied");
        // Org 102 is not among the creatable orgs, so new is refused with the control-rule tip.
        run("form bd_demo {\"pkId\":7,\"params\":{\"useorgId\":\"102\"}}");
        assertContains(run("do new"), "tip: 当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。\noperation new cancelled");
        // With neither a use org nor a list opener, new asks for a use org.
        run("form bd_demo {\"pkId\":7}");
        assertContains(run("do new"), "tip: 请选择使用组织。");
        // With no creatable orgs left, copy is refused.
        run("setting createorgs");
        assertContains(run("do copy"), "tip: 找不到有权创建演示资料的组织单元，请检查功能权限或者控制规则是否配置正确。");
    }

    @Test
    void rowOfAnotherOrgRefusesEditStatusChangesAndDelete() {
        // D07 belongs to org 100, so as org 101 each of save, audit, unaudit, enable, disable and
        // delete is refused. The delete message names the code D07.
        run("form bd_demo {\"parentPageId\":\"page1\",\"pkId\":7,\"params\":{\"useorgId\":\"101\"}}", "set name 改名");
        assertContains(run("do save"), "operation save cancelled: 不能修改非本组织创建的数据。");
        assertContains(run("item bar_audit"), "tip: 使用组织与创建组织相同才能审核。");
        assertContains(run("item bar_unaudit"), "tip: 当前组织不是基础数据的创建组织，反审核失败。");
        assertContains(run("item bar_enable"), "tip: 当前组织不是基础数据的创建组织，启用失败。");
        assertContains(run("item bar_disable"), "tip: 当前组织不是基础数据的创建组织，禁用失败。");
        assertContains(run("item bar_del"), "tip: 当前业务组织不是编码D07基础数据的创建组织，不允许删除。\noperation delete cancelled");
        // As the creating org 100, disable passes with createOrg 100 as an option.
        run("form bd_demo {\"pkId\":7,\"params\":{\"useorgId\":\"100\"}}");
        String out = run("item bar_disable");
        assertFalse(out.contains("tip"), out);
        assertContains(out, "option disable {createOrg=100}\noperation disable: success ids=[7]");
    }

    @Test
    void copyClearsBitIndexesAndTakesTheCopyingOrg() {
        // A copy takes org 100 for every org field, keeps strategy "5" and clears bitindex,
        // sourcedata and srcindex.
        run("form bd_demo {\"pkId\":7,\"params\":{\"useorgId\":\"100\",\"iscopy\":true}}");
        String out = run("do copy");
        assertContains(out, "value useOrg = 100\nvalue createOrg = 100\nvalue org = 100\nvalue srccreateorg = 100\nvalue ctrlstrategy = \"5\"\n"
            + "value bitindex = null\nvalue sourcedata = null\nvalue srcindex = null\noperation copy");
        assertContains(run("do save"), "operation save: success ids=[1000001]");
        // The saved copy starts with status A, enabled, and its masterid equal to its own id.
        assertContains(run("print bd_demo"), "{\"id\":1000001,\"status\":\"A\",\"enable\":\"1\",\"masterid\":1000001,\"bitindex\":null,\"sourcedata\":null,\"srcindex\":null");
        assertContains(run("do new"), "value createOrg = 100\nvalue useorg = 100");
        // opened from a form that holds no org: no org to take, the copy still goes on
        run("form bd_demo {\"parentPageId\":\"page2\",\"pkId\":7,\"params\":{\"useorgId\":\"100\"}}");
        assertEquals("operation copy", run("do copy"));
    }

    @Test
    void treeParentGivesItsStrategyAndRefusesSharedParentOfAnotherOrg() {
        // For a tree entity, choosing parent P1 copies its strategy "1".
        run("setting treeentities bd_demotree",
            "data bd_demotree {\"id\":10,\"number\":\"P1\",\"createorg\":100,\"ctrlstrategy\":\"1\"}",
            "data bd_demotree {\"id\":11,\"number\":\"P2\",\"createorg\":101,\"ctrlstrategy\":\"6\"}",
            "form bd_demotree {\"params\":{\"useorgId\":\"100\"}}");
        assertContains(run("set parent 10"), "value parent = 10\nvalue ctrlstrategy = \"1\"");
        // P2 belongs to org 101 under strategy "6", so choosing it raises a KDBizException about
        // mixed create orgs.
        assertContains(run("set parent 11"), "error: KDBizException: “共享” 型策略下，所有层级的创建组织必须相同。");
        // org 101 holds a personalised copy of P1: org 100 may not add rows below P1
        run("data bd_demotree {\"id\":13,\"number\":\"P1\",\"createorg\":101,\"masterid\":10}",
            "form bd_demotree {}");
        assertContains(run("set parent 10"), "P1在组织：“子公司一”存在下级资料或个性化记录，不允许添加下级资料。");
        run("data bd_basedataview {\"id\":5,\"basedata\":\"bd_demotree\"}", strategy(6, 5, 100, ",5,7"));
        // Of the create org's strategies ",5,7" the first one is set, as on a change of create org.
        String out = run("set parent");
        assertContains(out, "value parent = null\nvalue ctrlstrategy = \"5\"");
        assertFalse(out.contains("ctrlstrategy = \"7\""), out);
        // Copying child C1 takes strategy "1" from its parent P1.
        run("data bd_demotree {\"id\":12,\"number\":\"C1\",\"createorg\":100,\"parent\":10}",
            "form bd_demotree {\"pkId\":12,\"params\":{\"useorgId\":\"100\"}}");
        assertContains(run("do copy"), "value ctrlstrategy = \"1\"\noperation copy");
    }

    @Test
    void bindTakesTheOpenersCreateOrgAndTheListsOrg() {
        // Opened from the list on an existing record, useOrg again comes from the list's org 101.
        assertContains(run("form bd_demo {\"parentPageId\":\"page1\",\"pkId\":7}"), "opened bd_demo as page2\nvalue useOrg = 101");
        // A createorg param of 101 fills createorg, useorg and srccreateorg with 101, while
        // createOrg stays at current org 100 and strategy "5" is set.
        String out = run("form bd_demo {\"params\":{\"createorg\":\"101\"}}");
        assertContains(out, "value createOrg = 100");
        assertContains(out, "enable false: org\nvalue ctrlstrategy = \"5\"\nvalue createorg = 101\nvalue useorg = 101\nvalue srccreateorg = 101");
    }
}
