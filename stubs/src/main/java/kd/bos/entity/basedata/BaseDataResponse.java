// Host stand-in: BaseDataResponse (skeleton; members are added as the project's files need them).
package kd.bos.entity.basedata;

public class BaseDataResponse {
}
