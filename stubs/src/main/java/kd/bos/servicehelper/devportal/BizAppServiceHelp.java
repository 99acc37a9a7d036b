// Host stand-in: BizAppServiceHelp (skeleton; members are added as the project's files need them).
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
}
