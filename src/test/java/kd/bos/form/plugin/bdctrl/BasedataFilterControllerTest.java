/*
 * Checks the filters the base-data filter controller adds for a bill field's fuzzy search, for the
 * lookup list and for the plain list. It reads the host's "controller ... filters" lines and the
 * rows that come back. The org filter keeps rows created by the use org, rows with strategy 5 or
 * 6, and a list of ids. Data rules are added in front of it, and for new-model entities a prepared
 * use filter takes its place.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class BasedataFilterControllerTest extends HostTest {

    /**
     * Left open so each call can append its own fields and the closing brace.
     */
    private static final String F7 = "form bos_listf7 {\"billFormId\":\"demo_bd\",\"lookUp\":true";

    @BeforeEach
    void rows() {
        run(BaseDataListData.ROWS);
    }

    @Test
    void fieldLookupAndFuzzySearchKeepToWhatTheUseOrgMayUse() {
        run("form demo_bill {}", "set org 101");
        // With org 101 on the bill, fuzzy search keeps createorg 101, strategies "5" and "6", and
        // id 6, which gives rows 3, 4 and 6.
        assertEquals("controller FUZZY filters [((createorg in [101] OR ctrlstrategy in [\"5\",\"6\"]) OR id in [6])]\nfuzzy bd rows [3, 4, 6]",
            run("event fuzzySearch {\"key\":\"bd\",\"text\":\"D\"}"));
        assertContains(run(F7 + ",\"useOrgId\":102}"), "list demo_bd rows [4, 5, 6]");
    }

    @Test
    void severalOrgsNoOrgAndDataRulesShapeTheFilters() {
        // Two use orgs widen the lookup to rows either may use.
        assertContains(run(F7 + ",\"useOrgIds\":[100,101]}"), "list demo_bd rows [1, 2, 3, 4, 6]");
        // Without a use org the lookup falls back to create org 100, with an empty id list.
        assertContains(run(F7 + "}"), "controller F7 filters [((createorg in [100] OR ctrlstrategy in [\"5\",\"6\"]) OR id in [])]");
        run("form demo_bill {}");
        // A bill without an org gives fuzzy rows 1, 2 and 4.
        assertContains(run("event fuzzySearch {\"key\":\"bd\"}"), "fuzzy bd rows [1, 2, 4]");
        run("setting datarule.demo_bd number <> 'D4'");
        // The data rule goes first, before the org filter.
        assertContains(run(F7 + ",\"useOrgId\":101}"), "controller F7 filters [number <> \"D4\", ((createorg in [101]");
        // The plain list gets no controller filters.
        assertContains(run("form bos_list {\"billFormId\":\"demo_bd\"}"), "controller LIST filters []\nlist demo_bd rows [1, 2]");
    }

    @Test
    void newModelLookupSwapsInThePreparedUseFilterOnly() {
        run("setting newmodelentities demo_bd");
        // For a new-model entity the controller adds no filters, yet the same rows 3, 4 and 6 come
        // back.
        assertContains(run(F7 + ",\"useOrgId\":101}"), "controller F7 filters []\nlist demo_bd rows [3, 4, 6]");
        // A filter for createorg = 102, escaped once for Java and again for the JSON string inside
        // the command.
        String use = "{\\\"p\\\":\\\"createorg\\\",\\\"cp\\\":\\\"=\\\",\\\"v\\\":102,\\\"x\\\":false,\\\"n\\\":[]}";
        assertContains(run(F7 + ",\"useOrgId\":101,\"params\":{\"bd_use_filter_default\":\"" + use + "\"}}"),
            "controller F7 filters [createorg = 102]\nlist demo_bd rows [6]");
        assertContains(run("event filterSearch {\"fastfilter\":[{\"FieldName\":[\"number\"],\"Value\":[\"D3\"]}]}"),
            "controller F7 filters [(number like \"%D3%\" AND ((createorg in [101]");
        assertContains(run("event refresh"), "list demo_bd rows [3]");
        run("form demo_bill {}", "set org 101");
        assertContains(run("event fuzzySearch {\"key\":\"bd\",\"text\":\"D\"}"), "controller FUZZY filters []\nfuzzy bd rows [3, 4, 6]");
    }

    @Test
    void lookupTreeKeepsToTheDataRule() {
        run(BaseDataListData.TREE);
        run("setting datarule.demo_tree number <> 'T2'");
        // For org 102 with T2 excluded by the data rule, the tree shows only T4.
        assertContains(run("form bos_listf7 {\"billFormId\":\"demo_tree\",\"lookUp\":true,\"useOrgId\":102}"), "children: [15:T4名]\n");
    }
}
