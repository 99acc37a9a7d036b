// Host stand-in: BaseDataThreadPools (skeleton; members are added as the project's files need them).
package kd.bos.base.common.thread;

public class BaseDataThreadPools {
}
