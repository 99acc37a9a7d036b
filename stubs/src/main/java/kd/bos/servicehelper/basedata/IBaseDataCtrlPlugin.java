// Host stand-in: IBaseDataCtrlPlugin (skeleton; members are added as the project's files need them).
package kd.bos.servicehelper.basedata;

public interface IBaseDataCtrlPlugin {
}
