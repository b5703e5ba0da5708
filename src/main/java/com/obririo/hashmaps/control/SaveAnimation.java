/*
 * Plays a fly-to-save effect. A snapshot of a view is placed over the window's decor view at the
 * view's screen position, moved along a curved path while shrinking toward a point near the bottom
 * right, then dropped down and removed. The constructor does all setup and start runs it. If no
 * snapshot can be taken, the overlay is removed and start does nothing.
 */
package com.obririo.hashmaps.control;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.helper.ViewHelper;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

public class SaveAnimation {
    private ViewAnimator mAnimator;

    public SaveAnimation(final View targetView) {
        // Capture position and size of the target view
        int[] intLocation = new int[2];
        targetView.getLocationOnScreen(intLocation);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                targetView.getWidth(), targetView.getHeight());
        params.setMargins(intLocation[0], intLocation[1], 0, 0);

        // Create an image view that will be animated with a copy of the target view
        // Add it to the root so position and dimensions can be guaranteed
        final ImageView animatedView = new ImageView(App.getContext());
        final ViewGroup decorView = (ViewGroup) App.currentActivityContext.getWindow().getDecorView();
        decorView.addView(animatedView, params);

        // Enabling the drawing cache lets getDrawingCache render the view. A null result aborts
        // before any animation is built.
        targetView.setDrawingCacheEnabled(true);
        Bitmap bitmap = targetView.getDrawingCache();
        if (bitmap == null) {
            // Cannot grab the image, give up on the animation
            targetView.setDrawingCacheEnabled(false);
            decorView.removeView(animatedView);
            return;
        }

        // The image is set from the cached bitmap before the cache is disabled on the next line.
        animatedView.setImageBitmap(Bitmap.createBitmap(bitmap));

        targetView.setDrawingCacheEnabled(false);

        int fabWidth = 45;
        // On a 1080-pixel-wide screen with a 200-pixel-wide view, finalScreenX is 945 - 100 = 845,
        // which centres the view on the point at seven eighths of the width.
        int finalScreenX = ViewHelper.getWidthInPixels() * 7 / 8 - targetView.getWidth() / 2;
        // Vertically, the view's centre lands half a 45dp button above the bottom edge.
        int finalScreenY = ViewHelper.getHeightInPixels() - ViewHelper.getPixelsByDp(fabWidth) / 2 - targetView.getHeight() / 2;

        // Animate the image view to move to the save button
        final float finalScale = (float)
                (1.0 * ViewHelper.getPixelsByDp(fabWidth) / targetView.getHeight());
        final int changeX = finalScreenX - intLocation[0];
        final int changeY = finalScreenY - intLocation[1];

        // Initial quad acceleration
        float[] values = {0.f, 0.01f, 0.04f, 0.09f, 0.16f, 0.25f, 0.36f, 0.49f, 0.64f, 0.81f, 1.f};
        // Turns the squares of 0 to 1 in tenths into keyframes of the horizontal distance. For
        // changeX 200 they are 0, 2, 8 … 162, 200, so sideways motion starts slowly while vertical
        // motion is linear.
        for (int i = 0; i < values.length; i++) {
            values[i] = changeX * values[i];
        }
        // The first stage takes 500 ms. After a further 400 ms delay, the second stage drops the
        // shrunken snapshot by 45dp in 100 ms, and the overlay is removed when the animation
        // stops.
        mAnimator = ViewAnimator
                .animate(animatedView)
                .translationX(values)
                .translationY(0, changeY)
                .scale(1, finalScale)
                .descelerate()
                .duration(500)
                .thenAnimate(animatedView)
                .startDelay(400)
                .translationY(changeY, changeY + ViewHelper.getPixelsByDp(fabWidth))
                .accelerate()
                .duration(100)
                .onStop(new AnimationListener.Stop() {
            @Override
            public void onStop() {
                decorView.removeView(animatedView); // Clean up
            }
        });
    }

    public void start() {
        // mAnimator stays null when the constructor could not take a snapshot.
        if (mAnimator != null) {
            mAnimator.start();
        }
    }
}
