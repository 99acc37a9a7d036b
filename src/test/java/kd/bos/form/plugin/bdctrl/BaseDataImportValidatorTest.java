/*
 * Checks BaseDataImportValidator directly, without an import form. check wraps one row in init and
 * before-import event args, runs importNewDataValidate for org 100, and reads the cancel state
 * back from the same before args. Every test starts from the root node 2001, numbered 01, of org
 * 100. The static value-conversion and key-comparison helpers are tested on their own.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;

/** The import rules of tree base data: each row's parent, checked before the row is saved. */
class BaseDataImportValidatorTest extends BaseDataHostTest {

    @BeforeEach
    void parents() {
        node(2001, "01", 0, 100);
    }

    /** A source row: number, parent given as {prop: value}, create org. */
    private static Map<String, Object> row(String number, String parentProp, Object parentValue) {
        // A LinkedHashMap keeps the columns in number, parent, createorg order.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("number", number);
        data.put("parent", Collections.singletonMap(parentProp, parentValue));
        data.put("createorg", Collections.singletonMap("id", 100L));
        return data;
    }

    /** The import of one row as the import events run it: the cancel message, or "passed". */
    private static String check(String entity, Map<String, Object> data) {
        InitImportDataEventArgs init = new InitImportDataEventArgs(entity, Collections.singletonList(data), new LinkedHashMap<>());
        BaseDataImportValidator validator = new BaseDataImportValidator(init, entity);
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(entity, data, new LinkedHashMap<>());
        validator.importNewDataValidate(before, 100L);
        // The validator reports through the args object it was given, so the outcome is read from
        // it after the call.
        return before.isCancel() ? before.getCancelMessage() : "passed";
    }

    @Test
    void parentGivenByIdIsFound() {
        // The id arrives as the string "2001" and still finds the stored node.
        assertEquals("passed", check("bd_demotree", row("N1", "id", "2001")));
    }

    @Test
    void parentWithRowsOfAnotherOrgBelowItRefusesTheRowUnlessVersioned() {
        // Node 2004 under 01 belongs to org 200, whose name 子公司 appears in the message.
        node(2004, "01!11", 2001, 200);
        assertEquals("01在组织：“子公司”存在下级资料或个性化记录，不允许添加下级资料。", check("bd_demotree", row("N1", "number", "01")));
        // Marking bd_demotree as versioned lifts the refusal for the same row.
        run("setting versioned bd_demotree");
        assertEquals("passed", check("bd_demotree", row("N1", "number", "01")));
    }

    @Test
    void flatEntitiesAndRowsWithoutParentValuePass() {
        // bd_demo is flat, so a parent number that matches no row passes. A tree row whose parent
        // value is null passes too.
        assertEquals("passed", check("bd_demo", row("N1", "number", "09")));
        assertEquals("passed", check("bd_demotree", row("N1", "number", null)));
    }

    @Test
    void importValuesTakeThePropertysTypeAndNumbersCompareByValue() throws ParseException {
        // assertEquals relies on BigDecimal.equals, which also compares scale. So "100.00" must
        // come back as 100 with scale 0 to match.
        assertEquals(new BigDecimal("100"), BaseDataImportValidator.getImportFieldValue("100.00", "price",
            new DecimalProp("price", "fprice", "price", null)));
        assertEquals(12L, BaseDataImportValidator.getImportFieldValue("12", "id", new LongProp("id", "fid", "id", 0L)));
        // A null import value for a long property becomes 0L, not null.
        assertEquals(0L, BaseDataImportValidator.getImportFieldValue(null, "id", new LongProp("id", "fid", "id", 0L)));
        // A multilingual value given as a locale map yields its zh_CN text.
        assertEquals("名", BaseDataImportValidator.getImportFieldValue(Collections.singletonMap("zh_CN", "名"), "name",
            new MuliLangTextProp("name", "fname", "name", null)));
        // 12L and 12.00 compare equal by value. A null against 1L is not equal, and neither is the
        // string "12" against 12L.
        assertTrue(BaseDataImportValidator.equals(new Object[] {12L}, new Object[] {new BigDecimal("12.00")}));
        assertFalse(BaseDataImportValidator.equals(new Object[] {null}, new Object[] {1L}));
        assertFalse(BaseDataImportValidator.equals(new Object[] {"12"}, new Object[] {12L}));
    }
}
