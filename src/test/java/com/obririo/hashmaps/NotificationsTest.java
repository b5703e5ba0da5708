/*
 * Robolectric tests of the notifications list reached from the profile screen. rows() renders
 * every adapter position by creating and binding a fresh view holder, so it sees all items,
 * including those scrolled off screen. A row reads "spinner" when its loading spinner is visible,
 * and the list ends with such a row while more pages may follow. Tests seed server data through
 * ProfileTest.post before opening the list, wait on rows() for pages to arrive, and trigger more
 * loads by scrolling or pulling down. ProfileTest.closeApp runs after each test.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.LocalStorage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;

public class NotificationsTest extends AppTestCase {

    @After
    public void close() {
        ProfileTest.closeApp();
    }

    /** What each row of the list shows: "title / body", or "spinner". */
    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Holders are created and bound outside the RecyclerView's layout, so the result does
            // not depend on which rows are on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // The spinner check comes first. Otherwise the row is the title text and the entity
            // text joined by " / ".
            rows.add(row.findViewById(R.id.notification_card_item_spinner).getVisibility() == View.VISIBLE ? "spinner"
                    : ((TextView) row.findViewById(R.id.notification_card_item_title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.notification_card_item_entity)).getText());
        }
        return rows;
    }

    static void scrollToEnd(RecyclerView list) {
        // Scrolls to the last position, which is the spinner row when one is present. It then
        // advances the main looper by 100 ms so that work posted or delayed by the scroll runs.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static MainActivity openNotifications() {
        // Opens the profile, taps its notifications entry and idles the main looper so the work
        // posted by the click runs before the caller reads the list.
        final MainActivity main = ProfileTest.openProfile();
        main.findViewById(R.id.fragment_profile_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void bellListsTheNotificationsNewestFirstOpensTheirStoriesAndClearsTheUnreadCount() {
        newProcess();
        // An unread count of 2 is seeded before launch. The footer badge and the profile's
        // notifications badge both show it.
        LocalStorage.setUnreadNotificationCount(2);
        final MainActivity main = ProfileTest.launchSignedIn("u1");
        assertEquals("2", ProfileTest.text(main, R.id.footer_profile_badge));
        main.findViewById(R.id.userProfileButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ProfileTest.text(main, R.id.fragment_profile_notifications_badge));

        main.findViewById(R.id.fragment_profile_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.fragment_notifications_list);
        // The wait asks for more than one row, because the list keeps a trailing spinner row.
        waitFor("the notifications", () -> rows(list).size() > 1);
        assertEquals("[Leo Martin liked your story / The market that refused to close, "
                + "A new History story / Concerts under the stained glass, "
                + "A new Architecture story / A jewel box of glass, "
                + "A new Nature & Parks story / A picnic on the Champ de Mars, "
                + "Sam Rivera left a tip on your story / Take the stairs to the second floor, the queue is shorter., "
                + "A new Oddities story / Sea lions on the docks, spinner]", rows(list).toString());
        // Opening the list clears the stored unread count, hides the footer badge and broadcasts
        // badge_count 0. The default of -1 tells a missing extra apart from a real 0.
        assertEquals(0, LocalStorage.getUnreadNotificationCount());
        assertEquals(View.GONE, main.findViewById(R.id.footer_profile_badge).getVisibility());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(0, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", -1));

        // Tapping the first row starts TagDetailActivity. The story id goes through
        // ExtraValueHelper, and getAndRemoveExtra also clears it.
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("t01", ExtraValueHelper.getAndRemoveExtra("tag_detail_tag_id"));
    }

    @Test
    public void endlessScrollingAsksForTheNextPageAfterTheRecordsReceived() throws IOException {
        // Eleven records: five likes, five recommendations and one tip in the first page of ten,
        // then a sixth recommendation and two tips on a story already listed.
        ProfileTest.post("u1", "SaveUserCategories", "{\"Categories\": [1, 2, 3, 4, 5, 6, 7, 8]}");
        for (String tagId : new String[]{"t01", "t05", "t10", "t16", "t29"}) {
            ProfileTest.post("u2", "AddTagLiked", "{\"TagId\": \"" + tagId + "\", \"SourceUid\": \"u1\"}");
        }
        MainActivity main = openNotifications();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.fragment_notifications_list);
        // The first page shows eleven rows: ten records plus the spinner.
        waitFor("the first page", () -> rows(list).size() == 11);
        scrollToEnd(list);
        // The second page adds one row: the sixth recommendation. The two tips on an already
        // listed story add no row. This makes twelve rows, counting the spinner.
        waitFor("the second page", () -> rows(list).size() == 12);
        scrollToEnd(list);
        // The next load ends the list, so the spinner row goes away and eleven story rows remain.
        waitFor("the end of the list", () -> !rows(list).contains("spinner"));

        assertEquals(11, rows(list).size());
        assertEquals("A new Oddities story / Sea lions on the docks", rows(list).get(10));
        // The second request starts at index 10, the number of records received, not the number of
        // rows shown.
        assertTrue(ReplacementServer.requests().contains(
                "GET /api/v2/GetNotifications?userId=u1&startIndex=10&resultsCount=10&deviceType=Android&version=1.1.9"));
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        MainActivity main = openNotifications();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.fragment_notifications_list);
        waitFor("the notifications", () -> rows(list).size() > 1);
        // The new like is posted after the list has loaded, so only a reload can show it.
        ProfileTest.post("u3", "AddTagLiked", "{\"TagId\": \"t10\", \"SourceUid\": \"u1\"}");

        View pull = main.findViewById(R.id.fragment_notifications_list_container);
        long time = SystemClock.uptimeMillis();
        // One ACTION_DOWN at y=10, forty ACTION_MOVEs in 20 px steps down to y=800, then
        // ACTION_UP: a drag of 790 px down the container.
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 800; y += 20) {
            pull.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 800, 0));
        // The spinner's settle animation reports its end from the view's drawing, which
        // Robolectric does not do; its end is handed to the spinner view as drawing would.
        View spinner = ((ViewGroup) pull).getChildAt(0) == list ? ((ViewGroup) pull).getChildAt(1) : ((ViewGroup) pull).getChildAt(0);
        // getMethod only finds a public onAnimationEnd. setAccessible is called before invoking it
        // on the spinner.
        Method onAnimationEnd = spinner.getClass().getMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        onAnimationEnd.invoke(spinner);
        waitFor("the new notification", () -> rows(list).get(0).equals("Sam Rivera liked your story / A sundial you stand on"));
        // The count includes the trailing spinner row whenever one is shown, because rows()
        // reports it as an entry.
        assertEquals(8, rows(list).size());
    }
}
