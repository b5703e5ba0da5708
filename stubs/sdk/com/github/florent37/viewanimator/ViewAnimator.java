// Stand-in for ViewAnimator (com.github.florent37.viewanimator.ViewAnimator): a chain of view
// animations played one after another on Android's property animators.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a chain: its properties play together in an AnimatorSet. thenAnimate links a next
 * step, which starts when this one ends; start() on any step plays the chain from its first step,
 * and the onStop listeners fire when the last step has ended.
 */
public class ViewAnimator {
    private final List<AnimationBuilder> mBuilders = new ArrayList<AnimationBuilder>();
    private long mDuration = 300;
    private long mStartDelay;
    private Interpolator mInterpolator;
    private AnimationListener.Stop mStopListener;
    private ViewAnimator mPrev;
    private ViewAnimator mNext;

    public static AnimationBuilder animate(View... views) {
        return new ViewAnimator().addAnimationBuilder(views);
    }

    private AnimationBuilder addAnimationBuilder(View... views) {
        AnimationBuilder builder = new AnimationBuilder(this, views);
        mBuilders.add(builder);
        return builder;
    }

    public AnimationBuilder thenAnimate(View... views) {
        ViewAnimator next = new ViewAnimator();
        next.mPrev = this;
        mNext = next;
        return next.addAnimationBuilder(views);
    }

    public ViewAnimator duration(long duration) {
        mDuration = duration;
        return this;
    }

    ViewAnimator startDelay(long startDelay) {
        mStartDelay = startDelay;
        return this;
    }

    ViewAnimator interpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stopListener) {
        mStopListener = stopListener;
        return this;
    }

    public ViewAnimator start() {
        if (mPrev != null) {
            mPrev.start();
        } else {
            play();
        }
        return this;
    }

    private void play() {
        List<Animator> animators = new ArrayList<Animator>();
        for (AnimationBuilder builder : mBuilders) {
            animators.addAll(builder.getAnimators());
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(mDuration);
        set.setStartDelay(mStartDelay);
        if (mInterpolator != null) {
            set.setInterpolator(mInterpolator);
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mNext != null) {
                    mNext.play();
                } else {
                    for (ViewAnimator step = ViewAnimator.this; step != null; step = step.mPrev) {
                        if (step.mStopListener != null) {
                            step.mStopListener.onStop();
                        }
                    }
                }
            }
        });
        set.start();
    }
}
