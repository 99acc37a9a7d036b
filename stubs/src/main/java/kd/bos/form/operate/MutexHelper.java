// Host stand-in: MutexHelper (skeleton; members are added as the project's files need them).
package kd.bos.form.operate;

public class MutexHelper {
}
