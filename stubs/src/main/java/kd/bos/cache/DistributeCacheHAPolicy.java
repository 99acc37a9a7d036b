// Host stand-in: DistributeCacheHAPolicy (skeleton; members are added as the project's files need them).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
