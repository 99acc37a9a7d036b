// Host stand-in: CloneUtils (skeleton; members are added as the project's files need them).
package kd.bos.dataentity.entity;

public class CloneUtils {
}
