// Host stand-in: ChangeManageRightValidator (skeleton; members are added as the project's files need them).
package kd.bos.bd.validator;

public class ChangeManageRightValidator {
}
