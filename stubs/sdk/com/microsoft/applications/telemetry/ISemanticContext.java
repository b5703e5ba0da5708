// Stand-in for Aria telemetry's ISemanticContext (com.microsoft.applications.telemetry).
package com.microsoft.applications.telemetry;

public interface ISemanticContext {
    void setUserId(String userId);
}
