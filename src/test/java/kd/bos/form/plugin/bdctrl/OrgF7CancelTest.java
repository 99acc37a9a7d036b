/*
 * Checks how the org list F7 cancels the assignments of records for the use orgs picked on it.
 * With few orgs, the cancel runs at once after the permission and data-rule checks. Past the org
 * limit, it runs in batches, and the client polls call_back_cancel_assign for progress and the
 * result. The helpers assigned and useReg come from AssignTestBase.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import host.Forms;
import kd.bos.form.PageCache;

/** Cancelling the assignments of records for the orgs picked on the org list (BdOrgF7ViewListFormPlugin). */
class OrgF7CancelTest extends AssignTestBase {

    /**
     * Opens the F7 for bd_assigndemo as seen from use org 100, with the records to cancel given as
     * a JSON array.
     */
    private static String open(String data) {
        return run("form bos_bd_orgtreelistf7 {\"params\":{\"entityNumber\":\"bd_assigndemo\",\"useOrgId\":100,\"cancel_data\":" + data
                + ",\"bos_bd_ctrl_perm_appId\":\"bos\"}}");
    }

    /** 101 more orgs (1001..1101) that use every record: more than the progress bar's org limit. */
    private static String manyOrgs() {
        // Collects the ids into one select command, so a test can pick every extra org with a
        // single run.
        StringBuilder select = new StringBuilder("select");
        for (int id = 1001; id <= 1101; id++) {
            run("data bos_org {\"id\":" + id + ",\"number\":\"O" + id + "\",\"name\":\"组织" + id + "\"}");
            assigned("11:" + id, "12:" + id, "13:" + id);
            select.append(' ').append(id);
        }
        return select.toString();
    }

    @Test
    void manyOrgsCancelInBatchesWhilePollingShowsProgressThenFailures() {
        // There are 101 orgs and 3 records, so 303 use pairs in all.
        String select = manyOrgs();
        open("[11,12,13]");
        // A batch size of 101 splits the 303 pairs into three batches, which is why progress steps
        // through 0, 33, 66 and 100.
        run(select, "setting param.cancelassignbatchsize 101", "setting cancelrefused 12,13");
        assertEquals("loading 0%: 正在处理中...\nloading 33%: 正在处理中...\nloading 66%: 正在处理中...\nloading 100%: 正在处理中...",
                run("click btnok"));
        // Records 12 and 13 are refused, so the poll reports both, joined by CRLF.
        assertEquals("loading hidden\nmessage: 取消分配失败。 | “D2”已被使用，不能取消分配。\r\n“D3”已被使用，不能取消分配。\r\n",
                run("event clientCallBack {\"name\":\"call_back_cancel_assign\"}"));
        PageCache cache = new PageCache(Forms.current().getPageId());
        // Once the result is delivered, both cache entries are gone, so a second poll returns
        // nothing.
        assertNull(cache.getBigObject("cache_progress"));
        assertNull(cache.getBigObject("cache_cancel_rs"));
        assertEquals("", run("event clientCallBack {\"name\":\"call_back_cancel_assign\"}"));
        // What remains is records 12 and 13 for each of the 101 orgs: 2 × 101 = 202.
        assertEquals("{\"n\":202}", run("sql select count(*) n from t_bd_assigndemoUseReg"));

        run("setting cancelrefused", "click btnok");
        assertEquals("loading hidden\nsuccess: 取消分配成功。", run("event clientCallBack {\"name\":\"call_back_cancel_assign\"}"));
        assertEquals("(no rows)", useReg());

        // a batch run that fails ends the polling with the failure
        open("[]");
        // No records are given and the batch size is 100.
        run(select, "setting param.cancelassignbatchsize 100", "click btnok");
        assertEquals("loading hidden\nerror: 取消分配失败。", run("event clientCallBack {\"name\":\"call_back_cancel_assign\"}"));
    }

    @Test
    void treeRecordsCancelInBatchesOfWholeSubtrees() {
        run("setting treeentities bd_assigndemo", "data bd_assigndemo {\"id\":12,\"number\":\"D2\",\"parent\":11}",
            "data bd_assigndemo {\"id\":14,\"number\":\"D4\"}");
        String select = manyOrgs();
        // Record 14 is used by only one extra org.
        assigned("14:1001");
        open("[11,12,13,14]");
        // 11 with 12 below it make the first batch, 13 and 14 the second.
        run(select, "setting param.cancelassignbatchsize 202");
        assertEquals("loading 0%: 正在处理中...\nloading 50%: 正在处理中...\nloading 100%: 正在处理中...", run("click btnok"));
        assertEquals("loading hidden\nsuccess: 取消分配成功。", run("event clientCallBack {\"name\":\"call_back_cancel_assign\"}"));
        assertEquals("(no rows)", useReg());
    }

    @Test
    void fewOrgsCancelAtOnceAfterPermissionAndDataRule() {
        assigned("11:101", "12:101", "11:105", "13:105");
        // The title, the container refresh and the cleared tips come from opening the form.
        assertContains(open("[11,12,13]"), "title filtercontainerap: 取消分配\nupdate view: filtercontainerap\nproperty filtercontainerap.tips = null");
        assertEquals("tip: 请选择需要取消分配的组织。", run("click btnok"));
        run("select 100");
        // Org 100 is the form's own use org, so it cannot be picked.
        assertEquals("tip: G：不可以取消自己的记录。", run("click btnok"));
        run("select 100 101 105", "setting denied 80513209000000ac");
        assertEquals("error: 您没有“分配样例”的“取消分配”操作的功能权限。", run("click btnok"));
        run("setting denied", "setting datarule.bd_assigndemo id in (11,13)");
        // The data rule admits only records 11 and 13, so record 12 (D2) is refused by rule.
        assertEquals("show bos_operationresult {\"errorMsg\":[\"D2：很抱歉，您没有“取消分配”操作所需的数据规则权限，请联系管理员。\"]} (Modal)",
                run("click btnok"));
        run("setting datarule.bd_assigndemo", "setting param.cancelassignbatchsize 5", "setting param.opterminationoverlimit true");
        // The termination flag is on and the limit is 5, so the run stops with this tip before
        // removing anything. All four registrations stay.
        assertEquals("tip: BdOrgF7ViewListFormPlugin_6", run("click btnok"));
        assertEquals(4, useReg().split("\n").length);
        run("setting param.opterminationoverlimit false", "setting cancelrefused 13");
        assertEquals("error: “D3”已被使用，不能取消分配。", run("click btnok"));
        // Only record 13 is refused, so its pair with org 105 is the one registration left.
        assertEquals("{\"fdataid\":13,\"fuseorgid\":105}", useReg());
    }
}
