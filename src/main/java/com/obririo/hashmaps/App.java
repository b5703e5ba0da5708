/*
 * Sets up crash reporting, the Facebook SDK, telemetry and a global uncaught-exception handler
 * when the process starts. It then holds process-wide static state that other code reads: the
 * application instance, the activity last registered by BaseActivity, the chosen footer vertical
 * and the current screen. getContext only works after onCreate has assigned sApplication. The
 * vertical and screen getters return fixed defaults while nothing has been set.
 */
package com.obririo.hashmaps;

import android.app.Application;
import android.content.Context;

import com.obririo.hashmaps.activity.BaseActivity;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.helper.ExceptionHandler;
import com.obririo.hashmaps.helper.SessionManager;
import com.obririo.hashmaps.instrumentation.Screen;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.jenzz.appstate.AppStateMonitor;
import com.microsoft.applicationinsights.library.ApplicationInsights;
import com.microsoft.applications.telemetry.InstrumentedApplication;

import io.fabric.sdk.android.Fabric;

public class App extends InstrumentedApplication {
    
    /**
     * Overwritten by BaseActivity on create, resume, new intent and activity result, so it holds
     * whichever activity did one of those last, which need not be the visible one.
     */
    public static BaseActivity currentActivityContext;
    private static Application sApplication;
    private static Footer.FooterButton sVertical;
    private static Screen sScreen;

    public static Application getApplication()
    {
        return sApplication;
    }
    
    public static Context getContext() 
    {
        return App.getApplication().getApplicationContext();
    }
    
    public static void setCurrentActivityContext(BaseActivity context) {
    	App.currentActivityContext = context;
	}

    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
            .build();
        Fabric.with(this, crashlyticsKit);
        
        FacebookSdk.setApplicationId(BuildConfig.FACEBOOK_APP_ID);
        
        ApplicationInsights.setup(getApplicationContext(), this, BuildConfig.APPINSIGHT_APP_ID);
        ApplicationInsights.start();
        ApplicationInsights.setDeveloperMode(true);

        // Replaces any default handler that was set before this line in this method.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());   
		        
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Assigned only here, so getApplication returns null and getContext cannot run until this
        // point.
        sApplication = this;

        // Global event listener
        AppStateMonitor appStateMonitor = AppStateMonitor.create(this);
        // The SessionManager singleton gets foreground and background transitions for the whole
        // process once start() runs.
        appStateMonitor.addListener(SessionManager.getInstance());
        appStateMonitor.start();
    }
    
    public static void setCurrentVerticalType(Footer.FooterButton button) {
    	App.sVertical = button;
    }
    
    public static String getCurrentVerticalType() {
    	// Example: with no vertical set this gives "ROAM_START"; after setCurrentVerticalType with
    	// a button named X it gives "ROAM_X".
    	return "ROAM_"+ App.getCurrentVerticalName();
    }
    
    public static String getCurrentVerticalName() {
    	return (sVertical == null)
    		? "START"	
    		: sVertical.name();
    }
    
    public static void setCurrentScreen(Screen screen) {
    	App.sScreen = screen;
    }
    
    public static String getCurrentScreen() {
    	return (sScreen == null)
    		? "UNKNOWN"	
    		: sScreen.name();
    }
}
