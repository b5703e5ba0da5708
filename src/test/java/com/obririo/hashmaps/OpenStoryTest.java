/*
 * Robolectric tests that a story's detail screen opens from a push notification, a Discover card,
 * the story strip of a place, a notification row, a shared link and a map preview card. Each test
 * calls signIn to store a signed-in user and starts MainActivity with an intent. openDetail then
 * takes the next activity that was started for a result and builds TagDetailActivity from its
 * intent. showDetail waits until the comments title is filled, which the tests treat as the story
 * having loaded. Checks read on-screen text through texts(), and swipes and pull-downs are
 * dispatched as MotionEvent sequences. Effects on the server are read from ReplacementServer's
 * per-user state.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.hashmaps.activity.ExploreMapActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.control.CardPagerAdapter;
import com.obririo.hashmaps.fragment.DiscoverFragment;
import com.obririo.hashmaps.helper.LocalStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Method;

import replacement.ReplacementServer;

/**
 * J09: a story's detail screen, from each place a user opens it. The screen is as wide as a
 * phone's, so that swipes can cover the distance the detail screen asks for.
 */
@Config(qualifiers = "xhdpi")
public class OpenStoryTest extends AppTestCase {

    /** A returning user the server knows (Maya, u1), signed in with Facebook, as sign-in stores her. */
    static void signIn() {
        // Any earlier user id and token is removed before the new pair is stored. Interests are
        // marked as already selected.
        LocalStorage.storeRegistrationId("device-u1");
        LocalStorage.removeUserIdAndToken();
        LocalStorage.storeUserIdAndToken("u1", "sk-u1-5f2c");
        LocalStorage.storeFacebookUserIdAndName("fb-10001", "Maya Chen");
        LocalStorage.setInterestsSelected(true);
    }

