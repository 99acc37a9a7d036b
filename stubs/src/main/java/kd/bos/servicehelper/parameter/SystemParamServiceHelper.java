// Host stand-in: SystemParamServiceHelper (skeleton; members are added as the project's files need them).
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
}
