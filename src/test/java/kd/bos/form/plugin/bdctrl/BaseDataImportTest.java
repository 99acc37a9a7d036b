/*
 * Drives the import events of the open bd_demotree form and reads the host's printed trace: the
 * resolved orgs, any disabled fields, and each row's final JSON or its cancel message. The setup
 * makes org 100 the root, puts 101 under it and freezes 102. Org 103 shares 102's name but sits in
 * no structure. Only orgs 100, 101 and 102 may create rows. Tree rows P1, P2 (disabled) and E1
 * belong to org 100 with strategy 5, and P3 belongs to org 101 with strategy 1. Rows or settings a
 * test adds are seen by its later imports.
 */
package kd.bos.form.plugin.bdctrl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;

/** Import batches through BaseDataCreateOrgPlugin's import events, with BaseDataImportValidator on tree rows. */
class BaseDataImportTest extends HostTest {

    @BeforeEach
    void data() {
        // Org 103 reuses the name of 102, so a lookup by that name finds two orgs.
        run("meta src/test/resources/bdctrl/bd_demo.json",
            "data bos_org {\"id\":100,\"number\":\"G\",\"name\":\"集团\",\"enable\":\"1\"}",
            "data bos_org {\"id\":101,\"number\":\"S1\",\"name\":\"子公司一\",\"enable\":\"1\"}",
            "data bos_org {\"id\":102,\"number\":\"S2\",\"name\":\"子公司二\",\"enable\":\"1\"}",
            "data bos_org {\"id\":103,\"number\":\"S3\",\"name\":\"子公司二\",\"enable\":\"1\"}",
            "data bos_org_viewschema {\"id\":16,\"number\":\"16\",\"treetype\":\"16\"}",
            "data bos_org_structure {\"id\":1,\"org\":100,\"view\":16,\"parent\":0,\"isctrlunit\":true}",
            "data bos_org_structure {\"id\":2,\"org\":101,\"view\":16,\"parent\":100,\"isctrlunit\":true}",
            "data bos_org_structure {\"id\":3,\"org\":102,\"view\":16,\"parent\":100,\"isfreeze\":true}",
            "data bd_bddefctrlstrtgy {\"id\":1,\"basedataid\":\"bd_demotree\",\"ctrlview\":16}",
            "data bd_basedataview {\"id\":2,\"basedata\":\"bd_demotree\",\"ctrlview\":16}",
            "data bd_bdctrlstrtgy {\"id\":3,\"basedataview\":2,\"cu\":100,\"entryentity\":[{\"id\":4,\"createorg\":100,\"ctrlstrategy\":\"5\"}]}",
            "setting treeentities bd_demotree", "setting org 100", "setting createorgs 100,101,102",
            "data bd_demotree {\"id\":10,\"number\":\"P1\",\"createorg\":100,\"ctrlstrategy\":\"5\",\"enable\":\"1\"}",
            "data bd_demotree {\"id\":11,\"number\":\"P2\",\"createorg\":100,\"ctrlstrategy\":\"5\",\"enable\":\"0\"}",
            "data bd_demotree {\"id\":12,\"number\":\"P3\",\"createorg\":101,\"ctrlstrategy\":\"1\",\"enable\":\"1\"}",
            "data bd_demotree {\"id\":20,\"number\":\"E1\",\"createorg\":100,\"ctrlstrategy\":\"5\",\"enable\":\"1\"}",
            "form bd_demotree {}");
    }

    /**
     * The option is raw JSON such as {"importtype":"new"}, and rows is the comma-joined row
     * objects, all sent as one batch.
     */
    private static String importRows(String option, String rows) {
        return run("event import {\"option\":" + option + ",\"rows\":[" + rows + "]}");
    }

    @Test
    void newRowTakesItsResolvedCreateOrgStrategyAndParent() {
        // The create org is matched by the name 集团 to org 100, and the parent number P1 is matched
        // to row 10. The strategy 5 comes from the entry whose createorg is 100.
        String out = importRows("{\"importtype\":\"new\"}", "{\"number\":\"N1\",\"createorg\":{\"name\":\"集团\"},\"parent\":{\"number\":\"P1\"}}");
        assertContains(out, "value useOrg = 100\nvalue createOrg = 100");
        // The org field takes the create org and is then disabled before the row is printed.
        assertContains(out, "value org = 100\nenable false: org\nvalue ctrlstrategy = \"5\"\nimport row 0: ");
        assertContains(out, "\"number\":\"N1\",\"createorg\":100,\"parent\":10,\"useorg\":100,\"srccreateorg\":100,\"ctrlstrategy\":\"5\",\"org\":100}");
    }

    @Test
    void createOrgThatIsMissingUnknownAmbiguousFrozenOrNotCreatableCancelsTheRow() {
        // Rows 0 to 5 each fail a different create-org check and row 6 passes. Row 0 has no create
        // org. XX and 999 match no org. The name 子公司二 matches both 102 and 103. S2 is frozen in
        // the view. S3 is not among the create orgs.
        String out = importRows("{\"importtype\":\"new\"}", "{\"number\":\"N0\"},"
            + "{\"number\":\"N1\",\"createorg\":{\"number\":\"XX\"}},"
            + "{\"number\":\"N2\",\"createorg\":{\"name\":\"子公司二\"}},"
            + "{\"number\":\"N3\",\"createorg\":{\"id\":999}},"
            + "{\"number\":\"N4\",\"createorg\":{\"number\":\"S2\"}},"
            + "{\"number\":\"N5\",\"createorg\":{\"number\":\"S3\"}},"
            + "{\"number\":\"N6\",\"createorg\":{\"id\":101}}");
        assertContains(out, "import row 0 cancelled: 请填写创建组织信息。\n"
            + "import row 1 cancelled: 编码为“XX”的组织不存在。\n"
            + "import row 2 cancelled: 名称为“子公司二”的组织存在重复数据，请使用组织编码执行导入操作。\n"
            + "import row 3 cancelled: ID为“999”的组织不存在。\n"
            + "import row 4 cancelled: 组织“S2”为禁用/封存状态。\n"
            + "import row 5 cancelled: 找不到有权创建的业务组织，请检查功能权限或控制规则是否配置正确。\n");
        // A cancelled row does not stop the later rows of the same batch.
        assertContains(out, "import row 6: ");
    }

