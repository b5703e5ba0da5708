/*
 * Tests the feedback screen, reached from the main screen's button or by shaking the device, and
 * checks the JSON body the replacement server receives. feedbackScreen builds the started
 * FeedbackActivity from the caller's recorded intent. shake drives the sensor shadow, and
 * submitted waits for exactly one stored feedback entry. The app launched through ProfileTest's
 * helpers is closed after each test.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.obririo.hashmaps.activity.ExploreMapActivity;
import com.obririo.hashmaps.activity.FeedbackActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.CardPagerAdapter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Method;

import replacement.ReplacementServer;

public class FeedbackTest extends AppTestCase {

    @After
    public void close() {
        ProfileTest.closeApp();
    }

    static String toast() {
        // The app's custom toast is read as the most recent popup window's message view.
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.custom_toast_message)).getText().toString();
    }

    /** Opens the feedback screen the caller started for its result. */
    static ActivityController<FeedbackActivity> feedbackScreen(Activity caller) {
        // The feedback screen is started for a result, so the intent is taken from the for-result
        // record.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup();
    }

    /**
     * Shakes the device in front of the activity, as seismic's detector counts a shake. The
     * device gets an accelerometer, which the activity finds when it resumes.
     */
    static void shake(ActivityController<? extends Activity> controller) {
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added first, and the activity is paused and resumed so it picks the
        // sensor up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller.pause().resume();
        // Sends four readings 100 ms apart, at 0, 100, 200 and 300 ms with timestamps in
        // nanoseconds, each reading 20 on one axis, so the acceleration stays high across the
        // window.
        for (long ms = 0; ms <= 300; ms += 100) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{20, 0, 0}).setTimestamp(ms * 1000000).build());
        }
    }

    static JsonNode submitted() {
        // Requires exactly one stored entry before reading it.
        waitFor("the feedback", () -> ReplacementServer.feedback().size() == 1);
        return ReplacementServer.feedback().get(0);
    }

    @Test
    public void feedbackButtonSendsFeedbackWithTheScreenshotOfTheStory() {
        final MainActivity main = ProfileTest.launchSignedIn("u1");
        waitFor("the Discover feed", () -> ProfileTest.cardTitles(main).size() > 0);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        String tagId = ((CardPagerAdapter) pager.getAdapter()).getTag(0).id;

        main.getFeedbackButton().performClick();
        ActivityController<FeedbackActivity> controller = feedbackScreen(main);
        FeedbackActivity feedback = controller.get();
        // Opened from the button, the screen has a screenshot, so its container is visible.
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.activity_feedback_screenshots_container).getVisibility());
        feedback.findViewById(R.id.activity_feedback_satisfied).performClick();
        ((EditText) feedback.findViewById(R.id.activity_feedback_description)).setText("Lovely stories");
        feedback.findViewById(R.id.activity_feedback_submit).performClick();

        JsonNode sent = submitted();
        // Satisfied feedback is sent with type 2, and the description gets an [Android] prefix.
        assertEquals(2, sent.get("type").asInt());
        assertEquals("[Android] Lovely stories", sent.get("text").asText());
        assertEquals(1, sent.get("feedbackFiles").size());
        assertFalse(sent.get("feedbackFiles").get(0).get("base64Content").asText().isEmpty());
        // The story on screen and the signed-in user go into structured_data.
        assertEquals(tagId, sent.get("structured_data").get("tagId").asText());
        assertEquals("u1", sent.get("structured_data").get("userId").asText());
        waitFor("the screen to close", feedback::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());

        // The result is delivered to main by hand, which then shows the thanks toast.
        shadowOf(main).receiveResult(controller.getIntent(), Activity.RESULT_OK, null);
        assertEquals("Thanks for your feedback!", toast());
    }

    @Test
    public void feedbackOnAStoryKeepsItsStoryAndScreenshotWhenTheDeviceTurns() {
        final MainActivity main = ProfileTest.launchSignedIn("u1");
        waitFor("the Discover feed", () -> ProfileTest.cardTitles(main).size() > 0);
        String tagId = ((CardPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getTag(0).id;

        main.getFeedbackButton().performClick();
        ActivityController<FeedbackActivity> controller = feedbackScreen(main);
        // Turning the device recreates the screen; the story id and the screenshot must survive
        // it.
        RuntimeEnvironment.setQualifiers("+land");
        FeedbackActivity feedback = controller.configurationChange().get();
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.activity_feedback_screenshots_container).getVisibility());
        feedback.findViewById(R.id.activity_feedback_satisfied).performClick();
        feedback.findViewById(R.id.activity_feedback_submit).performClick();

        JsonNode sent = submitted();
        assertEquals(1, sent.get("feedbackFiles").size());
        assertEquals(tagId, sent.get("structured_data").get("tagId").asText());
        waitFor("the screen to close", feedback::isFinishing);
    }

    @Test
    public void shakeOpensFeedbackWhichNeedsTextWhenDissatisfied() {
        MainActivity main = ProfileTest.launchSignedIn("u1");
        shake(ProfileTest.sMain);

        FeedbackActivity feedback = feedbackScreen(main).get();
        feedback.findViewById(R.id.activity_feedback_dissatisfied).performClick();
        feedback.findViewById(R.id.activity_feedback_submit).performClick();
        // Dissatisfied feedback with an empty description is not sent; a prompt asks for text
        // instead.
        assertEquals("Please tell us what went wrong.", toast());
        ((EditText) feedback.findViewById(R.id.activity_feedback_description)).setText("Too few stories here");
        // The click turns the screenshot off, so no feedbackFiles key is sent; dissatisfied
        // feedback is type 3.
        feedback.findViewById(R.id.activity_feedback_include_screenshot).performClick();
        feedback.findViewById(R.id.activity_feedback_submit).performClick();

        JsonNode sent = submitted();
        assertEquals(3, sent.get("type").asInt());
        assertFalse(sent.has("feedbackFiles"));
        waitFor("the screen to close", feedback::isFinishing);
    }

    @Test
    public void shakingOnTheMapSendsTheMapScreenshot() throws Exception {
        MainActivity main = ProfileTest.launchSignedIn("u1");
        main.findViewById(R.id.searchButton).performClick();
        // With location denied, the Browse screen shows the static map preview that is clicked
        // next.
        HomeLocationTest.denyLocation(main);
        final View map = main.findViewById(R.id.fragment_search_explore_map);
        waitFor("the static map", map::hasOnClickListeners);
        map.performClick();
        ActivityController<ExploreMapActivity> controller = Robolectric.buildActivity(ExploreMapActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ExploreMapActivity explore = controller.get();
        shake(controller);
        WebView web = (WebView) ((ViewGroup) explore.findViewById(R.id.activity_map_container)).getChildAt(0);
        // Shaking on the map asks the page for its screenshot instead of capturing the view
        // directly.
        assertEquals("javascript:captureScreenshot()", shadowOf(web).getLastLoadedUrl());

        // The page answers on the WebView's JavaScript thread with the map and its overlay.
        final Object page = shadowOf(web).getJavascriptInterface("Android");
        final Method captured = page.getClass().getMethod("captureScreenshot", String.class, String.class);
        captured.setAccessible(true);
        final String png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
        // The bridge callback runs on its own thread, as the page would call it from the
        // JavaScript thread; join waits for it before the feedback screen is opened.
        Thread javaScript = new Thread(() -> {
            try {
                captured.invoke(page, png, png);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        javaScript.start();
        javaScript.join();

        FeedbackActivity feedback = feedbackScreen(explore).get();
        feedback.findViewById(R.id.activity_feedback_satisfied).performClick();
        feedback.findViewById(R.id.activity_feedback_submit).performClick();
        // Both images the page sent, the map and its overlay, arrive as two files.
        assertEquals(2, submitted().get("feedbackFiles").size());
        waitFor("the screen to close", feedback::isFinishing);
    }
}
