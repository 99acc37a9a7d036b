/*
 * Tests the assistant-data list with its left tree of clouds and groups by running host commands
 * and matching what the host prints. Setup loads the shared rows, LIST opens the list, click picks
 * a tree node, and searchOrg sends a filter search that moves both createorg and the main orgs to
 * one org id. Tests cover filtering by node and org, and the tree's new, edit and delete buttons
 * with their refusals. They also cover group import, management transfer with its checks, the
 * checks on new data, single-org and category-isolation modes, and the lookup form that builds a
 * lazy tree of the data records themselves.
 */
package kd.bos.form.plugin;

import static kd.bos.form.plugin.AssistantData.LIST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.HostTest;

class AssistantTreeListTest extends HostTest {

    @BeforeEach
    void rows() {
        run(AssistantData.ROWS);
    }

    /**
     * Puts the same org id into the createorg custom filter and into mainOrgIds; in mainOrgIds it
     * is spliced in unquoted, so the id must be numeric text such as "101".
     */
    private static String searchOrg(String orgId) {
        return run("event filterSearch {\"customfilter\":[{\"FieldName\":[\"createorg.id\"],\"Value\":[\"" + orgId + "\"]}],"
            + "\"fastfilter\":[],\"mainOrgIds\":[" + orgId + "]}");
    }

    @Test
    void listOpensWithCloudAndGroupTreeAndFiltersByNodeAndCreateOrg() {
        String out = run(LIST);
        // On open the createorg common filter defaults to org 100 and the group fast filter is
        // empty.
        assertContains(out, "filter common createorg.name [100]\nfilter fast group.name []");
        assertContains(out, "tree root: myroot:辅助资料[cloud_1:财务云[7:币别类[8:币别子类]], cloud_2:供应链云]");
        // Clouds named 停用云 or 隐藏云 must not appear in the tree.
        assertFalse(out.contains("停用云") || out.contains("隐藏云"));
        // With no node picked all four rows show; clicking group 7 narrows them to 50 and 51.
        assertContains(out, "list bos_assistantdata_detail rows [50, 51, 52, 53]");
        assertContains(click("7"), "list bos_assistantdata_detail rows [50, 51]");

        // Searching org 101 adds that org's group 9 under cloud_2, and the main orgs become 101
        // followed by 100.
        out = searchOrg("101");
        assertContains(out, "cloud_2:供应链云[9:物料类]]");
        assertContains(out, "main orgs [101, 100]\nlist bos_assistantdata_detail rows [50, 51, 52, 53]");
        // Under org 101, group 7 also lists 52, and cloud_2 lists 53 through group 9.
        assertContains(click("7"), "rows [50, 51, 52]");
        assertContains(click("cloud_2"), "rows [53]");
    }

    @Test
    void treeButtonsAddEditAndDeleteGroups() {
        run(LIST);
        click("cloud_1");
        // New on a cloud opens the group form modally, with the cloud as tree parent, org 100 and
        // callback group_bar_add.
        assertEquals("show bos_assistantdatagroup {\"id\":\"cloud_1\",\"operate\":\"addnew\",\"createOrg\":\"100\","
            + "\"tree_parent_id\":{\"value\":\"cloud_1\",\"key\":\"parent\"}} (Modal) callback=group_bar_add", run("click btnnew"));
        click("7");
        // New is only allowed on a cloud node, so a group node gets a tip instead.
        assertEquals("tip: 请在云节点下新增分类。", run("click btnnew"));
        // Edit on a group opens the same form with operate edit and callback editGroup.
        assertEquals("show bos_assistantdatagroup {\"id\":\"7\",\"operate\":\"edit\",\"createOrg\":\"100\",\"tree_curr_id\":"
            + "{\"value\":\"7\"}} (Modal) callback=editGroup", run("click btnedit"));
        // Group 7 still holds data, so delete is refused; the empty group 8 asks for confirmation
        // instead.
        assertEquals("tip: 该类别下存在辅助资料，不允许删除。", run("click btndel"));
        click("8");
        assertEquals("confirm [group_bar_del]: 您确认删除辅助资料类别“币别子类”？", run("click btndel"));
        // Answering Yes deletes group 8 and reloads the root's children without it.
        String out = run("confirm group_bar_del Yes");
        assertContains(out, "operation delete: success ids=[8]");
        assertContains(out, "tree node myroot children: [cloud_1:财务云[7:币别类], cloud_2:供应链云]");
    }

