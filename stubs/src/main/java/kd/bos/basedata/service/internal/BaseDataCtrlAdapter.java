// Host stand-in: BaseDataCtrlAdapter (skeleton; members are added as the project's files need them).
package kd.bos.basedata.service.internal;

public class BaseDataCtrlAdapter {
}
