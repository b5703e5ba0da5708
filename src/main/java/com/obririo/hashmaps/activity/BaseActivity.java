/*
 * Base for the app's activities, adding shared behaviour to the lifecycle. It registers each
 * activity with App as the current one, listens for connectivity broadcasts and shows a bottom
 * error bar for a missing network or a failed request. It also opens feedback from a floating
 * button or a phone shake, and logs back navigation. Subclasses call init() after setting their
 * content view. Static fields shared by all instances record when and which activity paused last,
 * so the next resume can refresh stale feeds or reopen the soft keyboard.
 */
package com.obririo.hashmaps.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.control.BeenThereOverlay;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.fragment.SearchTextSuggestionsFragment;
import com.obririo.hashmaps.helper.ExceptionHandler;
import com.obririo.hashmaps.helper.KeyboardHeightObserver;
import com.obririo.hashmaps.helper.KeyboardHeightProvider;
import com.obririo.hashmaps.helper.PermissionManager;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.ConnectionManager;
import com.squareup.seismic.ShakeDetector;

import java.lang.ref.WeakReference;

public class BaseActivity extends AppCompatActivity implements ShakeDetector.Listener {
    /**
     * 15 * 60 * 1_000 = 900,000 ms, or 15 minutes, spent paused before the next resume invalidates
     * the main feeds.
     */
    private static final long BACKGROUND_APP_REFRESH_TIME_LIMIT_MS = 15 * 60 * 1_000;

    private BroadcastReceiver mReceiver;
    private ShakeDetector mShakeDetector;
    private boolean mIsSoftKeyboardShowing;
    private EditText mEditText;
    private View mFeedbackButton;
    private KeyboardHeightProvider mKeyboardHeightProvider;
    /**
     * Assigned outside this class; onPause dismisses it if it is showing.
     */
    public AlertDialog noInternetDialog;
    protected Typeface mTypeFace;
    /**
     * Shared by every subclass, so the gap is measured from whichever activity paused last; 0
     * means nothing has paused yet in this process.
     */
    private static long sLastForegroundTime;
    /**
     * Weak, so a finished activity can still be garbage collected; onResume compares it with the
     * resuming instance to decide whether to restore the keyboard.
     */
    private static WeakReference<BaseActivity> sLastActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that code run during the rest of setup sees this activity through App.
        App.setCurrentActivityContext(this);

        // UI on status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.header_background_color));

        // Make icon font available
        mTypeFace = Typeface.createFromAsset(getAssets(),
                "fonts/full_mdl2.ttf");

        // broadcast receiver when connection changes
        mReceiver = new ConnectionManager();
        // Balanced by unregisterReceiver in onDestroy, so the receiver stays registered while the
        // activity is stopped as well.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // exception caught handler
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        // Shake to open feedback
        mShakeDetector = new ShakeDetector(this);
        // Created here, but it only listens between the start in onResume and the stop in onPause.
        mShakeDetector.setSensitivity(ShakeDetector.SENSITIVITY_HARD);

