// Host stand-in: DLock (skeleton; members are added as the project's files need them).
package kd.bos.dlock;

public class DLock {
}
