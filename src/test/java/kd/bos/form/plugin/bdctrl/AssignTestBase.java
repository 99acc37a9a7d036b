package kd.bos.form.plugin.bdctrl;

import org.junit.jupiter.api.BeforeEach;

import host.HostTest;

/**
 * The org tree and base data the assignment forms work on: a control view (number 16) whose root 集团
 * holds 华东公司 (with 上海公司 below), 行政部 (not a control unit, with 研发中心 below) and 北京公司;
 * three records D1..D3 of bd_assigndemo created by 集团.
 */
abstract class AssignTestBase extends HostTest {

    @BeforeEach
    void orgsAndData() {
        run("meta src/test/resources/bdctrl/bd_assigndemo.json",
            "data bos_org {\"id\":100,\"number\":\"G\",\"name\":\"集团\"}",
            "data bos_org {\"id\":101,\"number\":\"HD\",\"name\":\"华东公司\"}",
            "data bos_org {\"id\":102,\"number\":\"SH\",\"name\":\"上海公司\"}",
            "data bos_org {\"id\":103,\"number\":\"XZ\",\"name\":\"行政部\"}",
            "data bos_org {\"id\":104,\"number\":\"YF\",\"name\":\"研发中心\"}",
            "data bos_org {\"id\":105,\"number\":\"BJ\",\"name\":\"北京公司\"}",
            "data bos_org_viewschema {\"id\":10,\"number\":\"16\"}",
            "data bos_org_structure {\"id\":1,\"org\":100,\"view\":10,\"parent\":0}",
            "data bos_org_structure {\"id\":2,\"org\":101,\"view\":10,\"parent\":100}",
            "data bos_org_structure {\"id\":3,\"org\":102,\"view\":10,\"parent\":101}",
            "data bos_org_structure {\"id\":4,\"org\":103,\"view\":10,\"parent\":100}",
            "data bos_org_structure {\"id\":5,\"org\":104,\"view\":10,\"parent\":103}",
            "data bos_org_structure {\"id\":6,\"org\":105,\"view\":10,\"parent\":100}",
            "sql insert into t_org_structure values (100,10,'1'),(101,10,'1'),(102,10,'1'),(103,10,'0'),(104,10,'1'),(105,10,'1')",
            "data bd_bddefctrlstrtgy {\"id\":1,\"basedataid\":\"bd_assigndemo\",\"ctrlview\":10}",
            "data bd_assigndemo {\"id\":11,\"number\":\"D1\",\"name\":\"物料甲\",\"createorg\":100,\"org\":100,\"masterid\":11}",
            "data bd_assigndemo {\"id\":12,\"number\":\"D2\",\"name\":\"物料乙\",\"createorg\":100,\"org\":100,\"masterid\":12}",
            "data bd_assigndemo {\"id\":13,\"number\":\"D3\",\"name\":\"物料丙\",\"createorg\":100,\"org\":100,\"masterid\":13}");
    }

    /** Records the records as used by the orgs, assigned by 集团: "data:org" pairs. */
    static void assigned(String... pairs) {
        for (String p : pairs) {
            String[] v = p.split(":");
            run("sql insert into t_bd_assigndemoUseReg values (" + v[0] + ",100," + v[1] + ",100,100,'1')");
        }
    }

    static String useReg() {
        return run("sql select fdataid, fuseorgid from t_bd_assigndemoUseReg order by fdataid, fuseorgid");
    }
}
