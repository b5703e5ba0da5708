/*
 * Tests the full-screen photo gallery, which a story's cover photo or a Discover card's gallery
 * button starts. Each test takes the intent that the starting screen recorded and builds the
 * gallery from it with openGallery, then drives the gallery's ViewPager. Pages are found by view
 * tag: photoName gives a page's tag from its zero-based index, and shownWidth reads the bitmap on
 * that page to tell the 160-pixel thumbnail from the 320-pixel full photo. The story tests sign in
 * and open story t03, then tap its first cover photo.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.OpenStoryTest.signIn;
import static com.obririo.hashmaps.OpenStoryTest.startApp;
import static com.obririo.hashmaps.OpenStoryTest.text;
import static com.obririo.hashmaps.StoryCommentsTest.openStory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obririo.hashmaps.activity.ImageDetailActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.control.CardPagerAdapter;
import com.obririo.hashmaps.fragment.DiscoverFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import replacement.ReplacementServer;

/**
 * J15: a story's photos, full screen.
 */
@Config(qualifiers = "xhdpi")
public class PhotoGalleryTest extends AppTestCase {

    /**
     * Fails the test unless the intent's component is the gallery. It then runs the activity
     * through Robolectric's setup() to the resumed state with that intent.
     */
    static ImageDetailActivity openGallery(Intent intent) {
        assertEquals(ImageDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
    }

    /**
     * Fills the transition-name resource with the index. The result serves both as the view tag of
     * that page in the pager and as the shared-element name, so index 4 gives the fifth page's
     * tag.
     */
    static String photoName(Activity activity, int index) {
        return String.format(activity.getString(R.string.detail_image_detail_photo_transition_name), index);
    }

    /**
     * Tapping the second cover photo opens the gallery at page 1 with transition options.
     * Returning to the story must map the shared element to the photo last shown.
     */
    @Test
    public void galleryPagesThroughEveryPhotoAndReturnsToThePhotosPlace() {
        signIn();
        TagDetailActivity detail = openStory("t03");
        detail.findViewById(R.id.activity_tag_detail_cover_photo_1).performClick();
        IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(23, started.requestCode);
        assertNotNull("a shared-element transition", started.options);
        final ImageDetailActivity gallery = openGallery(started.intent);
        final ViewPager pager = gallery.findViewById(R.id.photoPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Photo by Sam Rivera", text(gallery, R.id.activity_image_detail_attribution));

        waitFor("the photos after the cover's three", () -> pager.getAdapter().getCount() == 6);
        // Page 4 is the fifth of the six pages. Reaching it sends the request for the photos from
        // index 5, and the test then waits for the count to settle at 5.
        pager.setCurrentItem(4);
        waitFor("the end of the photos", () -> pager.getAdapter().getCount() == 5);
        assertTrue(ReplacementServer.requests().toString().contains("GetTagPhotos?tagId=t03&startIndex=5&"));
        // All requests are let finish first, so that page 4 holds a drawable when it is read.
        waitForRequests();
        assertNotNull(((android.widget.ImageView) pager.findViewWithTag(photoName(gallery, 4))).getDrawable());

        pager.setCurrentItem(2);
        View controls = gallery.findViewById(R.id.activity_image_detail_controls);
        // Each tap on the shown photo flips the controls' alpha from 1 to 0 or back, so the same
        // page is tapped twice.
        pager.findViewWithTag(photoName(gallery, 2)).performClick();
        waitFor("the controls to hide", () -> controls.getAlpha() == 0f);
        pager.findViewWithTag(photoName(gallery, 2)).performClick();
        waitFor("the controls to show", () -> controls.getAlpha() == 1f);

        gallery.findViewById(R.id.photoDetailClose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The gallery's result intent is handed to the story screen here by the test itself.
        detail.onActivityReenter(Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        List<String> names = new ArrayList<>();
        names.add(photoName(detail, 1));
        Map<String, View> views = new HashMap<>();
        views.put(photoName(detail, 1), detail.findViewById(R.id.activity_tag_detail_cover_photo_1));
        // The exit listener is read by reflection and given photo 1's name mapped to cover photo
        // 1. Because the gallery closed on page 2, the listener must rewrite both the list and the
        // map to photo 2's name and the second cover photo.
        SharedElementCallback exit = ReflectionHelpers.getField(detail, "mExitTransitionListener");
        exit.onMapSharedElements(names, views);
        assertEquals(photoName(detail, 2), names.get(0));
        assertSame(detail.findViewById(R.id.activity_tag_detail_cover_photo_2), views.get(photoName(detail, 2)));
    }

    /** The width of the photo that a page shows: 320 for the full photo, 160 for its thumbnail. */
    static int shownWidth(ViewPager pager, Activity gallery, int page) {
        // The casts expect the tagged page to be an ImageView holding a BitmapDrawable. If no
        // attached page has the tag, findViewWithTag returns null and this line throws.
        return ((BitmapDrawable) ((ImageView) pager.findViewWithTag(photoName(gallery, page))).getDrawable()).getBitmap().getWidth();
    }

    /**
     * The opening page starts as the thumbnail and must become the full photo once the
     * shared-element enter transition has run. It must then stay full after paging away to page 4
     * and back.
     */
    @Test
    public void theOpeningPhotoIsShownInFullWhenPagedBackToAfterTheTransition() {
        signIn();
        TagDetailActivity detail = openStory("t03");
        detail.findViewById(R.id.activity_tag_detail_cover_photo_1).performClick();
        final ImageDetailActivity gallery = openGallery(shadowOf(detail).getNextStartedActivityForResult().intent);
        final ViewPager pager = gallery.findViewById(R.id.photoPager);
        waitFor("the photos after the cover's three", () -> pager.getAdapter().getCount() == 6);
        waitForRequests();
        assertEquals(160, shownWidth(pager, gallery, 1));
        // Robolectric plays no activity transition: the window's shared-element enter transition
        // runs here on the decor view, as the platform runs it.
        TransitionManager.beginDelayedTransition((ViewGroup) gallery.getWindow().getDecorView(),
                gallery.getWindow().getSharedElementEnterTransition());
        // Laying out again lets the delayed transition capture its end state, and idling the main
        // looper for a second lets the transition run to its end.
        gallery.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the full photo after the transition", () -> shownWidth(pager, gallery, 1) == 320);

        pager.setCurrentItem(4);
        pager.setCurrentItem(1);
        waitForRequests();
        assertEquals(320, shownWidth(pager, gallery, 1));
    }

    /**
     * A card's gallery button starts the gallery for a result with no transition options, at page
     * 0. The attribution is checked only for its prefix.
     */
    @Test
    public void cardGalleryButtonOpensTheFirstPhoto() {
        signIn();
        MainActivity main = startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        final ViewPager cards = main.getSupportFragmentManager()
                .findFragmentByTag(DiscoverFragment.class.getSimpleName()).getView().findViewById(R.id.viewpager);
        // The adapter is checked for null before the cast, getTag(0) is checked for the first
        // card's story, and the child count is checked so that getChildAt(0) exists.
        waitFor("the first card", () -> cards.getAdapter() != null && ((CardPagerAdapter) cards.getAdapter()).getTag(0) != null
                && cards.getChildCount() > 0);
        cards.getChildAt(0).findViewById(R.id.tag_card_photo_gallery_button).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNull(started.options);
        ImageDetailActivity gallery = openGallery(started.intent);
        assertEquals(0, ((ViewPager) gallery.findViewById(R.id.photoPager)).getCurrentItem());
        assertTrue(text(gallery, R.id.activity_image_detail_attribution).startsWith("Photo by "));
    }

    /**
     * Pages 3 and 4 are both reached before any answer is let in. Only one request from index 5
     * may go out, and the count must still end at 5.
     */
    @Test
    public void swipesWhileMorePhotosAreOnTheirWayAskOnceAndKeepEveryPhoto() {
        signIn();
        TagDetailActivity detail = openStory("t03");
        detail.findViewById(R.id.activity_tag_detail_cover_photo_1).performClick();
        final ViewPager pager = openGallery(shadowOf(detail).getNextStartedActivityForResult().intent)
                .findViewById(R.id.photoPager);
        waitFor("the photos after the cover's three", () -> pager.getAdapter().getCount() == 6);
        // two swipes near the end before the answer to the first has come
        pager.setCurrentItem(3);
        pager.setCurrentItem(4);
        waitForRequests();
        assertEquals(5, pager.getAdapter().getCount());
        // Counts the requests that contain this query; a second request for the same photos would
        // make the count 2.
        assertEquals(1, ReplacementServer.requests().stream()
                .filter(r -> r.contains("GetTagPhotos?tagId=t03&startIndex=5&")).count());
    }
}
