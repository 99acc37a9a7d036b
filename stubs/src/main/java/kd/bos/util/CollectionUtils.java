// Host stand-in: CollectionUtils of kd.bos.util, the same checks as kd.bos.orm.util.CollectionUtils.
package kd.bos.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
