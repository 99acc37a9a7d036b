// Host stand-in: BaseDataThreadPools, the base-data thread pools; a task runs at once on the calling
// thread and a submitted one hands back its finished future.
package kd.bos.base.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;

public class BaseDataThreadPools {

    public static <T> Future<T> submit(Callable<T> task, BaseDataTaskType type, RequestContext context) {
        FutureTask<T> future = new FutureTask<>(task);
        future.run();
        return future;
    }

    public static void execute(Runnable task, BaseDataTaskType type, RequestContext context) {
        task.run();
    }

    public static void executeIncludeRequestContext(Runnable task, BaseDataTaskType type) {
        task.run();
    }
}
