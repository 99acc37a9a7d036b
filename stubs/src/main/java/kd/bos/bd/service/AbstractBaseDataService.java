// Host stand-in: AbstractBaseDataService (skeleton; members are added as the project's files need them).
package kd.bos.bd.service;

public class AbstractBaseDataService {
}
