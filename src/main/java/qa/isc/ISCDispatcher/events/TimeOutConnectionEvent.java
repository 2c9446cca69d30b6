/*
 * EventBus event with no payload that signals a connection timeout.
 */
package qa.isc.ISCDispatcher.events;

public class TimeOutConnectionEvent {

    public TimeOutConnectionEvent() {
    }

}
