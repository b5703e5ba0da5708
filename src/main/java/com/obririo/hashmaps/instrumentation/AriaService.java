/*
 * Implements the instrumentation contract with the telemetry library's ILogger, obtained once from
 * LogManager. Construction sets the user id and the account type as logger context. Every event,
 * screen, sign-in and crash call first refreshes the "feature" context from the current vertical
 * name, so each record carries the section that was active at that moment. Event and property
 * names are the enum constants' name() strings.
 */
package com.obririo.hashmaps.instrumentation;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.model.UserInfo;
import com.microsoft.applications.telemetry.ActionType;
import com.microsoft.applications.telemetry.EventProperties;
import com.microsoft.applications.telemetry.ILogger;
import com.microsoft.applications.telemetry.LogManager;
import com.microsoft.applications.telemetry.SessionState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AriaService implements IInstrumentationService {

    private ILogger mLogger;
    private Map<String, String> mSuperValues = new HashMap<String, String>();

    public AriaService() {
        mLogger = LogManager.getLogger();

        AddUserProperty(User.getUserAccountType());
    }

    public void LogEvent(Event event) {
        LogEvent(event, new HashMap<EventProperty, String>());
    }

    /**
     * Each map entry becomes a property keyed by its enum name. A property that fails to set is
     * logged and skipped while the rest are still added. page_action goes through the page-action
     * call as a click, and every other event goes through the generic event call.
     */
    public void LogEvent(Event event, Map<EventProperty, String> properties) {

        EventProperties eventProperties = new EventProperties(event.name());

        AddSuperProperty();

        if (properties != null) {

            Iterator<Map.Entry<EventProperty, String>> iterator = properties.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<EventProperty, String> pair = iterator.next();

                try {
                    eventProperties.setProperty(pair.getKey().name(), pair.getValue());
                } catch (Exception ex) {
                    Instrumentation.LogException(ex);
                }
            }
        }

        if (event == Event.page_action) {
            mLogger.logPageAction(event.name(), ActionType.CLICK, eventProperties);
        } else {
            mLogger.logEvent(eventProperties);
        }
    }

    /**
     * Stores the value as logger context under the enum's name.
     */
    public void AddSuperProperty(SuperProperty superProperty, String value) {
        mLogger.setContext(superProperty.name(), value);
    }

    /**
     * The feature, user id and account type are always refreshed. Only facebook and google also
     * emit a sign-in event, and other account types update context only.
     */
    @Override
    public void LogSignInEvent(UserInfo.AccountType userType) {

        try {
            AddSuperProperty();
            AddUserProperty(userType);

            switch (userType) {
                case facebook:
                    LogEvent(Event.facebook_signed_in);
                    break;
                case google:
                    LogEvent(Event.google_signed_in);
                    break;
            }

        } catch (Exception ex) {
            Instrumentation.LogException(ex);
        }
    }

    public void LogSessionStarted() {
        mLogger.logSession(SessionState.STARTED, null);
    }

    public void LogSessionEnded() {
        mLogger.logSession(SessionState.ENDED, null);
    }

    /**
     * The user id goes both into the semantic context and into the plain context as
     * account_userid.
     */
    private void AddUserProperty(UserInfo.AccountType userType) {

        mLogger.getSemanticContext().setUserId(User.getUserID());
        AddSuperProperty(SuperProperty.account_userid, User.getUserID());
        AddSuperProperty(SuperProperty.account_type, userType.name());
    }

    private void AddSuperProperty() {
        AddSuperProperty(SuperProperty.feature, App.getCurrentVerticalName().toLowerCase());

    }

    public void LogUncaughtException(String stackTrace) {

        try {
            AddSuperProperty();

            EventProperties values = new EventProperties("");
            // The crash is logged as a failure named "crash", with the stack trace as its detail
            // and an empty-named property set.
            mLogger.logFailure(Event.crash.name(), stackTrace, values);

        } catch (Exception ex) {
            // if the error gets triggered from logging exceptions
            // consume it as we already have the stacktrace value
        }
    }

    public void LogScreen(Screen screen) {
        AddSuperProperty();

        // The screen name serves as both the page-view id and its name.
        mLogger.logPageView(screen.name(), screen.name(), new EventProperties(Event.page_view.name()));
    }
}
