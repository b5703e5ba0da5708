/*
 * Checks sign-out, account deletion and the forced sign-out after an unauthorized answer, each
 * from a signed-in start made by FirstRunTest.launchSignedIn or by filling LocalStorage by hand.
 * confirmInSettings walks through Profile, Settings, the chosen button and the confirmation
 * dialog. assertSignedOutAndRegisteredAgain then checks both sides of the outcome: the device's
 * local state, and the fresh anonymous user that ReplacementServer records for the device. Failure
 * messages are read through SignInTest.toast.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.FirstRunTest.launchSignedIn;
import static com.obririo.hashmaps.FirstRunTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.obririo.hashmaps.activity.InterestsActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.model.UserInfo.AccountType;
import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

import replacement.ReplacementServer;

public class SignOutTest extends AppTestCase {

    /** Profile, then Settings, then the button, then Yes in the dialog that asks. */
    private static void confirmInSettings(final MainActivity main, int button) {
        main.findViewById(R.id.userProfileButton).performClick();
        // Each step waits for a view of the next screen, because fragment changes and loading
        // finish after the click.
        waitFor("the profile", () -> main.findViewById(R.id.fragment_profile_settings) != null);
        main.findViewById(R.id.fragment_profile_settings).performClick();
        waitFor("the settings", () -> main.findViewById(button) != null);
        main.findViewById(button).performClick();
        // The dialog is taken as the latest one shown, so the button click has to open it at once;
        // if no dialog appeared, this line throws a NullPointerException instead of giving a clear
        // failure.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Local state is gone, the sign-in screen is up and the device is an anonymous user again. */
    private static void assertSignedOutAndRegisteredAgain(Activity current) {
        // The sign-in screen has to have been started from the given activity, with request code
        // 43; started comes from FirstRunTest.
        ShadowActivity.IntentForResult signin = started(current, 43);
        assertEquals(SigninActivity.class.getName(), signin.intent.getComponent().getClassName());
        assertEquals(AccountType.anonymous, User.getUserAccountType());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(LocalStorage.getUserToken());
        // The topics flag is cleared as well as the token and the provider session.
        assertFalse(LocalStorage.isInterestsSelected());
        // A new user id appears only once the device has registered again, which finishes after
        // the sign-out itself.
        waitFor("the device to register again", () -> LocalStorage.getUserId() != null);
        ReplacementServer.User anonymous = ReplacementServer.user(LocalStorage.getUserId());
        // The server holds the new anonymous user as account type 4, with no external id and with
        // this device's registration id.
        assertEquals(4, anonymous.accountType);
        assertNull(anonymous.externalId);
        assertTrue(anonymous.devices.contains(LocalStorage.getRegistrationId()));
    }

    @Test
    public void signOutInSettingsSignsOutEverywhereAndShowsSignIn() {
        MainActivity main = launchSignedIn();
        confirmInSettings(main, R.id.fragment_settings_main_sign_out_button);
        assertSignedOutAndRegisteredAgain(main);
        // Sign-out tells the server but does not remove the user: "u1" is still there with its
        // seeded name.
        assertTrue(ReplacementServer.requests().contains("POST /api/v2/SignOut?deviceType=Android&version=1.1.9"));
        assertEquals("Maya Chen", ReplacementServer.user("u1").name);
        boolean reset = false;
        // Drains every started activity in order, since getNextStartedActivity returns null once
        // none are left, and notes whether any of them restarted MainActivity.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            reset |= MainActivity.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(reset);
    }

    @Test
    public void deleteAccountInSettingsMakesTheServerForgetTheUser() {
        MainActivity main = launchSignedIn();
        confirmInSettings(main, R.id.fragment_settings_main_delete_account_button);
        assertSignedOutAndRegisteredAgain(main);
        // Unlike sign-out, deletion removes the user and every story whose source is "u1".
        assertNull(ReplacementServer.user("u1"));
        assertTrue(ReplacementServer.stories().stream().noneMatch(s -> s.sourceUid.equals("u1")));
    }

    @Test
    public void anUnauthorizedAnswerSignsOutAndSaysSo() {
        LocalStorage.storeRegistrationId(FirebaseInstanceId.getInstance().getToken());
        // The stored token is one ReplacementServer does not accept, so the first authenticated
        // request gets an unauthorized answer.
        LocalStorage.storeUserIdAndToken("u1", "a-token-the-server-no-longer-knows");
        LocalStorage.storeFacebookUserIdAndName("fb-10001", "Maya Chen");
        LocalStorage.setHasSignedInPreviously();
        LocalStorage.setInterestsSelected(true);
        final MainActivity main = launch();
        main.findViewById(R.id.userProfileButton).performClick();
        waitFor("the profile", () -> main.findViewById(R.id.fragment_profile_interests_button) != null);
        // Saving topics is the request that meets that answer; the interests screen is expected
        // with request code 1.
        main.findViewById(R.id.fragment_profile_interests_button).performClick();
        InterestsActivity interests = Robolectric.buildActivity(InterestsActivity.class,
                started(main, 1).intent).setup().get();
        final RecyclerView grid = interests.findViewById(R.id.activity_interests_grid);
        waitFor("the topics", () -> grid.getAdapter().getItemCount() == 8);
        interests.findViewById(R.id.activity_interests_save_button).performClick();

        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Signed out", shadowOf(dialog).getTitle().toString());
        assertEquals("You've been signed out. Please sign in again.", shadowOf(dialog).getMessage().toString());
        // The sign-in screen has to be started from the interests activity, the one whose request
        // got the answer.
        assertSignedOutAndRegisteredAgain(interests);
        // The server's topics for "u1" are still the seeded set, because the save was refused.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 4, 5, 8)), ReplacementServer.user("u1").categories);
        assertEquals("Couldn't save your topics. Please try again.", SignInTest.toast());
    }

    @Test
    public void aGoogleAccountIsSignedOutOfFirebaseAndGoogleFirst() {
        LocalStorage.storeRegistrationId(FirebaseInstanceId.getInstance().getToken());
        LocalStorage.storeUserIdAndToken("u2", "sk-u2-9a41");
        LocalStorage.storeGoogleUserIdAndName("g-20002", "Leo Martin");
        LocalStorage.setHasSignedInPreviously();
        LocalStorage.setInterestsSelected(true);
        // Signs the Firebase session in with a Google credential, so the test can show that
        // sign-out ends it.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("local-google-id-token", null));
        MainActivity main = launch();
        confirmInSettings(main, R.id.fragment_settings_main_sign_out_button);
        assertSignedOutAndRegisteredAgain(main);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Exactly one SignOut request reaches the server, counted over the whole request log.
        assertEquals(1, ReplacementServer.requests().stream().filter(r -> r.startsWith("POST /api/v2/SignOut?")).count());
    }

    @Test
    public void withoutAConnectionSignOutFailsAndKeepsTheUser() {
        MainActivity main = launchSignedIn();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before the dialog is confirmed, so the sign-out request fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        confirmInSettings(main, R.id.fragment_settings_main_sign_out_button);
        waitFor("the failure", () -> SignInTest.toast() != null);
        assertEquals("Sign-out failed. Please try again.", SignInTest.toast());
        // The user id, the token and the account type stay as launchSignedIn left them, and no
        // sign-in screen is started.
        assertEquals("u1", LocalStorage.getUserId());
        assertEquals("sk-u1-5f2c", LocalStorage.getUserToken());
        assertEquals(AccountType.facebook, User.getUserAccountType());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
