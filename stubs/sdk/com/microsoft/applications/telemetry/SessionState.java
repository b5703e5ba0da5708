// Stand-in for Aria telemetry's SessionState (com.microsoft.applications.telemetry).
package com.microsoft.applications.telemetry;

public enum SessionState {
    STARTED,
    ENDED
}
