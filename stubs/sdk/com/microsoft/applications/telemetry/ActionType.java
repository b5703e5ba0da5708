// Stand-in for Aria telemetry's ActionType (com.microsoft.applications.telemetry).
package com.microsoft.applications.telemetry;

public enum ActionType {
    CLICK
}
