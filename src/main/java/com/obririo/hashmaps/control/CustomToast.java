/*
 * Shows a short message as a pill-shaped popup near the bottom of the current activity. It fades
 * in and, unless shown indefinitely, fades out and dismisses itself after a delay. The constructor
 * inflates the layout and builds the PopupWindow. show adds a one-time layout listener that sets
 * the rounded background once the view's height is known, then displays the window and schedules
 * the fade-out. Both makeText overloads build instances without an icon.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.Instrumentation;

public class CustomToast {
    /**
     * Gap above the bottom edge, converted to pixels each time the toast is shown.
     */
    private static final int BOTTOM_MARGIN_DP = 100;
    private static final int ELEVATION_DP = 10;
    /**
     * show skips the timed dismissal for any duration that is not positive; showIndefinitely
     * passes this value, so the caller must call dismiss itself.
     */
    private static final long INDEFINITE_DURATION_MS = -1L;
    private static final long DEFAULT_DURATION_MS = 2500L;

    private final PopupWindow mPopupWindow;
    private final View mView;

    public static CustomToast makeText(int resId) {
        String message = App.currentActivityContext.getString(resId);
        return new CustomToast(message, null);
    }

    public static CustomToast makeText(String message) {
        return new CustomToast(message, null);
    }

    public CustomToast(String message, String icon) {
        LayoutInflater mInflater = (LayoutInflater) App.currentActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the PopupWindow's WRAP_CONTENT sizes then decide its size.
        mView = mInflater.inflate(R.layout.custom_toast, null);

        TextView text = (TextView) mView.findViewById(R.id.custom_toast_message);
        text.setText(message);

        TextView iconView = (TextView) mView.findViewById(R.id.custom_toast_icon);
        if (icon != null) {
            iconView.setText(icon);
            iconView.setTypeface(App.currentActivityContext.getTypeFace());
        } else {
            // With no icon, the icon view is set to GONE so it takes no space in the layout.
            iconView.setVisibility(View.GONE);
        }

        mPopupWindow = new PopupWindow(
                mView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        mPopupWindow.setElevation(ViewHelper.getPixelsByDp(ELEVATION_DP));
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mView.setOnClickListener(onClickListener);
    }

    public void show() {
        show(DEFAULT_DURATION_MS);
    }

    public void showIndefinitely() {
        show(INDEFINITE_DURATION_MS);
    }

    public void dismiss() {
        // The isShowing check makes repeated calls, and calls after the timed dismissal, do
        // nothing.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private void show(final long duration) {
        try {
            ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setShape(GradientDrawable.RECTANGLE);
                            shape.setColor(App.currentActivityContext.getResources().getColor(R.color.hashmaps_button_color));
                            // A radius of half the measured height rounds both ends fully; a view
                            // 48 px tall gets a 24 px radius. The height exists only after layout,
                            // which is why this runs in the listener.
                            shape.setCornerRadius(mView.getHeight() / 2);
                            mView.setBackground(shape);
                            // The listener removes itself, so the background is built only on the
                            // first layout pass.
                            mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    };

            mView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            // Starts fully transparent so the animate call below fades it in.
            mView.setAlpha(0);
            // Anchored to the first child of the activity's content view; Gravity.BOTTOM with the
            // y offset places it the margin's height above the bottom.
            mPopupWindow.showAtLocation(
                    ((ViewGroup) App.currentActivityContext.findViewById(android.R.id.content)).getChildAt(0),
                    Gravity.BOTTOM,
                    0,
                    ViewHelper.getPixelsByDp(BOTTOM_MARGIN_DP)
            );

            mView.animate().alpha(1).setDuration(
                    App.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));

            if (duration > 0) {
                // new Handler() binds to the calling thread's Looper, so show must run on a thread
                // that has one, normally the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mView.animate().alpha(0).setDuration(
                                App.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime))
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismissal waits for the fade-out to end, so the window
                                        // never disappears abruptly.
                                        dismiss();
                                    }
                                });
                    }
                }, duration);
            }
        } catch (Exception e) {
            // An exception anywhere in showing, such as no content view, is logged instead of
            // thrown; the toast then simply does not appear.
            Instrumentation.LogException(e);
        }
    }
}
