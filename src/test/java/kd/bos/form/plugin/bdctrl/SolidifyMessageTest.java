/*
 * Consumes backlogged solidify messages from their list page. The selected messages are grouped
 * into one task for each entity and use org. The tasks run in the background, and the client polls
 * call_back_msg_consume until the list refreshes.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

/** Consuming backlogged solidify messages from their list (BaseDataRelSolidifyMessageListPlugin). */
class SolidifyMessageTest extends HostTest {
    private static final String OPEN = "form bos_list {\"billFormId\":\"bd_relsolidifymsg\"}";

    @BeforeEach
    void messages() {
        // Messages 1 and 2 are the same entity and org.
        run("data bos_org {\"id\":101,\"number\":\"HD\",\"name\":\"华东公司\"}",
            "data bos_org {\"id\":102,\"number\":\"SH\",\"name\":\"上海公司\"}",
            "data bd_relsolidifymsg {\"id\":1,\"entity\":\"bd_material\",\"useorg\":101}",
            "data bd_relsolidifymsg {\"id\":2,\"entity\":\"bd_material\",\"useorg\":101}",
            "data bd_relsolidifymsg {\"id\":3,\"entity\":\"bd_material\",\"useorg\":102}",
            "data bd_relsolidifymsg {\"id\":4,\"entity\":\"bd_customer\",\"useorg\":101}",
            "data bd_relsolidifymsg {\"id\":5,\"entity\":\"bd_supplier\",\"useorg\":102}");
    }

    @Test
    void consumeProcessesSelectedMessagesPerEntityAndOrgThenRefreshes() {
        assertEquals("opened bos_list as page1\nlist bd_relsolidifymsg rows [1, 2, 3, 4, 5]", run(OPEN));
        assertEquals("tip: 请选择数据。", run("item tblconsume"));
        // Rows 1, 3 and 4 make three tasks, so the loading steps are 0, 33, 66 and 100.
        run("select 1 3 4");
        // Three tasks: bd_material for 华东公司 and 上海公司, bd_customer for 华东公司.
        assertEquals("loading 0%: 正在处理中...\nloading 33%: 正在处理中...\nloading 66%: 正在处理中...\nloading 100%: 正在处理中...",
                run("item tblconsume"));
        // Message 2 is consumed too because it shares a task with message 1, which leaves only row
        // 5.
        assertEquals("loading 100%: 正在处理中...\nloading hidden\nsuccess: 消息消费完毕。\nlist bd_relsolidifymsg rows [5]",
                run("event clientCallBack {\"name\":\"call_back_msg_consume\"}"));
        // After the result is shown, another poll prints nothing.
        assertEquals("", run("event clientCallBack {\"name\":\"call_back_msg_consume\"}"));
    }

    @Test
    void aFailedTaskMakesTheRunFailAndANonAdminCannotOpenTheList() {
        // Supplier messages fail, so message 4 is consumed while message 5 stays.
        run(OPEN, "setting solidifyfailed bd_supplier", "select 4 5", "item tblconsume");
        assertEquals("loading 100%: 正在处理中...\nloading hidden\nerror: 存在失败的记录，请检查日志处理。\nlist bd_relsolidifymsg rows [1, 2, 3, 5]",
                run("event clientCallBack {\"name\":\"call_back_msg_consume\"}"));
        // A non-admin cannot open the list at all.
        run("setting admin false");
        assertEquals("form bos_list not opened\nopen cancelled: 当前用户没有权限使用该功能。", run(OPEN));
    }
}
