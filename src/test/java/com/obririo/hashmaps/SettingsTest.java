/*
 * Drives the Settings screen of MainActivity under Robolectric and checks what its rows do, using
 * ReplacementServer's user "u1" as the record of what reached the server. openContactPreferences
 * builds on openSettings, which goes through the Profile screen, so each test starts from the same
 * path, and every test ends with ProfileTest.closeApp. A click that changes fragments is followed
 * by idling the main looper so the transaction has run before views are looked up. Server effects
 * are awaited with waitFor, because the requests finish after the click.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import com.obririo.hashmaps.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.ReplacementServer;

public class SettingsTest extends AppTestCase {

    @After
    public void close() {
        // Runs after every test, so each test starts from a freshly opened app whatever the
        // previous one left on screen.
        ProfileTest.closeApp();
    }

    static MainActivity openSettings() {
        MainActivity main = ProfileTest.openProfile();
        main.findViewById(R.id.fragment_profile_settings).performClick();
        // Idling the main looper lets the pending fragment transaction run; without it the
        // settings views could not be found yet.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void settingsOpenTermsPrivacyAndAbout() {
        MainActivity main = openSettings();
        assertEquals("Settings", ProfileTest.text(main, R.id.header_text));

        main.findViewById(R.id.fragment_settings_main_terms_of_use).performClick();
        // getNextStartedActivity hands out started intents one at a time, in order, so this call
        // takes the terms link and the next call below gets the privacy link.
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://legal.example/terms-of-use", terms.getDataString());
        main.findViewById(R.id.fragment_settings_main_privacy_policy).performClick();
        assertEquals("https://legal.example/privacy-statement", shadowOf(main).getNextStartedActivity().getDataString());

        // Unlike the two legal links, this row opens a screen inside the app, so the test idles
        // the looper and reads the header instead of an intent.
        main.findViewById(R.id.fragment_settings_main_third_party).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("About", ProfileTest.text(main, R.id.header_text));
    }

    static MainActivity openContactPreferences() {
        MainActivity main = openSettings();
        main.findViewById(R.id.fragment_settings_main_contact_preferences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void contactPreferenceSwitchesSendBothSettings() {
        MainActivity main = openContactPreferences();
        final SwitchCompat notifications = (SwitchCompat) main.findViewById(R.id.fragment_settings_notifications_switch);
        final SwitchCompat email = (SwitchCompat) main.findViewById(R.id.fragment_settings_email_switch);
        // The starting state of "u1": notifications on, e-mails off.
        assertTrue(notifications.isChecked());
        assertFalse(email.isChecked());

        // The row is clicked, not the switch itself, so the row has to pass the tap on to its
        // switch.
        main.findViewById(R.id.fragment_settings_notifications).performClick();
        waitFor("notifications off", () -> !ReplacementServer.user("u1").contactSettingNotification);
        main.findViewById(R.id.fragment_settings_email).performClick();
        waitFor("e-mails on", () -> ReplacementServer.user("u1").contactSettingEmail);
        assertFalse(notifications.isChecked());
        assertTrue(email.isChecked());
        // Checked again after the e-mail change: had the second request sent only the e-mail
        // setting, or an old notification value, the server would show notifications on again.
        assertFalse(ReplacementServer.user("u1").contactSettingNotification);
    }

    /** With the device's notifications off, turning them on warns even once the user has left. */
    @Test
    public void notificationsTurnedOnWarnOfTheDevicesSettingAfterLeavingTheScreen() {
        MainActivity main = openContactPreferences();
        main.findViewById(R.id.fragment_settings_notifications).performClick();
        waitFor("notifications off", () -> !ReplacementServer.user("u1").contactSettingNotification);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Device notifications are blocked only after the app's setting is off, so the next tap is
        // a change from off to on while the device blocks them.
        shadowOf(manager).setNotificationsEnabled(false);

        main.findViewById(R.id.fragment_settings_notifications).performClick();
        // Leaving the screen right after the tap; the warning dialog must still appear once the
        // request has finished.
        main.onBackPressed();
        waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Notifications are off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ReplacementServer.user("u1").contactSettingNotification);
        assertEquals("Settings", ProfileTest.text(main, R.id.header_text));
    }

    @Test
    public void aFailedContactPreferenceRequestPutsTheSwitchBack() {
        MainActivity main = openContactPreferences();
        SwitchCompat notifications = (SwitchCompat) main.findViewById(R.id.fragment_settings_notifications_switch);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request fails, and the switch has to go back to where it was.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.fragment_settings_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both the switch and the app's own stored flag stay on, and the server never saw a
        // change.
        assertTrue(notifications.isChecked());
        assertTrue(User.isReceivingNotifications());
        assertEquals("Something went wrong. Please try again.", FeedbackTest.toast());
        assertTrue(ReplacementServer.user("u1").contactSettingNotification);
    }
}
