/*
 * Tests the list of default control strategies (bd_bddefctrlstrtgy in bos_list): SQL and JSON
 * export as downloads, a JSON upload imported only after a confirm, the upgrade job, admin-only
 * actions and the delete guard. The setup stores row 1 for bd_demo, which has one entry row, and
 * row 2 for bd_demotree, both with upgradestatus 1, then opens the list. The url helper lifts the
 * temp file path out of the export output so the test can upload that same file back.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.HostTest;

class BdCtrlStrategyListPluginTest extends HostTest {

    @BeforeEach
    void data() {
        run("data bd_bddefctrlstrtgy {\"id\":1,\"basedataid\":\"bd_demo\",\"defaultctrlstrategy\":\"5\",\"upgradestatus\":\"1\","
                + "\"entryentity\":[{\"entrypronumber\":\"entryentity\",\"uniquepronumber\":\"srcid\"}]}",
            "data bd_bddefctrlstrtgy {\"id\":2,\"basedataid\":\"bd_demotree\",\"defaultctrlstrategy\":\"1\",\"upgradestatus\":\"1\"}",
            "form bos_list {\"billFormId\":\"bd_bddefctrlstrtgy\"}");
    }

    /**
     * Returns the first run of non-space characters after "open url: ". If none is found it fails,
     * with the whole output as the message.
     */
    private static String url(String out) {
        Matcher m = Pattern.compile("open url: (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void exportOffersJsonOrSqlAsDownloadAndAnUploadImportsTheJsonAfterConfirm() {
        run("select 1");
        String out = run("item exp_sql");
        // One INSERT is written per selected row. Unset text fields become NULL and unset flags
        // '0', while '5' and '1' come from the stored defaultctrlstrategy and upgradestatus.
        assertContains(out, ".sql:\n  INSERT INTO T_BD_DefaultCtrlStrategy (fid, fbasedataid, fappsystemid, fdatatype, fdefaultctrlstrategy, "
                + "fdefaultmanagestrategy, fctrlviewid, fplugin, fautoassign, fenablesolidify, fsolidifystatus, fsolidifyobjid, fupgradestatus, "
                + "fmasteridfieldname, fmasteridpropname, fissyncdata, fsynallfield, fissystem, fislockview, fdr_strict_control_enable) "
                + "VALUES (1, 'bd_demo', NULL, NULL, '5', NULL, NULL, NULL, '0', '0', '0', NULL, '1', NULL, NULL, '0', '0', '0', '0', '0');\n"
                + "open url: tempfile/");
        out = run("item exp_json");
        // The JSON maps each basedata id to its row serialized as a string, which is why the
        // quotes inside are escaped.
        assertContains(out, ".json:\n  {\"bd_demo\":\"{\\\"id\\\":1,");
        String json = url(out);

        // Row 3 for bd_demo is stored and row 1 deleted, so the overwrite shows afterwards: id 1
        // is back and id 3 is gone.
        run("data bd_bddefctrlstrtgy {\"id\":3,\"basedataid\":\"bd_demo\",\"defaultctrlstrategy\":\"7\"}", "op bd_bddefctrlstrtgy delete 1");
        // An upload only asks for a confirm. Answering No changes no data and prints nothing.
        assertEquals("upload [" + json + "]\nconfirm [imp_json]: 当前导入操作为覆盖式导入，如果资料已经存在管控配置，那么新导入的配置会覆盖原配置，确认执行导入吗？",
                run("event upload {\"key\":\"toolbarap\",\"callbackKey\":\"imp_json\",\"urls\":[\"" + json + "\"]}"));
        assertEquals("", run("confirm imp_json No"));
        run("event upload {\"key\":\"toolbarap\",\"callbackKey\":\"imp_json\",\"urls\":[\"" + json + "\"]}");
        assertEquals("imported bd_bddefctrlstrtgy 1 of bd_demo\nsuccess: 导入数据成功。", run("confirm imp_json Yes"));
        out = run("print bd_bddefctrlstrtgy");
        // The reimported row has its flags filled as false, and its entry row gets the new id
        // 1000001.
        assertContains(out, "{\"id\":1,\"autoassign\":false,\"enablesolidify\":false,\"solidifystatus\":false,\"issyncdata\":false,"
                + "\"synallfield\":false,\"issystem\":false,\"islockview\":false,\"dr_strict_control_enable\":false,\"basedataid\":\"bd_demo\","
                + "\"defaultctrlstrategy\":\"5\",\"upgradestatus\":\"1\",\"entryentity\":[{\"id\":1000001,\"entrypronumber\":\"entryentity\","
                + "\"uniquepronumber\":\"srcid\"}]}");
        assertEquals(false, out.contains("\"id\":3"));

        // a file of more than 8 KB, with a Chinese character across the 8 KB mark, comes in unchanged
        String plugin = "x" + "插件".repeat(2000);
        // The string is 1 + 4000 characters, or 12001 UTF-8 bytes at 3 per Chinese character. The
        // leading "x" shifts the pairs so that the character at bytes 8191 to 8193 straddles the
        // 8192 mark.
        JSONObject row = new JSONObject();
        row.put("id", 1);
        row.put("basedataid", "bd_demo");
        row.put("plugin", plugin);
        JSONObject upload = new JSONObject();
        upload.put("key", "toolbarap");
        upload.put("callbackKey", "imp_json");
        // The upload carries the JSON inline under "content" instead of a url. It has the same
        // shape as the export, with the basedata id mapped to the row as a JSON string.
        upload.put("content", new JSONObject(Map.of("bd_demo", row.toJSONString())).toJSONString());
        run("event upload " + upload.toJSONString(), "confirm imp_json Yes");
        assertContains(run("print bd_bddefctrlstrtgy"), "\"plugin\":\"" + plugin + "\"");
    }

    @Test
    void upgradeRunsAsJobAndRefreshesTheList() {
        run("select 2");
        // Upgrade runs as a scheduled job, and the list opens the task progress form with callback
        // model_upgrade_task_back.
        assertEquals("operation upgrade: success ids=[2]\njob BdCtrlStrategyListPlugin_13 task1 ended\n"
                + "show sch_taskprogress {\"sch_taskid\":\"task1\"} (Modal) callback=model_upgrade_task_back", run("do upgrade"));
        // Closing the progress form reports success and reloads the list, and row 2's
        // upgradestatus becomes 2.
        assertEquals("success: data model of bd_demotree upgraded\nlist bd_bddefctrlstrtgy rows [1, 2]", run("closed model_upgrade_task_back"));
        assertContains(run("print bd_bddefctrlstrtgy"), "\"basedataid\":\"bd_demotree\",\"defaultctrlstrategy\":\"1\",\"upgradestatus\":\"2\"");
        run("select 1 2");
        // With rows 1 and 2 selected after the upgrade, the operation is cancelled with the _11
        // tip. Non-admins get the _10 tip instead.
        assertEquals("tip: BdCtrlStrategyListPlugin_11\noperation upgrade cancelled", run("do upgrade"));
    }

    @Test
    void nonAdminsAreRefusedAndExportNeedsASelection() {
        assertEquals("tip: 请选择需要导出的数据。", run("item exp_json"));
        // Admin rights stay off for the rest of this test.
        run("select 1", "setting admin false");
        assertEquals("tip: 当前用户不是管理员，不能执行该操作。", run("item exp_sql"));
        assertEquals("tip: 管理员才可以删除管控策略配置。\noperation delete cancelled", run("do delete"));
        assertEquals("tip: BdCtrlStrategyListPlugin_10\noperation upgrade cancelled", run("do upgrade"));
        // A non-admin upload is refused before any confirm is asked, so the later confirm finds
        // none pending.
        assertContains(run("event upload {\"key\":\"toolbarap\",\"callbackKey\":\"imp_json\",\"content\":\"{}\"}"),
                "tip: 当前用户不是管理员，不能执行该操作。");
        assertEquals("no confirmation imp_json", run("confirm imp_json Yes"));
    }

    @Test
    void deleteIsRefusedWhileTheEntityTableHoldsRows() {
        // Any row in t_bd_demo blocks deletion of every selected config. Once the table is empty,
        // both configs delete.
        run("meta src/test/resources/bdctrl/bd_ctrldemo.json", "data bd_demo {\"id\":5}", "select 1 2");
        assertEquals("tip: 选中的管控配置中，存在业务资料明细，不可以删除管控策略配置。\noperation delete cancelled", run("do delete"));
        run("sql delete from t_bd_demo");
        assertEquals("operation delete: success ids=[1, 2]", run("do delete"));
    }

    @Test
    void uploadsWithoutFileOrOfBadJsonAreReported() {
        // An imp_json upload without urls cannot read a file and only tips.
        assertEquals("upload []\ntip: 无法获取文件路径，请联系管理员。",
                run("event upload {\"key\":\"toolbarap\",\"callbackKey\":\"imp_json\",\"urls\":[]}"));
        // A callback key other than imp_json only echoes the upload, with the inline content
        // written to a temp file.
        assertEquals("upload [tempfile/1/upload.txt]", run("event upload {\"key\":\"toolbarap\",\"callbackKey\":\"other\",\"content\":\"x\"}"));
        // Bad JSON is caught only when the confirm runs the import, where it is raised as a
        // KDBizException.
        run("event upload {\"key\":\"toolbarap\",\"callbackKey\":\"imp_json\",\"content\":\"not json\"}");
        assertEquals("error: KDBizException: 读取JSON文件发生异常，请检查导入的内容或者联系管理员。", run("confirm imp_json Yes"));
    }
}
