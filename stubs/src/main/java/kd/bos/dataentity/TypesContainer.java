// Host stand-in: TypesContainer (skeleton; members are added as the project's files need them).
package kd.bos.dataentity;

public class TypesContainer {
}
