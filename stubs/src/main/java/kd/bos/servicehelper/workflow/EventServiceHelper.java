// Host stand-in: EventServiceHelper, event subscriptions; none are registered here, so nothing is done.
package kd.bos.servicehelper.workflow;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String params) {
    }
}
