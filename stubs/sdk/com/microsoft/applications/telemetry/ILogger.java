// Stand-in for Aria telemetry's ILogger (com.microsoft.applications.telemetry).
package com.microsoft.applications.telemetry;

public interface ILogger {
    void logEvent(EventProperties properties);

    void logPageAction(String pageActionName, ActionType actionType, EventProperties properties);

    void logPageView(String id, String pageName, EventProperties properties);

    void logFailure(String signature, String detail, EventProperties properties);

    /**
     * @param properties may be null
     */
    void logSession(SessionState state, EventProperties properties);

    void setContext(String name, String value);

    ISemanticContext getSemanticContext();
}
