/*
 * Exercises the buttons of a story card and of its been-there overlay (save, visit, like, dislike,
 * comment and share), using the Discover pager helpers from DiscoverTest and NearbyTest.toastText.
 * currentCard finds the card view for the pager's current page, visit turns that card to the
 * overlay, and openMe opens the Profile page for its counts. Most tests check the card's text
 * right after the click and the ReplacementServer record of "u1" or "u5" after waiting. Failure
 * paths use setNetwork to go offline and to restore the earlier network info, and count from
 * DiscoverTest to show that no request of that kind was sent. Two tests look below the UI: one
 * captures request headers through the default ResponseCache, and the other reads
 * ShadowCloseGuard's errors.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.DiscoverTest.cards;
import static com.obririo.hashmaps.DiscoverTest.count;
import static com.obririo.hashmaps.DiscoverTest.launch;
import static com.obririo.hashmaps.DiscoverTest.launchSignedIn;
import static com.obririo.hashmaps.DiscoverTest.swipeTo;
import static com.obririo.hashmaps.DiscoverTest.tag;
import static com.obririo.hashmaps.NearbyTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.helper.KeyboardHeightProvider;
import com.obririo.hashmaps.helper.LocalStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCloseGuard;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import replacement.ReplacementServer;

public class StoryCardTest extends AppTestCase {

    /** The view of the card on the pager's current page. */
    static View currentCard(ViewPager pager) {
        // A ViewPager keeps neighbouring pages as children too, and child order need not match
        // page order, so the card is found by the title of the tag on the current page.
        String title = tag(pager, pager.getCurrentItem()).title;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The null check skips children that have no name view.
            TextView name = (TextView) pager.getChildAt(i).findViewById(R.id.TagItemName);
            if (name != null && title.equals(name.getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        // No child showed the current page's title.
        throw new AssertionError("no card for " + title);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Turns the device's network off (null) or back on (the info it had). */
    static NetworkInfo setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The earlier info is returned so the caller can put it back; passing null leaves no
        // active network.
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return before;
    }

    /** Visits the current card and waits for the been-there overlay over its cover. */
    static View visit(ViewPager pager) {
        View card = currentCard(pager);
        card.findViewById(R.id.visitedButton).performClick();
        // The overlay's like view exists only once the card has switched to the overlay, so the
        // test waits for it.
        waitFor("the been-there overlay", () -> card.findViewById(R.id.tag_card_back_like) != null);
        return card;
    }

    static View openMe(MainActivity main) {
        main.findViewById(R.id.userProfileButton).performClick();
        // Both checks are needed, because the fragment can be found by its tag before its view has
        // been created.
        waitFor("the profile", () -> main.getSupportFragmentManager().findFragmentByTag("ProfileFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("ProfileFragment").getView() != null);
        View profile = main.getSupportFragmentManager().findFragmentByTag("ProfileFragment").getView();
        // The test treats the saved icon becoming visible as the sign that the counts are filled
        // in.
        waitFor("the profile counts", () -> profile.findViewById(R.id.fragment_profile_saved_icon).getVisibility() == View.VISIBLE);
        return profile;
    }

    @Test
    public void savingFromACardShowsAtOnceAndLandsInSaved() {
        MainActivity main = launchSignedIn();
        ViewPager pager = cards(main, "DiscoverFragment");
        View card = currentCard(pager);
        assertEquals("Save", text(card, R.id.save_button_text));

        card.findViewById(R.id.saveButton).performClick();
        // The label changes at once, before the server has the save; the wait after it checks that
        // the request did arrive.
        assertEquals("Saved", text(card, R.id.save_button_text));
        waitFor("the save", () -> ReplacementServer.user("u1").saves.containsKey("t29"));
        // With "t29" added, "u1" ends up with four saved stories.
        assertEquals("4 stories", text(openMe(main), R.id.fragment_profile_saved_tags_count));
    }

    @Test
    public void unsavingTakesItBackAndAFailedSaveIsRolledBack() {
        ViewPager pager = cards(launchSignedIn(), "DiscoverFragment");
        // Pages are swiped one at a time up to page 7, which holds "t21", a story "u1" has already
        // saved.
        for (int i = 1; i <= 7; i++) {
            swipeTo(pager, i);
        }
        View card = currentCard(pager);
        assertEquals("t21", tag(pager, 7).id);
        assertEquals("Saved", text(card, R.id.save_button_text));
        card.findViewById(R.id.saveButton).performClick();
        assertEquals("Save", text(card, R.id.save_button_text));
        waitFor("the unsave", () -> !ReplacementServer.user("u1").saves.containsKey("t21"));

        // Offline, the second tap tries to save again; the label ends on "Save", so the change was
        // rolled back.
        NetworkInfo network = setNetwork(null);
        card.findViewById(R.id.saveButton).performClick();
        assertEquals("Save", text(card, R.id.save_button_text));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.action_failed), toastText());
        setNetwork(network);
        // No save request was counted, so the failure came before anything was sent.
        assertEquals(0, count("AddTagSaved"));
    }

    @Test
    public void visitingOpensBeenThereAndLandsInVisitedUntilUnvisited() {
        MainActivity main = launchSignedIn();
        ViewPager pager = cards(main, "DiscoverFragment");
        View card = visit(pager);
        // The overlay shows the place's name for the story "t29".
        assertEquals("Canal Saint-Martin", text(card, R.id.tag_card_back_entity_name));
        assertTrue(ReplacementServer.user("u1").visits.containsKey("t29"));

        View profile = openMe(main);
        // "u1" has two visited places, one of them the visit just added.
        assertEquals("2 places", text(profile, R.id.fragment_profile_visited_tags_count));
        profile.findViewById(R.id.visitedTags).performClick();
        ViewPager visited = cards(main, "UserVisitedFragment");
        // The visited list opens with "t29" first, and the visited button on that card removes the
        // visit.
        assertEquals("t29", tag(visited, 0).id);

        View visitedCard = currentCard(visited);
        visitedCard.findViewById(R.id.visitedButton).performClick();
        waitFor("the unvisit", () -> !ReplacementServer.user("u1").visits.containsKey("t29"));
    }

    @Test
    public void signedOutSaveAndVisitAskForSignInFirst() {
        // Stores a device and the anonymous user "u5" without a token, so the app runs signed out.
        LocalStorage.storeRegistrationId("device-u5");
        LocalStorage.storeUserId("u5");
        LocalStorage.setInterestsSelected(true);
        MainActivity main = launch();
        ViewPager pager = cards(main, "DiscoverFragment");
        View card = currentCard(pager);

        card.findViewById(R.id.visitedButton).performClick();
        // Visiting while signed out starts sign-in for a result with request code 41; saving does
        // the same with code 40.
        assertEquals(41, shadowOf(main).getNextStartedActivityForResult().requestCode);
        card.findViewById(R.id.saveButton).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SigninActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(40, signIn.requestCode);
        // The save label does not change, and neither request was sent before the user signed in.
        assertEquals("Save", text(card, R.id.save_button_text));
        assertEquals(0, count("AddTagSaved") + count("AddTagVisited"));

        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, signIn.intent).setup().get();
        signin.findViewById(R.id.activity_signin_facebook).performClick();
        waitFor("the sign-in", () -> signin.isFinishing());
        // The number of feed requests before the result is kept, so the wait below can see a new
        // one.
        int feeds = count("GetTags?");
        // Handing RESULT_OK back for the save request's intent makes the feed reload.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        waitFor("the feed to reload", () -> count("GetTags?") > feeds);
        pager = cards(main, "DiscoverFragment");
        currentCard(pager).findViewById(R.id.saveButton).performClick();
        // The save after signing in is checked on the server by the tag id read from page 0.
        String tagId = tag(pager, 0).id;
        waitFor("the save", () -> ReplacementServer.user("u5").saves.containsKey(tagId));
    }

    @Test
    public void likeThenDislikeFromBeenThere() {
        View card = visit(cards(launchSignedIn(), "DiscoverFragment"));
        card.findViewById(R.id.tag_card_back_like).performClick();
        // The heart fills as soon as like is tapped; the server is checked after.
        assertEquals("♥", text(card, R.id.tag_card_back_like_icon));
        waitFor("the like", () -> ReplacementServer.user("u1").likes.containsKey("t29"));

        card.findViewById(R.id.tag_card_back_dislike).performClick();
        // Dislike replaces the like both on the card, where the heart empties, and on the server.
        assertEquals("✘", text(card, R.id.tag_card_back_dislike_icon));
        assertEquals("♡", text(card, R.id.tag_card_back_like_icon));
        waitFor("the dislike", () -> ReplacementServer.user("u1").dislikes.containsKey("t29"));
        assertFalse(ReplacementServer.user("u1").likes.containsKey("t29"));
    }

    @Test
    public void aFailedLikeResetsTheChoiceAndAFailedCommentKeepsTheDraft() {
        MainActivity main = launchSignedIn();
        View card = visit(cards(main, "DiscoverFragment"));
        NetworkInfo network = setNetwork(null);
        // Offline, the like tap leaves the heart empty and shows the failure toast.
        card.findViewById(R.id.tag_card_back_like).performClick();
        assertEquals("♡", text(card, R.id.tag_card_back_like_icon));
        assertEquals(main.getString(R.string.action_failed), toastText());

        // The share button on the overlay opens the comment bar.
        card.findViewById(R.id.tag_card_back_share).performClick();
        TextView draft = (TextView) main.findViewById(R.id.add_comment_bar_text);
        draft.setText("Lovely at dusk");
        main.findViewById(R.id.add_comment_bar_button).performClick();
        // The network comes back only after the post tap, so the post ran offline.
        setNetwork(network);
        // The draft text stays, the bar stays open and the spinner is hidden again, so the comment
        // can be sent again.
        assertEquals("Lovely at dusk", draft.getText().toString());
        assertEquals(View.VISIBLE, ((View) draft.getParent().getParent()).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.add_comment_bar_post_loading_spinner).getVisibility());
        assertEquals(main.getString(R.string.action_failed), toastText());
        // Neither a like request nor a comment request was sent.
        assertEquals(0, count("AddTagLiked") + count("addcomment"));
    }

    @Test
    public void commentFromBeenThereAndViewIt() {
        MainActivity main = launchSignedIn();
        View card = visit(cards(main, "DiscoverFragment"));
        card.findViewById(R.id.tag_card_back_share).performClick();
        View bar = main.findViewById(R.id.add_comment_bar_text);
        ViewGroup content = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The bar's root view sits two levels above its text field.
        View barRoot = (View) bar.getParent().getParent();
        assertEquals(View.VISIBLE, barRoot.getVisibility());
        // Among the content's children, the bar comes before the footer.
        assertTrue(content.indexOfChild(barRoot) < content.indexOfChild(main.findViewById(R.id.footerRoot)));
        // The post button starts disabled while the draft is empty, the field has focus, and a
        // KeyboardHeightProvider is the latest popup.
        assertFalse(main.findViewById(R.id.add_comment_bar_button).isEnabled());
        assertTrue(bar.hasFocus());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof KeyboardHeightProvider);

        ((TextView) bar).setText("Lovely at dusk");
        main.findViewById(R.id.add_comment_bar_button).performClick();
        // The comment reaches "t29" with the typed text and "u1" as its author.
        waitFor("the comment", () -> !ReplacementServer.comments("t29").isEmpty());
        ReplacementServer.Comment comment = ReplacementServer.comments("t29").get(0);
        assertEquals("Lovely at dusk", comment.text);
        assertEquals("u1", comment.uid);
        waitFor("the toast", () -> main.getString(R.string.add_comment_success_toast_card).equals(toastText()));
        // Tapping the content of the success toast opens the story's detail screen.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void sharingCarriesTheStoryLink() {
        MainActivity main = launchSignedIn();
        currentCard(cards(main, "DiscoverFragment")).findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing wraps an ACTION_SEND intent in a chooser, and the text it sends is the story's
        // link with id "t29".
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.app-site.example/story/?id=t29", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The cards' photos come from outside the app's API, so their requests carry no client key,
     * user or device. The JDK hands the headers of each request it sends to the default
     * ResponseCache, which here keeps them and caches nothing.
     */
    @Test
    public void cardImagesAreFetchedWithoutTheAppsCredentials() {
        // Keyed by path, so each path keeps the headers of its latest request; a concurrent map is
        // used because get may be called from more than one thread.
        final Map<String, Map<String, List<String>>> sent = new ConcurrentHashMap<>();
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                sent.put(uri.getPath(), headers);
                // Returning null means no cached answer, so the request goes to the server as
                // usual.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null here means the JDK stores no response.
                return null;
            }
        });
        try {
            cards(launchSignedIn(), "DiscoverFragment");
            // Waits until at least one photo under "/blob/" has been asked for, then for the
            // remaining requests to finish.
            waitFor("the cards' photos", () -> sent.keySet().stream().anyMatch(path -> path.startsWith("/blob/")));
            waitForRequests();
        } finally {
            // The default is reset even when the test fails, so later tests run with no cache.
            ResponseCache.setDefault(null);
        }
        // The feed request carrying Authorization shows that headers are being captured, so the
        // absence checks below mean something.
        assertTrue(sent.get("/api/v2/GetTags").containsKey("Authorization"));
        for (Map.Entry<String, Map<String, List<String>>> request : sent.entrySet()) {
            if (request.getKey().startsWith("/blob/")) {
                // The path is used as the assertion message, so a failure names the photo.
                assertFalse(request.getKey(), request.getValue().containsKey("Authorization"));
                assertFalse(request.getKey(), request.getValue().containsKey("DeviceID"));
            }
        }
    }

    /** The been-there overlay's blur of the cover releases the RenderScript objects it made. */
    @Test
    public void theBeenThereBlurReleasesWhatItTook() {
        visit(cards(launchSignedIn(), "DiscoverFragment"));
        // ShadowCloseGuard collects resources that were never released; none of their creation
        // traces may pass through blurRenderScript.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(Log.getStackTraceString(open), Log.getStackTraceString(open).contains("blurRenderScript"));
        }
    }
}
