// Host stand-in: BaseDataCheckRefrenceResult (skeleton; members are added as the project's files need them).
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
}