        // Hide Beenthere overlay if it's shown
        BeenThereOverlay.hideInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Does not call super; results go only to PermissionManager.
        PermissionManager.onRequestPermissionsResult(requestCode, grantResults);
    }

    protected void init() {

        // Must run after setContentView, because both helpers attach views to the first child of
        // the content view.
        setupFeedbackButton();
        setupErrorBar();

    }

    /**
     * Defaults to false; a subclass with a footer returns true so the error bar's bottom margin
     * clears it.
     */
    protected boolean hasFooter(){return false;}

    public void setupFeedbackButton() {
        // Assumes the layout root is a ViewGroup. The inflated button is added after the existing
        // children, so the last child is the button.
        ViewGroup content = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        getLayoutInflater().inflate(R.layout.floating_feedback_button, content);
        mFeedbackButton = content.getChildAt(content.getChildCount() - 1);
        ViewHelper.addOnTouchRevealAnimation(mFeedbackButton);

        mFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackActivity.startActivity();
            }
        });
    }

    public void setupErrorBar() {
        ViewGroup content = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // The error bar goes into the same root; showErrorBar casts its layout params to
        // RelativeLayout's, so that root must be a RelativeLayout.
        getLayoutInflater().inflate(R.layout.error_bar, content);

        content.findViewById(R.id.error_bar_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with airplane mode on, the settings button opens airplane-mode
                // settings; otherwise it opens Wi-Fi settings.
                Intent myIntent = new Intent(ConnectionManager.isAirplaneModeOn()
                        ? Settings.ACTION_AIRPLANE_MODE_SETTINGS
                        : Settings.ACTION_WIFI_SETTINGS);
                App.currentActivityContext.startActivity(myIntent);
            }
        });
    }


    public View getFeedbackButton() {
        return mFeedbackButton;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        App.setCurrentActivityContext(this);

        // Only a successful feedback submission shows a toast; every other request or result code
        // is ignored here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // feedback request
                case RequestCodes.REQUEST_CODE_FEEDBACK:
                    CustomToast.makeText(R.string.activity_feedback_submit_success).show();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        App.setCurrentActivityContext(this);

        try {
            // Connectivity is checked again on every resume; an exception is only logged, so the
            // rest of onResume still runs.
            if (ConnectionManager.checkConnection()) {
                hideErrorBar();
            } else {
                showErrorBar(AsyncResponse.ErrorType.NO_NETWORK);
            }
        } catch (Exception e) {
            Instrumentation.LogException(e);
        }

        mShakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE));

        // Example: if an activity paused at time T and this resume happens after T + 900,000 ms,
        // the feeds are invalidated. The first resume in a process is skipped because the time is
        // still 0.
        if (0 != sLastForegroundTime
                && System.currentTimeMillis() - sLastForegroundTime > BACKGROUND_APP_REFRESH_TIME_LIMIT_MS) {
            StaticHelpers.invalidateMainFeeds();
        }

        // Reopens the keyboard only if it was showing and this same instance was the last to
        // pause, not when arriving from another activity; the call is posted to run 100 ms later
        // instead of during onResume.
        if (mIsSoftKeyboardShowing && sLastActivity != null && sLastActivity.get() != null && equals(sLastActivity.get())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSoftKeyboard();
                }
            }, 100);
        }
    }


    @Override
    public void onPause() {

        try {
            // Dismissed before super.onPause; any exception from the dialog is logged and pausing
            // continues.
            if (null != noInternetDialog && noInternetDialog.isShowing()) {
                noInternetDialog.dismiss();
            }
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
        }
        super.onPause();
        stopKeyboardHeightProvider();
        mShakeDetector.stop();
        // Recorded after the listeners stop, for the staleness check and the keyboard check in the
        // next onResume of any BaseActivity.
        sLastForegroundTime = System.currentTimeMillis();
        sLastActivity = new WeakReference<>(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        App.setCurrentActivityContext(this);
        // Replaces what getIntent() returns, so later reads see the new intent rather than the
        // launch intent.
        setIntent(intent);
    }

    public void showSoftKeyboard() {
        if (mEditText != null) {
            showSoftKeyboard(mEditText);
        }
    }

    /**
     * Keeps the last requested EditText even when nothing has focus, so showSoftKeyboard() can try
     * it again; the showing flag is only set when a view has focus.
     */
    public void showSoftKeyboard(EditText editText) {
        mEditText = editText;
        if (this.getCurrentFocus() != null) {
            InputMethodManager editTextInput = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            editTextInput.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            mIsSoftKeyboardShowing = true;
        }
    }

    public void hideSoftKeyboard() {
        // With no focused view nothing happens and the flag keeps its previous value.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);

            mIsSoftKeyboardShowing = false;
        }

    }

    public Typeface getTypeFace() {
        return mTypeFace;
    }

    public void showErrorBar(final AsyncResponse.ErrorType type) {
        // Posts to the UI thread, so it can be called from network callbacks; nothing happens when
        // the layout has no error bar, for example when init was not called.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View errorBar = findViewById(R.id.error_bar);

                if (errorBar != null) {

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) errorBar.getLayoutParams();
                    if (hasFooter()) { 
                        // Raises the bar above the footer when the subclass reports one.
                        lp.bottomMargin = ViewHelper.getPixelsByDp(Footer.HEIGHT_DP);
                    } else {
                        lp.bottomMargin = 0;
                    }

                    errorBar.setVisibility(View.VISIBLE);

                    // Stays empty for any error type other than the two handled below.
                    String title = "";
                    switch (type) {
                        case NO_NETWORK:
                            title = getResources().getString(R.string.error_bar_no_connection);
                            // Only the no-network case shows the settings shortcut; a failed
                            // request hides it.
                            findViewById(R.id.error_bar_setting).setVisibility(View.VISIBLE);
                            break;
                        case REQUEST_FAIL:
                            title = getResources().getString(R.string.error_service_down);
                            findViewById(R.id.error_bar_setting).setVisibility(View.GONE);
                            break;
                    }

                    TextView errorBarText = (TextView) findViewById(R.id.error_bar_text);
                    errorBarText.setText(title);
                }
            }
        });
    }

    public void hideErrorBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View error_bar = findViewById(R.id.error_bar);
                if (error_bar != null) {
                    error_bar.setVisibility(View.GONE);
                }
            }
        });
    }

    public void startKeyboardHeightProvider(KeyboardHeightObserver keyboardHeightObserver) {
        // Creates a new provider on every call. onPause closes it, so a subclass that needs
        // heights after resuming must call this again.
        mKeyboardHeightProvider = new KeyboardHeightProvider(this);
        mKeyboardHeightProvider.setKeyboardHeightObserver(keyboardHeightObserver);
        mKeyboardHeightProvider.start();
    }

    public void stopKeyboardHeightProvider() {
        // The field is not cleared, so close can run on the same provider at each pause.
        if (mKeyboardHeightProvider != null) {
            mKeyboardHeightProvider.close();
        }
    }

    @Override
    public void hearShake() {
        Instrumentation.LogTapAction(EventPropertyValue.feedback_shake);
        // Relies on init having created the feedback button; the click goes through its listener,
        // so a shake and a tap both open FeedbackActivity.
        getFeedbackButton().performClick();
    }

    @Override
    public void onBackPressed() {
        // if subclass has overriden onBackPressed, make sure this is being called so each action is tracked
        Instrumentation.LogTapAction(EventPropertyValue.back_hardware);
        // Logged before the activity handles back, while the suggestions fragment can still be
        // visible.
        logSearchTextTapBack();

        super.onBackPressed();
    }

    public void onBackSoft() {
        // tracking call that is not triggered by PHONE GESTURE but by UI
        Instrumentation.LogTapAction(EventPropertyValue.back_software);
        logSearchTextTapBack();

        // since use is tapping the software back button, hide keyboard for better UX
        hideSoftKeyboard();

        // Calls the superclass directly, so a subclass override of onBackPressed does not run and
        // no hardware-back event is logged.
        super.onBackPressed();
    }

    private void logSearchTextTapBack() {
        // Finds the fragment by its simple class name, so it must have been added with that tag;
        // it logs only while the fragment is visible.
        SearchTextSuggestionsFragment fragment = (SearchTextSuggestionsFragment) getSupportFragmentManager().findFragmentByTag(SearchTextSuggestionsFragment.class.getSimpleName());
        if (fragment != null && fragment.isVisible()) {
            fragment.logTapBack();
        }
    }
}
