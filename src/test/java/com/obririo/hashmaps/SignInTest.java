package com.obririo.hashmaps;

import static com.obririo.hashmaps.FirstRunTest.launch;
import static com.obririo.hashmaps.FirstRunTest.playSplash;
import static com.obririo.hashmaps.FirstRunTest.returnResult;
import static com.obririo.hashmaps.FirstRunTest.started;
import static com.obririo.hashmaps.FirstRunTest.tokenRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obririo.hashmaps.activity.InterestsActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.fragment.DiscoverFragment;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.model.UserInfo.AccountType;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import replacement.ReplacementServer;

public class SignInTest extends AppTestCase {

    @Before
    public void freshInstall() throws Exception {
        newProcess();
    }

    @After
    public void signOutOfTheProviders() throws Exception {
        LoginManager.getInstance().logOut();
        FirebaseAuth.getInstance().signOut();
        newProcess();
    }

    static SigninActivity showSignIn(ShadowActivity.IntentForResult signin) {
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class, signin.intent).setup().get();
        playSplash();
        return activity;
    }

    static boolean discoverShown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof DiscoverFragment;
    }

    /** The text of the last toast (the app's CustomToast, a popup window), or null. */
    static String toast() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null ? null
                : ((TextView) popup.getContentView().findViewById(R.id.custom_toast_message)).getText().toString();
    }

    @Test
    public void facebookOnFirstRunAddsTheAccountAsksForTopicsAndAfterALostTokenGoesToDiscover() throws Exception {
        MainActivity main = launch();
        ShadowActivity.IntentForResult signin = started(main, 0);
        final SigninActivity signinActivity = showSignIn(signin);
        tokenRefresh();
        waitFor("the device to register", () ->
                signinActivity.findViewById(R.id.SplashRoot).getVisibility() == View.VISIBLE);
        signinActivity.findViewById(R.id.activity_signin_communication_checkbox).performClick();
        signinActivity.findViewById(R.id.activity_signin_facebook).performClick();
        waitFor("the account to be added", signinActivity::isFinishing);

        String uid = LocalStorage.getUserId();
        ReplacementServer.User account = ReplacementServer.user(uid);
        assertEquals("100000000000001", account.externalId);
        assertEquals(1, account.accountType);
        assertEquals("Local Facebook User", account.name);
        assertEquals("local.facebook.user@example.com", account.email);
        assertTrue(account.contactSettingEmail);
        assertEquals(account.secretKey, LocalStorage.getUserToken());
        assertNotEquals(account.secretKey, RuntimeEnvironment.getApplication()
                .getSharedPreferences("HashMaps", Context.MODE_PRIVATE).getString("UserToken", null));
        assertTrue(account.devices.contains(LocalStorage.getRegistrationId()));

        returnResult(main, signin, signinActivity);
        ShadowActivity.IntentForResult topics = started(main, 38);
        final InterestsActivity interests = Robolectric.buildActivity(InterestsActivity.class, topics.intent)
                .setup().get();
        final RecyclerView grid = interests.findViewById(R.id.activity_interests_grid);
        waitFor("the topics", () -> grid.getAdapter().getItemCount() == 8);
        interests.findViewById(R.id.activity_interests_save_button).performClick();
        waitFor("the topics to be saved", interests::isFinishing);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), Arrays.asList(account.categories.toArray()));
        returnResult(main, topics, interests);
        waitFor("the Discover feed", () -> discoverShown(main));

        // The token is lost (the key that encrypted it is gone), and the app starts again.
        RuntimeEnvironment.getApplication().getSharedPreferences("HashMaps", Context.MODE_PRIVATE)
                .edit().remove("UserToken").commit();
        newProcess();
        final MainActivity again = launch();
        ShadowActivity.IntentForResult signinAgain = started(again, 43);
        SigninActivity returning = showSignIn(signinAgain);
        assertEquals(View.GONE, returning.findViewById(R.id.skip_button).getVisibility());
        assertEquals(View.VISIBLE, returning.findViewById(R.id.SplashRoot).getVisibility());
        returning.findViewById(R.id.activity_signin_facebook).performClick();
        waitFor("the account to be found", returning::isFinishing);
        assertEquals(uid, LocalStorage.getUserId());
        returnResult(again, signinAgain, returning);
        waitFor("the Discover feed", () -> discoverShown(again));
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    /** A device whose anonymous user (u5 of the seed) picked topics earlier, on its Profile page. */
    static MainActivity launchAnonymousOnProfile() {
        LocalStorage.storeRegistrationId(FirebaseInstanceId.getInstance().getToken());
        LocalStorage.storeUserId("u5");
        LocalStorage.setInterestsSelected(true);
        final MainActivity main = launch();
        main.findViewById(R.id.userProfileButton).performClick();
        waitFor("the profile", () -> main.findViewById(R.id.signInButton) != null);
        return main;
    }

    @Test
    public void googleFromProfileTurnsTheDeviceUserIntoTheAccount() {
        final MainActivity main = launchAnonymousOnProfile();
        main.findViewById(R.id.signInButton).performClick();
        ShadowActivity.IntentForResult signin = started(main, 21);
        final SigninActivity signinActivity = showSignIn(signin);

        signinActivity.findViewById(R.id.activity_signin_google).performClick();
        ShadowActivity.IntentForResult google = started(signinActivity, 10000);
        Activity chooser = Robolectric.buildActivity(GoogleSignInActivity.class, google.intent).setup().get();
        returnResult(signinActivity, google, chooser);
        waitFor("the account to be added", signinActivity::isFinishing);

        ReplacementServer.User account = ReplacementServer.user("u5");
        assertEquals("100000000000000000001", account.externalId);
        assertEquals(2, account.accountType);
        assertEquals("Local Google User", account.name);
        assertEquals("local.google.user@example.com", account.email);
        assertFalse(account.contactSettingEmail);
        assertEquals(account.secretKey, LocalStorage.getUserToken());
        assertEquals(AccountType.google, User.getUserAccountType());

        returnResult(main, signin, signinActivity);
        final TextView name = main.findViewById(R.id.userProfileName);
        waitFor("the signed-in profile", () -> "Local Google User".contentEquals(name.getText()));
        assertEquals(View.GONE, main.findViewById(R.id.signInButton).getVisibility());
    }

    @Test
    public void microsoftAsksGraphForTheNameAndAddsTheAccount() {
        final MainActivity main = launchAnonymousOnProfile();
        main.findViewById(R.id.signInButton).performClick();
        ShadowActivity.IntentForResult signin = started(main, 21);
        final SigninActivity signinActivity = showSignIn(signin);

        signinActivity.findViewById(R.id.activity_signin_microsoft).performClick();
        waitFor("the account to be added", signinActivity::isFinishing);
        assertTrue(ReplacementServer.requests().contains("GET /graph/v1.0/me"));
        ReplacementServer.User account = ReplacementServer.user("u5");
        assertEquals("00000000000000000000000000000001", account.externalId);
        assertEquals(3, account.accountType);
        assertEquals("Riley Quinn", account.name);
        assertEquals("riley.quinn@outlook.example", account.email);
        assertEquals(account.secretKey, LocalStorage.getUserToken());
        assertEquals(AccountType.microsoft, User.getUserAccountType());
        returnResult(main, signin, signinActivity);
        final TextView name = main.findViewById(R.id.userProfileName);
        waitFor("the signed-in profile", () -> "Riley Quinn".contentEquals(name.getText()));
    }

    @Test
    public void withoutAConnectionSignInFailsAndLeavesNoAccount() {
        final MainActivity main = launchAnonymousOnProfile();
        main.findViewById(R.id.signInButton).performClick();
        final SigninActivity signinActivity = showSignIn(started(main, 21));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        signinActivity.findViewById(R.id.activity_signin_facebook).performClick();
        waitFor("the failure", () -> toast() != null);
        assertEquals(signinActivity.getString(R.string.error_sign_in_fail), toast());
        assertFalse(signinActivity.isFinishing());
        assertNull(LocalStorage.getFacebookId());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(AccountType.anonymous, User.getUserAccountType());
        assertNull(ReplacementServer.user("u5").externalId);
    }

    @Test
    public void theOptInTextTicksTheBoxAndItsLinkOpensThePrivacyStatement() {
        MainActivity main = launch();
        SigninActivity signinActivity = showSignIn(started(main, 0));
        TextView text = signinActivity.findViewById(R.id.activity_signin_communication_text);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("Privacy Statement", text.getText().subSequence(
                ((Spanned) text.getText()).getSpanStart(links[0]), ((Spanned) text.getText()).getSpanEnd(links[0])).toString());
        CheckBox optIn = signinActivity.findViewById(R.id.activity_signin_communication_checkbox);
        text.performClick();
        assertTrue(optIn.isChecked());
        links[0].onClick(text);
        Intent browser = shadowOf(signinActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://privacy.microsoft.com/en-us/privacystatement", browser.getDataString());
    }
}
