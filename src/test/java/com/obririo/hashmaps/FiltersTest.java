/*
 * Robolectric tests for the Nearby feed's filters screen, run against a location set before each
 * test. Each test opens Nearby and starts the filters screen from the header's right icon. It
 * builds that screen from the recorded intent, clicks topic chips and presses Apply. It then
 * checks the query text of the next GetTagsNearMe request, the number of cards in the feed and the
 * header badge. The static helpers can be imported by other test classes, which can then drive the
 * same screen.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.DiscoverTest.cards;
import static com.obririo.hashmaps.DiscoverTest.launchSignedIn;
import static com.obririo.hashmaps.DiscoverTest.tag;
import static com.obririo.hashmaps.NearbyTest.header;
import static com.obririo.hashmaps.NearbyTest.lastRequest;
import static com.obririo.hashmaps.NearbyTest.openNearby;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obririo.hashmaps.activity.FiltersActivity;
import com.obririo.hashmaps.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FiltersTest extends AppTestCase {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the Nearby feed has coordinates when it first loads and again
        // on every filtered reload.
        NearbyTest.giveLocation(47.6062, -122.3321);
    }

    /** Opens the filters from the Nearby header and waits for the two groups. */
    static FiltersActivity openFilters(MainActivity main) {
        // Robolectric only records the activity the click asks to start; the filters screen is
        // built from that recorded intent, and the target class is checked first.
        header(main).findViewById(R.id.header_primary_right_icon).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FiltersActivity.class.getName(), intent.getComponent().getClassName());
        FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, intent).setup().get();
        // Chips appear in the to-do group some time after setup, so this waits until the group
        // holds at least one child before the caller reads or clicks chips.
        waitFor("the filters", () -> ((ViewGroup) filters.findViewById(R.id.activity_filters_to_do_layout)).getChildCount() > 0);
        return filters;
    }

    /**
     * Returns each child's text in layout order, so a group reads like "[EAT & DRINK, GET OUTSIDE,
     * LIVE MUSIC]"; a child that is not a TextView would throw ClassCastException.
     */
    static List<String> chips(FiltersActivity filters, int group) {
        ViewGroup layout = (ViewGroup) filters.findViewById(group);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            names.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return names;
    }

    static View chip(FiltersActivity filters, int group, String name) {
        ViewGroup layout = (ViewGroup) filters.findViewById(group);
        // A name that is not in the group gives indexOf -1, and getChildAt(-1) returns null, so
        // the caller's performClick then throws a NullPointerException.
        return layout.getChildAt(chips(filters, group).indexOf(name));
    }

    /**
     * The tests compare this text colour between a chosen chip and an unchosen chip to tell
     * whether a choice was kept.
     */
    static int color(View chip) {
        return ((TextView) chip).getCurrentTextColor();
    }

    static void apply(MainActivity main, FiltersActivity filters, String reload) {
        filters.findViewById(R.id.activity_filters_apply).performClick();
        // Apply must close the filters screen at once, before the feed's reload is awaited.
        assertTrue(filters.isFinishing());
        // The reload argument is a piece of query text, such as "&catId=8&", that the newest
        // GetTagsNearMe request must contain before the wait ends.
        waitFor("the filtered feed", () -> lastRequest("GetTagsNearMe").contains(reload));
        // The feed drops a reload asked for while its last request is still answering.
        waitForRequests();
    }

    @Test
    public void applyingATopicFilterReloadsNearbyWithItsTopics() {
        MainActivity main = launchSignedIn();
        openNearby(main);
        FiltersActivity filters = openFilters(main);
        assertEquals("[EAT & DRINK, GET OUTSIDE, LIVE MUSIC]", chips(filters, R.id.activity_filters_to_do_layout).toString());
        assertEquals("[LANDMARKS, ART & CULTURE, CURIOSITIES]", chips(filters, R.id.activity_filters_to_see_layout).toString());

        // GET OUTSIDE is clicked on top of the screen's starting choice, and the reload must then
        // carry the radius followed by catId=4 and catId=7.
        chip(filters, R.id.activity_filters_to_do_layout, "GET OUTSIDE").performClick();
        apply(main, filters, "exploreRadiusInMeters=16093&catId=4&catId=7&");
        ViewPager pager = cards(main, "NearMeFragment");
        // The filtered feed has five cards and starts with t05, and the badge on the filters icon
        // shows that a filter is active.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("t05", tag(pager, 0).id);
        assertEquals(View.VISIBLE, header(main).findViewById(R.id.header_primary_right_badge).getVisibility());
    }

    @Test
    public void theFiltersReopenWithTheChoiceAndClearAllRemovesIt() {
        MainActivity main = launchSignedIn();
        openNearby(main);
        FiltersActivity filters = openFilters(main);
        chip(filters, R.id.activity_filters_to_see_layout, "CURIOSITIES").performClick();
        // Choosing CURIOSITIES alone must put catId=8 into the reload.
        apply(main, filters, "&catId=8&");

        filters = openFilters(main);
        // When the screen reopens, the chosen CURIOSITIES chip and the unchosen LANDMARKS chip
        // must differ in text colour, which shows the choice was kept.
        assertNotEquals(color(chip(filters, R.id.activity_filters_to_see_layout, "LANDMARKS")),
                color(chip(filters, R.id.activity_filters_to_see_layout, "CURIOSITIES")));
        filters.findViewById(R.id.activity_filters_clear_all).performClick();
        // After Clear all, deviceType must follow the radius directly, so no catId is left between
        // them; the next line also checks the whole request.
        apply(main, filters, "exploreRadiusInMeters=16093&deviceType");
        assertFalse(lastRequest("GetTagsNearMe").contains("catId"));
        assertEquals(View.GONE, header(main).findViewById(R.id.header_primary_right_badge).getVisibility());
        // Unfiltered, the feed holds 11 cards, against 5 when GET OUTSIDE was added.
        assertEquals(11, cards(main, "NearMeFragment").getAdapter().getCount());
    }

    @Test
    public void theFiltersTurnedWithTheDeviceStillShowAndApply() {
        MainActivity main = launchSignedIn();
        openNearby(main);
        header(main).findViewById(R.id.header_primary_right_icon).performClick();
        // The controller is kept so that the same screen can be recreated by a configuration
        // change.
        ActivityController<FiltersActivity> controller = Robolectric.buildActivity(FiltersActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The landscape qualifier is applied before configurationChange, so the recreated screen
        // is built in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange returns a new activity instance, and only that instance's chips are
        // waited on and clicked.
        final FiltersActivity filters = controller.configurationChange().get();
        waitFor("the filters", () -> ((ViewGroup) filters.findViewById(R.id.activity_filters_to_see_layout)).getChildCount() > 0);
        chip(filters, R.id.activity_filters_to_see_layout, "CURIOSITIES").performClick();
        apply(main, filters, "&catId=8&");
    }

    /**
     * Two chosen topics of different widths each draw their background at their own size. At
     * xhdpi both chips are wider than the background's own size, whichever density it came from.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void chosenTopicsDrawTheirBackgroundsAtTheirOwnSize() {
        MainActivity main = launchSignedIn();
        openNearby(main);
        FiltersActivity filters = openFilters(main);
        View landmarks = chip(filters, R.id.activity_filters_to_see_layout, "LANDMARKS");
        View art = chip(filters, R.id.activity_filters_to_see_layout, "ART & CULTURE");
        landmarks.performClick();
        art.performClick();
        // The looper's clock moves one second ahead, so work posted by the two clicks runs before
        // the window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = filters.getWindow().getDecorView();
        // The whole decor view is drawn into a bitmap of the window's size; the chips' background
        // bounds are read only after this draw.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        // Different widths make the two bound checks meaningful, since one background size could
        // not match both chips.
        assertNotEquals(landmarks.getWidth(), art.getWidth());
        assertEquals(landmarks.getWidth(), landmarks.getBackground().getBounds().width());
        assertEquals(art.getWidth(), art.getBackground().getBounds().width());
    }
}
