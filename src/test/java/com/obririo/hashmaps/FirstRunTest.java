/*
 * Tests app start and the sign-in and interests screens run for a result. MainActivity is started
 * from the launcher, and each screen it asks to start for a result is built from its recorded
 * intent. Results are handed back through Robolectric's receiveResult. The ReplacementServer
 * records the requests and the users' topics, which the tests check. The static helpers (splash
 * playback, waiting for a started screen, returning a result, a signed-in launch and a token
 * refresh) are shared with other test classes.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obririo.hashmaps.activity.InterestsActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.control.InterestsGridAdapter;
import com.obririo.hashmaps.fragment.DiscoverFragment;
import com.obririo.hashmaps.helper.DeviceIDService;
import com.obririo.hashmaps.helper.LocalStorage;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import replacement.ReplacementServer;

public class FirstRunTest extends AppTestCase {

    /** Plays the sign-in screen's splash (logo fade, then the wait for the device to register). */
    static void playSplash() {
        // Moves the main looper's clock on by three seconds. After this the sign-in splash root
        // must be invisible until the device has registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The screen the activity started for a result, waiting for it when a request comes first. */
    static ShadowActivity.IntentForResult started(Activity activity, int requestCode) {
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Each call takes the next recorded start-for-result, so the wait stops at the first one,
        // keeps it, and the request code is then checked.
        waitFor("a screen to start", () -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(requestCode, next[0].requestCode);
        return next[0];
    }

    /** Hands the finished screen's result back to the activity that started it. */
    static void returnResult(Activity caller, ShadowActivity.IntentForResult started, Activity finished) {
        assertTrue(finished.isFinishing());
        // The caller receives the finished screen's own result code and data, matched to its
        // request by the started intent.
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** A returning start of seed user u1, signed in with Facebook and with topics chosen. */
    static MainActivity launchSignedIn() {
        // Every flag is stored before launch, so MainActivity starts with a registered, signed-in
        // user u1 whose topics are chosen; aSignedInUserWithTopicsStartsStraightOnDiscover shows
        // that then no screen is started for a result.
        LocalStorage.storeRegistrationId(FirebaseInstanceId.getInstance().getToken());
        LocalStorage.storeUserIdAndToken("u1", "sk-u1-5f2c");
        LocalStorage.storeFacebookUserIdAndName("fb-10001", "Maya Chen");
        LocalStorage.setHasSignedInPreviously();
        LocalStorage.setInterestsSelected(true);
        return launch();
    }

    /** Firebase's first token for the device, which registers it. */
    static void tokenRefresh() {
        // The service is created through Robolectric, and its token callback is called directly.
        Robolectric.buildService(DeviceIDService.class).create().get().onTokenRefresh();
    }

    @Test
    public void firstStartRegistersSkipsSignInPicksInterestsAndOpensDiscover() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowActivity.IntentForResult signin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SigninActivity.class.getName(), signin.intent.getComponent().getClassName());
        // The sign-in screen is started with request code 0; the back-press test waits for the
        // same code.
        assertEquals(0, signin.requestCode);

        final SigninActivity signinActivity = Robolectric.buildActivity(SigninActivity.class, signin.intent)
                .setup().get();
        playSplash();
        // The splash stays hidden after it plays until the device registers, which the token
        // refresh below sets off.
        assertEquals(View.INVISIBLE, signinActivity.findViewById(R.id.SplashRoot).getVisibility());
        Robolectric.buildService(DeviceIDService.class).create().get().onTokenRefresh();
        waitFor("the device to register", () ->
                signinActivity.findViewById(R.id.SplashRoot).getVisibility() == View.VISIBLE);
        String uid = LocalStorage.getUserId();
        // Registering the device stores a user id, and the server must know a user under that id.
        assertNotNull(ReplacementServer.user(uid));

        View skip = signinActivity.findViewById(R.id.skip_button);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertTrue(signinActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signinActivity).getResultCode());
        // The result is handed back by hand, because Robolectric does not deliver it when the
        // sign-in screen finishes.
        shadowOf(main).receiveResult(signin.intent, Activity.RESULT_OK, shadowOf(signinActivity).getResultIntent());

        ShadowActivity.IntentForResult interests = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InterestsActivity.class.getName(), interests.intent.getComponent().getClassName());
        // From the first run the interests screen uses request code 38, while the profile opens it
        // with code 1.
        assertEquals(38, interests.requestCode);
        final InterestsActivity interestsActivity = Robolectric.buildActivity(InterestsActivity.class,
                interests.intent).setup().get();
        final RecyclerView grid = interestsActivity.findViewById(R.id.activity_interests_grid);
        waitFor("the topics", () -> grid.getAdapter().getItemCount() == 8);
        // Five of the eight topics start out selected.
        assertEquals(5, ((InterestsGridAdapter) grid.getAdapter()).getSelectedCount());

        interestsActivity.findViewById(R.id.activity_interests_skip_button).performClick();
        waitFor("the topics to be saved", interestsActivity::isFinishing);
        // After the skip, the server holds all eight topics for the new user, not only the five
        // preselected.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)),
                ReplacementServer.user(uid).categories);
        // The interests screen is given RESULT_OK with no data intent.
        shadowOf(main).receiveResult(interests.intent, Activity.RESULT_OK, null);

        // A GetTags request on the server is the sign that the Discover feed has started loading.
        waitFor("the Discover feed", () -> ReplacementServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /api/v2/GetTags?")));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_container)
                instanceof DiscoverFragment);
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_splash).getVisibility());
    }

    @Test
    public void backOnTheFirstSignInScreenClosesTheApp() {
        MainActivity main = launch();
        ShadowActivity.IntentForResult signin = started(main, 0);
        SigninActivity signinActivity = Robolectric.buildActivity(SigninActivity.class, signin.intent)
                .setup().get();
        signinActivity.onBackPressed();
        returnResult(main, signin, signinActivity);
        // Backing out of the first sign-in screen must also finish MainActivity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSignedInUserWithTopicsStartsStraightOnDiscover() {
        final MainActivity main = launchSignedIn();
        waitFor("the Discover feed", () -> ReplacementServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /api/v2/GetTags?")));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_container)
                instanceof DiscoverFragment);
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_splash).getVisibility());
        // A null here means no sign-in or interests screen was started.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
