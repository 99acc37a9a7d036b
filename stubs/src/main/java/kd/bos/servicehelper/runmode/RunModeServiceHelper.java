// Host stand-in: RunModeServiceHelper (skeleton; members are added as the project's files need them).
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {
}
