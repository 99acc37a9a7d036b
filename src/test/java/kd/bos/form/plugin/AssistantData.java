/*
 * A shared fixture for the assistant data list and group export tests. ROWS is a script of host
 * commands that each test runs in its BeforeEach, and LIST opens the list form on those rows.
 */
package kd.bos.form.plugin;

/**
 * The store rows the assistant data list tests run on: orgs 100 (root), 101 and 102 below it in
 * view "16"; clouds 1 and 2, a disabled cloud 3 and a blacklisted cloud 4; groups 7 (strategy 6)
 * and 8 under it in cloud 1, 9 of org 101 in cloud 2, 10 and 11 in the hidden clouds; data 50 and
 * its child 51 (org 100) and 52 (org 101) in group 7, 53 (org 101) in group 9.
 */
final class AssistantData {
    /**
     * The settings come first, so the current org and the two hidden clouds are fixed before any
     * row is added. Orgs and the view come before the structure rows that point at them, and
     * groups before the details that name them. A longnumber joins numbers with "!": root!sub is
     * org 101 under 100, and D1!D2 is detail 51 under 50. Groups 10 and 11 set no ctrlstrategy and
     * differ from group 7 in their cloud.
     */
    static final String[] ROWS = {
        "setting org 100",
        "setting disabledclouds 3",
        "setting cloudblacklist 4",
        "data bos_org {\"id\":100,\"number\":\"root\",\"name\":\"集团\",\"enable\":\"1\"}",
        "data bos_org {\"id\":101,\"number\":\"sub\",\"name\":\"子公司\",\"enable\":\"1\"}",
        "data bos_org {\"id\":102,\"number\":\"sub2\",\"name\":\"子公司二\",\"enable\":\"1\"}",
        "data bos_org_viewschema {\"id\":160001,\"number\":\"16\"}",
        "data bos_org_structure {\"id\":1,\"org\":100,\"view\":160001,\"parent\":0,\"longnumber\":\"root\"}",
        "data bos_org_structure {\"id\":2,\"org\":101,\"view\":160001,\"parent\":100,\"longnumber\":\"root!sub\"}",
        "data bos_org_structure {\"id\":3,\"org\":102,\"view\":160001,\"parent\":100,\"longnumber\":\"root!sub2\"}",
        "data bos_devportal_bizcloud {\"id\":1,\"name\":\"财务云\",\"sequence\":1}",
        "data bos_devportal_bizcloud {\"id\":2,\"name\":\"供应链云\",\"sequence\":2}",
        "data bos_devportal_bizcloud {\"id\":3,\"name\":\"停用云\",\"sequence\":3}",
        "data bos_devportal_bizcloud {\"id\":4,\"name\":\"隐藏云\",\"sequence\":4}",
        "data bos_assistantdatagroup {\"id\":7,\"number\":\"G7\",\"name\":\"币别类\",\"createorg\":100,\"ctrlview\":160001,"
            + "\"fbizcloudid\":1,\"parent\":0,\"ctrlstrategy\":\"6\"}",
        "data bos_assistantdatagroup {\"id\":8,\"number\":\"G8\",\"name\":\"币别子类\",\"createorg\":100,\"ctrlview\":160001,"
            + "\"fbizcloudid\":1,\"parent\":7,\"ctrlstrategy\":\"5\"}",
        "data bos_assistantdatagroup {\"id\":9,\"number\":\"G9\",\"name\":\"物料类\",\"createorg\":101,\"ctrlview\":160001,"
            + "\"fbizcloudid\":2,\"parent\":0,\"ctrlstrategy\":\"5\"}",
        "data bos_assistantdatagroup {\"id\":10,\"number\":\"G10\",\"name\":\"停用云类\",\"createorg\":100,\"ctrlview\":160001,"
            + "\"fbizcloudid\":3,\"parent\":0}",
        "data bos_assistantdatagroup {\"id\":11,\"number\":\"G11\",\"name\":\"隐藏云类\",\"createorg\":100,\"ctrlview\":160001,"
            + "\"fbizcloudid\":4,\"parent\":0}",
        "data bos_assistantdata_detail {\"id\":50,\"number\":\"D1\",\"name\":\"人民币\",\"group\":7,\"createorg\":100,\"parent\":0,"
            + "\"longnumber\":\"D1\",\"level\":1}",
        "data bos_assistantdata_detail {\"id\":51,\"number\":\"D2\",\"name\":\"人民币子项\",\"group\":7,\"createorg\":100,\"parent\":50,"
            + "\"longnumber\":\"D1!D2\",\"level\":2}",
        "data bos_assistantdata_detail {\"id\":52,\"number\":\"D3\",\"name\":\"美元\",\"group\":7,\"createorg\":101,\"parent\":0,"
            + "\"longnumber\":\"D3\",\"level\":1}",
        "data bos_assistantdata_detail {\"id\":53,\"number\":\"D4\",\"name\":\"钢材\",\"group\":9,\"createorg\":101,\"parent\":0,"
            + "\"longnumber\":\"D4\",\"level\":1}",
    };

    /**
     * LIST opens the plain list for bos_assistantdata_detail with no other params. The export
     * tests run it after ROWS and then use its exportgroup item.
     */
    static final String LIST = "form bos_list {\"billFormId\":\"bos_assistantdata_detail\"}";

    /**
     * The class holds only constants, and the private constructor keeps it from being created.
     */
    private AssistantData() {
    }
}
