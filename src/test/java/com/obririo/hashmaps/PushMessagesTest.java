/*
 * Tests how the app handles push messages: a weekly story notification with its badge, and the
 * feedback, rating and save-milestone cards that messages put into the Discover feed. receive
 * builds a messaging intent from key-value pairs, starts PushNotificationService with it and waits
 * until the service stops itself. feedReceiving opens the feed as u1 through ProfileTest's
 * helpers, receives a message and swipes twice, because a waiting card is shown only after the
 * second swipe. The @After method closes the app with ProfileTest.closeApp.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.obririo.hashmaps.activity.FeedbackActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.PushNotificationService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;

public class PushMessagesTest extends AppTestCase {

    @After
    public void close() {
        ProfileTest.closeApp();
    }

    /** A push message with these data keys and values reaches the app. */
    static void receive(String... keysAndValues) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are read in pairs, key then value, so ("value", "FEEDBACK") gives one extra.
        // An odd count makes the last key read past the array and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // create() followed by startCommand with flags 0 and start id 1 delivers the message once.
        final PushNotificationService service = Robolectric.buildService(PushNotificationService.class, message)
                .create().startCommand(0, 1).get();
        // Handling counts as finished only when the service stops itself, so the checks that
        // follow see its effects.
        waitFor("the message to be handled", () -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * u1 opens the app, receives the message while on the Discover feed and swipes twice: a card
     * waiting is put in after the first swipe's card and shown by the second.
     */
    static ViewPager feedReceiving(String... data) {
        final MainActivity main = ProfileTest.launchSignedIn("u1");
        // More than two story cards are needed so that the two swipes that follow stay within the
        // feed.
        waitFor("the Discover feed", () -> ProfileTest.cardTitles(main).size() > 2);
        receive(data);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        swipe(pager);
        swipe(pager);
        return pager;
    }

    static void swipe(ViewPager pager) {
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        // Idling lets the pager's page change take effect before the next swipe or check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "satisfied" on the card and the item of the list it offers. */
    static Intent satisfiedAndChoose(ViewPager pager, int item) {
        // Taps the card, then picks the item in the dialog it offers. The intent returned is the
        // next one that the main activity in sMain started, so each call takes exactly one.
        pager.findViewById(R.id.feedback_card_satisfied).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
        return shadowOf(ProfileTest.sMain.get()).getNextStartedActivity();
    }

    /** The weekly message about t05 reaches the app. */
    static void receiveWeekly() {
        // The attributes and notification values are JSON text, and the photo URLs point at
        // ReplacementServer.
        receive("value", "WEEKLY",
                "attributes", "{\"type\": 4, \"tagId\": \"t05\", \"photoUrl\": \"http://localhost:" + ReplacementServer.PORT
                        + "/blob/photos/p0501.jpg\", \"thumbnailUrl\": \"http://localhost:" + ReplacementServer.PORT + "/blob/thumbnails/p0501.jpg\"}",
                "notification", "{\"title\": \"A new Nature & Parks story\", \"body\": \"A water tower with a view\"}");
    }

    @Test
    public void weeklyMessageShowsANotificationWhoseTapOpensTheStory() {
        final MainActivity main = ProfileTest.launchSignedIn("u1");
        receiveWeekly();
        final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1
                && "1".equals(ProfileTest.text(main, R.id.footer_profile_badge)));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("A new Nature & Parks story", shadowOf(notification).getContentTitle().toString());
        assertEquals("A water tower with a view", shadowOf(notification).getContentText().toString());
        assertEquals("STORY_RECOMMENDATION", notification.getChannelId());

        // The notification's PendingIntent holds the intent that a tap sends. It is delivered to
        // the main activity between pause and resume, as when a tap brings the app back.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ProfileTest.sMain.pause().newIntent(tap).resume();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The story id travels through ExtraValueHelper rather than the intent. Reading it with
        // getAndRemoveExtra also clears it, and opening the story hides the badge.
        assertEquals("t05", ExtraValueHelper.getAndRemoveExtra("tag_detail_tag_id"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.footer_profile_badge).getVisibility());
    }

    @Test
    public void weeklyMessageAfterTheDeviceTurnsBadgesTheShownScreenAlone() {
        MainActivity before = ProfileTest.launchSignedIn("u1");
        RuntimeEnvironment.setQualifiers("+land");
        // Turning to landscape rebuilds the activity. The message that follows must badge only the
        // new instance, while the old instance's badge stays hidden.
        final MainActivity main = ProfileTest.sMain.configurationChange().get();
        receiveWeekly();
        waitFor("the badge", () -> "1".equals(ProfileTest.text(main, R.id.footer_profile_badge)));
        assertEquals(View.GONE, before.findViewById(R.id.footer_profile_badge).getVisibility());
    }

    @Test
    public void feedbackMessagePutsAFeedbackCardIntoTheFeedOnceAMonth() {
        ViewPager pager = feedReceiving("value", "FEEDBACK");
        // Item 0 of the satisfied dialog opens FeedbackActivity with feedback_is_satisfied set to
        // true, and finishing that activity ends the flow.
        Intent feedback = satisfiedAndChoose(pager, 0);
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(true, ExtraValueHelper.getExtra("feedback_is_satisfied"));
        Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get().finish();

        // A second feedback message in the same month adds no card, so no satisfied button is
        // found after two more swipes.
        receive("value", "FEEDBACK");
        swipe(pager);
        swipe(pager);
        assertNull(pager.findViewById(R.id.feedback_card_satisfied));
    }

    @Test
    public void ratingCardRatesOrSharesTheApp() {
        ViewPager pager = feedReceiving("value", "RATING");
        // On the rating card, item 0 opens the store page for the app's package, and item 1 opens
        // a chooser around a share intent whose text is the app's link.
        assertEquals("market://details?id=com.obririo.hashmaps", satisfiedAndChoose(pager, 0).getDataString());
        Intent share = satisfiedAndChoose(pager, 1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("https://outings.example", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveMilestoneCardOpensTheSavedStories() {
        // savedGroup is JSON text nested inside the JSON attributes, hence the double escaping.
        // Its Count of 5 and Name of Seattle make up the card's message.
        feedReceiving("value", "SAVEMILESTONE", "attributes", "{\"savedGroup\": "
                + "\"{\\\"GroupType\\\": 4, \\\"Name\\\": \\\"Seattle\\\", \\\"Count\\\": 5, \\\"PlaceName\\\": \\\"Seattle\\\", \\\"PlaceType\\\": 2}\"}");
        MainActivity main = ProfileTest.sMain.get();
        assertEquals("You've saved 5 stories in Seattle!", ProfileTest.text(main, R.id.save_milestone_card_message));
        main.findViewById(R.id.save_milestone_card_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button opens the saved groups, so their top grid is then present.
        assertNotNull(main.findViewById(R.id.fragment_saved_grid_top));
    }

    /** A weekly message may carry plain text values too, here its title and body again. */
    @Test
    public void weeklyMessageWithPlainTextValuesShowsItsNotification() {
        // No waitFor is needed here, because receive returns only after the service has stopped.
        ProfileTest.launchSignedIn("u1");
        receive("value", "WEEKLY", "title", "A new Nature & Parks story", "body", "A water tower, with a view",
                "attributes", "{\"type\": 4, \"tagId\": \"t05\", \"photoUrl\": \"\", \"thumbnailUrl\": \"\"}",
                "notification", "{\"title\": \"A new Nature & Parks story\", \"body\": \"A water tower, with a view\"}");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("A new Nature & Parks story", shadowOf(notification).getContentTitle().toString());
    }

    @Test
    public void saveMilestoneMessageWithAPlainTextValueShowsItsCard() {
        // The plain title does not replace the card's message, which is still built from
        // savedGroup.
        feedReceiving("value", "SAVEMILESTONE", "title", "5 stories saved in Seattle", "attributes", "{\"savedGroup\": "
                + "\"{\\\"GroupType\\\": 4, \\\"Name\\\": \\\"Seattle\\\", \\\"Count\\\": 5, \\\"PlaceName\\\": \\\"Seattle\\\", \\\"PlaceType\\\": 2}\"}");
        assertEquals("You've saved 5 stories in Seattle!", ProfileTest.text(ProfileTest.sMain.get(), R.id.save_milestone_card_message));
    }
}
