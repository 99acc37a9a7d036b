// Host stand-in: BaseDataUseRelUpdateEngine, the update engine's cache of org bits; the host keeps
// no such cache, so removing it changes nothing.
package kd.bos.bd.engine;

public class BaseDataUseRelUpdateEngine {

    public static void removeRelBitCache(String entity, Long orgId) {
    }
}
