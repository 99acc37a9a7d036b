// Host stand-in: Tips (skeleton; members are added as the project's files need them).
package kd.bos.entity;

public class Tips {
}
