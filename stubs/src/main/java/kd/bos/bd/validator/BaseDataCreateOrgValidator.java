// Host stand-in: BaseDataCreateOrgValidator (skeleton; members are added as the project's files need them).
package kd.bos.bd.validator;

public class BaseDataCreateOrgValidator {
}