    @Test
    void treeButtonsRefuseCloudsOtherOrgsGroupsAndDeniedUsers() {
        run(LIST);
        click("cloud_1");
        // Cloud nodes can be neither edited nor deleted.
        assertEquals("tip: 不允许编辑云节点。", run("click btnedit"));
        assertEquals("tip: 不允许删除云节点。", run("click btndel"));
        // While the denied setting holds, new reports the missing add permission for groups.
        run("setting denied 47156aff000000ac");
        assertEquals("tip: 您没有“辅助资料分类”的“新增”操作的功能权限。", run("click btnnew"));
        // After switching to org 101, group 7 is still owned by org 100, so delete is refused.
        searchOrg("101");
        click("7");
        assertEquals("tip: 当前组织不是分类的创建组织，禁止操作。", run("click btndel"));
        // Edit from the other org still opens the group form, but in VIEW status.
        run("click btnedit", "form bos_assistantdatagroup");
        assertEquals("VIEW", Forms.current().getFormShowParameter().getStatus().name());
    }

    @Test
    void savedNewGroupRefreshesItsCloudNode() {
        run(LIST);
        click("cloud_2");
        // A group saved under cloud_2 closes the form and refreshes only that cloud node, which
        // then lists the new group 1000001.
        run("click btnnew", "form bos_assistantdatagroup", "set ctrlview 160001", "set number G12", "set name 新类");
        String out = run("do save");
        assertContains(out, "close bos_assistantdatagroup\ntree node refreshed: cloud_2");
        assertContains(out, "tree node cloud_2 children: [1000001:新类]");
    }

    @Test
    void importAndTransferItemsOpenTheirFormsAndRefresh() {
        run(LIST);
        click("7");
        // The importgroup item opens the import start form for groups; closing it refreshes the
        // whole tree from myroot.
        assertEquals("show bos_importstart {\"BillFormId\":\"bos_assistantdatagroup\",\"ListName\":\"辅助资料分类\","
            + "\"dataType\":\"bos_assistantdatagroup\"} (Modal) callback=importgroup", run("item importgroup"));
        assertContains(run("closed importgroup"), "tree node refreshed: myroot");

        run("select 50 51");
        // Transfer of 50 and 51 first runs the orgchange operation with data-permission checks
        // skipped, then asks for confirmation.
        assertEquals("option orgchange {useOrg=100, currbizappid=null, skipCheckDataPermission=true}\n"
            + "operation orgchange: success ids=[50, 51]\nconfirm [confirmOrgChange]: 管理权转让将转让选中资料的所有层级。确定执行？",
            run("item tborgchange"));
        // Confirming opens the org change page with the group, the org, the picked ids and allIds.
        assertEquals("show bos_org_change_page {\"groupId\":\"7\",\"createOrg\":100,\"ids\":[50,51],\"allIds\":[50,51],"
            + "\"entityId\":\"bos_assistantdata_detail\"} (Modal) callback=tborgchange", run("confirm confirmOrgChange Yes"));
        // Closing the page reloads the list twice and expands group 7 again.
        assertEquals("list bos_assistantdata_detail rows [50, 51]\nlist bos_assistantdata_detail rows [50, 51]\ntree treeview expand: 7",
            run("closed tborgchange {}"));
    }

    @Test
    void transferChecksCreatorGroupLevelsAndStrategy() {
        // Row 57 in group 8 has a long number and row 58 in group 8 has none, so they trigger the
        // same-group and long-number checks.
        run("data bos_assistantdata_detail {\"id\":57,\"number\":\"D7\",\"group\":8,\"createorg\":100,\"longnumber\":\"D7\",\"level\":1}",
            "data bos_assistantdata_detail {\"id\":58,\"number\":\"D8\",\"group\":8,\"createorg\":100,\"level\":1}",
            LIST);
        click("7");
        run("select 50 52");
        // Row 52 was not created by org 100, so transfer is refused and the tip names its number
        // D3.
        assertEquals("tip: 编码“D3”：组织“集团”不是资料的创建组织，不能管理权转让。", run("item tborgchange"));
        run("select 50 57");
        // Rows from groups 7 and 8 cannot be transferred together.
        assertEquals("tip: 同一个类别下的辅助资料才能管理权转让。", run("item tborgchange"));
        click("8");
        run("select 58");
        // A row with no long number is refused before the page opens.
        assertEquals("tip: D8：长编码不能为空。", run("item tborgchange"));
        run("select 57");
        assertContains(run("item tborgchange"), "show bos_org_change_page {\"groupId\":\"8\",\"createOrg\":100,\"ids\":[57],"
            + "\"entityId\":\"bos_assistantdata_detail\"} (Modal) callback=tborgchange");
        // Marking group 8 as group-controlled blocks transfer of its data.
        run("data bos_assistantdatagroup {\"id\":8,\"number\":\"G8\",\"name\":\"币别子类\",\"createorg\":100,\"ctrlview\":160001,"
            + "\"fbizcloudid\":1,\"parent\":7,\"isgroupcontrol\":true}");
        assertContains(run("item tborgchange"), "tip: “集团管控”的资料不能进行管理权转让，如需转让，请先去除集团管控的勾选。");
        run("setting denied 4730fc9f000000ac");
        // While the denied setting holds, transfer stops with the permission error.
        assertEquals("error: 无“辅助资料”的“管理权转让”权限，请联系管理员。", run("item tborgchange"));
    }

