// Host stand-in: StringUtils, blank and empty checks on text (an object counts by its text).
package kd.bos.dataentity.utils;

public class StringUtils {

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String[] split(String s, String separator) {
        return s == null ? new String[0] : org.apache.commons.lang3.StringUtils.splitByWholeSeparator(s, separator);
    }
}
