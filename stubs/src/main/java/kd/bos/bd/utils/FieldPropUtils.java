// Host stand-in: FieldPropUtils, joins field names into a select clause.
package kd.bos.bd.utils;

public class FieldPropUtils {

    public static String getSelectField(String[] fields) {
        return String.join(",", fields);
    }
}
