/*
 * Lists the four states a connection can be in, from connecting to disconnected.
 */
package qa.isc.ISCDispatcher.enums;

public enum ConnectionStatusType {
    Connecting,
    Connected,
    Reconnecting,
    Disconnected
}
