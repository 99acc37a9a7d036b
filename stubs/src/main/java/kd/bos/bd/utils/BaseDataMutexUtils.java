// Host stand-in: BaseDataMutexUtils, the host's data locks: a row of an entity is locked for an
// operation until released; a second lock on it fails while the first is held.
package kd.bos.bd.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Recorder;
import kd.bos.context.RequestContext;
import kd.bos.service.operation.validate.DataMutexResult;

public class BaseDataMutexUtils {
    /** entity/opKey/id -> the user holding the lock. */
    private static final Map<String, Long> LOCKS = new LinkedHashMap<>();

    static {
        Host.onReset(LOCKS::clear);
    }

    private static String key(String entity, String opKey, Object id) {
        return entity + "/" + opKey + "/" + id;
    }

    /** Locks the free rows and returns those already locked. */
    public static List<DataMutexResult> batchRequireAndReturnFailMutex(String entity, Collection<Long> ids, String opKey) {
        List<DataMutexResult> failed = new ArrayList<>();
        List<Long> locked = new ArrayList<>();
        for (Long id : ids) {
            Long holder = LOCKS.get(key(entity, opKey, id));
            if (holder != null) {
                failed.add(new DataMutexResult(String.valueOf(id), "locked for " + opKey + " by user " + holder));
            } else {
                LOCKS.put(key(entity, opKey, id), RequestContext.get().getCurrUserId());
                locked.add(id);
            }
        }
        Recorder.add("lock " + entity + " " + opKey + " " + locked + (failed.isEmpty() ? "" : " failed " + ids(failed)));
        return failed;
    }

    public static void batchRelease(String entity, String opKey, Collection<Long> ids) {
        for (Long id : ids) {
            LOCKS.remove(key(entity, opKey, id));
        }
        Recorder.add("release " + entity + " " + opKey + " " + ids);
    }

    private static List<String> ids(List<DataMutexResult> results) {
        List<String> ids = new ArrayList<>();
        results.forEach(r -> ids.add(r.getId()));
        return ids;
    }
}
