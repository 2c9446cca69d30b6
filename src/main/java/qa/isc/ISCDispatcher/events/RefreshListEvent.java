/*
 * EventBus event that asks subscribers to reload a list and carries a text message.
 */
package qa.isc.ISCDispatcher.events;

public class RefreshListEvent {

    public final String message;

    public RefreshListEvent(String message) {
        this.message = message;
    }
}
