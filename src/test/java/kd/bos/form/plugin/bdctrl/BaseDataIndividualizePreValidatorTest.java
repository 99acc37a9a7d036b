/*
 * Runs the individualisation pre-checks from the demo_bd list searched for org 101, by selecting
 * rows and clicking bar_individuation. Each assertion reads the host's tip, error or message,
 * whose text is the check's message key. One test covers permission, batch size and master id. The
 * other covers the data rule, the strategy, the creator and an existing copy.
 */
package kd.bos.form.plugin.bdctrl;

import static kd.bos.form.plugin.bdctrl.BaseDataListData.LIST;
import static kd.bos.form.plugin.bdctrl.BaseDataListData.searchOrg;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

class BaseDataIndividualizePreValidatorTest extends HostTest {

    @BeforeEach
    void listOfOrg101() {
        run(BaseDataListData.ROWS);
        run(LIST, searchOrg("101"));
    }

    private static String individualise(String ids) {
        return run("select " + ids, "item bar_individuation");
    }

    @Test
    void permissionBatchLimitAndMasterIdComeFirst() {
        run("setting denied 0DYOW+U/0B9B");
        // With that permission key denied, the check ends as an error before any row rule runs.
        assertEquals("error: BaseDataIndividualizePreValidator_0", individualise("1"));
        run("setting denied", "setting param.individualizebatchsize 1", "setting param.opterminationoverlimit true");
        // A batch size of 1, with termination over the limit, turns two selected rows into an
        // error. With termination off, the same selection asks for confirmation and runs as a job.
        assertEquals("error: BaseDataIndividualizePreValidator_7", individualise("1 6"));
        run("setting param.opterminationoverlimit false");
        assertContains(individualise("1 6"), "confirm [individualConfirm]");
        assertContains(run("confirm individualConfirm Yes"), "job BaseDataListPlugin_62 task1 ended");
        // Closing the job's return form refreshes the list, which now holds the copies 1000004 and
        // 1000005.
        assertContains(run("closed individualze_large_task_back"), "list demo_bd rows [3, 4, 1000004, 1000005]\nsuccess: 生成个性化数据成功。");
        run("data demo_bd {\"id\":8,\"number\":\"D8\",\"createorg\":100,\"ctrlstrategy\":\"2\",\"masterid\":0}");
        // Row 8 has masterid 0.
        assertEquals("tip: BaseDataIndividualizePreValidator_1", individualise("8"));
    }

    @Test
    void dataRuleStrategyCreatorAndExistingCopyStopIt() {
        run("setting datarule.demo_bd number = 'D3'");
        assertEquals("tip: BaseDataIndividualizePreValidator_2", individualise("1"));
        // Under the rule number = 'D3', rows 1 and 6 are both hidden, so the message repeats the
        // key once per row, joined by CRLF.
        assertEquals("message: BaseDataIndividualizePreValidator_2\r\nBaseDataIndividualizePreValidator_2", individualise("1 6"));
        run("setting datarule.demo_bd");
        // Row 4 has strategy 5, and row 3 is created by org 101 itself.
        assertEquals("tip: BaseDataIndividualizePreValidator_4", individualise("4"));
        assertEquals("tip: BaseDataIndividualizePreValidator_5", individualise("3"));
        // Row 9 is org 101's existing copy of master 1.
        run("data demo_bd {\"id\":9,\"number\":\"D1\",\"createorg\":101,\"ctrlstrategy\":\"2\",\"masterid\":1}");
        assertEquals("tip: BaseDataIndividualizePreValidator_6", individualise("1"));
    }
}
