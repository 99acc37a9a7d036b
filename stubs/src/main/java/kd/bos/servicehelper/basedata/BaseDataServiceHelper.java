// Host stand-in: BaseDataServiceHelper (skeleton; members are added as the project's files need them).
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
}
