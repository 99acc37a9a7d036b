// Host stand-in: ApiServiceLocalCache, the host's local cache of API lookups; nothing is cached here.
package kd.bos.form.impt;

public class ApiServiceLocalCache {

    public static void clearEntityCache(String entity) {
    }
}
