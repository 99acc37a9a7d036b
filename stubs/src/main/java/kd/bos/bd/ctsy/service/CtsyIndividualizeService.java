// Host stand-in: CtsyIndividualizeService (skeleton; members are added as the project's files need them).
package kd.bos.bd.ctsy.service;

public class CtsyIndividualizeService {
}
