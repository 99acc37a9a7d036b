// Host stand-in: AppHelper (skeleton; members are added as the project's files need them).
package kd.bos.permission.cache.helper;

public class AppHelper {
}
