/*
 * Tests the currency save, query and update APIs through the host's script commands. Each test
 * seeds bd_currency rows with "data", calls an API with a JSON body through "api", and checks
 * either the reply text or the stored rows that "print bd_currency" shows. "setting" lines change
 * the rules between calls within one test: a permission parameter, denied permission items, and
 * the admin and superuser flags.
 */
package kd.bd.assistant.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import host.HostTest;

class CurrencyApiTest extends HostTest {

    @Test
    void saveStoresEnabledAuditedCurrency() {
        assertContains(run("api CurrencySaveApi {\"number\":\"CNY\",\"name\":\"人民币\",\"amtprecision\":2}"), "\"success\":true");
        run("api CurrencySaveApi {\"number\":\"USD\",\"name\":\"美元\"}");
        String rows = run("print bd_currency");
        // The saved row holds enable "1" and status "C" although the request sent neither, so save
        // fills them in. The two saves give two printed lines, one per row.
        assertContains(rows, "\"number\":\"CNY\",\"name\":\"人民币\",\"amtprecision\":2,\"enable\":\"1\",\"status\":\"C\"");
        assertEquals(2, rows.split("\n").length);
    }

    @Test
    void saveRefusesMissingNameRangeAndPermission() {
        // Each request breaks one rule: no name, an amtprecision of 5 outside [0,4], or a
        // priceprecision that is not a number.
        assertContains(run("api CurrencySaveApi {\"number\":\"EUR\"}"), "请输入name。");
        assertContains(run("api CurrencySaveApi {\"number\":\"EUR\",\"name\":\"欧元\",\"amtprecision\":5}"), "amtprecision参数超出数值范围[0,4]");
        assertContains(run("api CurrencySaveApi {\"number\":\"EUR\",\"name\":\"欧元\",\"priceprecision\":\"x\"}"), "priceprecision参数类型错误。");
        // The parameter switch and the denied item are both set before the last save and stay in
        // force for the rest of the test.
        run("setting param.CHECK_PERMISSION_SAVECURRENCY true", "setting denied 47156aff000000ac");
        assertContains(run("api CurrencySaveApi {\"number\":\"EUR\",\"name\":\"欧元\"}"), "您没有“币种”的“新增”操作的功能权限。");
        // "(no rows)" shows that none of the four refused saves stored anything.
        assertEquals("(no rows)", run("print bd_currency"));
    }

    @Test
    void queryByNumberIdBothOrNeither() {
        run("data bd_currency {\"id\":1,\"number\":\"CNY\"}", "data bd_currency {\"id\":2,\"number\":\"USD\"}");
        assertContains(run("api CurrencyQueryApi {\"number\":\"USD\"}"), "\"data\":[{\"id\":2,\"number\":\"USD\"}]");
        assertContains(run("api CurrencyQueryApi {\"id\":\"1\"}"), "\"data\":[{\"id\":1,\"number\":\"CNY\"}]");
        // Id 1 belongs to CNY, so filtering on id 1 and number USD together matches nothing: the
        // two filters narrow the result, they don't widen it.
        assertContains(run("api CurrencyQueryApi {\"id\":\"1\",\"number\":\"USD\"}"), "\"data\":[]");
        // An empty body applies no filter, so both rows come back, CNY then USD.
        assertContains(run("api CurrencyQueryApi {}"), "{\"id\":1,\"number\":\"CNY\"},{\"id\":2,\"number\":\"USD\"}");
    }

    @Test
    void queryRefusesBadIdAndOrdinaryUser() {
        // The id is sent as a string, and a non-numeric one gets the id error.
        assertContains(run("api CurrencyQueryApi {\"id\":\"abc\"}"), "id参数错误");
        // With admin off the query replies with errorCode "-1". Setting superuser lets it through
        // again while admin stays off.
        run("setting admin false");
        assertContains(run("api CurrencyQueryApi {}"), "\"errorCode\":\"-1\",\"message\":\"permission error\"");
        run("setting superuser true");
        assertContains(run("api CurrencyQueryApi {}"), "\"success\":true");
    }

    @Test
    void updateSetsPricePrecisionAndSign() {
        run("data bd_currency {\"id\":1,\"number\":\"CNY\",\"priceprecision\":4}");
        // priceprecision goes from 4 to 6 and a sign is added to the row.
        assertContains(run("api CurrencyUpdateApi {\"id\":1,\"priceprecision\":6,\"sign\":\"¥\"}"), "\"success\":true");
        assertContains(run("print bd_currency"), "\"priceprecision\":6,\"sign\":\"¥\"");
    }

    @Test
    void updateRefusesMissingUnknownIdAndAmountPrecision() {
        run("data bd_currency {\"id\":1,\"number\":\"CNY\"}");
        // The update rules: id is required and must exist, amtprecision can't be updated at all,
        // and priceprecision accepts [0,10], a wider range than save allows for amtprecision.
        assertContains(run("api CurrencyUpdateApi {\"sign\":\"¥\"}"), "请输入id。");
        assertContains(run("api CurrencyUpdateApi {\"id\":9}"), "id不存在。");
        assertContains(run("api CurrencyUpdateApi {\"id\":1,\"amtprecision\":3}"), "不支持更新金额精度");
        assertContains(run("api CurrencyUpdateApi {\"id\":1,\"priceprecision\":11}"), "priceprecision参数超出数值范围[0,10]");
        // Once the item is denied, even a valid sign change is refused. The two prints confirm
        // that neither priceprecision nor sign reached the row, so no refused update wrote
        // anything.
        run("setting denied 4715a0df000000ac");
        assertContains(run("api CurrencyUpdateApi {\"id\":1,\"sign\":\"$\"}"), "您没有“币种”的“修改”操作的功能权限。");
        assertFalse(run("print bd_currency").contains("priceprecision"));
        assertFalse(run("print bd_currency").contains("sign"));
    }
}
