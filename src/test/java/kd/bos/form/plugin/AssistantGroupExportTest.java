/*
 * Tests the group export picker reached from the assistant data list. The exportgroup item opens
 * bos_treelistf7 with exportGroup "true", and the picker then shows a cloud-and-group tree and
 * relabels its OK button. Selecting rows then leads through the template picker to the progress
 * form. A second test opens the picker without that flag, and a third denies a permission item.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class AssistantGroupExportTest extends HostTest {

    @BeforeEach
    void rows() {
        run(AssistantData.ROWS);
    }

    @Test
    void exportPickerRelabelsPicksTemplateShowsProgressAndCloses() {
        run(AssistantData.LIST);
        assertEquals("show bos_treelistf7 {\"exportGroup\":\"true\"} (Modal)", run("item exportgroup"));
        String out = run("form bos_treelistf7");
        // Cloud 2 appears empty even though group 9 sits in it. Disabled cloud 3 and blacklisted
        // cloud 4 are absent.
        assertContains(out, "tree root: 0:全部[cloud_1:财务云[7:币别类[8:币别子类]], cloud_2:供应链云]\ncontrol btnok: {\"text\":\"导出\"}");
        // Clicking a cloud lists its groups with their children (7 and 8), while a group lists
        // only itself. The all node 0 lists 7, 8, 10 and 11: the hidden clouds' groups return, and
        // group 9 stays out.
        assertContains(run("event treeNodeClick {\"nodeId\":\"cloud_1\"}"), "list bos_assistantdatagroup rows [7, 8]");
        assertContains(run("event treeNodeClick {\"nodeId\":\"7\"}"), "list bos_assistantdatagroup rows [7]");
        assertContains(run("event treeNodeClick {\"nodeId\":\"0\"}"), "list bos_assistantdatagroup rows [7, 8, 10, 11]");

        // OK with nothing selected only shows a tip. Once 7 and 8 are selected, it opens the
        // template picker with an applylayout filter on bos_assistantdata_detail.
        assertEquals("tip: 请选择需要导出的数据。", run("click btnok"));
        run("select 7 8");
        out = run("click btnok");
        assertContains(out, "show bos_selectexporttemplate {\"TemplateType\":\"IMPT\",\"BillFormId\":\"bos_assistantdatagroup\","
            + "\"TemplateListAddFilter\":\"{\\\"p\\\":\\\"applylayout\\\",\\\"cp\\\":\\\"=\\\",\\\"v\\\":\\\"bos_assistantdata_detail\\\"");
        assertContains(out, "(Modal) callback=callBackSelectTemp");
        // Closing the template picker without a template does nothing. Closing it with template
        // 900 opens the progress form, which carries that templateId.
        assertEquals("", run("closed callBackSelectTemp"));
        assertEquals("show bos_exportdataprogress {\"entitynumber\":\"bos_assistantdatagroup\",\"entityname\":\"树形列表选择\","
            + "\"templateId\":\"900\",\"fillparent\":\"false\",\"EXPORT_LIST_TYPE\":\"IMPT\",\"routeKey\":\"basedata\","
            + "\"billViewExport\":false,\"hasDownloadAttachmentPerm\":\"true\",\"concurrentID\":\"\"} (Modal) callback=callBackProgress",
            run("click btnok", "closed callBackSelectTemp [900]"));
        // When the progress form closes, the picker closes too.
        assertEquals("close bos_treelistf7", run("closed callBackProgress"));
    }

    @Test
    void pickerWithoutExportGroupKeepsItsButtonAndTree() {
        String out = run("form bos_treelistf7 {\"billFormId\":\"bos_assistantdatagroup\",\"lookUp\":true,\"useOrgId\":100,"
            + "\"custPlugins\":[\"kd.bos.form.plugin.AssistantGroupExportListPlugin\"]}");
        // Without exportGroup the picker keeps its usual button and tree, and it lists every group
        // from 7 to 11, group 9 included.
        assertFalse(out.contains("tree root") || out.contains("control btnok"));
        assertContains(out, "list bos_assistantdatagroup rows [7, 8, 9, 10, 11]");
    }

    @Test
    void exportNeedsTheGroupExportPermission() {
        // With this item denied, exportgroup fails with an error instead of opening the picker.
        run(AssistantData.LIST, "setting denied 4730fc9f000004ae");
        assertEquals("error: 无”辅助资料类别“的”导出“权限，请联系管理员。", run("item exportgroup"));
    }
}
