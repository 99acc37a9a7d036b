/*
 * Drives the lower-org data query form for assistant data through the test host: each test feeds
 * text commands to run and matches the printed output. Setup adds a second org view in which org
 * 102 sits below org 100, and a detail row 56 in group 7 created by 102. Because of that row, the
 * query can be seen to reach data of a subordinate org. The tests cover what the page shows on
 * open, how group and cloud nodes pick rows, how org choices follow the permitted orgs, and
 * opening the query from the main list's toolbar item.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class AssistantLowerDataQueryTest extends HostTest {

    /**
     * Opens the query with createOrg 100 and groupId 7 as params; the tree focus on group 7 and
     * the rows listed both come from these two values.
     */
    private static final String QUERY = "form bos_assistantdata_query {\"params\":{\"createOrg\":\"100\",\"groupId\":\"7\"}}";

    @BeforeEach
    void rows() {
        run(AssistantData.ROWS);
        // View 170001 puts org 102 under org 100 (long number root!sub2), so detail 56, created by
        // 102, is the row only a lower-org query should add.
        run("data bos_org_viewschema {\"id\":170001,\"number\":\"17\"}",
            "data bos_org_structure {\"id\":4,\"org\":100,\"view\":170001,\"parent\":0,\"longnumber\":\"root\"}",
            "data bos_org_structure {\"id\":5,\"org\":102,\"view\":170001,\"parent\":100,\"longnumber\":\"root!sub2\"}",
            "data bos_assistantdata_detail {\"id\":56,\"number\":\"D9\",\"group\":7,\"createorg\":102,\"longnumber\":\"D9\",\"level\":1}");
    }

    @Test
    void queryHidesEditButtonsShowsLowerOrgDataAndFocusesTheGroupOnce() {
        String out = run(QUERY);
        // The new, edit and delete tree buttons are hidden as soon as the page opens.
        assertContains(out, "opened bos_assistantdata_query as page1\nvisible false: btnnew,btnedit,btndel\n");
        // The createorg filter defaults to 100 and still offers all three orgs while no
        // permitted-org list is set.
        assertContains(out, "filter common createorg.name [100] items 100 集团, 101 子公司, 102 子公司二");
        assertContains(out, "tree root: myroot:辅助资料[cloud_1:财务云[7:币别类[8:币别子类]], cloud_2:供应链云]\ntree treeview focus: 7\n");
        // Row 56 from org 102 appears beside 52 and 53, so lower-org data is included.
        assertContains(out, "list bos_assistantdata_detail rows [52, 53, 56]");
        // Group 7 is focused on open only; a later filter search must not focus the tree again.
        assertFalse(run("event filterSearch {\"customfilter\":[{\"FieldName\":[\"createorg.id\"],\"Value\":[\"100\"]}]}")
            .contains("focus: 7"));
    }

    @Test
    void groupNodeWalksTheGroupsControlViewAndCloudNodeItsGroups() {
        run(QUERY);
        // Group 7 first yields 52 and 56.
        assertContains(run("event treeNodeClick {\"nodeId\":\"7\"}"), "rows [52, 56]");
        // Redefining group 7 with control view 170001 changes which orgs' data the node reaches,
        // and the same click then gives only 56.
        run("data bos_assistantdatagroup {\"id\":7,\"number\":\"G7\",\"name\":\"币别类\",\"createorg\":100,\"ctrlview\":170001,"
            + "\"fbizcloudid\":1,\"parent\":0}");
        assertContains(run("event treeNodeClick {\"nodeId\":\"7\"}"), "rows [56]");
        // A cloud node lists the rows of its groups: cloud_2 has none, while cloud_1 gives the
        // same 52 and 56 as its group 7.
        assertContains(run("event treeNodeClick {\"nodeId\":\"cloud_2\"}"), "rows []");
        assertContains(run("event treeNodeClick {\"nodeId\":\"cloud_1\"}"), "rows [52, 56]");
    }

    @Test
    void orgChoicesFollowThePermittedOrgs() {
        // With permitted orgs 100 and 101, org 102 drops out of the createorg choices.
        run("setting permorgs 100,101");
        assertContains(run(QUERY), "filter common createorg.name [100] items 100 集团, 101 子公司\n");
        // The createorg F7 gets an id-in filter of the permitted orgs, while the group F7 gets
        // none.
        assertEquals("filter F7 createorg.id filters [id in [100,101]]", run("event filterF7 {\"field\":\"createorg.id\"}"));
        assertEquals("filter F7 group.id filters null", run("event filterF7 {\"field\":\"group.id\"}"));
        // Clearing permorgs leaves the createorg F7 with no filter.
        run("setting permorgs");
        assertEquals("filter F7 createorg.id filters null", run("event filterF7 {\"field\":\"createorg.id\"}"));
    }

    @Test
    void mainListOpensTheQueryForItsOrgAndNode() {
        // Opens the main list with cloud_1 picked; while the denied setting holds, the lower-data
        // item stops with the missing-permission error.
        run(AssistantData.LIST, "event treeNodeClick {\"nodeId\":\"cloud_1\"}", "setting denied 2AXP/7L+N72=");
        assertEquals("error: 无“辅助资料”的“查询下级组织数据”权限，请联系管理员。", run("item tbllowerdataquery"));
        // Once the setting is cleared, the item runs the lowerdataquery operation as org 100 and
        // opens a new tab that carries the picked node and org.
        run("setting denied");
        assertEquals("option lowerdataquery {useOrg=100, currbizappid=null}\noperation lowerdataquery: success ids=[]\nshow bos_list {\"groupId\":\"cloud_1\",\"createOrg\":100} (MainNewTabPage)",
            run("item tbllowerdataquery"));
        // The opened form takes those params: the tree focuses cloud_1 and the list gives 52 and
        // 56.
        String out = run("form bos_list");
        assertContains(out, "tree treeview focus: cloud_1\n");
        assertContains(out, "list bos_assistantdata_detail rows [52, 56]");
    }
}
