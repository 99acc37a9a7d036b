// Host stand-in: BaseDataThreadPools, the base-data task pools; a task runs at once on the calling
// thread and its future holds the result (or the failure) when submit returns.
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
}
