package kd.bos.form.plugin.bdctrl;

/**
 * The rows the base-data list tests run on: orgs 100 (root), 101 and 102 (frozen in the view) in
 * control view "16"; plain base data demo_bd: 1 (strategy 2) and 2 (strategy 1) of org 100, 3 and the
 * shared 4 of org 101, the private 5 and 6 of org 102, 6 assigned to 101; tree base data demo_tree
 * (TREE): 10 of org 100 with leaves 11 and 12, the shared 13 of org 101, the disabled 14 of org 100
 * and 15 of org 102.
 */
final class BaseDataListData {
    static final String[] ROWS = {
        "meta src/test/resources/bdctrl/listdemo.json",
        "setting org 100",
        "data bos_org_viewschema {\"id\":160001,\"number\":\"16\",\"name\":\"行政组织\",\"treetype\":\"01\"}",
        org(100, "root", "集团", false),
        org(101, "sub", "子公司", false),
        org(102, "sub2", "子公司二", true),
        "data bos_org_structure {\"id\":1,\"org\":100,\"view\":160001,\"isctrlunit\":true}",
        "data bos_org_structure {\"id\":2,\"org\":101,\"view\":160001,\"isctrlunit\":true}",
        "data bos_org_structure {\"id\":3,\"org\":102,\"view\":160001,\"isctrlunit\":true,\"isfreeze\":true}",
        "data bd_bddefctrlstrtgy {\"id\":500,\"basedataid\":\"demo_bd\",\"ctrlview\":160001}",
        "data bd_bddefctrlstrtgy {\"id\":501,\"basedataid\":\"demo_tree\",\"ctrlview\":160001}",
        row("demo_bd", 1, "D1", 100, "2", ""),
        row("demo_bd", 2, "D2", 100, "1", ""),
        row("demo_bd", 3, "D3", 101, "2", ""),
        row("demo_bd", 4, "D4", 101, "5", ""),
        row("demo_bd", 5, "D5", 102, "7", ""),
        row("demo_bd", 6, "D6", 102, "2", ""),
        "sql INSERT INTO T_DEMO_BDUseReg (FDATAID, FUSEORGID, FISASSIGN) VALUES (6, 101, '1')",
    };

    static final String[] TREE = {
        "setting treeentities demo_tree",
        row("demo_tree", 10, "T1", 100, "2", ",\"longnumber\":\"T1\",\"isleaf\":false"),
        row("demo_tree", 11, "T11", 100, "2", ",\"parent\":10,\"longnumber\":\"T1!T11\""),
        row("demo_tree", 12, "T12", 100, "2", ",\"parent\":10,\"longnumber\":\"T1!T12\""),
        row("demo_tree", 13, "T2", 101, "5", ",\"longnumber\":\"T2\""),
        row("demo_tree", 14, "T3", 100, "2", ",\"longnumber\":\"T3\",\"enable\":\"0\""),
        row("demo_tree", 15, "T4", 102, "2", ",\"longnumber\":\"T4\""),
        "sql INSERT INTO T_DEMO_TREEUseReg (FDATAID, FUSEORGID, FISASSIGN) VALUES (10, 100, '0'), (11, 100, '0'), (12, 100, '0')",
    };

    static final String LIST = "form bos_list {\"billFormId\":\"demo_bd\",\"appId\":\"bos\"}";
    static final String TREE_LIST = "form bos_list {\"billFormId\":\"demo_tree\",\"appId\":\"bos\"}";

    private BaseDataListData() {
    }

    /** The filter panel searched with the use org. */
    static String searchOrg(String orgId) {
        return "event filterSearch {\"customfilter\":[{\"FieldName\":[\"useorg.id\"],\"Value\":[\"" + orgId + "\"]}]}";
    }

    private static String org(long id, String number, String name, boolean frozen) {
        return "data bos_org {\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + name + "\",\"enable\":\"1\","
            + "\"structure\":[{\"view\":160001,\"vieworg\":" + id + ",\"isctrlunit\":true,\"viewenable\":true,\"isfreeze\":" + frozen + "}]}";
    }

    private static String row(String entity, long id, String number, long org, String strategy, String more) {
        return "data " + entity + " {\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + number + "名\",\"createorg\":" + org
            + ",\"org\":" + org + ",\"ctrlstrategy\":\"" + strategy + "\",\"masterid\":" + id + more + "}";
    }
}
