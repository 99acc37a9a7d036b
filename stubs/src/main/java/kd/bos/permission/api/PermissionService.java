// Host stand-in: PermissionService (skeleton; members are added as the project's files need them).
package kd.bos.permission.api;

public class PermissionService {
}
