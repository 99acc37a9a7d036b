// Host stand-in: BaseDataServiceImpl (skeleton; members are added as the project's files need them).
package kd.bos.basedata.service;

public class BaseDataServiceImpl {
}
