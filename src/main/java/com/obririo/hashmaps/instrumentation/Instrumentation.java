/*
 * Sends app telemetry through static methods. Events, screens, sessions and super properties go to
 * one shared IInstrumentationService, and exception objects go to Crashlytics. Any method that
 * calls the service first creates it on demand if the static field is still null. Most helpers
 * build a HashMap from EventProperty to String and pass it to LogEventWithStringEventProperties,
 * which makes that method the common exit for property-carrying events. LogScreen also records the
 * current screen on App, and FacebookLogAppActive activates Facebook app events only in release
 * builds.
 */
package com.obririo.hashmaps.instrumentation;

import android.util.Log;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.UserInfo;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class Instrumentation {
    /**
     * Null until the first method that needs the service calls initService. After that, every
     * later call reuses the same instance.
     */
    private static IInstrumentationService instrumentationService = null;

    /**
     * Callers run this only after seeing a null field, so in the shown code it creates the
     * AriaService once.
     */
    private static void initService(){
        instrumentationService = new AriaService();
    }

    /**
     * Passes the property key and its value straight to the service, creating the service first if
     * needed.
     */
    public static void AddSuperProperty(SuperProperty superProperty, String value){
        if(instrumentationService == null){
            initService();
        }
        instrumentationService.AddSuperProperty(superProperty, value);
    }

    /**
     * Crashlytics gets the full exception first. The service then receives its stack trace as
     * text.
     */
    public static void LogUncaughtException(Throwable ex){
        // Runs before the service check, so the Crashlytics report is made even if creating the
        // service fails.
        LogException(ex);
        if(instrumentationService == null){
            initService();
        }

        // The service gets only the stack trace text built by Android's Log helper, not the
        // Throwable.
        instrumentationService.LogUncaughtException(Log.getStackTraceString(ex));
    }

    /**
     * Sends the Throwable to Crashlytics only; nothing in this method goes to the instrumentation
     * service.
     */
    public static void LogException(Throwable ex){
        StringWriter sw= new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        Crashlytics.logException(ex);
    }

    public static void LogEvent(Event event){
        if(instrumentationService == null){
            initService();
        }
        instrumentationService.LogEvent(event);
    }

    /**
     * Stores the value under its enum constant name, so a value such as
     * EventPropertyValue.place_back_tap is sent as the string "place_back_tap".
     */
    public static void LogEvent(Event event, EventProperty eventProperty, EventPropertyValue eventPropertyValue){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(eventProperty, eventPropertyValue.name());
        LogEventWithStringEventProperties(event, eventProperties);
    }

    /**
     * Every helper below that builds a property map ends here, so the lazy service creation for
     * those paths happens in this one place.
     */
    public static void LogEventWithStringEventProperties(Event event, HashMap<EventProperty, String> eventProperties){
        if(instrumentationService == null){
            initService();
        }
        instrumentationService.LogEvent(event, eventProperties);
    }

    public static void LogSignedInEvent(UserInfo.AccountType type){
        if(instrumentationService == null){
            initService();
        }
        instrumentationService.LogSignInEvent(type);
    }

    /**
     * The screen is logged first and then stored as App's current screen.
     */
    public static void LogScreen(Screen screen){
        if(instrumentationService == null){
            initService();
        }
        instrumentationService.LogScreen(screen);
        App.setCurrentScreen(screen);
    }

    /**
     * Becomes a page_action event whose target_name property is the enum name of targetName.
     */
    public static void LogTapAction(EventPropertyValue targetName){
        LogEvent(Event.page_action, EventProperty.target_name, targetName);
    }

    /**
     * Becomes an error event whose error_name property is the enum name of targetName.
     */
    public static void LogError(EventPropertyValue targetName){
        LogEvent(Event.error, EventProperty.error_name, targetName);
    }

    /**
     * Logs a page_action with target_name place_back_tap and the given place name under the query
     * key.
     */
    public static void LogPlaceTapBack(String placenName){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.target_name, EventPropertyValue.place_back_tap.name());
        eventProperties.put(EventProperty.query, placenName);
        LogEventWithStringEventProperties(Event.page_action, eventProperties);
    }

    /**
     * The searched place name goes under query in a place_search_none event.
     */
    public static void LogPlaceSearchNoResult(String placeName){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.query, placeName);
        LogEventWithStringEventProperties(Event.place_search_none, eventProperties);
    }

    public static void LogImageLoadFailed(String url){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.error_name, EventPropertyValue.image_load_failed.name());
        eventProperties.put(EventProperty.url, url);
        LogEventWithStringEventProperties(Event.error, eventProperties);
    }

    /**
     * Status 0 means "no status", so the overload leaves status_code out of the event.
     */
    public static void LogRequestFailed(String apiName){
        LogRequestFailed(apiName, 0);
    }

    public static void LogRequestFailed(String apiName, int statusCode){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.error_name, EventPropertyValue.request_failed.name());
        // For HashMaps API URLs, the path after the prefix and the query string become separate
        // properties. For example, if apiName is the prefix followed by "places?lat=1", api_name
        // becomes "places" and api_params becomes "lat=1".
        if(StaticHelpers.isHashmapsAPI(apiName)){
            try {
                // If apiName has no '?', indexOf returns -1, substring throws, and the catch below
                // handles it.
                eventProperties.put(EventProperty.api_name, apiName.substring(com.obririo.hashmaps.network.NetworkConstants.HASH_MAPS_API_PREFIX.length(), apiName.indexOf('?')));
                eventProperties.put(EventProperty.api_params, apiName.substring(apiName.indexOf('?') + 1, apiName.length()));
            } catch (Exception ex) {
                // The failure is reported, and the event is still sent with whatever properties
                // were already added.
                LogException(ex);
            }
        }
        else{
            // Any other URL is logged whole as api_name, with no api_params.
            eventProperties.put(EventProperty.api_name, apiName);
        }
        // Only a nonzero code is added, as a decimal string.
        if(statusCode != 0){
            eventProperties.put(EventProperty.status_code, Integer.toString(statusCode));
        }
        LogEventWithStringEventProperties(Event.error, eventProperties);
    }

    /**
     * Splits the URL the same way as LogRequestFailed, but uses error_name request_time_out and
     * never adds a status_code.
     */
    public static void LogRequestTimeOut(String apiName){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.error_name, EventPropertyValue.request_time_out.name());
        if(StaticHelpers.isHashmapsAPI(apiName)){
            try {
                eventProperties.put(EventProperty.api_name, apiName.substring(com.obririo.hashmaps.network.NetworkConstants.HASH_MAPS_API_PREFIX.length(), apiName.indexOf('?')));
                eventProperties.put(EventProperty.api_params, apiName.substring(apiName.indexOf('?') + 1, apiName.length()));
            } catch (Exception ex) {
                LogException(ex);
            }
        }
        else{
            eventProperties.put(EventProperty.api_name, apiName);
        }
        LogEventWithStringEventProperties(Event.error, eventProperties);
    }

    public static void LogSessionStarted(){
        if(instrumentationService == null){
            initService();
        }
        instrumentationService.LogSessionStarted();
    }

    public static void LogSessionEnded(){
        if(instrumentationService == null){
            initService();
        }
        instrumentationService.LogSessionEnded();
    }

    /**
     * Outside release builds this does nothing; otherwise it activates Facebook app events with
     * App.currentActivityContext.
     */
    public static void FacebookLogAppActive(){
        if(StaticHelpers.isReleaseBuild()){
            AppEventsLogger.activateApp(App.currentActivityContext);
        }
    }

    //region LogEvent
    public static void LogDistanceSelect(String distanceName){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.target_name, EventPropertyValue.distance_select.name());
        eventProperties.put(EventProperty.distance, distanceName);
        LogEventWithStringEventProperties(Event.page_action, eventProperties);
    }

    public static void LogFooterTap(String footerTabName){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.target_name, EventPropertyValue.footer_tap.name());
        eventProperties.put(EventProperty.footer_tab_name, footerTabName);
        LogEventWithStringEventProperties(Event.page_action, eventProperties);
    }

    public static void LogSavedGroupSelect(String savedGroupName){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.target_name, EventPropertyValue.group_select.name());
        eventProperties.put(EventProperty.saved_group_name, savedGroupName);
        LogEventWithStringEventProperties(Event.page_action, eventProperties);
    }

    public static void LogPlaceBrowse(String placeName){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.target_name, EventPropertyValue.place_browse.name());
        eventProperties.put(EventProperty.place_name, placeName);
        LogEventWithStringEventProperties(Event.page_action, eventProperties);
    }

    public static void LogTopicBrowse(String topicName){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.target_name, EventPropertyValue.topic_browse.name());
        eventProperties.put(EventProperty.topic_name, topicName);
        LogEventWithStringEventProperties(Event.page_action, eventProperties);
    }

    /**
     * The count is sent as its decimal string, so 3 becomes "3".
     */
    public static void LogTopicSave(int topicsCount){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.target_name, EventPropertyValue.topic_save.name());
        eventProperties.put(EventProperty.topic_count, Integer.toString(topicsCount));
        LogEventWithStringEventProperties(Event.page_action, eventProperties);
    }

    public static void LogTopicSelect(String topicName){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.target_name, EventPropertyValue.topic_select.name());
        eventProperties.put(EventProperty.topic_name, topicName);
        LogEventWithStringEventProperties(Event.page_action, eventProperties);
    }

    public static void LogTopicUnselect(String topicName){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.target_name, EventPropertyValue.topic_unselect.name());
        eventProperties.put(EventProperty.topic_name, topicName);
        LogEventWithStringEventProperties(Event.page_action, eventProperties);
    }

    public static void LogPermissionDeniedError(String permissionType){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.error_name, EventPropertyValue.permission_denied.name());
        // A null permission type is left out rather than stored as a null value.
        if(permissionType != null){
            eventProperties.put(EventProperty.permission_type, permissionType);
        }
        LogEventWithStringEventProperties(Event.error, eventProperties);
    }

    public static void LogStorySave(HashTag tag){
        HashMap<EventProperty, String> eventProperties = new HashMap<>();
        eventProperties.put(EventProperty.target_name, EventPropertyValue.story_save.name());
        // A personalizationType of 0 is treated as unset and omitted.
        if(tag.personalizationType != 0){
            eventProperties.put(EventProperty.personalization_type, Integer.toString(tag.personalizationType));
        }
        // -1 marks no recommendation index. Any other value, for example 2, is sent as "2".
        if(tag.recommendationIndex != -1){
            eventProperties.put(EventProperty.recommendation_index, Integer.toString(tag.recommendationIndex));
        }
        LogEventWithStringEventProperties(Event.page_action, eventProperties);
    }
    //endregion
}
