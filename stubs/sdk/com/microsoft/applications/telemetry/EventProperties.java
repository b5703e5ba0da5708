// Stand-in for Aria telemetry's EventProperties (com.microsoft.applications.telemetry).
package com.microsoft.applications.telemetry;

import java.util.HashMap;
import java.util.Map;

/**
 * A named event with its string properties.
 */
public class EventProperties {
    private final String mName;
    private final Map<String, String> mProperties = new HashMap<String, String>();

    public EventProperties(String name) {
        mName = name;
    }

    public void setProperty(String name, String value) {
        mProperties.put(name, value);
    }

    String getName() {
        return mName;
    }

    Map<String, String> getProperties() {
        return mProperties;
    }
}
