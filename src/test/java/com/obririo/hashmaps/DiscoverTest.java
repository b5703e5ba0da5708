/*
 * Tests the Discover card feed against the replacement server: a swipe marks the card left behind
 * as seen, the feed pages through seen stories once unseen ones run out, and an error bar and card
 * show while offline. Static helpers are shared with other tests. launchSignedIn seeds local
 * storage before launch, and cards waits for a fragment's pager to fill. swipeTo moves one page
 * and waits for the server-side effect it starts. count tallies matching entries in the server's
 * request log, so a test can compare counts before and after a step.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obririo.hashmaps.activity.InterestsActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.CardPagerAdapter;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.model.HashTag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import replacement.ReplacementServer;

public class DiscoverTest extends AppTestCase {

    /** A returning user, signed in with Facebook as Maya (u1 in the seed) and with topics chosen. */
    static MainActivity launchSignedIn() {
        // The registration, user id with token, login identity and interests flag are all stored
        // before launch() so the app starts as a returning user with topics chosen.
        LocalStorage.storeRegistrationId("device-u1");
        LocalStorage.storeUserIdAndToken("u1", "sk-u1-5f2c");
        LocalStorage.storeFacebookUserIdAndName("fb-10001", "Maya Chen");
        LocalStorage.setInterestsSelected(true);
        return launch();
    }

    /** The card pager of the feed fragment, once its first cards are there. */
    static ViewPager cards(MainActivity main, String fragmentTag) {
        // Both checks are needed: the fragment can be found before its view exists, and the pager
        // is looked up inside that view.
        waitFor(fragmentTag, () -> main.getSupportFragmentManager().findFragmentByTag(fragmentTag) != null
                && main.getSupportFragmentManager().findFragmentByTag(fragmentTag).getView() != null);
        Fragment feed = main.getSupportFragmentManager().findFragmentByTag(fragmentTag);
        ViewPager pager = (ViewPager) feed.getView().findViewById(R.id.viewpager);
        // More than one page is required, so a pager holding only an end or error card does not
        // count as loaded.
        waitFor("the first cards", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1);
        return pager;
    }

    static HashTag tag(ViewPager pager, int position) {
        return ((CardPagerAdapter) pager.getAdapter()).getTag(position);
    }

    static View errorCard(ViewPager pager) {
        return pager.findViewWithTag("ErrorCard");
    }

    /** Waits for the end card's message; the feed may show it half a second after the load. */
    static String endCard(ViewPager pager) {
        waitFor("the end card", () -> {
            // Each try advances the main looper clock by 100 ms so delayed posts can run; without
            // it the end card's delay would never elapse.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !errorMessage(pager).isEmpty();
        });
        return errorMessage(pager);
    }

    static String errorMessage(ViewPager pager) {
        View card = errorCard(pager);
        // Gives an empty string while the pager has no error card, which the waits read as not yet
        // shown.
        return card == null ? "" : ((TextView) card.findViewById(R.id.error_card_message)).getText().toString();
    }

    /**
     * Swipes to the page and waits for what that starts: the card left behind marked seen, and
     * near the end more cards or the end card.
     */
    static void swipeTo(ViewPager pager, int position) {
        final int count = pager.getAdapter().getCount();
        final HashTag left = tag(pager, position - 1);
        // The card before the target is expected to be marked seen only if it has no seen time
        // yet, so cards already seen are not waited on.
        final boolean marks = left != null && (left.dateTimeSeen == null || left.dateTimeSeen.isEmpty());
        pager.setCurrentItem(position);
        if (marks) {
            waitFor(left.id + " seen", () -> ReplacementServer.user(LocalStorage.getUserId()).seen.containsKey(left.id));
        }
        // From the second-last page on, more cards or the end card are expected; with 11 pages,
        // swiping to 9 or 10 waits here.
        if (position >= count - 2) {
            // the end card comes after a delay: the clock runs while waiting for it
            waitFor("more cards or the end card", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return pager.getAdapter().getCount() > count || !errorMessage(pager).isEmpty();
            });
        }
    }

    static int count(String request) {
        int n = 0;
        for (String r : ReplacementServer.requests()) {
            // A plain substring match, so "GetTags?" does not count GetTagsSeen requests.
            n += r.contains(request) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void swipingPastACardMarksItSeen() {
        ViewPager pager = cards(launchSignedIn(), "DiscoverFragment");
        assertEquals("Iron footbridges over the canal", tag(pager, 0).title);
        assertEquals(11, pager.getAdapter().getCount());

        swipeTo(pager, 1);
        assertTrue(ReplacementServer.user("u1").seen.containsKey("t29"));
        assertEquals(1, ReplacementServer.user("u1").seen.size());
    }

    @Test
    public void whenTheUnseenStoriesRunOutTheFeedPagesThroughSeenOnes() {
        MainActivity main = launchSignedIn();
        ViewPager pager = cards(main, "DiscoverFragment");
        for (int i = 1; i < pager.getAdapter().getCount(); i++) {
            swipeTo(pager, i);
        }
        // Pages 0 to count minus two were each left behind once; only the last page, the end card,
        // was not.
        assertEquals(pager.getAdapter().getCount() - 1, ReplacementServer.user("u1").seen.size());
        assertEquals(main.getString(R.string.error_no_card_discover), errorMessage(pager));
        TextView moreTopics = (TextView) errorCard(pager).findViewById(R.id.error_card_button_1);
        assertEquals(main.getString(R.string.add_more_topics), moreTopics.getText().toString());
        moreTopics.performClick();
        ShadowActivity.IntentForResult interests = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InterestsActivity.class.getName(), interests.intent.getComponent().getClassName());
        assertEquals(44, interests.requestCode);

        // Back later: nothing is unseen, so the feed starts with the stories seen last.
        String lastSeen = tag(pager, pager.getAdapter().getCount() - 2).id;
        // A second launch with the same stored user builds a new feed, which starts from the most
        // recently seen story because none are unseen.
        pager = cards(launch(), "DiscoverFragment");
        assertEquals(lastSeen, tag(pager, 0).id);
        assertEquals(11, pager.getAdapter().getCount());
        int seenPages = count("GetTagsSeen");
        // Page 9 of 11 reaches the count minus two threshold, so exactly one more GetTagsSeen page
        // is fetched and the adapter grows from 11 to 21.
        swipeTo(pager, 9);
        assertEquals(seenPages + 1, count("GetTagsSeen"));
        assertEquals(21, pager.getAdapter().getCount());
    }

    @Test
    public void withoutANetworkTheErrorBarAndCardShowUntilItReturns() {
        // The value kept here is passed back to setNetwork later to bring the connection back.
        NetworkInfo network = StoryCardTest.setNetwork(null);
        MainActivity main = launchSignedIn();
        View bar = main.findViewById(R.id.error_bar);
        waitFor("the error bar", () -> bar.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.error_bar_no_connection), StoryCardTest.text(bar, R.id.error_bar_text));
        main.findViewById(R.id.error_bar_setting).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        waitFor("Discover", () -> main.getSupportFragmentManager().findFragmentByTag("DiscoverFragment") != null);
        ViewPager pager = (ViewPager) main.getSupportFragmentManager().findFragmentByTag("DiscoverFragment").getView()
                .findViewById(R.id.viewpager);
        assertEquals(main.getString(R.string.error_no_connection), endCard(pager));
        // No feed request is made while there is no network.
        assertEquals(0, count("GetTags?"));

        StoryCardTest.setNetwork(network);
        // The connectivity broadcast follows the restored network so that receivers registered for
        // it react and hide the bar.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the error bar to go", () -> bar.getVisibility() == View.GONE);
        TextView refresh = (TextView) errorCard(pager).findViewById(R.id.error_card_button_1);
        assertEquals(main.getString(R.string.refresh), refresh.getText().toString());
        refresh.performClick();
        // Refresh reloads the feed, which starts again from t29 as in the first test.
        assertEquals("t29", tag(cards(main, "DiscoverFragment"), 0).id);
    }
}
