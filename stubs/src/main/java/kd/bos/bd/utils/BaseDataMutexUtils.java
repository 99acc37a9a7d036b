// Host stand-in: BaseDataMutexUtils (skeleton; members are added as the project's files need them).
package kd.bos.bd.utils;

public class BaseDataMutexUtils {
}