    @Test
    void newUnderAGroupSavesIntoIt() {
        run(LIST);
        click("8");
        // Data saved from group 8 takes that group, so after the form closes the node lists only
        // the new id 1000001.
        assertContains(run("item tblnew", "form bos_assistantdata_detail", "set number D9", "do save"), "success ids=[1000001]");
        run("event close");
        assertContains(click("8"), "list bos_assistantdata_detail rows [1000001]");
    }

    @Test
    void dataItemsCheckNodeOrgAndCreatorBeforeTheyRun() {
        run(LIST);
        // With no group picked, new asks for a concrete group under a cloud.
        assertEquals("tip: 新增辅助资料需选中云节点下的具体类别。如需增加类别，请选择左树的“+”新增。", run("item tblnew"));
        click("7");
        // Under group 7 the detail form opens in ADDNEW, with the group as tree parent and org
        // 100.
        assertEquals("edit form bos_assistantdata_detail ADDNEW\nshow bos_assistantdata_detail {\"tree_parent_id\":{\"key\":\"group\","
            + "\"value\":\"7\"},\"createOrg\":\"100\"} (MainNewTabPage)", run("item tblnew"));
        run("select 52");
        // Edit of row 52, created by another org, opens it in VIEW rather than failing.
        assertContains(run("item tbledit"), "edit form bos_assistantdata_detail VIEW 52");
        // Delete of row 52 is cancelled because 集团 is not its creator.
        assertEquals("tip: D3：组织”集团“不是辅助资料的创建组织，不能删除。\noperation delete cancelled", run("item tbldel"));
        run("select 50");
        // Disabling 50 also disables 51, which sits below 50.
        assertEquals("option disable {useOrg=100, currbizappid=null}\noperation disable: success ids=[50, 51]", run("item tbldisable"));

        // Once group 7 is group-controlled, only 集团 may add to it, so new from org 101 is refused.
        run("data bos_assistantdatagroup {\"id\":7,\"number\":\"G7\",\"name\":\"币别类\",\"createorg\":100,\"ctrlview\":160001,"
            + "\"fbizcloudid\":1,\"parent\":0,\"isgroupcontrol\":true}");
        searchOrg("101");
        click("7");
        assertEquals("tip: 新增失败。该类别属于集团管控的资料，辅助资料只能由“集团”组织创建。", run("item tblnew"));
        // Under the ctsyuseonly setting for the detail entity, new gets the cross-tenant tip even
        // though group control is still on.
        run("setting ctsyuseonly bos_assistantdata_detail");
        assertEquals("tip: 开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。", run("item tblnew"));
    }

    @Test
    void rowClickMovesTheTreeToTheRowsGroup() {
        run(LIST);
        // A row click expands the path cloud_1, then group 7, and focuses the row's group.
        assertEquals("tree treeview expand: cloud_1\ntree treeview expand: 7\ntree treeview focus: 7",
            run("event listRowClick {\"id\":52}"));
    }

