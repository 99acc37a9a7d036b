/*
 * Tests the filter scheme form bd_filtercondition opened under a bd_demo page. It covers the tree
 * of the entity's schemes, loading a scheme on click, save with its checks, delete with its guards
 * and confirm, and stepping through schemes by name search. The setup stores schemes 11 and 12 of
 * bd_demo (11 with a number = D1 condition) and 13 of bd_other, then opens bd_demo as page1. TREE
 * and NEW are the exact outputs for a tree rebuild and for the blank new-scheme state.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class FilterConditionPluginTest extends HostTest {
    /**
     * %s takes the child nodes as "id:name" pairs under root -1.
     */
    private static final String TREE = "tree treeview cleared\ntree treeview node: -1:全部[%s]\ntree treeview root visible: true\n"
            + "tree treeview multi: false\ntree treeview expand: -1\n";
    /**
     * The new-scheme state focuses node 0, clears the name and empties the filter grid.
     */
    private static final String NEW = "tree treeview node: 0:新建方案\ntree treeview expand: -1\ntree treeview focus: 0\nvalue name = null\n"
            + "filter grid filtergrid = {\"filterRow\":[]}";

    @BeforeEach
    void data() {
        run("meta src/test/resources/bdctrl/bd_ctrldemo.json",
            "data bd_filtercondition {\"id\":11,\"name\":\"北区\",\"entityid\":\"bd_demo\",\"filtercondition\":"
                + "\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"number\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[\\\"D1\\\"]}]}\"}",
            "data bd_filtercondition {\"id\":12,\"name\":\"南区\",\"entityid\":\"bd_demo\"}",
            "data bd_filtercondition {\"id\":13,\"name\":\"其他\",\"entityid\":\"bd_other\"}",
            "form bd_demo {}");
    }

    /**
     * Opens the form under page1 for bd_demo. Any extra params must start with a comma, because
     * they are appended after entityNumber.
     */
    private static String open(String params) {
        return run("form bd_filtercondition {\"parentPageId\":\"page1\",\"params\":{\"entityNumber\":\"bd_demo\"" + params + "}}");
    }

    @Test
    void treeListsTheEntitysSchemesAndAClickLoadsOne() {
        // Only bd_demo's schemes 11 and 12 are listed, and scheme 13 of bd_other is left out.
        assertEquals("opened bd_filtercondition as page2\n" + String.format(TREE, "11:北区, 12:南区")
                + "filter grid filtergrid entity: bd_demo\n" + NEW, open(""));
        // A click loads the scheme's stored condition JSON into the grid and its name into the
        // name field.
        assertEquals("tree treeview click: 11\n"
                + "filter grid filtergrid = {\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[\"D1\"]}]}\n"
                + "value name = \"北区\"\ntree treeview focus: 11", run("event treeNodeClick {\"key\":\"treeView\",\"nodeId\":\"11\"}"));
        // Return sends back the form's show parameters, with the focused scheme 11 as
        // filterCondition, and then closes the form.
        assertEquals("return data: {\"customParams\":{\"entityNumber\":\"bd_demo\",\"filterCondition\":11},\"formConfig\":{\"caption\":"
                + "{\"zh_CN\":\"过滤方案\"},\"entityTypeId\":\"bd_filtercondition\",\"viewShowType\":\"MainNewTabPage\"},"
                + "\"formId\":\"bd_filtercondition\","
                + "\"hasRight\":false,\"openStyle\":{\"showType\":\"MainNewTabPage\"},\"pageId\":\"page2\",\"parentPageId\":\"page1\","
                + "\"showClose\":true,\"showTitle\":true,\"status\":\"ADDNEW\"}\nclose bd_filtercondition", run("item btn_return"));
        // The filterCondition param opens the form with scheme 12 already loaded.
        assertContains(open(",\"filterCondition\":12"), "value name = \"南区\"\ntree treeview focus: 12");
        // With bill_status B the return button is disabled.
        assertContains(open(",\"bill_status\":\"B\""), NEW + "\nenable false: btn_return");
    }

    @Test
    void saveChecksNameAndConditionThenStoresAndRefocusesTheScheme() {
        open("");
        // Save checks the name first, then that a condition exists, then that each condition field
        // exists on the entity.
        assertEquals("tip: 请填写“过滤方案名称”。", run("item btn_save"));
        run("set name 西区");
        assertEquals("tip: 请添加条件。", run("item btn_save"));
        run("event filterGrid {\"key\":\"filterGrid\",\"filterRow\":[{\"fieldName\":\"nofield\",\"compareType\":\"=\",\"value\":[\"x\"]}]}");
        assertEquals("error: KDBizException: “bd_demo” has no field “nofield”.", run("item btn_save"));
        run("event filterGrid {\"key\":\"filterGrid\",\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[\"D9\"]}]}");
        // The new scheme gets id 1000001, and the tree is rebuilt with it and focuses on it.
        assertEquals("success: 保存成功。\n" + String.format(TREE, "11:北区, 12:南区, 1000001:西区")
                + "filter grid filtergrid = {\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[\"D9\"]}]}\n"
                + "value name = \"西区\"\ntree treeview focus: 1000001", run("item btn_save"));
        // Saving again updates the same record, so the tree shows 1000001 renamed.
        run("set name 西北区");
        assertContains(run("item btn_save"), "1000001:西北区]");
        // The stored row keeps the condition as a JSON string and the entity as bd_demo.
        assertContains(run("print bd_filtercondition"), "{\"id\":1000001,\"name\":\"西北区\",\"filtercondition\":\"{\\\"filterRow\\\":"
                + "[{\\\"fieldName\\\":\\\"number\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[\\\"D9\\\"]}]}\",\"creator\":null,\"entityid\":\"bd_demo\"}");
    }

    @Test
    void deleteAsksFirstAndRefusesRootUnsavedAndReferencedSchemes() {
        open("");
        // An unsaved new scheme can be neither deleted nor returned.
        assertEquals("tip: 请先保存方案。", run("item btn_delete"));
        assertEquals("tip: 请先保存方案。", run("item btn_return"));
        // The root node counts as no scheme.
        run("event treeNodeClick {\"key\":\"treeView\",\"nodeId\":\"-1\"}");
        assertEquals("tip: 请选择一个方案。", run("item btn_delete"));
        // A reference to scheme 12 in t_bd_autoassign_assignorg blocks its deletion.
        run("sql insert into t_bd_autoassign_assignorg (fid, ffiltercondition) values (1, 12)",
            "event treeNodeClick {\"key\":\"treeView\",\"nodeId\":\"12\"}");
        assertEquals("tip: 过滤方案已经被引用，不能删除。", run("item btn_delete"));
        run("event treeNodeClick {\"key\":\"treeView\",\"nodeId\":\"11\"}");
        assertEquals("confirm [filterConditionDeleteConfirm]: 确认删除过滤方案？", run("item btn_delete"));
        assertEquals("", run("confirm filterConditionDeleteConfirm No"));
        run("item btn_delete");
        // On Yes the scheme is deleted, the tree is rebuilt without 11, and the form falls back to
        // the new-scheme state.
        assertEquals("success: 删除成功。\n" + String.format(TREE, "12:南区") + "value name = \"\"\nfilter grid filtergrid = {\"filterRow\":[]}\n" + NEW,
                run("confirm filterConditionDeleteConfirm Yes"));
        assertEquals(false, run("print bd_filtercondition").contains("北区"));
        assertEquals(NEW, run("item btn_addnew"));
    }

    @Test
    void searchStepsThroughTheSchemesWhoseNameMatches() {
        // Scheme 14's stored name is "x", but its zh_CN row is 北区二. The search matches the
        // localized name while the form shows x.
        run("data bd_filtercondition {\"id\":14,\"name\":\"x\",\"entityid\":\"bd_demo\"}",
            "sql insert into t_bd_filtercondition_l (fid, flocaleid, fname) values (14, 'zh_CN', '北区二')");
        open("");
        // Repeating the same text steps through the matches: 11, then 14, then back to 11.
        assertContains(run("event searchEnter {\"key\":\"searchAp\",\"text\":\"北\"}"), "tree treeview focus: 11\ntree treeview click: 11\nfilter grid");
        assertEquals("tree treeview focus: 14\ntree treeview click: 14\nvalue name = \"x\"\ntree treeview focus: 14", run("event searchEnter {\"key\":\"searchAp\",\"text\":\"北\"}"));
        assertContains(run("event searchEnter {\"key\":\"searchAp\",\"text\":\"北\"}"), "value name = \"北区\"");
        // A new text starts over at its first match.
        assertEquals("tree treeview focus: 12\ntree treeview click: 12\nvalue name = \"南区\"\ntree treeview focus: 12",
            run("event searchEnter {\"key\":\"searchAp\",\"text\":\"南\"}"));
        // With no match, focus goes to the root and a tip shows. Empty text does nothing.
        assertEquals("tree treeview focus: -1\ntip: 方案不存在。", run("event searchEnter {\"key\":\"searchAp\",\"text\":\"东\"}"));
        assertEquals("", run("event searchEnter {\"key\":\"searchAp\",\"text\":\"\"}"));
    }
}
