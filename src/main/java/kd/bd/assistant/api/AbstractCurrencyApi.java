/*
 * Base for the currency web APIs, holding the entity and field keys and the checks used on
 * precision parameters: isNumber, then isInRange.
 */
package kd.bd.assistant.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.IBillWebApiPlugin;

/**
 * @Desc:币别信息Api
 * @Desc:1.查询币别信息//CurrencyQueryApi
 * @Desc:2.新增币别信息//CurrencySaveApi
 * @Desc:3.修改币别信息//CurrencyUpdateApi
 */

public class AbstractCurrencyApi implements IBillWebApiPlugin {

    protected static final String ENTITY_NAME = "bd_currency";

    protected static final String NUMBER = "number";

    protected static final String ID = "id";

    protected static final String NAME = "name";

    // 非负整数，可带前导"+"
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\+?(0|[1-9][0-9]*)$");

    /**
     * Matches the text of a non-null value, so "+7" and "0" pass while "07", "-1" and "1.5" fail.
     */
    boolean isNumber(Object object) {
        Matcher m = NUMBER_PATTERN.matcher(object.toString());
        return m.matches();
    }

    /**
     * Both bounds are inclusive.
     */
    protected boolean isInRange(int number, int lowerBound, int upperBound) {
        return number >= lowerBound && number <= upperBound;
    }

}
