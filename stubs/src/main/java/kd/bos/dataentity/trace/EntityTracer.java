// Host stand-in: EntityTracer (skeleton; members are added as the project's files need them).
package kd.bos.dataentity.trace;

public class EntityTracer {
}
