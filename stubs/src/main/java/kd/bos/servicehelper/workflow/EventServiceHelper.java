// Host stand-in: EventServiceHelper (skeleton; members are added as the project's files need them).
package kd.bos.servicehelper.workflow;

public class EventServiceHelper {
}
