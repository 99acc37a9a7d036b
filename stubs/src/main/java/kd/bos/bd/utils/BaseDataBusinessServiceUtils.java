// Host stand-in: BaseDataBusinessServiceUtils, entities with versioning on are listed by the
// "versioned" setting; no extension services are registered here.
package kd.bos.bd.utils;

import java.util.ArrayList;
import java.util.List;

import host.Host;

public class BaseDataBusinessServiceUtils {

    public static boolean isEnableVersion(String entity) {
        return Host.listed("versioned", entity);
    }

    public static <T> List<T> getExtService(String entity, Class<T> type) {
        return new ArrayList<>();
    }
}
