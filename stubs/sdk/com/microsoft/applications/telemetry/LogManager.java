// Stand-in for Aria telemetry's LogManager (com.microsoft.applications.telemetry): hands out the
// default logger, which writes every event to Android's log.
package com.microsoft.applications.telemetry;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the real telemetry SDK, which queues events and uploads them to its service, this stub's
 * logger sends nothing anywhere and only prints each event to Logcat.
 */
public class LogManager {
    static final String TAG = "Aria";

    private static ILogger sLogger;

    public static synchronized ILogger getLogger() {
        if (sLogger == null) {
            sLogger = new Logger();
        }
        return sLogger;
    }

    /**
     * Context values set on the logger ride along with every later event.
     */
    private static class Logger implements ILogger, ISemanticContext {
        private final Map<String, String> mContext = new HashMap<String, String>();
        private String mUserId;

        @Override
        public void logEvent(EventProperties properties) {
            write("event", properties, "");
        }

        @Override
        public void logPageAction(String pageActionName, ActionType actionType, EventProperties properties) {
            write("page_action", properties, pageActionName + " " + actionType);
        }

        @Override
        public void logPageView(String id, String pageName, EventProperties properties) {
            write("page_view", properties, id + " " + pageName);
        }

        @Override
        public void logFailure(String signature, String detail, EventProperties properties) {
            write("failure", properties, signature + " " + detail);
        }

        @Override
        public void logSession(SessionState state, EventProperties properties) {
            write("session", properties, state.name());
        }

        @Override
        public synchronized void setContext(String name, String value) {
            mContext.put(name, value);
        }

        @Override
        public ISemanticContext getSemanticContext() {
            return this;
        }

        @Override
        public synchronized void setUserId(String userId) {
            mUserId = userId;
        }

        private synchronized void write(String kind, EventProperties properties, String detail) {
            if (properties == null) {
                properties = new EventProperties("");
            }
            // The context map and user id are read when the line is written, so each event shows
            // the values set before it.
            Log.i(TAG, kind + " " + properties.getName() + " " + detail + " " + properties.getProperties()
                    + " context=" + mContext + " user=" + mUserId);
        }
    }
}
