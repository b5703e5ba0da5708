/*
 * Static helpers for views: sizing a ListView to fit all its rows, reading screen metrics and
 * converting dp to pixels, filling author and photo views, drawing a partial ring bitmap and
 * turning it into a one-shot fill animation, blurring a bitmap with RenderScript, reading the
 * status bar height and adding a circular reveal on touch. Most helpers read resources through
 * App.currentActivityContext, so that context must be set before they run. blurRenderScript and
 * getStatusBarHeight use App.getContext() instead. drawAnimation builds every frame by calling
 * drawCircle, and setCreationInfo loads its photo through the same asynchronous path as the public
 * photo setters.
 */
package com.obririo.hashmaps.helper;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.UserInfo;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetProfilePhoto;

public class ViewHelper {
    private static final int PROFILE_PHOTO_SMALL_PX = 50;
    private static final int PROFILE_PHOTO_LARGE_PX = 150;
    /**
     * The largest radius ScriptIntrinsicBlur accepts, so blurRenderScript always applies the
     * strongest blur available.
     */
    private static final float MAX_BLUR_RADIUS_PX = 25f;

    /**
     * Public and mutable, so a change affects every later drawAnimation call; it must stay nonzero
     * because drawAnimation divides the duration by it as an integer.
     */
    public static int FRAMES_PER_ANIMATION = 30;
    public static int DURATION_PER_ANIMATION = 1000;

