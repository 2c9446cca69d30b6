package qa.isc.ISCDispatcher.models;

/**
 * Job status. MainActivity only keeps a list of these and reads none of their members.
 */
public class StatusModel {
}
