/*
 * Three layout states: the default state and the accepted or declined outcomes.
 */
package qa.isc.ISCDispatcher.enums;

public enum LayoutStatus {
    Default,
    Accepted,
    Decline
}
