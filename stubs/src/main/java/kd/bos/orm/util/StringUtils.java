// Host stand-in: StringUtils of the ORM, the same checks as kd.bos.dataentity.utils.StringUtils.
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    /** An object counts as empty when it is null or its text is empty. */
    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }
}
