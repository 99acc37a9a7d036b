// Host stand-in: CacheFactory (skeleton; members are added as the project's files need them).
package kd.bos.cache;

public class CacheFactory {
}
