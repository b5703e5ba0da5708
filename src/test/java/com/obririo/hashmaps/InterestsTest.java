/*
 * Tests changing the user's topics from the profile. The interests screen is opened from the
 * profile for a result and built from the recorded intent. Star icons in the grid show which
 * topics are selected. Clicks, Clear and Select all change the count, the remaining-count text and
 * whether Save shows. After saving, the server's topics for u1 and the profile's topic count are
 * checked.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.FirstRunTest.launchSignedIn;
import static com.obririo.hashmaps.FirstRunTest.returnResult;
import static com.obririo.hashmaps.FirstRunTest.started;
import static com.obririo.hashmaps.SignInTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obririo.hashmaps.activity.InterestsActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.InterestsGridAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

import replacement.ReplacementServer;

public class InterestsTest extends AppTestCase {

    /**
     * findViewHolderForAdapterPosition returns null for a position not laid out, so this throws
     * then; the test waits for position 7 before clicking it.
     */
    private static View cell(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A cell counts as selected only when its star icon is visible.
     */
    private static boolean starred(RecyclerView grid, int position) {
        return cell(grid, position).findViewById(R.id.interests_grid_item_star_icon).getVisibility() == View.VISIBLE;
    }

    @Test
    public void fromProfileTheTopicsAreChangedAndSavedWithAtLeastFive() {
        final MainActivity main = launchSignedIn();
        main.findViewById(R.id.userProfileButton).performClick();
        // The profile fragment loads after the click, so its interests button is waited for before
        // it is clicked.
        waitFor("the profile", () -> main.findViewById(R.id.fragment_profile_interests_button) != null);
        main.findViewById(R.id.fragment_profile_interests_button).performClick();
        ShadowActivity.IntentForResult started = started(main, 1);

        InterestsActivity interests = Robolectric.buildActivity(InterestsActivity.class, started.intent)
                .setup().get();
        // Opened from the profile, the screen has no skip button.
        assertNull(interests.findViewById(R.id.activity_interests_skip_button));
        final RecyclerView grid = interests.findViewById(R.id.activity_interests_grid);
        final InterestsGridAdapter adapter = (InterestsGridAdapter) grid.getAdapter();
        // Waiting for eight children as well as eight items means every cell has a view holder
        // before the stars are read.
        waitFor("the topics", () -> adapter.getItemCount() == 8 && grid.getChildCount() == 8);
        assertEquals("HISTORY", ((TextView) cell(grid, 0).findViewById(R.id.interests_grid_item_text)).getText());
        // u1's own topics: 1, 2, 4, 5 and 8.
        assertEquals(Arrays.asList(true, true, false, true, true, false, false, true), Arrays.asList(
                starred(grid, 0), starred(grid, 1), starred(grid, 2), starred(grid, 3),
                starred(grid, 4), starred(grid, 5), starred(grid, 6), starred(grid, 7)));

        View save = interests.findViewById(R.id.activity_interests_save_button);
        TextView remaining = interests.findViewById(R.id.activity_interests_remaining_select_count_text);
        // Five selected minus HISTORY leaves four, one under the minimum of five. So Save hides
        // and the text asks for one more topic.
        cell(grid, 0).performClick();
        assertFalse(starred(grid, 0));
        assertEquals(View.INVISIBLE, save.getVisibility());
        assertEquals("Select one more topic", remaining.getText().toString());
        interests.findViewById(R.id.activity_interests_clear).performClick();
        // Clear removes every selection, and the text then asks for five.
        assertEquals(0, adapter.getSelectedCount());
        assertEquals("Select five more topics", remaining.getText().toString());

        // Save below the minimum (the button is hidden then) only warns.
        save.performClick();
        // Save is clicked while hidden; it shows a warning toast and the screen stays open.
        assertEquals("Please select at least 5 topics.", toast());
        assertFalse(interests.isFinishing());

        TextView selectAll = interests.findViewById(R.id.activity_interests_select_all);
        selectAll.performClick();
        // Select all selects all eight topics, and its label turns to Unselect all.
        assertEquals(8, adapter.getSelectedCount());
        assertEquals("Unselect all", selectAll.getText().toString());
        assertEquals(View.VISIBLE, save.getVisibility());
        // The remaining-count text, not cleared, lies under the Save button, which is drawn over it.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup bottom = (ViewGroup) save.getParent();
        // The remaining-count text comes before Save in their shared parent, so Save is drawn over
        // it, and its top and bottom lie within Save's.
        assertTrue(bottom.indexOfChild(remaining) >= 0 && bottom.indexOfChild(remaining) < bottom.indexOfChild(save));
        assertTrue(remaining.getTop() >= save.getTop() && remaining.getBottom() <= save.getBottom());
        waitFor("the grid", () -> grid.findViewHolderForAdapterPosition(7) != null);
        cell(grid, 7).performClick();
        // Unselecting the last topic leaves seven, still above the minimum, and the label returns
        // to Select all.
        assertEquals(7, adapter.getSelectedCount());
        assertEquals("Select all", selectAll.getText().toString());

        // No SaveUserCategories request may reach the server before Save is pressed.
        assertFalse(ReplacementServer.requests().stream().anyMatch(r -> r.contains("SaveUserCategories")));
        save.performClick();
        waitFor("the topics to be saved", interests::isFinishing);
        // The server must now hold topics 1 to 7 for u1, without the eighth.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)), ReplacementServer.user("u1").categories);
        returnResult(main, started, interests);
        final TextView count = main.findViewById(R.id.fragment_profile_interests_count);
        // After the result is handed back, the profile must show the new count as "7 topics".
        waitFor("the profile to show them", () -> "7 topics".contentEquals(count.getText()));
    }
}
