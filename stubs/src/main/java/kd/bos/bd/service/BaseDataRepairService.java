// Host stand-in: BaseDataRepairService (skeleton; members are added as the project's files need them).
package kd.bos.bd.service;

public class BaseDataRepairService {
}
