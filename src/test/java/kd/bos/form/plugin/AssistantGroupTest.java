/*
 * Tests the assistant data group edit form and its delete operation through the host. The form is
 * opened with an operate param of addnew or edit and an id that is a cloud node, a group id or
 * myroot. The tests check which controls are enabled depending on usage, single-org mode, view and
 * strategy. They also cover the save checks, the org transfer button, and the delete rules with
 * the control log rows they leave.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class AssistantGroupTest extends HostTest {

    @BeforeEach
    void orgs() {
        // Orgs 100 and 101 share view 10. Groups 7 and 8 differ in strategy, 5 against 7, and the
        // edit and strategy tests rely on that difference for isgroupcontrol.
        run("data bos_org {\"id\":100,\"number\":\"root\",\"name\":\"集团\"}",
            "data bos_org {\"id\":101,\"number\":\"sub\",\"name\":\"子公司\"}",
            "data bos_org_viewschema {\"id\":10,\"number\":\"16\"}",
            "data bos_org_structure {\"id\":1,\"org\":100,\"view\":10,\"parent\":0}",
            "data bos_org_structure {\"id\":2,\"org\":101,\"view\":10,\"parent\":100}",
            "data bos_assistantdatagroup {\"id\":7,\"number\":\"G7\",\"createorg\":100,\"ctrlview\":10,\"ctrlstrategy\":\"5\"}",
            "data bos_assistantdatagroup {\"id\":8,\"number\":\"G8\",\"createorg\":100,\"ctrlview\":10,\"ctrlstrategy\":\"7\"}");
    }

    @Test
    void addNewUnderCloudNodeSetsOrgAndCloudAndSavesThenReturnsNode() {
        // Opened with cloud_5 under addnew, the form presets createorg 100 from the createOrg
        // param and fbizcloudid 5 from the node. It also hides the transfer button.
        String out = run("form bos_assistantdatagroup {\"params\":{\"id\":\"cloud_5\",\"operate\":\"addnew\",\"createOrg\":\"100\"}}");
        assertContains(out, "value createorg = 100\nvalue fbizcloudid = 5");
        assertContains(out, "visible false: btnorgchange");
        run("set ctrlview 10", "set number G9");
        out = run("click btnsave");
        assertContains(out, "operation save: success");
        // After saving, the form returns the cloud node id it was opened with and closes. The
        // stored row keeps both preset values.
        assertContains(out, "return data: \"cloud_5\"\nclose bos_assistantdatagroup");
        assertContains(run("print bos_assistantdatagroup"), "\"createorg\":100,\"fbizcloudid\":5");
    }

    @Test
    void closingATopLevelGroupReturnsItsCloudNode() {
        run("data bos_assistantdatagroup {\"id\":9,\"number\":\"G9\",\"createorg\":100,\"fbizcloudid\":5,\"parent\":0}",
            "form bos_assistantdatagroup {\"pkId\":9,\"params\":{\"id\":\"9\",\"operate\":\"edit\",\"createOrg\":\"100\"}}");
        // Group 9 has parent 0, so closing it returns its cloud node, cloud_5, which comes from
        // fbizcloudid 5.
        assertContains(run("event close"), "return data: \"cloud_5\"");
    }

    @Test
    void editFormLocksUsedGroupAndFollowsOrgModeAndStrategy() {
        // Detail 1 uses group 7, so the view and strategy of group 7 are locked and save-and-new
        // is hidden. Group 8 is unused and has strategy 7, so its view stays editable but
        // isgroupcontrol does not.
        run("data bos_assistantdata_detail {\"id\":1,\"group\":7}");
        String out = run("form bos_assistantdatagroup {\"pkId\":7,\"params\":{\"id\":\"7\",\"operate\":\"edit\",\"createOrg\":\"100\"}}");
        assertContains(out, "visible false: btnsaveandnew\nenable false: ctrlview\nenable false: ctrlstrategy\nenable true: isgroupcontrol");
        out = run("form bos_assistantdatagroup {\"pkId\":8,\"params\":{\"id\":\"8\",\"operate\":\"edit\",\"createOrg\":\"100\"}}");
        assertContains(out, "enable true: ctrlview");
        assertContains(out, "enable false: isgroupcontrol");
        // In single-org mode the transfer button and all three control fields are hidden together.
        run("setting singleorg true");
        out = run("form bos_assistantdatagroup {\"pkId\":7,\"params\":{\"id\":\"7\",\"operate\":\"edit\",\"createOrg\":\"100\"}}");
        assertContains(out, "visible false: btnorgchange,ctrlview,isgroupcontrol,ctrlstrategy");
    }

    @Test
    void strategyAndViewChangesDecideGroupControl() {
        run("form bos_assistantdatagroup {\"params\":{\"id\":\"myroot\",\"operate\":\"addnew\",\"createOrg\":\"100\"}}");
        // isgroupcontrol is enabled once a view is set. It is disabled and cleared to false when
        // the strategy becomes 7, and it stays disabled when the view is then cleared.
        assertContains(run("set ctrlview 10"), "enable true: isgroupcontrol");
        assertContains(run("set ctrlstrategy 7"), "enable false: isgroupcontrol\nvalue isgroupcontrol = false");
        assertContains(run("set ctrlview"), "enable false: isgroupcontrol");
    }

    @Test
    void saveClickRefusesMissingViewAndOrgOutsideView() {
        run("form bos_assistantdatagroup {\"params\":{\"id\":\"myroot\",\"operate\":\"addnew\",\"createOrg\":\"100\"}}");
        // A save without a view is refused first. View 11 has no structure rows, so org 100 is not
        // in it, and the save is refused again.
        assertContains(run("click btnsave"), "控制视图为空，不能保存数据。");
        run("data bos_org_viewschema {\"id\":11,\"number\":\"17\"}", "set ctrlview 11");
        assertContains(run("click btnsave"), "创建组织不在控制视图内，保存失败。");
    }

    @Test
    void transferOpensOrgChangeFormAndWritesTargetBack() {
        run("form bos_assistantdatagroup {\"pkId\":7,\"params\":{\"id\":\"7\",\"operate\":\"edit\",\"createOrg\":\"100\"}}");
        // The transfer page receives the group id, the create org as a number, the group itself as
        // the only id, and fromAssistantGroup "true". The 101 it returns is written into
        // createorg.
        assertContains(run("click btnorgchange"), "show bos_org_change_page {\"groupId\":\"7\",\"createOrg\":100,\"ids\":[7],"
                + "\"entityId\":\"bos_assistantdatagroup\",\"fromAssistantGroup\":\"true\"} (Modal) callback=btnorgchange");
        assertEquals("value createorg = 101\nupdate view", run("closed btnorgchange {\"targetOrg\":\"101\"}"));
        // Denying this item blocks the transfer with a permission message. After the denial is
        // cleared, group 9, which has isgroupcontrol true, is refused for being group-controlled.
        run("setting denied 4730fc9f000000ac");
        assertContains(run("click btnorgchange"), "无“辅助资料分类”的“管理权转让”权限");
        run("setting denied", "data bos_assistantdatagroup {\"id\":9,\"number\":\"G9\",\"createorg\":100,\"isgroupcontrol\":true}");
        run("form bos_assistantdatagroup {\"pkId\":9,\"params\":{\"id\":\"9\",\"operate\":\"edit\",\"createOrg\":\"100\"}}");
        assertContains(run("click btnorgchange"), "“集团管控”的资料不能进行管理权转让");
    }

    @Test
    void deleteRefusesUsedGroupAndLogsTheDeletedOne() {
        run("data bos_assistantdata_detail {\"id\":50,\"number\":\"D1\",\"group\":7}");
        // Deleting 7 and 8 removes only 8. Group 7 has detail 50, so it gets an error tagged with
        // its id, and only the deleted group is logged, with its number as the keyword.
        String out = run("op bos_assistantdatagroup delete 7 8");
        assertContains(out, "error [7] 该类别下存在辅助资料，不允许删除。");
        assertContains(out, "ids=[8]");
        String rows = run("print bos_assistantdatagroup");
        assertContains(rows, "\"number\":\"G7\"");
        assertFalse(rows.contains("G8"));
        String log = run("print bd_ctrllog");
        // A single log line shows that the refused group 7 left no log row.
        assertEquals(1, log.split("\n").length);
        assertContains(log, "\"keyword\":\"G8\",\"description\":\"编码G8，删除成功\"");
        // each group a delete takes is logged
        run("data bos_assistantdatagroup {\"id\":5,\"number\":\"G5\",\"createorg\":100}",
            "data bos_assistantdatagroup {\"id\":6,\"number\":\"G6\",\"createorg\":100}", "op bos_assistantdatagroup delete 5 6");
        log = run("print bd_ctrllog");
        assertContains(log, "\"keyword\":\"G5\"");
        assertContains(log, "\"keyword\":\"G6\"");
    }
}
