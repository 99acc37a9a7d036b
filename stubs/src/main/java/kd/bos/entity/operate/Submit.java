// Host stand-in: Submit (skeleton; members are added as the project's files need them).
package kd.bos.entity.operate;

public class Submit {
}
