// Stand-in for ViewAnimator's AnimationBuilder (com.github.florent37.viewanimator): collects the
// property animators of one step of a ViewAnimator chain.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Each property call adds one ObjectAnimator per view (two for scale) to this step's list, which
 * ViewAnimator plays together; startDelay, descelerate and accelerate set the whole step's delay
 * or interpolator.
 */
public class AnimationBuilder {
    private final ViewAnimator mViewAnimator;
    private final View[] mViews;
    private final List<Animator> mAnimators = new ArrayList<Animator>();

    AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        mViewAnimator = viewAnimator;
        mViews = views;
    }

    public AnimationBuilder translationX(float... x) {
        return property("translationX", x);
    }

    public AnimationBuilder translationY(float... y) {
        return property("translationY", y);
    }

    public AnimationBuilder scale(float... scale) {
        property("scaleX", scale);
        return property("scaleY", scale);
    }

    public AnimationBuilder startDelay(long startDelay) {
        mViewAnimator.startDelay(startDelay);
        return this;
    }

    /** Decelerating interpolator for this step (the name is spelled as the callers spell it). */
    public ViewAnimator descelerate() {
        return mViewAnimator.interpolator(new DecelerateInterpolator());
    }

    public ViewAnimator accelerate() {
        return mViewAnimator.interpolator(new AccelerateInterpolator());
    }

    List<Animator> getAnimators() {
        return mAnimators;
    }

    private AnimationBuilder property(String propertyName, float... values) {
        for (View view : mViews) {
            mAnimators.add(ObjectAnimator.ofFloat(view, propertyName, values));
        }
        return this;
    }
}
