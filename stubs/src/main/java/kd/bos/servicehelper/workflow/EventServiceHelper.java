// Host stand-in: EventServiceHelper, event subscriptions; none are registered here, so an event is
// only written to standard error.
package kd.bos.servicehelper.workflow;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String params) {
        System.err.println("event " + eventNumber + " " + params);
    }
}
