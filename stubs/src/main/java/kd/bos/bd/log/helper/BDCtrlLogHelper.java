// Host stand-in: BDCtrlLogHelper (skeleton; members are added as the project's files need them).
package kd.bos.bd.log.helper;

public class BDCtrlLogHelper {
}
