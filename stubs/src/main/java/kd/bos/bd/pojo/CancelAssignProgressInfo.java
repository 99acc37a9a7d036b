// Host stand-in: CancelAssignProgressInfo (skeleton; members are added as the project's files need them).
package kd.bos.bd.pojo;

public class CancelAssignProgressInfo {
}
