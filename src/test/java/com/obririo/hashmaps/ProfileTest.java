/*
 * Tests the profile screen, the saved groups, and the saved and visited stories, and holds helpers
 * that PushMessagesTest reuses. launchSignedIn stores a seed user's id, secret key and Google or
 * Facebook details, then calls launch, which builds MainActivity from the launcher and keeps its
 * controller in the static sMain. closeApp signs out, clears the registration id and destroys that
 * activity; the @After method calls it so each test ends with no activity left. post changes a
 * user's server data over HTTP before the app opens, while cardTitles and text read what the
 * screen shows.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.control.CardPagerAdapter;
import com.obririo.hashmaps.control.ErrorCard;
import com.obririo.hashmaps.helper.LocalStorage;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import replacement.ReplacementServer;

public class ProfileTest extends AppTestCase {

    /**
     * Controller of the MainActivity that launch() built last. launch() replaces it without
     * destroying the previous one, and it is set back to null by closeApp() or by a test that
     * destroys the activity itself.
     */
    static ActivityController<MainActivity> sMain;


    /**
     * A returning user of this device who signed in with the account of the seed user uid and
     * chose interests opens the app.
     */
    static MainActivity launchSignedIn(String uid) {
        // The seed user's record on ReplacementServer supplies the secret key and the external
        // account details stored below.
        ReplacementServer.User user = ReplacementServer.user(uid);
        newProcess();
        // These values are written after newProcess() and before launch(), so they are in place
        // when the activity is created.
        LocalStorage.storeUserIdAndToken(uid, user.secretKey);
        // An accountType of 2 stores the Google details; any other value stores the Facebook ones,
        // as for u1.
        if (user.accountType == 2) {
            LocalStorage.storeGoogleUserIdAndName(user.externalId, user.name);
        } else {
            LocalStorage.storeFacebookUserIdAndName(user.externalId, user.name);
        }
        return launch();
    }

    /** The app starts from the launcher on a device registered before, with interests chosen. */
    static MainActivity launch() {
        LocalStorage.storeRegistrationId(FirebaseInstanceId.getInstance().getToken());
        LocalStorage.setInterestsSelected(true);
        // setup() carries the activity to resumed. The controller stays in sMain so that
        // closeApp() and other tests can pause, stop, destroy, rotate or reuse it.
        sMain = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return sMain.get();
    }

    /** Signs the user out as the app does and closes the app. */
    static void closeApp() {
        User.signOut();
        LocalStorage.storeRegistrationId(null);
        // The null check skips teardown when a test has already destroyed the activity and cleared
        // sMain.
        if (sMain != null) {
            sMain.pause().stop().destroy();
            sMain = null;
        }
    }

    /** A user acts on the server, as that user's app would. */
    static void post(String uid, String endpoint, String body) throws IOException {
        // The URL targets the local ReplacementServer. The Basic credentials are the client key,
        // the user id and that user's secret key, joined by colons and Base64-encoded.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + ReplacementServer.PORT + "/api/v2/" + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (BuildConfig.CLIENT_AUTH_KEY + ":" + uid + ":" + ReplacementServer.user(uid).secretKey).getBytes(StandardCharsets.UTF_8)));
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // getResponseCode() completes the exchange, and any status other than 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }

    /** u1 (Maya Chen, Facebook) opens the profile from the footer; waits for its counts. */
    static MainActivity openProfile() {
        final MainActivity main = launchSignedIn("u1");
        main.findViewById(R.id.userProfileButton).performClick();
        // The saved count starts with a digit only once the counts have loaded, as in "3 stories".
        // A text such as "Sign in to save stories" does not match.
        waitFor("the profile's counts", () -> text(main, R.id.fragment_profile_saved_tags_count).matches("\\d.*"));
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The titles of the story cards the current pager shows. */
    static List<String> cardTitles(Activity activity) {
        // Positions whose getTag is null add no title. The list therefore holds only pages that
        // carry a story, and its size counts stories rather than pages.
        CardPagerAdapter adapter = (CardPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getTag(i) != null) {
                titles.add(adapter.getTag(i).title);
            }
        }
        return titles;
    }

    @After
    public void close() {
        closeApp();
    }

    @Test
    public void meShowsTheSignedInProfileWithItsCounts() {
        MainActivity main = openProfile();
        assertEquals("3 stories", text(main, R.id.fragment_profile_saved_tags_count));
        assertEquals("1 place", text(main, R.id.fragment_profile_visited_tags_count));
        assertEquals("5 topics", text(main, R.id.fragment_profile_interests_count));
        assertEquals("Seattle, Washington", text(main, R.id.fragment_profile_home_location_text));
        assertEquals("Maya Chen", text(main, R.id.userProfileName));
        // u1 signs in with Facebook, so the photo is requested with accountType=1 and the external
        // id fb-10001.
        assertTrue(ReplacementServer.requests().toString().contains("GET /api/v2/GetUserPhoto?userId=fb-10001&size=150&accountType=1"));
        assertEquals(View.GONE, main.findViewById(R.id.signInButton).getVisibility());
    }

    @Test
    public void signedOutMeAsksToSignIn() {
        newProcess();
        // Only a user id is stored, with no token, so the app starts signed out. The profile then
        // offers sign-in, which starts SigninActivity for a result with request code 21.
        LocalStorage.storeUserId("u5");
        MainActivity main = launch();
        main.findViewById(R.id.userProfileButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.signInMessage).getVisibility());
        assertEquals("Sign in to save stories", text(main, R.id.fragment_profile_saved_tags_count));
        assertEquals(View.GONE, main.findViewById(R.id.fragment_profile_home_location_text).getVisibility());

        main.findViewById(R.id.signInButton).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SigninActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(21, signIn.requestCode);
    }

    /** Opens the saved groups from the profile, the location permission being refused. */
    static RecyclerView openSavedGroups(MainActivity main) {
        main.findViewById(R.id.savedTags).performClick();
        // The location permission is refused right after the tap. The top grid then holds two
        // items: the count of all saves first and the nearby group second.
        HomeLocationTest.denyLocation(main);
        final RecyclerView top = (RecyclerView) main.findViewById(R.id.fragment_saved_grid_top);
        waitFor("the saved groups", () -> top.getChildCount() == 2);
        return top;
    }

    /** On a phone's screen the last of the groups lies below the first screen, and opens too. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void savedTileOpensTheGroupsAndAGroupItsStories() {
        final MainActivity main = openProfile();
        RecyclerView top = openSavedGroups(main);
        assertEquals("3 saved", ((TextView) top.getChildAt(0).findViewById(R.id.save_grid_item_number_text)).getText().toString());
        assertEquals("Turn on location to see nearby saves", ((TextView) top.getChildAt(1).findViewById(R.id.save_grid_item_number_text)).getText().toString());
        RecyclerView more = (RecyclerView) main.findViewById(R.id.fragment_saved_grid);
        // The lower grid holds seven groups. Position 6, the last, is the one that this screen
        // size puts below the first screen.
        assertEquals(7, more.getAdapter().getItemCount());

        more.getLayoutManager().findViewByPosition(6).performClick();
        waitFor("the saved stories", () -> cardTitles(main).size() == 1);
        assertEquals("[Built for a world's fair]", cardTitles(main).toString());
        assertEquals("Seattle (1)", text(main, R.id.header_text));
    }

    /**
     * The profile hears the event bus again when shown again; a group's stories leave the bus when
     * left, and the profile, the saved groups and the closed Discover when the app closes.
     */
    @Test
    public void screensLeaveTheEventBusWhenTheAppCloses() {
        // The profile and Discover fragments are fetched while their screens exist, because the
        // final checks still need them after the activity is gone.
        final MainActivity main = openProfile();
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment profile = fragments.findFragmentByTag("ProfileFragment");
        main.findViewById(R.id.discoverButton).performClick();
        waitForRequests();
        Fragment discover = fragments.findFragmentByTag("DiscoverFragment");
        // Returning to the profile must register it again, while Discover, now left behind, also
        // stays registered.
        main.findViewById(R.id.userProfileButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EventBus.getDefault().isRegistered(profile));
        assertTrue(EventBus.getDefault().isRegistered(discover));

        openSavedGroups(main).getChildAt(0).performClick();
        waitFor("the saved stories", () -> cardTitles(main).size() == 3);
        Fragment stories = fragments.findFragmentByTag("UserSavedFragment");
        // Going back from a group's stories must unregister that fragment at once, before the app
        // closes.
        main.onBackPressed();
        assertFalse(EventBus.getDefault().isRegistered(stories));
        List<Fragment> screens = Arrays.asList(profile, fragments.findFragmentByTag("SavedGroupsFragment"), discover);
        // The activity is destroyed here rather than in closeApp(), and sMain is cleared so the
        // @After teardown skips it. Every collected screen must then be off the bus.
        sMain.pause().stop().destroy();
        sMain = null;
        for (Fragment screen : screens) {
            assertFalse(screen.getClass().getSimpleName(), EventBus.getDefault().isRegistered(screen));
        }
    }

    @Test
    public void nearbySavesFallBackToTheHomeLocationWhenLocationIsRefused() {
        final MainActivity main = openProfile();
        openSavedGroups(main).getChildAt(1).performClick();
        // Location is refused a second time, now for the nearby stories. After half a second of
        // idling, the error card's second button falls back to the home location.
        HomeLocationTest.denyLocation(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.findViewById(R.id.viewpager).findViewWithTag(ErrorCard.class.getSimpleName())
                .findViewById(R.id.error_card_button_2).performClick();
        waitFor("the saves near home", () -> cardTitles(main).size() == 1);
        assertEquals("[Built for a world's fair]", cardTitles(main).toString());
        // The nearby request carries the home location's latitude as userLat.
        assertTrue(ReplacementServer.requests().toString().contains("GetUserSavesNearMe?userLat=47.606"));
        waitFor("the nearby count", () -> "Nearby (1)".equals(text(main, R.id.header_text)));
    }

    @Test
    public void savedAndVisitedStoriesPageByTheTimeOfTheLastOneShown() throws IOException {
        // Ten more stories are saved and visited through the server before the app opens. With
        // u1's 3 saves that makes 13, which come as a page of 10 and then 3. With the 1 earlier
        // visit the visits make 11, which come as 10 and then 1.
        for (String tagId : new String[]{"t02", "t04", "t06", "t08", "t10", "t14", "t16", "t18", "t20", "t22"}) {
            post("u1", "AddTagSaved", "{\"TagId\": \"" + tagId + "\"}");
            post("u1", "AddTagVisited", "{\"TagId\": \"" + tagId + "\"}");
        }
        final MainActivity main = openProfile();
        assertEquals("13 stories", text(main, R.id.fragment_profile_saved_tags_count));
        openSavedGroups(main).getChildAt(0).performClick();
        waitFor("the first page of saved stories", () -> cardTitles(main).size() == 10);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The tenth card's save time is the cursor: the next page is requested with beforeDateTime
        // set to it, once page 9 is reached without animation.
        String saved = ((CardPagerAdapter) pager.getAdapter()).getTag(9).dateTimeSaved;
        pager.setCurrentItem(9, false);
        waitFor("the next page", () -> cardTitles(main).size() == 13);
        assertTrue(ReplacementServer.requests().contains("GET /api/v2/GetUserSaves?resultsCount=10&beforeDateTime=" + saved + "&deviceType=Android&version=1.1.9"));

        main.findViewById(R.id.userProfileButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.visitedTags).performClick();
        waitFor("the first page of visited stories", () -> cardTitles(main).size() == 10);
        pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Visits page in the same way, using the tenth card's visit time.
        String visited = ((CardPagerAdapter) pager.getAdapter()).getTag(9).dateTimeVisited;
        pager.setCurrentItem(9, false);
        waitFor("the next page", () -> cardTitles(main).size() == 11);
        assertTrue(ReplacementServer.requests().contains("GET /api/v2/GetUserVisits?resultsCount=10&beforeDateTime=" + visited + "&deviceType=Android&version=1.1.9"));
    }
}