    @Test
    void singleOrgModeAndCategoryIsolationChangeTheList() {
        run("setting singleorg true");
        String out = run(LIST);
        // Single-org mode drops the createorg filter and hides the transfer and strategy items.
        assertFalse(out.contains("createorg.name"));
        assertContains(out, "list bos_assistantdata_detail rows [50, 51, 52, 53]\nvisible false: tborgchange\nvisible false: ctrlstrategy");

        // Category isolation removes the fast filter, focuses group 7 on open and enables the tree
        // buttons; the root myroot then lists no rows.
        run("setting singleorg false", "setting param.isolationbycategory true");
        out = run(LIST);
        assertFalse(out.contains("filter fast"));
        assertContains(out, "tree treeview focus: 7\nenable true: btnnew,btnedit,btndel\nlist bos_assistantdata_detail rows [50, 51]");
        assertContains(click("myroot"), "rows []");
    }

    @Test
    void lookupBuildsTheDataTreeLazilyAndFiltersByLongNumber() {
        // Row 54 is disabled and row 55 is a grandchild under 51, so they test the disabled switch
        // and matching by long number.
        run("data bos_assistantdata_detail {\"id\":54,\"number\":\"D5\",\"name\":\"港币\",\"group\":7,\"createorg\":100,\"parent\":0,"
            + "\"longnumber\":\"D5\",\"level\":1,\"enable\":\"0\"}",
            "data bos_assistantdata_detail {\"id\":55,\"number\":\"D6\",\"name\":\"人民币孙项\",\"group\":7,\"createorg\":100,"
            + "\"parent\":51,\"longnumber\":\"D1!D2!D6\",\"level\":3}",
            "setting param.displayf7listlefttree true");
        // With the left-tree parameter on, the lookup roots a tree at 0:全部 that holds only
        // top-level enabled records.
        String out = run("form bos_templatetreelistf7 {\"billFormId\":\"bos_assistantdata_detail\",\"lookUp\":true,\"params\":{\"group\":\"7\"}}");
        assertContains(out, "tree root: 0:全部\n");
        assertContains(out, "tree node 0 children: [50:人民币, 52:美元]");
        // Clicking 50 loads its children on demand, and the list includes grandchild 55 through
        // its long number D1!D2!D6.
        out = click("50");
        assertContains(out, "tree node 50 children: [51:人民币子项]");
        assertContains(out, "list bos_assistantdata_detail rows [50, 51, 55]");
        assertContains(click("51"), "rows [51, 55]");
        // Showing disabled records rebuilds the root with 54 and refocuses node 0.
        out = run("set isshowdisabled true");
        assertContains(out, "tree node 0 children: [50:人民币, 52:美元, 54:港币]\ntree treeview focus: 0");
    }

    @Test
    void lookupFallsBackToThePlainListAndRootsAtTheParentRecord() {
        // Without the left-tree parameter, the lookup becomes the plain bos_listf7.
        run("form bos_templatetreelistf7 {\"billFormId\":\"bos_assistantdata_detail\",\"lookUp\":true,\"params\":{\"group\":\"7\"}}");
        assertEquals("bos_listf7", Forms.current().getFormShowParameter().getFormId());
        run("setting param.displayf7listlefttree true");
        // With the parameter on but no group, and again with isChildAsst, the tree stays empty.
        assertContains(run("form bos_templatetreelistf7 {\"billFormId\":\"bos_assistantdata_detail\",\"lookUp\":true}"),
            "tree node 0 children: []");
        assertEquals("bos_listf7", Forms.current().getFormShowParameter().getFormId());
        assertContains(run("form bos_templatetreelistf7 {\"billFormId\":\"bos_assistantdata_detail\",\"lookUp\":true,"
            + "\"params\":{\"group\":\"7\",\"isChildAsst\":true}}"), "tree node 0 children: []");

        // Row 51 is marked leaf and row 56 has no long number.
        run("data bos_assistantdata_detail {\"id\":51,\"number\":\"D2\",\"name\":\"人民币子项\",\"group\":7,\"createorg\":100,"
            + "\"parent\":50,\"longnumber\":\"D1!D2\",\"level\":2,\"isleaf\":true}",
            "data bos_assistantdata_detail {\"id\":56,\"number\":\"D9\",\"name\":\"非末级\",\"group\":7,\"createorg\":100,\"parent\":50}");
        // Given assistantParentId 50, the tree roots at that record and lists only 51 below it,
        // not 56.
        String out = run("form bos_templatetreelistf7 {\"billFormId\":\"bos_assistantdata_detail\",\"lookUp\":true,"
            + "\"params\":{\"group\":\"7\",\"assistantParentId\":\"50\",\"assistantParentName\":\"人民币\"}}");
        assertContains(out, "tree root: 50:人民币\n");
        assertContains(out, "tree node 50 children: [51:人民币子项]");
    }
}
