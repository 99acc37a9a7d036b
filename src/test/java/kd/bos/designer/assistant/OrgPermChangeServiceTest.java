package kd.bos.designer.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTest;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/** Calls the service the way the host's transfer page does. */
class OrgPermChangeServiceTest extends HostTest {
    private DynamicObject root;
    private DynamicObject sub;

    @BeforeEach
    void data() {
        run("data bos_org {\"id\":100,\"number\":\"root\",\"name\":\"集团\"}",
            "data bos_org {\"id\":101,\"number\":\"sub\",\"name\":\"子公司\"}",
            "data bos_org {\"id\":102,\"number\":\"other\",\"name\":\"其他\"}",
            "data bos_org_viewschema {\"id\":10,\"number\":\"16\"}",
            "data bos_org_structure {\"id\":1,\"org\":100,\"view\":10,\"parent\":0}",
            "data bos_org_structure {\"id\":2,\"org\":101,\"view\":10,\"parent\":100}",
            "data bos_assistantdatagroup {\"id\":7,\"number\":\"G7\",\"createorg\":100,\"ctrlview\":10,\"ctrlstrategy\":\"6\"}");
        root = Store.get("bos_org", 100);
        sub = Store.get("bos_org", 101);
    }

    @Test
    void validateReportsParameterProblemsFirst() {
        Map<String, Object> r = OrgPermChangeService.assistantDetailOrgChangeServiceValidate(root, null, Arrays.asList(1L), "7");
        assertEquals(Collections.singletonMap("oneStageMessage", "目标创建组织不能为空。"), r);
        r = OrgPermChangeService.assistantGroupOrgChangeServiceValidate(root, sub, Collections.emptyList(), "7");
        assertEquals("至少选择一条记录。", r.get("oneStageMessage"));
        r = OrgPermChangeService.assistantGroupOrgChangeServiceValidate(root, sub, Arrays.asList(7L), "");
        assertEquals("请选择分类。", r.get("oneStageMessage"));
    }

    @Test
    void validateAsksAboutOrgRelation() {
        Map<String, Object> r = OrgPermChangeService.assistantDetailOrgChangeServiceValidate(root, sub, Arrays.asList(1L), "7");
        assertEquals("转让后的数据，目标组织“子公司”及其下级组织可见，是否确认转让？", r.get("twoStageMessage"));
        run("data bos_assistantdata_detail {\"id\":50,\"group\":7,\"createorg\":102}");
        r = OrgPermChangeService.assistantGroupOrgChangeServiceValidate(root, sub, Arrays.asList(7L), "7");
        assertTrue(r.get("twoStageMessage").toString().startsWith("管理权转让失败。"));
        run("data bos_assistantdata_detail {\"id\":50,\"group\":7,\"createorg\":101}");
        assertTrue(OrgPermChangeService.assistantGroupOrgChangeServiceValidate(root, sub, Arrays.asList(7L), "7").isEmpty());
    }

    @Test
    void changeRewritesCreateOrgInTheDatabase() {
        run("sql insert into T_BAS_ASSISTANTDATA (FID, FCREATEORGID) values (7, 100)",
            "sql insert into T_BAS_ASSISTANTDATAENTRY (FENTRYID, FGROUPID, FCREATEORGID) values (1, 7, 100)",
            "sql insert into T_BAS_ASSISTANTDATAENTRY (FENTRYID, FGROUPID, FCREATEORGID) values (2, 7, 100)");
        OrgPermChangeService.assistantGroupOrgChange(sub, Arrays.asList(7L), "7");
        OrgPermChangeService.assistantDetailOrgChange(sub, Arrays.asList(1L));
        assertEquals("{\"fcreateorgid\":101}", run("sql select FCREATEORGID from T_BAS_ASSISTANTDATA"));
        assertEquals("{\"fentryid\":1,\"fcreateorgid\":101}\n{\"fentryid\":2,\"fcreateorgid\":100}",
                run("sql select FENTRYID, FCREATEORGID from T_BAS_ASSISTANTDATAENTRY order by FENTRYID"));
    }

    @Test
    void missingGroupThrows() {
        assertThrows(KDBizException.class,
                () -> OrgPermChangeService.assistantDetailOrgChangeServiceValidate(root, sub, Arrays.asList(1L), "99"));
        assertThrows(KDBizException.class,
                () -> OrgPermChangeService.assistantGroupOrgChangeServiceValidate(root, sub, Arrays.asList(1L), "99"));
    }
}
