/*
 * A card that follows the finger up and down. When released it either flies off and reports a
 * swipe, reports a click, or springs back to where it started. ACTION_DOWN records the card's
 * starting Y and the offset between the card and the raw finger position. MOVE and UP both rely on
 * those values, so a gesture has to begin with a down event. Swipe and click callbacks go to the
 * listener set with setSwipeListener.
 */
package com.obririo.hashmaps.control;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeCardView extends CardView {

    public interface SwipeListener {

        public void swipeDown();
        public void swipeUp();
        public void click();
    }

    /**
     * Distances are in pixels of vertical card travel since touch-down. A release more than 400 px
     * away counts as a swipe.
     */
    private static final float SWIPE_THRESHOLD = 400;
    private static final float FADE_START = 400;
    private static final float FADE_FINISH = 800;

    private SwipeListener mSwipeListener;

    /**
     * mStartY is card Y minus finger raw Y at touch-down, and mInitialY is the card's Y at
     * touch-down.
     */
    private float mStartY = 0;
    private float mInitialY = 0;
    private long mMouseDownTime;

    public SwipeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeCardView(Context context) {
        super(context);
    }

    public SwipeCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public void setSwipeListener(SwipeListener swipeListener) {
        mSwipeListener = swipeListener;
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();
        setBackgroundAlpha(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = getY();
                // With the card at 100 and the finger at raw Y 350, the offset is -250. A finger
                // at 450 then places the card at 200, so the card keeps its position relative to
                // the finger.
                mStartY = getY() - event.getRawY();
                mMouseDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // endY is how far the card itself has moved since touch-down, positive when it
                // moved down.
                float endY = getY() - mInitialY;

                if (endY > SWIPE_THRESHOLD) {
                    // Flies off to three times the drag in 75 ms, e.g. a 500 px drag ends 1500 px
                    // below the start. The listener runs only when the animation ends, and clears
                    // itself, so the card's later moves and snap-backs report no swipe.
                    animate().y(mInitialY + (endY * 3)).setDuration(75).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animate().setListener(null);
                            mSwipeListener.swipeDown();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                } else if (endY < -SWIPE_THRESHOLD) {
                    // The upward swipe mirrors the downward one: a 500 px upward drag ends 1500 px
                    // above the start, then swipeUp is called.
                    animate().y(mInitialY + (endY * 3)).setDuration(75).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animate().setListener(null);
                            mSwipeListener.swipeUp();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                } else {
                    // Check if click
                    if (System.currentTimeMillis() - mMouseDownTime < 200 && Math.abs(endY) < 20) {
                        // A click needs the finger lifted within 200 ms of touch-down with under
                        // 20 px of travel. Returning here skips the snap-back, so the card stays
                        // where it is, at most 20 px away.
                        mSwipeListener.click();
                        return false;
                    } else {
                        // A slow or medium drag is treated as cancelled, and the card returns to
                        // its starting Y over 200 ms.
                        animate().y(mInitialY).setDuration(200).start();
                    }

                    setBackgroundAlpha(0);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Raw Y plus the saved offset gives where the card should be, so diffY is its
                // displacement from the start.
                float currentY = event.getRawY() + mStartY;
                float diffY = currentY - mInitialY;

                if (diffY > FADE_START) {
                    // Past 400 px the value grows with distance and is capped at 255. At 600 px
                    // down it is 255 × 200/400 = 127, and from 800 px on it is 255.
                    setBackgroundAlpha((int) (255 * Math.min(1, (diffY - FADE_START) / FADE_START)));
                } else if (diffY < -FADE_START) {
                    setBackgroundAlpha((int) (255 * Math.min(1, (-FADE_START - diffY) / FADE_START)));
                } else {
                    setBackgroundAlpha(0);
                }

                // A duration of 0 moves the card at once, so it tracks the finger without lag.
                animate().y(event.getRawY() + mStartY).setDuration(0).start();
                break;

            default:
                // Any other action, such as a cancel or a second pointer's event, sends the card
                // back to its starting Y.
                animate().y(mInitialY).setDuration(200).start();
                break;
        }

        // Returning true claims the gesture, so the later move and up events arrive here.
        return true;
    }

    private void setBackgroundAlpha(int alpha) {
    }
}
