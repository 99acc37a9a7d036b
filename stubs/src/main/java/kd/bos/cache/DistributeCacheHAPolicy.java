// Host stand-in: DistributeCacheHAPolicy, how a shared cache is kept available; the host has one.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
