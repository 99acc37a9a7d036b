/*
 * Drives the demo_bd list form through host script lines: open the list, search the filter panel
 * by use org, select rows and click toolbar items. Each step reads what the host prints: the
 * pinned org, the rows shown, the forms opened with their parameters, and any tips or errors. The
 * rows come from BaseDataListData. Org 100 sees its own rows 1 and 2 plus the shared row 4, and
 * org 101 sees 3, 4 and the assigned 6. Settings such as denied keys, permitted orgs and data
 * rules affect only the later steps of the same test.
 */
package kd.bos.form.plugin.bdctrl;

import static kd.bos.form.plugin.bdctrl.BaseDataListData.LIST;
import static kd.bos.form.plugin.bdctrl.BaseDataListData.searchOrg;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class BaseDataListPluginTest extends HostTest {

    @BeforeEach
    void rows() {
        run(BaseDataListData.ROWS);
    }

    @Test
    void listShowsWhatTheOrgMayUseUnderTheDataRuleAndFollowsTheOrgPicked() {
        String out = run(LIST);
        // Before any search, the list pins org 100 and offers all three orgs of the view.
        assertContains(out, "pinned [useorg: 集团]\nfilter common useorg.id [100] items 100 集团, 101 子公司, 102 子公司二\n");
        assertContains(out, "list demo_bd rows [1, 2, 4]");
        assertContains(run(searchOrg("101")), "pinned [useorg: 子公司]\nfilter common useorg.id [101]");
        // The data rule is read on refresh, which keeps org 101 and drops row 4.
        run("setting datarule.demo_bd number <> 'D4'");
        assertContains(run("event refresh"), "list demo_bd rows [3, 6]");
    }

    @Test
    void lookupListTakesASearchInItsFilterPanel() {
        run("form bos_listf7 {\"billFormId\":\"demo_bd\",\"lookUp\":true,\"useOrgId\":100}");
        // The lookup list opened for org 100 filters within that org, so only its visible rows 1,
        // 2 and 4 remain.
        assertContains(run("event filterContainerSearchClick {\"fastFilterValues\":[{\"FieldName\":[\"number\"],\"Value\":[\"D\"]}]}"),
            "list demo_bd rows [1, 2, 4]");
    }

    @Test
    void assignChecksPermissionAndStrategyThenOpensTheAssignPicker() {
        run(LIST, "select 1");
        // Row 1's strategy 2 goes to the picker, and the assign_new operation is also printed.
        assertEquals("show bos_orgtreelistf7_assign {\"orgViewSchemeNumber\":\"16\",\"orgFuncId\":\"01\",\"isOrgF7TitleCustomized\":true,"
            + "\"useOrgId\":100,\"bd_ctrl_strategy\":\"2\",\"dataListPageId\":\"page1\",\"entityNumber\":\"demo_bd\",\"ServiceAppId\":\"bos\"}"
            + " (Modal)\noperation assign_new", run("item tblassign"));
        run("setting denied 80513208000000ac");
        assertEquals("error: 您没有“演示资料”的“分配”操作的功能权限。", run("item tblassign"));
        // Row 4 has strategy 5, which may not be assigned. Rows 1 and 2 have strategies 2 and 1,
        // which may not be assigned together.
        run("setting denied", "select 4");
        assertEquals("tip: D4：控制策略为“逐级分配”或“自由分配”的基础数据才允许分配。", run("item tblassign"));
        run("select 1 2");
        assertEquals("tip: 所选数据的控制策略不一致，不能同时分配。", run("item tblassign"));
    }

    @Test
    void cancelAssignAndAssignQueriesOpenTheirForms() {
        run(LIST, "select 1");
        // The selected ids go to the picker as cancel_data.
        assertEquals("show bos_bd_orgtreelistf7 {\"orgViewSchemeNumber\":\"16\",\"isOrgF7TitleCustomized\":true,\"orgFuncId\":\"01\","
            + "\"useOrgId\":100,\"bd_ctrl_strategy\":\"2\",\"cancel_data\":[1],\"entityNumber\":\"demo_bd\",\"bos_bd_ctrl_perm_appId\":\"bos\","
            + "\"ServiceAppId\":\"bos\"} (Modal)", run("item btn_bd_unassign"));
        assertEquals("show bd_assign_query_by_data {\"useOrgId\":100,\"appId\":\"bos\",\"entityNumber\":\"demo_bd\",\"ctrlstrategy\":\"2\","
            + "\"ids\":[1],\"ServiceAppId\":\"bos\"} (Modal) callback=assignQueryCallBack", run("item tblassign_searchorg"));
        // The query form's org filter is limited to the three orgs of the control view.
        assertContains(run("item tblunassign_search"), "show bd_unassign_query {\"viewOrgFilter\":\"{\\\"p\\\":\\\"id\\\",\\\"cp\\\":\\\"in\\\","
            + "\\\"v\\\":[100,101,102],");
        // Each denied key turns its own item into a permission error.
        run("setting denied 80513209000000ac");
        assertEquals("error: 您没有“演示资料”的“取消分配”操作的功能权限。", run("item btn_bd_unassign"));
        run("setting denied 47150e89000000ac");
        assertEquals("error: BaseDataAssignQueryPreValidator_1", run("item tblassign_searchorg"));
    }

    @Test
    void transferAndStrategyChangeOpenTheirFormsWhoseCallbackRefreshesTheList() {
        run(LIST, "select 1 2");
        assertEquals("show orgpermchangepage {\"orgFunc\":\"01\",\"createOrg\":100,\"viewNum\":\"16\",\"appId\":\"bos\",\"ids\":[1,2],"
            + "\"entitynumber\":\"demo_bd\",\"objecttype\":\"demo_bd\",\"ServiceAppId\":\"bos\"} (Modal) callback=permChangeCallBack",
            run("item orgpermchange"));
        // Closing the transfer form's callback refreshes the list twice, each time with no extra
        // filters.
        assertEquals("controller LIST filters []\nlist demo_bd rows [1, 2, 4]\ncontroller LIST filters []\nlist demo_bd rows [1, 2, 4]",
            run("closed permChangeCallBack {}"));
        run("select 1");
        // The strategy-change form opens only after the confirmation is answered Yes.
        assertEquals("confirm [bdctrlchangeConfirm]: 变更控制策略将影响基础资料的使用，请谨慎考虑。是否确认变更？", run("item bdctrlchange"));
        assertEquals("show bdctrlchangepage {\"createOrg\":100,\"useorg\":\"100\",\"bdctrl\":\"2\",\"appId\":\"bos\",\"ids\":[1],"
            + "\"entityID\":\"demo_bd\",\"objecttype\":\"demo_bd\",\"ServiceAppId\":\"bos\"} (Modal) callback=permChangeCallBack",
            run("confirm bdctrlchangeConfirm Yes"));
        run("select 4");
        // Row 4 belongs to org 101, so org 100 may neither transfer it nor change its strategy.
        assertEquals("tip: D4：当前组织不是数据的管理组织，不能管理权转让。", run("item orgpermchange"));
        assertEquals("tip: D4：当前组织不是数据的创建组织，不能变更控制策略。", run("item bdctrlchange"));
        run("setting denied /IN0GIK354+3");
        assertEquals("error: 您没有“演示资料”的“变更控制策略”操作的功能权限。", run("item bdctrlchange"));
    }

    @Test
    void individualiseMakesTheOrgsCopyAndOpensIt() {
        // Row 6 is created by org 102 and assigned to 101, the searched org.
        run(LIST, searchOrg("101"), "select 6");
        assertEquals("confirm [individualConfirm]: 选中的数据将会生成创建组织为“子公司”的个性化数据。确定是否执行？", run("item bar_individuation"));
        // After Yes, the list gains the copy 1000004 and the copy opens in a new tab.
        assertEquals("controller LIST filters []\nlist demo_bd rows [3, 4, 1000004]\nshow demo_bd {\"isPersonalizeData\":true,"
            + "\"isPersonalizedModify\":true,\"ctrlstrategy\":\"2\"} (MainNewTabPage)", run("confirm individualConfirm Yes"));
        // The single-row item refuses a two-row selection.
        run("select 2 6");
        assertEquals("tip: BaseDataIndividualizePreValidator_3", run("item bar_individuation_single"));
    }

    @Test
    void toolbarChecksOrgSelectionAndRowsBeforeItemsRun() {
        run(LIST);
        assertEquals("tip: 请选择要执行的数据。", run("item orgpermchange"));
        // Row 99 does not exist, so assignment is refused before its own checks run.
        run("select 1 99");
        assertEquals("error: 数据已不存在，请刷新页面。", run("item tblassign"));
        run("select 4");
        assertEquals("tip: 组织“集团”不是基础数据的创建组织，不允许提交。\noperation submit cancelled", run("item tblsubmit"));
        // Personalised modify is refused for row 1, created by the current org 100, and opens row
        // 4, created by 101.
        assertEquals("tip: 当前业务组织是该数据的createorg", run("select 1", "item personalizedmodify"));
        assertEquals("show demo_bd {\"isPersonalizedModify\":true} (MainNewTabPage)", run("select 4", "item personalizedmodify"));
        // Cross-tenant use-only mode blocks assignment until the setting is cleared.
        run("setting ctsyuseonly demo_bd");
        assertEquals("tip: 开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。", run("item tblassign"));
        run("setting ctsyuseonly");
        // Org 102 is frozen in the view, so it still lists rows but refuses new ones.
        assertContains(run(searchOrg("102")), "list demo_bd rows [4, 5, 6]");
        assertEquals("tip: 当前组织为禁用/封存状态。", run("item tblnew"));
    }

    @Test
    void unlimitedOrgSearchEntersMultiOrgModeWhereRowActionsStop() {
        run(LIST);
        // An empty org value lifts the org limit: every row shows and the list enters multi-org
        // mode.
        String out = run(searchOrg(""));
        assertContains(out, "tip: 多选组织状态下，进入统计查询模式，支持基础资料查询、导入导出操作。");
        assertContains(out, "list demo_bd rows [1, 2, 3, 4, 5, 6]");
        run("select 1");
        assertEquals("tip: 多选组织状态下，不支持该操作。", run("item tbldel"));
        // Refresh stays allowed in multi-org mode.
        assertEquals("operation refresh", run("item tblrefresh"));
        // Row 7 is org 101's copy of master 1, so deleting row 1 together with it needs a single
        // org.
        run("data demo_bd {\"id\":7,\"number\":\"D1\",\"createorg\":101,\"ctrlstrategy\":\"2\",\"masterid\":1}", "select 1 7");
        assertEquals("tip: 存在个性化数据，请切换到单组织操作。\noperation delete cancelled", run("do delete"));
    }

    @Test
    void orgChoicesFollowPermittedOrgsAndWithoutAnyRowActionsAskForAnOrg() {
        // Only orgs 101 and 102 are permitted, so the list defaults to 101.
        run("setting permorgs 101,102");
        String out = run(LIST);
        assertContains(out, "filter common useorg.id [101] items 101 子公司, 102 子公司二\n");
        assertContains(out, "list demo_bd rows [3, 4, 6]");
        // The use-org F7 picker is limited to the permitted orgs.
        assertEquals("filter F7 useorg.id filters [id in [101,102], id in [101,102]] params {\"orgViewSchemeNumber\":\"16\"}",
            run("event filterF7 {\"field\":\"useorg.id\"}"));
        // With no valid permitted org the use org stays empty, and a row action asks for an org.
        run("setting permorgs 999", LIST, "select 1");
        assertEquals("tip: 请选择业务组织。\ntip: useorg为空，请联系管理员授权或检查有权组织是否为管控单元。", run("item tblassign"));
    }

    @Test
    void newModelCommonSearchKeepsItsFuzzyFilterForTheOrgUntilCleared() {
        String fast = "\"fastfilter\":[{\"FieldName\":[\"number\",\"name\"],\"Value\":[\"D\"]}]";
        // In new-model mode, the fuzzy number-or-name filter is kept together with the org.
        run("setting newmodelentities demo_bd", LIST);
        String org = "\"customfilter\":[{\"FieldName\":[\"useorg.id\"],\"Value\":[\"101\"]}],";
        assertContains(run("event filterSearch {" + org + fast.replace("\"D\"", "\"D3\"") + "}"), "list demo_bd rows [3]");
        // Refresh keeps the D3 filter; a search by org alone clears it.
        assertContains(run("event refresh"), "list demo_bd rows [3]");
        assertContains(run(searchOrg("101")), "list demo_bd rows [3, 4, 6]");
        run("setting newmodelentities");
        // Outside new-model mode, a fast-filter search for D6 finds only row 6.
        assertContains(run("event filterSearch {" + fast.replace("\"D\"", "\"D6\"") + "}"), "list demo_bd rows [6]");
    }
}
