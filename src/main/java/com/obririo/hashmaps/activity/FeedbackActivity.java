/*
 * Collects user feedback (a satisfied or dissatisfied choice, a description and optional
 * screenshots) and posts it through PostFeedback. Every public startActivity overload ends in the
 * private one, which blocks repeated starts, captures the calling screen, stores the inputs in
 * ExtraValueHelper and starts this screen for a result from App.currentActivityContext. onCreate
 * reads those inputs back and wires the submit button to sendFeedback, which shows a spinner while
 * the request runs. A non-null response sets RESULT_OK and finishes. finish clears the static
 * running flag and records the finish time that the start guard checks.
 */
package com.obririo.hashmaps.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.PostFeedback;

import java.util.ArrayList;

/**
 * Feedback screen. Its inputs come through ExtraValueHelper under the "feedback_*" keys and are
 * read back in onCreate. The tag id and the screenshots stay until finish, so a screen recreated
 * after a configuration change still sends them.
 */
public class FeedbackActivity extends BaseActivity {

    /**
     * Starts with no tag and no preselected choice; the only screenshot is the capture of the
     * current screen.
     */
    public static void startActivity() {
        startActivity(null, false, null);
    }

    /**
     * When true, onCreate pre-checks the satisfied radio button.
     */
    public static void startActivity(boolean isSatisfied) {
        startActivity(null, isSatisfied, null);
    }

    /**
     * A null tag falls back to the tagless start instead of dereferencing it.
     */
    public static void startActivity(HashTag tag) {
        if (tag == null) {
            startActivity();
        } else {
            startActivity(tag.id);
        }
    }

    public static void startActivity(String tagId) {
        startActivity(tagId, false, null);
    }

    /**
     * The given bitmap becomes the second screenshot, after the capture of the current screen.
     */
    public static void startActivity(String tagId, Bitmap screenshot) {
        startActivity(tagId, false, screenshot);
    }

