/*
 * Exercises the assignment query form against the org tree of the base class. Usage rows are
 * inserted for D1 at 100, 101 and 102, D2 at 101 and D3 at 105, plus a D2 row at 104 inserted with
 * a different fifth value. Tests check the control-unit tree and how checking cascades, and how
 * query, search and preload params fill the grid, on the old and the new model. They also check
 * how cancel deletes usage rows, or stops on refusals, permission, tenant control or an empty
 * selection.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The assignment query form (AssignQueryPluginNew): the control-unit tree, the query and the cancel. */
class AssignQueryTest extends AssignTestBase {
    /**
     * Opens the form for bd_assigndemo as org 100; tests that need more params write their own
     * command.
     */
    private static final String OPEN = "form bd_assign_query_new {\"appId\":\"bos\",\"params\":{\"entityNumber\":\"bd_assigndemo\",\"useOrgId\":100}}";

    @BeforeEach
    void assignments() {
        assigned("11:100", "11:101", "12:101", "11:102", "13:105");
        // The D2 row at 研发中心 (104) never shows after a tree query, only when the preload params
        // name it.
        run("sql insert into t_bd_assigndemoUseReg values (12,100,104,100,101,'1')");
    }

    /** The row index of a record used by an org in the grid, as "entry" prints it. */
    private static String row(String grid, String dataId, String orgId) {
        for (String line : grid.split("\n")) {
            // Accepts numeric as well as quoted ids, since the new model prints useorgid and
            // dataid as numbers and the old one as strings.
            if (line.contains("\"useorgid\":" + orgId + ",") && line.contains("\"dataid\":" + dataId + ",")
                    || line.contains("\"useorgid\":\"" + orgId + "\"") && line.contains("\"dataid\":\"" + dataId + "\"")) {
                // The index is the text before the first colon, e.g. "0: {...}" gives "0".
                return line.substring(0, line.indexOf(':'));
            }
        }
        // "-1" means no row matched, which tests use to prove a row is gone.
        return "-1";
    }

    @Test
    void treeShowsControlUnitsAndQueryFillsGridAndCancelDropsRows() {
        String out = run(OPEN);
        // The tree roots at 集团 and lists control units only; 行政部 is marked '0' in the structure,
        // so it and 研发中心 below it stay out.
        assertContains(out, "tree treeviewap node: 100:集团\ntree treeviewap nodes: [101:华东公司[102:上海公司], 105:北京公司]");
        assertFalse(out.contains("行政部"), out);
        // Expanding 101 lazily returns its child 上海公司.
        assertEquals("tree treeviewap nodes: [102:上海公司]", run("event treeNodeExpand {\"key\":\"treeviewap\",\"nodeId\":\"101\"}"));
        run("set chkincludechild true");
        // With include-child on, checking 101 also checks 102.
        assertEquals("tree treeviewap checked: [101, 102]", run("event treeNodeCheck {\"key\":\"treeviewap\",\"nodeId\":\"101\"}"));
        run("event treeNodeCheck {\"key\":\"treeviewap\",\"nodeId\":\"105\"}");
        // With 101, 102 and 105 checked the grid has four rows: D1 at 101 and 102, D2 at 101, and
        // D3 at 105.
        assertEquals("entry rows = 4\nupdate view: entryentity", run("click btn_query"));
        String grid = run("entry entryentity");
        assertContains(grid, "\"dataid\":\"12\",\"name\":\"物料乙\",\"number\":\"D2\",\"createorg\":\"集团\",\"adminorg\":\"集团\",\"useorg\":\"华东公司\"");
        assertFalse(grid.contains("研发中心") || grid.contains("\"useorgid\":\"100\""), grid);

        // Row positions are looked up rather than assumed, here for D2 at 101 and D3 at 105.
        run("event selectRows {\"key\":\"entryentity\",\"rows\":[" + row(grid, "12", "101") + "," + row(grid, "13", "105") + "]}");
        // Cancel deletes those two usage rows and the grid drops to two rows.
        assertEquals("success: 操作成功。\nentry rows = 2\nupdate view: entryentity", run("click btn_assign_cancel"));
        grid = run("entry entryentity");
        assertEquals("-1", row(grid, "12", "101"));
        assertFalse(row(grid, "11", "102").equals("-1"), grid);
        // The 104 row survives because it was not selected.
        assertContains(useReg(), "{\"fdataid\":11,\"fuseorgid\":102}\n{\"fdataid\":12,\"fuseorgid\":104}");
        assertFalse(useReg().contains("\"fdataid\":13"));
    }

    @Test
    void searchUncheckAndPreloadNarrowTheGrid() {
        run(OPEN, "set chkincludechild true", "event treeNodeCheck {\"key\":\"treeviewap\",\"nodeId\":\"101\"}");
        // Searching 乙 by name keeps only D2 at 101, and a later query still returns one row.
        assertEquals("entry rows = 1\nupdate view: entryentity", run("event searchEnter {\"key\":\"searchap\",\"text\":\"乙\",\"fields\":[\"name\"]}"));
        assertEquals("entry rows = 1\nupdate view: entryentity", run("click btn_query"));
        // Unchecking 101 cascades to 102, so an empty search finds nothing.
        assertEquals("tree treeviewap unchecked: [101, 102]", run("event treeNodeCheck {\"key\":\"treeviewap\",\"nodeId\":\"101\",\"checked\":false}"));
        run("event searchEnter {\"key\":\"searchap\"}");
        assertEquals("(no rows)", run("entry entryentity"));

        // asignedDatas and asignedOrgs preload the grid on open, here with D2 at 104 and D3 at
        // 105.
        run("form bd_assign_query_new {\"params\":{\"entityNumber\":\"bd_assigndemo\",\"useOrgId\":100,\"asignedDatas\":\"[12,13]\",\"asignedOrgs\":\"[104,105]\"}}");
        String grid = run("entry entryentity");
        assertContains(grid, "\"useorg\":\"研发中心\"");
        assertContains(grid, "\"useorg\":\"北京公司\"");
    }

