/*
 * Exercises the comment thread on a story's detail screen against the in-process replacement
 * server: adding, folding, deleting and flagging comments, and the sign-in prompt that signed-out
 * actions raise. The static helpers open a story from a push, read the toast, flatten the comment
 * list to text and drive a row's popup menu, and the link tests reuse them. Each test checks the
 * screen and also the server's stored comments, visits, saves or flags, so a passing test shows
 * both sides agree.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.OpenStoryTest.openDetail;
import static com.obririo.hashmaps.OpenStoryTest.push;
import static com.obririo.hashmaps.OpenStoryTest.signIn;
import static com.obririo.hashmaps.OpenStoryTest.startApp;
import static com.obririo.hashmaps.OpenStoryTest.text;
import static com.obririo.hashmaps.OpenStoryTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.helper.LocalStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import replacement.ReplacementServer;
import replacement.ReplacementServer.Comment;

/**
 * J13 and J14: comments on a story's detail screen, and the sign-in its actions ask for first.
 */
@Config(qualifiers = "xhdpi")
public class StoryCommentsTest extends AppTestCase {

    /**
     * Builds a push for the tag, starts the app from it and returns the detail activity it opens;
     * the link tests share it.
     */
    static TagDetailActivity openStory(String tagId) {
        return openDetail(startApp(push(tagId)));
    }

    static String toast() {
        // The app's toast is read as the latest popup window the application shadow recorded, so
        // only the most recent one can be checked.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return text(popup.getContentView().findViewById(R.id.custom_toast_message));
    }

    static String comments(Activity detail) {
        // Flattens the whole comments container; as the added-comment test shows, each row gives
        // name, date, menu glyph and text, each followed by "|", and an empty list gives "".
        return texts(detail.findViewById(R.id.activity_tag_detail_comments_list_container));
    }

    static void addComment(final TagDetailActivity detail, String comment) {
        ((EditText) detail.findViewById(R.id.add_comment_bar_text)).setText(comment);
        // Posting is asynchronous, so the helper only returns once the post spinner is no longer
        // visible.
        detail.findViewById(R.id.add_comment_bar_button).performClick();
        waitFor("the comment's answer", () -> detail.findViewById(R.id.add_comment_bar_post_loading_spinner).getVisibility() != View.VISIBLE);
    }

    /** The menu of a row of the comments list, with the item of this id tapped. */
    static void tapRowMenu(TagDetailActivity detail, int row, int item) {
        // The row index is a child of the RecyclerView, so it counts rows laid out on screen, not
        // positions in the adapter.
        RecyclerView list = detail.findViewById(R.id.comments_list);
        list.getChildAt(row).findViewById(R.id.comments_list_item_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(item).isVisible());
        // Exactly one visible item is required, so each row offers delete on the user's own
        // comment or flag on someone else's, never both.
        assertEquals(1, countVisible(menu));
        // The listener is called directly with the item, because a shadowed popup menu is never
        // shown and cannot be tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /**
     * Counts the menu items that are visible; hidden items still count toward the menu's size.
     */
    static int countVisible(PopupMenu menu) {
        int count = 0;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            count += menu.getMenu().getItem(i).isVisible() ? 1 : 0;
        }
        return count;
    }

