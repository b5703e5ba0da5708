/*
 * Tests setting the home city from the profile and resetting it from the settings. Each test
 * checks local storage, the user record on the ReplacementServer and the profile's home-location
 * text. The app is closed after each test.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;

import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.model.BingPlaceAutosuggestionItem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;


import replacement.ReplacementServer;

public class HomeLocationTest extends AppTestCase {

    @After
    public void close() {
        ProfileTest.closeApp();
    }

    /** Types into the home-location box, picks the only city suggested and confirms it. */
    static void pickHome(MainActivity main, String typed, final String city) {
        // The wait requires exactly one suggestion whose display name equals the expected city
        // before anything is clicked.
        final AutoCompleteTextView input = (AutoCompleteTextView) main.findViewById(R.id.SearchByPlaceInput);
        input.setText(typed);
        waitFor("the city suggestions", () -> input.getAdapter().getCount() == 1
                && city.equals(((BingPlaceAutosuggestionItem) input.getAdapter().getItem(0)).getDisplayName()));
        // The click opens the suggestion list, and idling the main looper lets the popup appear
        // before its first row is clicked. The confirmation dialog that follows is then accepted
        // with its positive button.
        input.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void denyLocation(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        // Hands MainActivity a denied fine-location answer for request code 105, as if the user
        // had refused the permission prompt.
        main.onRequestPermissionsResult(105, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void homeTextOpensTheCitySearchAndConfirmingStoresTheHome() {
        MainActivity main = ProfileTest.openProfile();
        main.findViewById(R.id.fragment_profile_home_location_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The search box opens filled with the current home.
        assertEquals("Seattle, Washington", ProfileTest.text(main, R.id.SearchByPlaceInput));
        // Each lookup's answer replaces the suggestions: the box's own lookup answers before the user types.
        waitForRequests();

        // The box is cleared first, so the typed text starts a fresh lookup.
        main.findViewById(R.id.SearchByPlaceClear).performClick();
        pickHome(main, "Port", "Portland, Oregon");
        // Portland lies near latitude 45.5, so a stored latitude under 46 shows that the new home
        // has been saved locally.
        waitFor("the home to be stored", () -> LocalStorage.getUserHomeLocation().getLatitudeInDegrees() < 46);
        assertEquals("Portland, Oregon", ReplacementServer.user("u1").homeCity);
        waitFor("the profile again", () -> "Portland, Oregon".equals(ProfileTest.text(main, R.id.fragment_profile_home_location_text)));
    }

    @Test
    public void resetHomeLocationInSettingsClearsIt() {
        final MainActivity main = SettingsTest.openSettings();
        main.findViewById(R.id.fragment_settings_main_reset_home_button).performClick();
        // Reset only takes effect once the confirmation dialog is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the home to be cleared", () -> LocalStorage.getUserHomeLocation() == null);
        assertNull(ReplacementServer.user("u1").homeCity);
        // Clearing the home must reach the server as an UpdateUserInfo post carrying the device
        // type and app version.
        assertTrue(ReplacementServer.requests().contains("POST /api/v2/UpdateUserInfo?deviceType=Android&version=1.1.9"));
        waitFor("the profile again", () -> "Set your home location".equals(ProfileTest.text(main, R.id.fragment_profile_home_location_text)));
    }
}
