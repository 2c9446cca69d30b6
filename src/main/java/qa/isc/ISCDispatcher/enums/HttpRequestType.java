/*
 * Selects whether HttpAsyncTaskHelper sends a GET or a POST request.
 */
package qa.isc.ISCDispatcher.enums;

public enum HttpRequestType {
    HttpGet,
    HttpPost
}
