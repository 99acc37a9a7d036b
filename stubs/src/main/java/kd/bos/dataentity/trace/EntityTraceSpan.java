// Host stand-in: EntityTraceSpan (skeleton; members are added as the project's files need them).
package kd.bos.dataentity.trace;

public class EntityTraceSpan {
}
