// Host stand-in: BaseDataMutexUtils, locks on rows for an operation, held in the host's session
// until released.
package kd.bos.bd.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import host.Session;
import kd.bos.service.operation.validate.DataMutexResult;

public class BaseDataMutexUtils {

    private static String key(String entity, String opKey, Object id) {
        return entity + "/" + opKey + "/" + id;
    }

    /** Locks every row it can; the rows already locked come back with a message. */
    public static List<DataMutexResult> batchRequireAndReturnFailMutex(String entity, Set<Long> ids, String opKey) {
        List<DataMutexResult> failed = new ArrayList<>();
        for (Long id : ids) {
            if (!Session.locks().add(key(entity, opKey, id))) {
                failed.add(new DataMutexResult(String.valueOf(id), "The data is locked by another operation."));
            }
        }
        return failed;
    }

    public static void batchRelease(String entity, String opKey, Collection<Long> ids) {
        ids.forEach(id -> Session.locks().remove(key(entity, opKey, id)));
    }
}
