package com.obririo.hashmaps.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A container that can be pulled down to close. A downward drag that starts while its content is
 * scrolled to the top moves the container with the finger. Released further down than the
 * threshold, it reports the pull to its callback; otherwise it springs back.
 */
public class PulldownLayout extends RelativeLayout {

    public interface Callback {
        void onPullComplete();
    }

    private static final int PULL_THRESHOLD_DP = 120;
    private static final int SPRING_BACK_DURATION_MS = 200;

    private Callback mCallback;
    private final int mTouchSlop;
    private final float mPullThreshold;

    private float mDownX;
    private float mDownY;
    private boolean mIsPulling;
    private boolean mIsIgnoringGesture;

    public PulldownLayout(Context context) {
        this(context, null);
    }

    public PulldownLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullThreshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Only takes the gesture over once it is a downward pull that the content cannot scroll, so
     * taps and the content's own scrolling reach the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handlePull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A gesture that no child takes arrives here from its start, so it is kept to see
        // whether it becomes a pull.
        return handlePull(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /**
     * Raw coordinates are used because the container itself moves with the finger. Returns
     * whether the gesture is a pull.
     */
    private boolean handlePull(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mIsPulling = false;
                mIsIgnoringGesture = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float deltaY = event.getRawY() - mDownY;
                if (!mIsPulling && !mIsIgnoringGesture) {
                    float deltaX = event.getRawX() - mDownX;
                    if (deltaY > mTouchSlop && deltaY > Math.abs(deltaX)) {
                        mIsPulling = !canScrollUp(this);
                        mIsIgnoringGesture = !mIsPulling;
                        // The pull starts where the finger is now, so the content does not jump.
                        mDownY = event.getRawY();
                        deltaY = 0;
                    } else if (Math.abs(deltaX) > mTouchSlop || -deltaY > mTouchSlop) {
                        mIsIgnoringGesture = true;
                    }
                }
                if (mIsPulling) {
                    setTranslationY(Math.max(0, deltaY));
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mIsPulling) {
                    mIsPulling = false;
                    if (getTranslationY() > mPullThreshold && mCallback != null) {
                        mCallback.onPullComplete();
                    } else {
                        springBack();
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mIsPulling) {
                    mIsPulling = false;
                    springBack();
                    return true;
                }
                break;
        }
        return mIsPulling;
    }

    private void springBack() {
        animate().translationY(0).setDuration(SPRING_BACK_DURATION_MS).start();
    }

    /**
     * Whether any shown view inside the given one can still scroll up.
     */
    private static boolean canScrollUp(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