    /** The app keeps these in static state, which outlives a test. */
    static MainActivity startApp(Intent intent) {
        // setup() drives the activity through create, start, post-create and resume, and makes it
        // visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The app started by tapping a push notification of this story. */
    static Intent push(String tagId) {
        // Targets MainActivity with the story id under the "tagId" extra.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tagId", tagId);
    }

    /** The detail screen that the activity started, once GetTagById has answered. */
    static TagDetailActivity openDetail(Activity from) {
        // It throws NullPointerException if `from` started no activity for a result.
        return showDetail(shadowOf(from).getNextStartedActivityForResult().intent);
    }

    static TagDetailActivity showDetail(Intent intent) {
        // Checking the target class first makes a wrong screen fail with a clear message rather
        // than later in the wait.
        assertEquals(TagDetailActivity.class.getName(), intent.getComponent().getClassName());
        final TagDetailActivity detail = Robolectric.buildActivity(TagDetailActivity.class, intent).setup().get();
        waitFor("the story's detail", () -> text(detail, R.id.activity_tag_detail_comments_title).length() > 0);
        return detail;
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The texts of the shown TextViews in the view, each followed by "|". */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // A view that is not VISIBLE is skipped together with its subtree. Any TextView subclass
        // counts, buttons included. For example, a visible layout holding a title "A" and a button
        // "B" gives "A|B|".
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** A horizontal swipe across the story's description, right (1) or left (-1). */
    static void swipe(Activity detail, int direction) {
        View scroll = detail.findViewById(R.id.DetailCardContent);
        View description = detail.findViewById(R.id.contentDescription);
        int[] scrollAt = new int[2];
        int[] descriptionAt = new int[2];
        scroll.getLocationInWindow(scrollAt);
        description.getLocationInWindow(descriptionAt);
        // y is the description's vertical centre measured inside the scroll view. A left swipe
        // (-1) starts 10 px from the right edge and moves width minus 20 px left. With a width of
        // 720, it goes from x=710 to x=10.
        float y = descriptionAt[1] - scrollAt[1] + description.getHeight() / 2f;
        float x = direction < 0 ? scroll.getWidth() - 10 : 10;
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // No ACTION_UP is sent. The assertions after each swipe expect the detail to react to the
        // move alone.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + direction * (scroll.getWidth() - 20), y, 0));
    }

    @Test
    public void pushNotificationOpensTheStoryWithItsDetail() {
        signIn();
        final TagDetailActivity detail = openDetail(startApp(push("t01")));

        assertEquals("The market that refused to close", text(detail, R.id.TagItemName));
        assertEquals("Pike Place Market", text(detail, R.id.TagItemEntityName));
        assertEquals("Downtown, Seattle, Washington", text(detail, R.id.TagItemEntityPlace));
        assertTrue(text(detail, R.id.contentDescription).startsWith("In 1971 the city planned"));
        assertEquals("1 saved · 1 been there", text(detail, R.id.activity_tag_detail_saved_visited_count_text));
        assertEquals("1 person has been here", text(detail, R.id.activity_tag_detail_comments_title));
        assertEquals("Leo Martin|March 4, 2024|⋮|Go early on a weekday, the fish throwing is best before the crowds.|"
                        + "Sam Rivera|March 6, 2024|⋮|The lower levels are full of odd little shops.|",
                texts(detail.findViewById(R.id.activity_tag_detail_comments_list_container)));
        assertTrue(ReplacementServer.user("u1").seen.containsKey("t01"));

        waitFor("the facts and both strips", () -> text(detail, R.id.entity_card_body).length() > 0
                && ((RecyclerView) detail.findViewById(R.id.activity_tag_detail_entity_stories)).getChildCount() > 0
                && ((RecyclerView) detail.findViewById(R.id.activity_tag_detail_nearby_stories)).getChildCount() > 0);
        waitForRequests();
        assertNotNull(((ImageView) detail.findViewById(R.id.activity_tag_detail_cover_photo_0)).getDrawable());
        assertEquals("Pike Place Market|View map|Directions|Local Guide (1240)|HISTORY|FOOD & DRINK|"
                        + "Opened: 1907\nHours: 9 am - 6 pm\n|Learn more|",
                texts(detail.findViewById(R.id.activity_tag_detail_entity_card_container)));
        assertEquals("More stories about Pike Place Market|See all|Pike Place Market|A wall covered in gum|",
                texts(detail.findViewById(R.id.activity_tag_detail_entity_stories_container)));
        assertTrue(texts(detail.findViewById(R.id.activity_tag_detail_nearby_stories_container))
                .startsWith("More stories near Downtown, Seattle, Washington|See all|"));
    }

    @Test
    public void cardOpensItsStorySwipesFollowTheCardsAndPullingDownCloses() {
        signIn();
        MainActivity main = startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The Discover fragment is found by its class's simple name, which serves as its tag.
        final ViewPager pager = main.getSupportFragmentManager()
                .findFragmentByTag(DiscoverFragment.class.getSimpleName()).getView().findViewById(R.id.viewpager);
        // The wait needs at least three pages, a story at position 1 and laid-out children before
        // a card can be tapped.
        waitFor("the first cards", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 2
                && ((CardPagerAdapter) pager.getAdapter()).getTag(1) != null && pager.getChildCount() > 0);
        String first = ((CardPagerAdapter) pager.getAdapter()).getTag(0).title;
        String second = ((CardPagerAdapter) pager.getAdapter()).getTag(1).title;
        // The tapped page is matched by its title, because a ViewPager's child order need not
        // follow adapter positions.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (first.equals(text(pager.getChildAt(i).findViewById(R.id.TagItemName)))) {
                pager.getChildAt(i).findViewById(R.id.detailCardCardView).performClick();
            }
        }
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // A non-null options bundle on the started intent is taken as proof of the shared-element
        // transition.
        assertNotNull("a shared-element transition", started.options);
        TagDetailActivity detail = showDetail(started.intent);
        assertEquals(first, text(detail, R.id.TagItemName));

        // A left swipe finishes the detail and moves the Discover pager to position 1. The next
        // story's detail is then started from the finishing detail.
        swipe(detail, -1);
        assertTrue(detail.isFinishing());
        assertEquals(1, pager.getCurrentItem());
        waitFor("the next card's detail", () -> true);
        TagDetailActivity next = openDetail(detail);
        assertEquals(second, text(next, R.id.TagItemName));

        // A right swipe moves the pager back to position 0 and opens the first story again.
        swipe(next, 1);
        assertEquals(0, pager.getCurrentItem());
        waitFor("the previous card's detail", () -> true);
        TagDetailActivity back = openDetail(next);
        assertEquals(first, text(back, R.id.TagItemName));

        View pulldown = back.findViewById(R.id.activity_tag_detail_pullback_layout);
        long t = SystemClock.uptimeMillis();
        // The drag moves 500 px down in two steps. The screen stays open during the moves and only
        // finishes on ACTION_UP.
        pulldown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        pulldown.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 400, 0));
        pulldown.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, 800, 0));
        assertFalse(back.isFinishing());
        pulldown.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 300, 800, 0));
        assertTrue(back.isFinishing());
    }

    @Test
    public void storyGalleryOpensAnotherStory() {
        signIn();
        final TagDetailActivity detail = openDetail(startApp(push("t01")));
        final RecyclerView strip = detail.findViewById(R.id.activity_tag_detail_entity_stories);
        waitFor("the stories at the place", () -> strip.getChildCount() > 0);
        strip.getChildAt(0).performClick();
        assertEquals("A wall covered in gum", text(openDetail(detail), R.id.TagItemName));
    }

    @Test
    public void notificationRowOpensItsStory() {
        signIn();
        final MainActivity main = startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // openNotifications is called on the activity directly, without going through the profile
        // screen.
        main.openNotifications();
        waitFor("the notifications", () -> main.findViewById(R.id.fragment_notifications_list) != null
                && ((RecyclerView) main.findViewById(R.id.fragment_notifications_list)).getChildCount() > 1);
        View row = ((RecyclerView) main.findViewById(R.id.fragment_notifications_list)).getChildAt(0);
        assertTrue(texts(row).contains("Leo Martin liked your story|The market that refused to close|"));
        row.performClick();
        assertEquals("The market that refused to close", text(openDetail(main), R.id.TagItemName));
    }

    @Test
    public void sharedLinkOpensTheStory() {
        signIn();
        // A browsable VIEW link to the site's story path must resolve to MainActivity through the
        // package manager. The id query parameter selects t03.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/story/?id=t03"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        TagDetailActivity detail = openDetail(startApp(link));
        assertEquals("Built for a world's fair", text(detail, R.id.TagItemName));
        // Opening a story this way also records it as seen for u1 on the server.
        assertTrue(ReplacementServer.user("u1").seen.containsKey("t03"));
    }

    @Test
    public void pushNotificationWhileAStoryIsOpenOpensTheNotifiedStory() {
        signIn();
        // The controller is kept so the running activity can later be paused, given a new intent
        // and resumed.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, push("t01")).setup();
        TagDetailActivity first = openDetail(app.get());
        final RecyclerView strip = first.findViewById(R.id.activity_tag_detail_entity_stories);
        waitFor("the stories at the place", () -> strip.getChildCount() > 0);
        strip.getChildAt(0).performClick();
        openDetail(first);

        // A second push arrives while a detail is open. Delivering it to the existing MainActivity
        // starts the detail of t05, not of the story already open.
        app.pause().newIntent(push("t05")).resume();
        assertEquals("A water tower with a view", text(openDetail(app.get()), R.id.TagItemName));
    }

    /** Calls the app's JavaScript interface of the map the way the map page does. */
    static void page(Object page, String method, Object... args) throws Exception {
        // Invokes every public method with that name, inherited ones and overloads included, with
        // the same arguments. An overload whose parameters don't fit makes invoke throw
        // IllegalArgumentException.
        for (Method m : page.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(page, args);
            }
        }
    }

    @Test
    public void mapPreviewCardOpensItsStory() throws Exception {
        signIn();
        final TagDetailActivity detail = openDetail(startApp(push("t04")));
        // The map controls become visible only once the place's map has loaded, so the view-map
        // button is not clicked before then.
        waitFor("the map of the place", () -> detail.findViewById(R.id.entity_card_map_controls_container).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.entity_card_map_view_map_button).performClick();
        ExploreMapActivity map = Robolectric.buildActivity(ExploreMapActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The map screen's first container child is a WebView whose JavaScript interface is
        // registered under "Android". The test calls that object directly.
        Object page = shadowOf((WebView) ((ViewGroup) map.findViewById(R.id.activity_map_container)).getChildAt(0))
                .getJavascriptInterface("Android");
        // setBounds, mapReady and onMapChange are called in this order before the pins are
        // awaited.
        page(page, "setBounds", 47.63, -122.36, 47.61, -122.34, 47.62, -122.35, 14.0);
        page(page, "mapReady");
        page(page, "onMapChange");
        final ViewPager cards = map.findViewById(R.id.preview_card_view_pager);
        waitFor("the pins", () -> cards.getAdapter() != null && cards.getAdapter().getCount() > 1);
        // Selecting t03 brings its preview card into the pager. The matching page is then found by
        // its text and tapped.
        page(page, "selectTag", "t03");
        waitFor("the preview card", () -> texts(cards).contains("Built for a world's fair"));
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (texts(cards.getChildAt(i)).contains("Built for a world's fair")) {
                cards.getChildAt(i).performClick();
                break;
            }
        }
        assertEquals("Built for a world's fair", text(openDetail(map), R.id.TagItemName));
    }
}
