/*
 * Checks the filters a base-data controller adds to the group lookup and to fuzzy search, and a
 * control-service list that reloads by a picked org. Setup adds group 12 in view 170001, which is
 * left out of the filtered ids for org 100.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class BaseDataFilterTest extends HostTest {

    /**
     * Prefix of a group lookup command; each test appends its own params and closes the JSON.
     */
    private static final String GROUP_F7 = "form bos_listf7 {\"billFormId\":\"bos_assistantdatagroup\",\"lookUp\":true,";

    @BeforeEach
    void rows() {
        run(AssistantData.ROWS);
        run("data bos_org_viewschema {\"id\":170001,\"number\":\"17\"}",
            "data bos_assistantdatagroup {\"id\":12,\"number\":\"G12\",\"name\":\"视图外类\",\"createorg\":100,\"ctrlview\":170001,"
            + "\"fbizcloudid\":1,\"parent\":0}");
    }

    @Test
    void groupControllerNarrowsTheGroupLookupAndFuzzySearchToTheOrgsViews() {
        run("form bos_assistantdata_detail {}", "set createorg 100");
        // With the detail form's createorg at 100, both fuzzy search and the F7 are limited to ids
        // 7, 8, 10 and 11.
        assertEquals("controller FUZZY filters [id in [7,8,10,11]]\nfuzzy group rows [7, 8]",
            run("event fuzzySearch {\"key\":\"group\",\"text\":\"币别\"}"));
        String out = run(GROUP_F7 + "\"parentPageId\":\"page1\"}");
        assertContains(out, "controller F7 filters [id in [7,8,10,11]]\nlist bos_assistantdatagroup rows [7, 8, 10, 11]");
        // useOrgId 101 widens the lookup to include group 9.
        assertContains(run(GROUP_F7 + "\"useOrgId\":101,\"parentPageId\":\"page1\"}"), "rows [7, 8, 9, 10, 11]");
    }

    @Test
    void groupControllerAddsNothingWithoutOneUseOrgOrAParentPage() {
        // An empty createorg, several useOrgIds, a missing parentPageId or a plain list each leave
        // the controller's filter empty.
        run("form bos_assistantdata_detail {}", "set createorg");
        assertContains(run("event fuzzySearch {\"key\":\"group\"}"), "controller FUZZY filters []");
        run("set createorg 100");
        assertContains(run(GROUP_F7 + "\"useOrgIds\":[100,101],\"parentPageId\":\"page1\"}"), "controller F7 filters []");
        assertContains(run(GROUP_F7 + "\"useOrgId\":100}"), "controller F7 filters []");
        assertContains(run("form bos_list {\"billFormId\":\"bos_assistantdatagroup\"}"), "controller LIST filters []");
    }

    @Test
    void ctrlServiceListNarrowsToThePickedOrgAndReloadsOnChange() {
        run("data bos_bdctrlservicetest {\"id\":70,\"number\":\"T1\",\"createorg\":100}",
            "data bos_bdctrlservicetest {\"id\":71,\"number\":\"T2\",\"createorg\":101}");
        assertContains(run("form bos_bdctrlservicetest_list"), "list bos_bdctrlservicetest rows [70, 71]");
        // Picking an org narrows the list to that org's rows; clearing the field keeps the rows
        // until a refresh reloads all of them.
        assertEquals("value orgfield = 101\nlist bos_bdctrlservicetest rows [71]", run("set orgfield 101"));
        assertEquals("value orgfield = null", run("set orgfield"));
        assertEquals("list bos_bdctrlservicetest rows [70, 71]", run("event refresh"));
        assertEquals("value orgfield = 100\nlist bos_bdctrlservicetest rows [70]", run("set orgfield 100"));
    }
}