    @Test
    void treeRowIsCancelledForAMissingDisabledSharedOrUsedParent() {
        // S1 under P1 fails because P1's strategy 5 needs one create org on every level. S1 under
        // P3 passes because P3 is org 101's own row.
        String out = importRows("{\"importtype\":\"new\"}",
            "{\"number\":\"N1\",\"createorg\":{\"number\":\"G\"},\"parent\":{\"number\":\"NOPE\"}},"
            + "{\"number\":\"N2\",\"createorg\":{\"number\":\"G\"},\"parent\":{\"number\":\"P2\"}},"
            + "{\"number\":\"N3\",\"createorg\":{\"number\":\"S1\"},\"parent\":{\"number\":\"P1\"}},"
            + "{\"number\":\"N4\",\"createorg\":{\"number\":\"S1\"},\"parent\":{\"number\":\"P3\"}}");
        assertContains(out, "import row 0 cancelled: 上级“number=NOPE”下“编码=N1”的下级资料导入不成功。");
        assertContains(out, "import row 1 cancelled: 上级P2：该数据被禁用，请先启用再新增下级明细。\n");
        assertContains(out, "import row 2 cancelled: “共享” 型策略下，所有层级的创建组织必须相同。\n");
        assertContains(out, "import row 3: ");
        // P3 (of org 101) is assigned to org 100, which holds a row below it: org 101 may not add below P3
        run("sql insert into t_bd_demotreeUseReg (fdataid, fuseorgid, fisassign) values (12, 100, '1')",
            "data bd_demotree {\"id\":13,\"number\":\"C3\",\"createorg\":100,\"parent\":12,\"ctrlstrategy\":\"1\",\"enable\":\"1\"}");
        // P3 is now assigned to org 100, which holds the child C3 under it, so the same row is
        // refused.
        out = importRows("{\"importtype\":\"new\"}", "{\"number\":\"N5\",\"createorg\":{\"number\":\"S1\"},\"parent\":{\"number\":\"P3\"}}");
        assertContains(out, "import row 0 cancelled: P3在组织：“集团”存在下级资料或个性化记录，不允许添加下级资料。");
        // After the assignundetail setting, the identical row is saved.
        run("setting assignundetail bd_demotree");
        assertContains(importRows("{\"importtype\":\"new\"}", "{\"number\":\"N5\",\"createorg\":{\"number\":\"S1\"},\"parent\":{\"number\":\"P3\"}}"),
            "import row 0: ");
    }

    @Test
    void updateFillsTheMatchedIdAndKeepsTheStoredCreator() {
        // Override mode matches stored rows by the key field number. ZZ matches nothing for org G,
        // so that row is cancelled.
        String out = importRows("{\"importtype\":\"override\",\"KeyFields\":\"number\"}",
            "{\"number\":\"E1\",\"name\":\"改\",\"createorg\":{\"number\":\"S1\"}},{\"number\":\"ZZ\",\"createorg\":{\"number\":\"G\"}}");
        // The row names S1 as its create org, but only the use org becomes 101; the create org
        // stays the stored 100.
        assertContains(out, "value useOrg = 101\nvalue createOrg = 100");
        assertContains(out, "import row 0: {\"id\":20,");
        assertContains(out, "\"name\":\"改\",\"useorg\":101,\"org\":100}");
        assertContains(out, "import row 1 cancelled: 组织G无数据number=ZZ的使用权，或者数据不存在。");
        // Row 21 repeats the number E1, so a key match for org G now finds two rows.
        run("data bd_demotree {\"id\":21,\"number\":\"E1\",\"createorg\":100,\"ctrlstrategy\":\"7\",\"enable\":\"1\"}");
        out = importRows("{\"importtype\":\"override\",\"KeyFields\":\"number\"}", "{\"number\":\"E1\",\"createorg\":{\"number\":\"G\"}}");
        assertContains(out, "import row 0 cancelled: 组织G存在多条数据number=E1的记录信息。");
        // An empty option imports by id, and org S1 has no use right on row 21.
        out = importRows("{}", "{\"id\":21,\"number\":\"E1\",\"createorg\":{\"number\":\"S1\"}}");
        assertContains(out, "import row 0 cancelled: 当前组织无E1数据的使用权，不能更新内码为'21'的数据。");
        // by its own creator: the create org does not change, so the stored strategy stays
        assertContains(importRows("{}", "{\"id\":21,\"number\":\"E1\",\"createorg\":{\"number\":\"G\"}}"), "\"createorg\":100,\"ctrlstrategy\":\"7\"");
        // a row whose two key values both fail to convert is cancelled, and the batch goes on
        out = importRows("{\"importtype\":\"override\",\"KeyFields\":\"masterid,sourcedata\"}",
            "{\"masterid\":\"x\",\"sourcedata\":\"y\",\"createorg\":{\"number\":\"G\"}},{\"masterid\":20,\"sourcedata\":0,\"createorg\":{\"number\":\"G\"}}");
        // Only masterid is named in the message, and row 1 still runs after row 0 is cancelled.
        assertContains(out, "import row 0 cancelled: 导入数据列解析异常， 列为【masterid】，值为【x】。\nimport row 1 ");
    }
}