    /**
     * The list must already have an adapter, because its count is read directly. Each row is built
     * and measured off screen, and the sum becomes a fixed layout height, which lets a ListView
     * sit inside a scrolling parent without scrolling itself.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, int mode) {
        ListAdapter listAdapter = listView.getAdapter(); 

        int adapterCount = listAdapter.getCount();
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        // The row width is the screen width minus 20dp. For example, 1080px at density 3 gives
        // 1080 - 60 = 1020px, measured under the caller's mode (for example EXACTLY or AT_MOST).
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(getWidthInPixels() - getPixelsByDp(20), mode);
        for (int i = 0; i < adapterCount; i++) {
            // Passing no convert view makes the adapter create a new row view for each position,
            // used only for measuring.
            View listItem = listAdapter.getView(i, null, listView);

            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n - 1 dividers, and no rows have none. For example, 3 rows of 100px with 2px
        // dividers and no padding give 304px.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(adapterCount - 1, 0));
        listView.setLayoutParams(params);
    }

    public static int getWidthInPixels() {
        return App.currentActivityContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeightInPixels() {
        return App.currentActivityContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The float result is truncated by the cast. For example, 20dp at density 2.625 is 52.5px and
     * becomes 52.
     */
    public static int getPixelsByDp(int dp) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.currentActivityContext.getResources().getDisplayMetrics());
    }

    /**
     * When userInfo is null, none of the views change, so they keep whatever they showed before.
     */
    public static void setCreationInfo(UserInfo userInfo, String createdTimeText, View userInfoLayout,
                                ImageView userImageView, TextView creatorView, TextView creationTimeView) {
        if (userInfo != null) {
            setUserProfilePhotoSmall(userInfo, userImageView);
            creatorView.setText(userInfo.userName);
            creationTimeView.setText(createdTimeText);
        }
    }

    /**
     * Draws onto a 500x500 bitmap a 30px stroked arc inside a box inset 50px, which leaves room
     * for the 15px half-stroke on the outside. The arc starts at 160 degrees (measured clockwise
     * from 3 o'clock), and a full 100% sweep ends at 380, that is at 20 degrees, leaving a
     * 140-degree gap at the bottom.
     */
    public static Bitmap drawCircle(int color, int percentage) {
        Bitmap bmp = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(30);

        Path circle = new Path();
        RectF box = new RectF(50f, 50f, 450f, 450f);
        // The percentage maps onto 220 degrees. For example, 50 gives 110 degrees and 0 gives an
        // empty arc.
        float sweep = (float)percentage * 220 * 0.01f;
        circle.addArc(box, 160f, sweep);

        Canvas canvas = new Canvas(bmp);
        canvas.drawPath(circle, paint);

        return bmp;
    }

    public static void setUserProfilePhotoSmall(UserInfo userInfo, ImageView userImageView) {
        setUserProfilePhoto(userInfo, userImageView, PROFILE_PHOTO_SMALL_PX);
    }

    public static void setUserProfilePhotoLarge(UserInfo userInfo, ImageView userImageView) {
        setUserProfilePhoto(userInfo, userImageView, PROFILE_PHOTO_LARGE_PX);
    }

    /**
     * The placeholder is set first, so an anonymous or null user, a failed request or a
     * still-pending request all show the default photo and never a photo left over from an earlier
     * use of the view.
     */
    private static void setUserProfilePhoto(UserInfo userInfo, ImageView imageView, int size) {
        // reset the photo
        imageView.setImageDrawable(App.currentActivityContext.getDrawable(R.drawable.default_user_photo));

        // do not try to get the photo of anonymous users
        if (userInfo == null || userInfo.accountType == UserInfo.AccountType.anonymous) {
            return;
        }

        // The callback replaces the placeholder only with a non-null bitmap.
        GetProfilePhoto photoRequest = new GetProfilePhoto(userInfo, size, new AsyncResponse<Bitmap>() {
            @Override
            public void processFinish(Bitmap result) {
                if (result != null) {
                    imageView.setImageBitmap(result);
                }
            }

            @Override
            public void processCancel(AsyncResponse.ErrorType errorType) {
                // keep the default photo
            }
        });

        photoRequest.executeRequest();
    }

    /**
     * The count comes from LocalStorage each time this is called, so the badge reflects the stored
     * value at the moment of the call.
     */
    public static void showNotificationNum(TextView notificationsNumView) {
        int notificationNum = LocalStorage.getUnreadNotificationCount();
        if (notificationNum > 0) {
            notificationsNumView.setVisibility(View.VISIBLE);
            notificationsNumView.setText(String.valueOf(notificationNum));
        } else {
            // INVISIBLE keeps the badge's layout space, so neighbouring views do not shift as the
            // count goes to zero or negative and back.
            notificationsNumView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds FRAMES_PER_ANIMATION ring frames that grow evenly toward percentageFull, then adds an
     * exact final frame. For example, with 60% and 30 frames each step adds 2.0, the frames show
     * 0, 2, … 58 for 33ms each (1000 / 30 with integer division), and a last frame shows 60.
     */
    public static AnimationDrawable drawAnimation(int color, int percentageFull) {
        AnimationDrawable animationDrawable = new AnimationDrawable();
        double percentagePerFrame = 1.0 * percentageFull / FRAMES_PER_ANIMATION;
        int durationPerFrame = DURATION_PER_ANIMATION / FRAMES_PER_ANIMATION;

        for (int i = 0; i < FRAMES_PER_ANIMATION; i++) {
            // Rounding up means fractional steps still advance. For example, 45% over 30 frames
            // adds 1.5 per step, so frame 1 shows ceil(1.5) = 2.
            BitmapDrawable bitmap = new BitmapDrawable(App.currentActivityContext.getResources(), drawCircle(color, (int) Math.ceil(i * percentagePerFrame)));
            animationDrawable.addFrame(bitmap, durationPerFrame);
        }

        BitmapDrawable bitmap = new BitmapDrawable(App.currentActivityContext.getResources(), drawCircle(color, percentageFull));
        // final frame shows the full percentage
        animationDrawable.addFrame(bitmap, 0);

        // A one-shot animation stops on its last frame, which is why the zero-duration final frame
        // leaves the exact full percentage on screen.
        animationDrawable.setOneShot(true);

        return animationDrawable;
    }

    /**
     * Returns null for null input. Otherwise it blurs a copy of the image, so the caller's bitmap
     * is left unchanged. A RenderScript context is created and destroyed on every call.
     */
    public static Bitmap blurRenderScript(Bitmap image) {

        if(image == null) {
            return null;
        }

        Bitmap outputBitmap = image.copy(image.getConfig(), false);

        RenderScript rs = RenderScript.create(App.getContext());
        final Allocation input = Allocation.createFromBitmap(rs, image);
        final Allocation output = Allocation.createFromBitmap(rs, outputBitmap);

        //Intrinsic Gaussian blur filter
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // U8_4 treats each pixel as four 8-bit channels, matching ARGB_8888 bitmaps.
        theIntrinsic.setRadius(MAX_BLUR_RADIUS_PX);
        theIntrinsic.setInput(input);
        theIntrinsic.forEach(output);

        // The result is copied back into the output bitmap before the allocations, the script and
        // the context are destroyed, because the native buffers are gone after destroy.
        output.copyTo(outputBitmap);
        input.destroy();
        output.destroy();
        theIntrinsic.destroy();
        rs.destroy();
        return outputBitmap;
    }

    /**
     * Looks up the platform dimension by name. getIdentifier returns 0 when the name is absent, so
     * the method then returns 0 instead of throwing.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        int resourceId = App.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = App.getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * On touch-down, a reveal grows from the view's centre to its half-diagonal, which covers the
     * whole view. For example, 200x100 gives centre (100, 50) and a radius of about 111.8. Any
     * failure while starting it is logged and not rethrown.
     */
    public static void addOnTouchRevealAnimation(View view) {

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        // get the center for the clipping circle
                        int cx = view.getWidth() / 2;
                        int cy = view.getHeight() / 2;

                        // get the final radius for the clipping circle
                        float finalRadius = (float) Math.hypot(cx, cy);

                        Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                        anim.start();
                    } catch (Exception ex) {
                        Instrumentation.LogException(ex);
                    }
                }
                // Returning false leaves the touch unconsumed, so the view's normal click and
                // press handling still runs.
                return false;
            }
        });

    }


}
