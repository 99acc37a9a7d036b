// Host stand-in: StringUtils of the ORM, the same checks as kd.bos.dataentity.utils.StringUtils.
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }
}
