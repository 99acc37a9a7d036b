// Host stand-in: SolidifyProgressInfo (skeleton; members are added as the project's files need them).
package kd.bos.bd.pojo;

public class SolidifyProgressInfo {
}