    private static void startActivity(String tagId, boolean isSatisfied, Bitmap screenshot) {
        // The tap is logged even when the guard below drops the start.
        Instrumentation.LogTapAction(EventPropertyValue.feedback);

        // Drops the request while a feedback screen is running or within 100 ms of the last
        // finish. For example, a finish at t=1000 and a call at t=1050 give 50 < 100, so the call
        // returns.
        if (sActivityRunning || (System.currentTimeMillis() - sLastActivityFinishTime < ACTIVITY_RESTART_MIN_DELAY_TIME_LIMIT_MS)) {
            return;
        }
        // Set before the activity exists and cleared only in finish, so a start that never reaches
        // finish blocks later starts.
        sActivityRunning = true;

        Intent intent = new Intent(App.getContext(), FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (tagId != null) {
            ExtraValueHelper.putExtra("feedback_tag_id", tagId);
        }

        ExtraValueHelper.putExtra("feedback_is_satisfied", isSatisfied);

        // The first element is always the capture, which is null when the drawing cache gives
        // none; onCreate then hides all screenshots, including a non-null second one.
        ArrayList<Bitmap> screenshots = new ArrayList<>();
        screenshots.add(takeScreenShot());
        if (screenshot != null) {
            screenshots.add(screenshot);
        }
        ExtraValueHelper.putExtra("feedback_screenshots", screenshots);

        // Started for a result under REQUEST_CODE_FEEDBACK; the caller gets RESULT_OK only after a
        // successful send.
        App.currentActivityContext.startActivityForResult(intent, RequestCodes.REQUEST_CODE_FEEDBACK);
    }

    /**
     * Reads the drawing cache of the current activity's root view and copies it with createBitmap,
     * so the returned bitmap is a separate object from the cache that is disabled right after.
     */
    private static Bitmap takeScreenShot() {
        View v = App.currentActivityContext.getWindow().getDecorView().getRootView();
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = v.getDrawingCache();
        if (bitmap != null) {
            Bitmap bitmapCopy = Bitmap.createBitmap(bitmap);
            v.setDrawingCacheEnabled(false);
            return bitmapCopy;
        } else {
            return null;
        }
    }

    /**
     * Type codes passed to PostFeedback to mark the kind of feedback.
     */
    private static final int SATISFIED = 2;
    private static final int DISSATISFIED = 3;

    private static final long ACTIVITY_RESTART_MIN_DELAY_TIME_LIMIT_MS = 100;

    /**
     * Static, so the start guard applies across instances and is checked before any instance
     * exists.
     */
    private static boolean sActivityRunning;
    private static long sLastActivityFinishTime;

    /**
     * Stays null when no tag was given and is passed to PostFeedback as is.
     */
    private String mTagId;
    private ArrayList<Bitmap> mScreenshots;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        setupErrorBar();

        Header header = new Header();
        header.showHeader(Header.Type.SETTINGS, getString(R.string.header_feedback));

        Object value = ExtraValueHelper.getExtra("feedback_tag_id");
        if (value != null) {
            mTagId = (String) value;
        }

        mScreenshots = (ArrayList<Bitmap>) ExtraValueHelper.getExtra("feedback_screenshots");

        final EditText description = (EditText) findViewById(R.id.activity_feedback_description);
        final RadioGroup group = (RadioGroup) findViewById(R.id.activity_feedback_type);
        final CheckBox includeScreenshot = (CheckBox) findViewById(R.id.activity_feedback_include_screenshot);
        ImageView primaryScreenshotView = (ImageView) findViewById(R.id.activity_feedback_screenshot_primary);
        ImageView secondaryScreenshotView = (ImageView) findViewById(R.id.activity_feedback_screenshot_secondary);
        final View screenshotsContainer = findViewById(R.id.activity_feedback_screenshots_container);
        final View submit = findViewById(R.id.activity_feedback_submit);

        // Unlike the tag and screenshots, this flag is removed on read, so only the first onCreate
        // after a start preselects it.
        Object isSatisfied = ExtraValueHelper.getAndRemoveExtra("feedback_is_satisfied");
        if (isSatisfied != null && (Boolean) isSatisfied) {
            ((AppCompatRadioButton) findViewById(R.id.activity_feedback_satisfied)).setChecked(true);
        }

        // The keyboard's send action clicks submit, so it goes through the same validation;
        // returning true consumes the action.
        description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submit.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        description.requestFocus();

        // Without a usable first screenshot, the checkbox is unchecked and hidden, so submit
        // always passes false and no screenshots are sent.
        if (mScreenshots == null || mScreenshots.isEmpty() || mScreenshots.get(0) == null) {
            includeScreenshot.setChecked(false);
            includeScreenshot.setVisibility(View.GONE);
            screenshotsContainer.setVisibility(View.GONE);
        } else {
            primaryScreenshotView.setImageBitmap(mScreenshots.get(0));
            if (mScreenshots.size() > 1) {
                secondaryScreenshotView.setImageBitmap(mScreenshots.get(1));
            }
        }

        // Only toggles the preview; whether screenshots are sent is read from isChecked at submit
        // time.
        includeScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (includeScreenshot.isChecked()) {
                    screenshotsContainer.setVisibility(View.VISIBLE);
                } else {
                    screenshotsContainer.setVisibility(View.GONE);
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Satisfied feedback may have an empty description. Dissatisfied feedback needs
                // non-empty trimmed text, so "   " becomes "" and shows a toast. No checked button
                // gives an id matching neither case, so the default branch shows a toast.
                int selected = group.getCheckedRadioButtonId();
                String text = description.getText().toString().trim();
                switch (selected) {
                    case R.id.activity_feedback_satisfied:
                        sendFeedback(text, SATISFIED, includeScreenshot.isChecked());
                        break;
                    case R.id.activity_feedback_dissatisfied:
                        if (!text.isEmpty()) {
                            sendFeedback(text, DISSATISFIED, includeScreenshot.isChecked());
                        } else {
                            CustomToast.makeText(R.string.activity_feedback_no_description).show();
                        }
                        break;
                    default:
                        CustomToast.makeText(R.string.activity_feedback_no_type).show();
                        break;
                }

                // Logged on every tap, including taps rejected by validation.
                Instrumentation.LogTapAction(EventPropertyValue.feedback_submit);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Instrumentation.LogScreen(Screen.feedback);
    }

    /**
     * Empty body, so a shake does nothing on this screen.
     */
    @Override
    public void hearShake() {
    }

    /**
     * Sends the whole screenshot list or null. A null response is handled as a failure through
     * processCancel. The spinner is hidden only on failure, because success finishes the screen.
     */
    private void sendFeedback(String description, int type, boolean includeScreenshot) {
        showProgressSpinner();

        new PostFeedback(type, description, mTagId,
                includeScreenshot ? mScreenshots : null,
                new AsyncResponse<String>() {
                    @Override
                    public void processFinish(String response) {
                        if (response == null) {
                            processCancel(null);
                        } else {
                            // The result is set before finish so the caller receives RESULT_OK.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void processCancel(ErrorType errorType) {
                        hideProgressSpinner();
                        CustomToast.makeText(R.string.action_failed).show();
                    }
                }).executeRequest();
    }

    public void showProgressSpinner() {
        findViewById(R.id.ProgressSpinnerRoot).setVisibility(View.VISIBLE);
    }

    private void hideProgressSpinner() {
        findViewById(R.id.ProgressSpinnerRoot).setVisibility(View.GONE);
    }

    /**
     * Records the time used by the 100 ms start guard and clears the running flag so the next
     * start is allowed. It also drops the tag and screenshot extras that onCreate left in place.
     */
    @Override
    public void finish() {
        Instrumentation.LogTapAction(EventPropertyValue.feedback_exit);

        sLastActivityFinishTime = System.currentTimeMillis();
        sActivityRunning = false;
        ExtraValueHelper.removeExtra("feedback_tag_id");
        ExtraValueHelper.removeExtra("feedback_screenshots");

        super.finish();
    }
}
