// Host stand-in: BaseDataChangeOrgValidator (skeleton; members are added as the project's files need them).
package kd.bos.bd.validator;

public class BaseDataChangeOrgValidator {
}
