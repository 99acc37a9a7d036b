// Host stand-in: BaseDataThreadPools, background work of base data; it runs at once on the calling
// thread.
package kd.bos.base.common.thread;

public class BaseDataThreadPools {

    public static void executeIncludeRequestContext(Runnable task, BaseDataTaskType type) {
        task.run();
    }
}
