// Host stand-in: BaseDataCtrlCache (skeleton; members are added as the project's files need them).
package kd.bos.basedata.cache;

public class BaseDataCtrlCache {
}
