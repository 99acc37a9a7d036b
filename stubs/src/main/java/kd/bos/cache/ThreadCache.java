// Host stand-in: ThreadCache (skeleton; members are added as the project's files need them).
package kd.bos.cache;

public class ThreadCache {
}
