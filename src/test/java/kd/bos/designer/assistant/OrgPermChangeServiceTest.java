/*
 * Tests the page that moves the create org of a group or of assistant details. The shared rows
 * build view 10 with org 100 at the root and 101 below it, org 102 with no structure row, and
 * group 7 created by org 100. The group test goes through a confirmation before the change. The
 * detail test runs the save at once. Both then read the stored rows back to see which createorg
 * values moved.
 */
package kd.bos.designer.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

/** Goes through the host's transfer page the way the group form and the assistant tree list open it. */
class OrgPermChangeServiceTest extends HostTest {

    @BeforeEach
    void data() {
        // Group 7 starts with ctrlstrategy "6". The detail test later replaces the row with
        // strategy "5".
        run("data bos_org {\"id\":100,\"number\":\"root\",\"name\":\"集团\"}",
            "data bos_org {\"id\":101,\"number\":\"sub\",\"name\":\"子公司\"}",
            "data bos_org {\"id\":102,\"number\":\"other\",\"name\":\"其他\"}",
            "data bos_org_viewschema {\"id\":10,\"number\":\"16\"}",
            "data bos_org_structure {\"id\":1,\"org\":100,\"view\":10,\"parent\":0}",
            "data bos_org_structure {\"id\":2,\"org\":101,\"view\":10,\"parent\":100}",
            "data bos_assistantdatagroup {\"id\":7,\"number\":\"G7\",\"createorg\":100,\"ctrlview\":10,\"ctrlstrategy\":\"6\"}");
    }

    @Test
    void groupTransferAsksWhenOtherOrgsKeepDataThenChangesAndReturnsTarget() {
        // Detail 50 of group 7 belongs to org 102, not to the group's org. With that row present,
        // the group save asks orgChangeConfirm before it changes anything.
        run("data bos_assistantdata_detail {\"id\":50,\"group\":7,\"createorg\":102}",
            "form bos_assistantdatagroup {\"pkId\":7,\"params\":{\"id\":\"7\",\"operate\":\"edit\",\"createOrg\":\"100\"}}",
            "click btnorgchange", "form bos_org_change_page");
        // A save without targetorg is refused with the empty-target message.
        assertContains(run("do save"), "目标创建组织不能为空。");
        run("set targetorg 101");
        assertContains(run("do save"), "confirm [orgChangeConfirm]: 管理权转让失败。");
        // Answering Yes returns targetOrg 101 and closes the page. The group form then writes
        // createorg 101 and refreshes, and the print shows that the stored group changed as well.
        assertEquals("return data: {\"targetOrg\":101}\nclose bos_org_change_page\nvalue createorg = 101\nupdate view",
                run("confirm orgChangeConfirm Yes"));
        assertContains(run("print bos_assistantdatagroup"), "\"createorg\":101");
    }

    @Test
    void detailTransferRunsAtOnceWithoutQuestionAndMissingGroupThrows() {
        run("data bos_assistantdata_detail {\"id\":1,\"group\":7,\"createorg\":100}",
            "data bos_assistantdata_detail {\"id\":2,\"group\":7,\"createorg\":100}",
            "form bos_org_change_page {\"params\":{\"groupId\":\"99\",\"createOrg\":100,\"ids\":[1],\"entityId\":\"bos_assistantdata_detail\"}}",
            "set targetorg 101");
        // Group 99 does not exist, so save throws a KDBizException with the missing-group message
        // rather than showing a notification.
        assertContains(run("do save"), "error: KDBizException: 类别不存在");
        // Re-adding row id 7 with strategy "5" replaces the group. A fresh page is then opened for
        // detail 1 only.
        run("data bos_assistantdatagroup {\"id\":7,\"number\":\"G7\",\"createorg\":100,\"ctrlview\":10,\"ctrlstrategy\":\"5\"}",
            "form bos_org_change_page {\"params\":{\"groupId\":\"7\",\"createOrg\":100,\"ids\":[1],\"entityId\":\"bos_assistantdata_detail\"}}",
            "set targetorg 101");
        // This time save runs the save operation straight away, with no confirm, and returns the
        // target before closing.
        assertEquals("operation save\nreturn data: {\"targetOrg\":101}\nclose bos_org_change_page", run("do save"));
        // the service's SQL is seen by the store: detail 1 moved, detail 2 stayed
        assertTrue(run("print bos_assistantdata_detail").matches("(?s).*\"id\":1,.*\"createorg\":101}\n.*\"id\":2,.*\"createorg\":100}"));
    }
}
