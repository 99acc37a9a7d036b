// Host stand-in: CtsyCompensateService (skeleton; members are added as the project's files need them).
package kd.bos.bd.ctsy.service;

public class CtsyCompensateService {
}
