// Host stand-in: IBaseDataCtrlStrategyConfigService (skeleton; members are added as the project's files need them).
package kd.bos.bd.ext;

public interface IBaseDataCtrlStrategyConfigService {
}
