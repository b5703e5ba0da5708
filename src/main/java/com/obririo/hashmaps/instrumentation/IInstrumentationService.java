/*
 * Contract for a telemetry backend: events with optional properties, persistent context
 * properties, sign-in, session start and end, uncaught crashes and screen views. AriaService
 * implements it.
 */
package com.obririo.hashmaps.instrumentation;

import com.obririo.hashmaps.model.UserInfo;

import java.util.Map;

public interface IInstrumentationService
{
    void LogEvent(Event name);
    void LogEvent(Event name, Map<EventProperty, String> properties);

    void AddSuperProperty(SuperProperty superProperty, String value);
    void LogSignInEvent(UserInfo.AccountType userType);

    void LogSessionStarted();
    void LogSessionEnded();

    void LogUncaughtException(String stackTrace);

    void LogScreen(Screen screen);
}
