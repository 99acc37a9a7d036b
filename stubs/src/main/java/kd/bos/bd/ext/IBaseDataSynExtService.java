// Host stand-in: IBaseDataSynExtService (skeleton; members are added as the project's files need them).
package kd.bos.bd.ext;

public interface IBaseDataSynExtService {
}
