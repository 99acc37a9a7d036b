// Host stand-in: DistributeSessionlessCache (skeleton; members are added as the project's files need them).
package kd.bos.cache;

public class DistributeSessionlessCache {
}
