/*
 * A ScrollView that watches the touches passing to its children and reports horizontal swipes of
 * more than 400 px to a listener. A swipe also takes the gesture from the children. Vertical
 * scrolling otherwise follows the ScrollView's own decision. A downward pull that starts while the
 * view is scrolled to the top is never intercepted, so something else can handle it. Once this
 * view intercepts, Android sends the rest of the gesture to onTouchEvent, so detection happens
 * only while children still own the gesture.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class SwipeDetectingScrollView extends ScrollView {

    /**
     * Horizontal finger travel in pixels, measured from touch-down, that counts as a swipe.
     */
    private static final float SWIPE_THRESHOLD = 400;

    private OnSwipeListener mListener;

    private float mInitialX;
    private float mInitialY;

    /**
     * The scroll offset at touch-down, used to tell whether the gesture began at the top.
     */
    private int mInitialScrollY;

    public SwipeDetectingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeDetectingScrollView(Context context) {
        super(context);
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The superclass still runs first so the ScrollView keeps its own drag tracking, and its
        // answer is the default result.
        boolean handled = super.onInterceptTouchEvent(ev);

        float x = ev.getX();
        float y = ev.getY();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = x;
                mInitialY = y;
                mInitialScrollY = getScrollY();
                break;

            case MotionEvent.ACTION_MOVE: {
                // Only horizontal travel decides a swipe. Vertical travel matters only for the
                // pull-at-top case.
                float deltaX = x - mInitialX;

                // Don't intercept a downward pull at the top. When nobody listens for swipes, the
                // ScrollView's own decision stands.
                if (mInitialScrollY == 0 && y - mInitialY > 0) {
                    // This check comes before the swipe checks, so a downward pull from the top is
                    // let through even if it also moves far sideways.
                    handled = false;
                } else if (mListener == null) {
                    break;
                } else if (deltaX < -SWIPE_THRESHOLD) {
                    // A leftward move of more than 400 px, for example from x 600 to 150, calls
                    // onSwipeLeft and intercepts. The children then get a cancel, and later events
                    // skip this method.
                    handled = true;
                    mListener.onSwipeLeft();
                } else if (deltaX > SWIPE_THRESHOLD) {
                    handled = true;
                    mListener.onSwipeRight();
                }
            }
            break;
        }

        // When this returns true, the gesture moves from the children to this view.
        return handled;
    }
}
