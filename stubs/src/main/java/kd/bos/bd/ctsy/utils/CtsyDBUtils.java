// Host stand-in: CtsyDBUtils (skeleton; members are added as the project's files need them).
package kd.bos.bd.ctsy.utils;

public class CtsyDBUtils {
}