    @Test
    void newModelQueriesAssignmentsAndCancels() {
        run("setting newmodelentities bd_assigndemo");
        String out = run("form bd_assign_query_new {\"params\":{\"entityNumber\":\"bd_assigndemo\",\"useOrgId\":100,"
                + "\"asignedDatas\":\"[11,13]\",\"asignedOrgs\":\"[100,101,105]\"}}");
        assertContains(out, "entry rows = 2");
        assertEquals("0: {\"id\":0,\"useorgid\":101,\"dataid\":11,\"name\":\"物料甲\",\"number\":\"D1\",\"createorg\":\"集团\",\"adminorg\":\"集团\",\"useorg\":\"华东公司\"}\n"
                + "1: {\"id\":0,\"useorgid\":105,\"dataid\":13,\"name\":\"物料丙\",\"number\":\"D3\",\"createorg\":\"集团\",\"adminorg\":\"集团\",\"useorg\":\"北京公司\"}",
                run("entry entryentity"));
        run("event treeNodeCheck {\"key\":\"treeviewap\",\"nodeId\":\"101\"}", "event treeNodeCheck {\"key\":\"treeviewap\",\"nodeId\":\"102\"}");
        // With 101 and 102 checked, searching number D finds three rows; rows 0 and 2 are the D1
        // rows, so cancel leaves D2.
        assertContains(run("event searchEnter {\"key\":\"searchap\",\"text\":\"D\",\"fields\":[\"number\"]}"), "entry rows = 3");
        run("event selectRows {\"key\":\"entryentity\",\"rows\":[0,2]}");
        // On this model the grid update is printed before the success message.
        assertEquals("entry rows = 1\nupdate view: entryentity\nsuccess: 操作成功。", run("click btn_assign_cancel"));
        assertContains(run("entry entryentity"), "\"dataid\":12");
        assertEquals("{\"fdataid\":11,\"fuseorgid\":100}\n{\"fdataid\":12,\"fuseorgid\":101}\n{\"fdataid\":12,\"fuseorgid\":104}\n"
                + "{\"fdataid\":13,\"fuseorgid\":105}", useReg());
    }

    @Test
    void refusedCancelsAreReportedAndTheirRowsKept() {
        run(OPEN, "event treeNodeCheck {\"key\":\"treeviewap\",\"nodeId\":\"101\"}", "click btn_query");
        String grid = run("entry entryentity");
        run("event selectRows {\"key\":\"entryentity\",\"rows\":[" + row(grid, "11", "101") + "," + row(grid, "12", "101") + "]}");
        // When both are refused nothing is cancelled: one message lists each number, and the grid
        // is not updated.
        run("setting cancelrefused 11,12");
        String out = run("click btn_assign_cancel");
        assertContains(out, "message: 取消分配失败。 | ");
        assertContains(out, "“D1”已被使用，不能取消分配。");
        assertContains(out, "“D2”已被使用，不能取消分配。");
        assertFalse(out.contains("entry rows"), out);
        run("setting cancelrefused 12");
        // With only 12 refused, 11 is cancelled and the single refusal shows as an error while the
        // D2 row stays.
        assertEquals("error: “D2”已被使用，不能取消分配。\nentry rows = 1\nupdate view: entryentity", run("click btn_assign_cancel"));
        assertContains(run("entry entryentity"), "\"dataid\":\"12\"");
    }

    @Test
    void cancelStopsWithoutPermissionUnderTenantControlOrWithoutSelection() {
        run(OPEN, "event treeNodeCheck {\"key\":\"treeviewap\",\"nodeId\":\"101\"}", "click btn_query",
            "event selectRows {\"key\":\"entryentity\",\"rows\":[0]}", "setting denied 80513209000000ac");
        // While the denied setting holds, cancel stops with the permission error.
        assertEquals("error: 您没有“分配样例”的“取消分配”操作的功能权限。", run("click btn_assign_cancel"));
        run("setting denied", "setting ctsyuseonly bd_assigndemo");
        // Tenant control, and then an empty selection, each stop cancel with a tip.
        assertEquals("tip: 开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。", run("click btn_assign_cancel"));
        run("setting ctsyuseonly", "event selectRows {\"key\":\"entryentity\",\"rows\":[]}");
        assertEquals("tip: 请选择要取消分配的数据。", run("click btn_assign_cancel"));
        // None of the stopped cancels touched the usage table.
        assertContains(useReg(), "{\"fdataid\":11,\"fuseorgid\":101}\n{\"fdataid\":11,\"fuseorgid\":102}\n{\"fdataid\":12,\"fuseorgid\":101}");
    }
}
