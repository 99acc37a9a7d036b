// Host stand-in: FieldPropUtils (skeleton; members are added as the project's files need them).
package kd.bos.bd.utils;

public class FieldPropUtils {
}