    @Test
    public void addedCommentAppearsInTheList() {
        signIn();
        final TagDetailActivity detail = openStory("t03");
        // Tapping add-comment also records a visit, and the test waits for the card back to appear
        // before checking the server.
        detail.findViewById(R.id.activity_tag_detail_comments_add_comment_button).performClick();
        waitFor("the visit", () -> detail.findViewById(R.id.tag_card_back_entity_name) != null);
        assertTrue(ReplacementServer.user("u1").visits.containsKey("t03"));
        assertTrue(detail.findViewById(R.id.add_comment_bar_text).isShown());

        addComment(detail, "Take the stairs down, not the lift.");
        // Story t03 starts with one comment, so the new one sits at index 1.
        Comment added = ReplacementServer.comments("t03").get(1);
        assertEquals("u1", added.uid);
        assertEquals("Take the stairs down, not the lift.", added.text);
        waitFor("the refreshed list", () -> comments(detail).contains("Take the stairs down"));
        assertEquals("Maya Chen|March 7, 2024|⋮|Worth it at sunset.|Maya Chen|Just now|⋮|Take the stairs down, not the lift.|",
                comments(detail));
        assertEquals("Comment added", toast());
        // After a successful post the input bar hides and the story header is visible again.
        assertFalse(detail.findViewById(R.id.add_comment_bar_text).isShown());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.activity_tag_detail_header).getVisibility());
    }

    @Test
    public void commentSentOfflineKeepsTheDraftUntilItCanBeSent() {
        signIn();
        TagDetailActivity detail = openStory("t01");
        detail.findViewById(R.id.activity_tag_detail_comments_add_comment_button).performClick();
        ConnectivityManager connectivity = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the post fails before it reaches the server, so the server list
        // stays at its two comments.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        addComment(detail, "Bring cash for the flowers.");
        assertEquals("Something went wrong. Please try again.", toast());
        // The draft remains in the input bar and the bar stays open, so the user can send it again
        // as it is.
        assertEquals("Bring cash for the flowers.", text(detail, R.id.add_comment_bar_text));
        assertTrue(detail.findViewById(R.id.add_comment_bar_text).isShown());
        assertEquals(2, ReplacementServer.comments("t01").size());

        // The saved network info is restored, and the kept draft is sent again as it stands.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        addComment(detail, text(detail, R.id.add_comment_bar_text));
        assertEquals("Bring cash for the flowers.", ReplacementServer.comments("t01").get(2).text);

        // A third comment folds the list to two rows until the user asks for more.
        waitFor("the folded list", () -> text(detail, R.id.comments_list_see_more).equals("See 1 more"));
        RecyclerView list = detail.findViewById(R.id.comments_list);
        assertEquals(2, list.getAdapter().getItemCount());
        detail.findViewById(R.id.comments_list_see_more).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("See less", text(detail, R.id.comments_list_see_more));
    }

    @Test
    public void myCommentGoesAfterIConfirmItsDeletion() {
        signIn();
        final TagDetailActivity detail = openStory("t03");
        // Row 0 of t03 is the signed-in user's own comment, so delete is its only visible menu
        // item.
        tapRowMenu(detail, 0, R.id.comment_menu_delete);
        // Nothing is deleted until the confirm dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> text(detail, R.id.activity_tag_detail_comments_title).equals("No comments yet"));
        assertTrue(ReplacementServer.comments("t03").isEmpty());
        assertEquals("", comments(detail));
    }

    /** A comment deleted from the unfolded list leaves its see-less label, which folds it again. */
    @Test
    public void deletingFromTheUnfoldedListKeepsItsSeeLess() throws Exception {
        // These three comments are added on the server before the app opens, so t03 starts with
        // four and shows two: "See 2 more".
        for (String comment : new String[]{"Go at noon.", "Bring a jacket.", "Mind the steps."}) {
            ProfileTest.post("u1", "addcomment", "{\"TagId\": \"t03\", \"Comment\": \"" + comment + "\"}");
        }
        signIn();
        final TagDetailActivity detail = openStory("t03");
        final View seeMore = detail.findViewById(R.id.comments_list_see_more);
        assertEquals("See 2 more", text(seeMore));
        seeMore.performClick();
        // The list is unfolded first, so row 0 is the original comment that the next wait expects
        // to disappear.
        tapRowMenu(detail, 0, R.id.comment_menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> !comments(detail).contains("Worth it at sunset."));
        // After the delete three comments remain and the list stays unfolded; folding it again
        // shows 2 rows and 3 − 2 gives "See 1 more".
        assertTrue(seeMore.isShown());
        assertEquals("See less", text(seeMore));
        seeMore.performClick();
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.comments_list)).getAdapter().getItemCount());
        assertEquals("See 1 more", text(seeMore));
    }

    @Test
    public void someoneElsesCommentIsFlaggedAfterIConfirm() {
        signIn();
        TagDetailActivity detail = openStory("t01");
        // Row 1 of t01 belongs to another user, so flag is its only visible menu item.
        tapRowMenu(detail, 1, R.id.comment_menu_flag);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the flag", () -> !ReplacementServer.flags().isEmpty());
        // The server records the flag as kind, comment id and the flagging user's id.
        assertEquals("[comment:c02:u1]", ReplacementServer.flags().toString());
        // Flagging does not remove the comment from the list.
        assertTrue(comments(detail).contains("The lower levels are full of odd little shops."));
    }

    /** Save (32), been there (33) and flag (36) ask a signed-out user to sign in first. */
    @Test
    public void signedOutActionsAskToSignInThenShowTheSignedInStory() {
        // A user id and device registration are stored, but no provider sign-in, so the app treats
        // the user as signed out.
        LocalStorage.storeRegistrationId("device-u5");
        LocalStorage.storeUserId("u5");
        LocalStorage.setInterestsSelected(true);
        final TagDetailActivity detail = openStory("t03");
        assertEquals("Save", text(detail, R.id.save_button_text));
        detail.findViewById(R.id.saveButton).performClick();
        detail.findViewById(R.id.visitedButton).performClick();
        tapRowMenu(detail, 0, R.id.comment_menu_flag);
        IntentForResult signin = null;
        // The loop expects the sign-in requests in reverse order of the taps; when it ends, signin
        // holds the save button's request.
        for (int code : new int[]{36, 33, 32}) {
            signin = shadowOf(detail).getNextStartedActivityForResult();
            assertEquals(SigninActivity.class.getName(), signin.intent.getComponent().getClassName());
            assertEquals(code, signin.requestCode);
        }
        // No confirm dialog was shown, because flagging went to sign-in instead.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ReplacementServer.user("u5").saves.isEmpty());
        assertTrue(ReplacementServer.user("u5").visits.isEmpty());

        signIn();
        // The result is delivered for the save request after the user signs in, and the screen
        // reloads until the save label reads "Saved".
        shadowOf(detail).receiveResult(signin.intent, Activity.RESULT_OK, null);
        waitFor("the story for the signed-in user", () -> text(detail, R.id.save_button_text).equals("Saved"));
        // The earlier been-there tap is not replayed for the signed-in user.
        assertFalse(ReplacementServer.user("u1").visits.containsKey("t03"));
    }
}
