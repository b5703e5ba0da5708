/*
 * Keeps one overlay view for the back of a tag card and reuses it across cards through a weakly
 * held static instance. getInstance returns the live instance or builds a new one, init binds it
 * to a tag and the card's holder, show fades it in over a blurred cover photo, and hide fades it
 * out and clears the like/dislike state. Like and dislike taps mark the button at once, then post
 * the choice over the network and revert both buttons if the request fails or is cancelled. The
 * tap handlers and hideInstance read mTag and mHolder, so init must run before any of them.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.PostDislike;
import com.obririo.hashmaps.network.PostLike;

import java.lang.ref.WeakReference;

/**
 * This class controls the back layer of a tag card.
 */
public class BeenThereOverlay
{
    /**
     * The unselected color is a constant; the selected color needs a Context, so each constructor
     * call sets it, and that value then applies to every instance.
     */
    private static int BUTTON_UNSELECTED_COLOR = Color.WHITE;
    private static int BUTTON_SELECTED_COLOR;

    private static int sKeyboardHeight = 0;

    private HashTag mTag;
    private TagHolder mHolder;

    private View mRoot;
    private TextView mLikeText;
    private TextView mLikeIcon;
    private TextView mDislikeText;
    private TextView mDislikeIcon;
    /**
     * True from show until the hide animation finishes, so hide on an overlay that is not showing
     * skips both the fade and the reset.
     */
    private boolean mIsShowing;

    /**
     * Held weakly, so the instance can be collected once no card holds its view; getInstance then
     * builds a new one with a freshly inflated layout.
     */
    private static WeakReference<BeenThereOverlay> sInstance = null;

    /**
     * Get the single instance of {@link BeenThereOverlay}
     * @return the instance of {@link BeenThereOverlay}
     */
    public static BeenThereOverlay getInstance()
    {
        // Both checks are needed. The field is null before first use, and the referent can be
        // cleared by the garbage collector later. The local keeps a new instance reachable until
        // it is returned.
        BeenThereOverlay instance = sInstance == null ? null : sInstance.get();
        if (instance == null)
        {
            instance = new BeenThereOverlay();
            sInstance = new WeakReference<>(instance);
        }

        return instance;
    }

    /**
     * Hide and clean up the single instance of {@link BeenThereOverlay}.
     */
    public static void hideInstance()
    {
        // Never creates an instance: if none is alive this does nothing, otherwise it also hides
        // the text bar of the holder last passed to init.
        BeenThereOverlay instance = sInstance == null ? null : sInstance.get();
        if (instance != null)
        {
            instance.hide();
            instance.mHolder.hideTextBar();
        }
    }

    private BeenThereOverlay()
    {
        BUTTON_SELECTED_COLOR = ContextCompat.getColor(
                App.currentActivityContext,
                R.color.add_comment_bar_button_enabled);

        // Inflated without a parent and wired only once; getView detaches it before each reuse.
        LayoutInflater inflater = (LayoutInflater)App.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.been_there_overlay, null);
        initControls();
    }

    /**
     * Initialize the layer with hashtag.
     * @param tag {@link com.obririo.hashmaps.model.HashTag} object shown on the layer.
     * @param holder the holder of the card showing this layer
     */
    public void init(HashTag tag, TagHolder holder)
    {
        // The listeners built in initControls read these fields at tap time, so one set of
        // listeners serves whichever card called init last. Like/dislike state is not cleared
        // here; hide clears it.
        mTag = tag;
        mHolder = holder;
        initEntityPlace();
    }

    private void initBlurredPhoto(final Bitmap coverPhoto)
    {
        ImageView blurredImage =
                (ImageView)mRoot.findViewById(R.id.blurred_cover_photo);
        // A null photo clears the image, so a card without a cover does not show the previous
        // card's blur.
        if (coverPhoto != null)
        {
            blurredImage.setImageBitmap(ViewHelper.blurRenderScript(coverPhoto));
        }
        else
        {
            blurredImage.setImageDrawable(null);
        }

        // The empty listener consumes taps on the background so they do not reach views beneath
        // the overlay.
        blurredImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Consumes clicks on the background
            }
        });
    }

    private void initEntityPlace()
    {
        TextView entityName = (TextView)mRoot.findViewById(R.id.tag_card_back_entity_name);
        entityName.setText(mTag.entity.Name);
    }

    private void initControls()
    {
        View cancel = mRoot.findViewById(R.id.tag_card_back_cancel);
        ViewHelper.addOnTouchRevealAnimation(cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Instrumentation.LogTapAction(EventPropertyValue.been_there_cancel);
                mHolder.hideTextBar();
                mHolder.hideBeenThereOverlay();
            }
        });

        mLikeText = (TextView) mRoot.findViewById(R.id.tag_card_back_like_text);
        mLikeIcon = (TextView) mRoot.findViewById(R.id.tag_card_back_like_icon);
        mDislikeText = (TextView) mRoot.findViewById(R.id.tag_card_back_dislike_text);
        mDislikeIcon = (TextView) mRoot.findViewById(R.id.tag_card_back_dislike_icon);

        mLikeIcon.setTypeface(App.currentActivityContext.getTypeFace());
        View like = mRoot.findViewById(R.id.tag_card_back_like);
        ViewHelper.addOnTouchRevealAnimation(like);
        like.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button is marked before the request completes. A null result or a cancel
                // resets both buttons to unselected and shows a toast, and a non-null result keeps
                // the selection.
                setLike();
                Instrumentation.LogTapAction(EventPropertyValue.been_there_like);
                // post like
                new PostLike(mTag, new AsyncResponse<String>()
                {
                    @Override
                    public void processFinish(final String like)
                    {
                        if (like == null)
                        {
                            reset();
                            CustomToast.makeText(R.string.action_failed).show();
                        }
                    }

                    @Override
                    public void processCancel(AsyncResponse.ErrorType errorType)
                    {
                        reset();
                        CustomToast.makeText(R.string.action_failed).show();
                    }
                }).executeRequest();
            }
        });

        mDislikeIcon.setTypeface(App.currentActivityContext.getTypeFace());
        View dislike = mRoot.findViewById(R.id.tag_card_back_dislike);
        ViewHelper.addOnTouchRevealAnimation(dislike);
        dislike.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Mirrors the like flow: marked at once, reverted with a toast on a null result or
                // a cancel.
                setDislike();
                Instrumentation.LogTapAction(EventPropertyValue.been_there_dislike);
                new PostDislike(mTag, new AsyncResponse<String>()
                {
                    @Override
                    public void processFinish(final String like)
                    {
                        if (like == null)
                        {
                            reset();
                            CustomToast.makeText(R.string.action_failed).show();
                        }
                    }

                    @Override
                    public void processCancel(AsyncResponse.ErrorType errorType)
                    {
                        reset();
                        CustomToast.makeText(R.string.action_failed).show();
                    }
                }).executeRequest();
            }
        });

        // Logs the tap and asks the holder to show its text bar; the overlay stays visible.
        View stamp = mRoot.findViewById(R.id.tag_card_back_share);
        ViewHelper.addOnTouchRevealAnimation(stamp);
        stamp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Instrumentation.LogTapAction(EventPropertyValue.been_there_share);
                mHolder.showTextBar();
            }
        });
    }

    /**
     * Forces the other button to unselected with its plain icon, so a tap on like right after
     * dislike switches the choice in one step.
     */
    private void setLike()
    {
        mLikeText.setTextColor(BUTTON_SELECTED_COLOR);
        mLikeIcon.setTextColor(BUTTON_SELECTED_COLOR);
        mLikeIcon.setText(App.getContext().getString(R.string.icon_liked));

        mDislikeText.setTextColor(BUTTON_UNSELECTED_COLOR);
        mDislikeIcon.setTextColor(BUTTON_UNSELECTED_COLOR);
        mDislikeIcon.setText(App.getContext().getString(R.string.icon_dislike));
    }

    private void setDislike()
    {
        mDislikeText.setTextColor(BUTTON_SELECTED_COLOR);
        mDislikeIcon.setTextColor(BUTTON_SELECTED_COLOR);
        mDislikeIcon.setText(App.getContext().getString(R.string.icon_disliked));

        mLikeText.setTextColor(BUTTON_UNSELECTED_COLOR);
        mLikeIcon.setTextColor(BUTTON_UNSELECTED_COLOR);
        mLikeIcon.setText(App.getContext().getString(R.string.icon_like));
    }

    /**
     * Puts both buttons back to unselected; used after a failed or cancelled request and at the
     * end of the hide fade.
     */
    private void reset()
    {
        mLikeText.setTextColor(BUTTON_UNSELECTED_COLOR);
        mLikeIcon.setTextColor(BUTTON_UNSELECTED_COLOR);
        mLikeIcon.setText(App.getContext().getString(R.string.icon_like));

        mDislikeText.setTextColor(BUTTON_UNSELECTED_COLOR);
        mDislikeIcon.setTextColor(BUTTON_UNSELECTED_COLOR);
        mDislikeIcon.setText(App.getContext().getString(R.string.icon_dislike));
    }

    /**
     * Show the layer with the blurred background image.
     * @param coverPhoto original background image
     */
    public void show(final Bitmap coverPhoto)
    {
        Instrumentation.LogScreen(Screen.been_there_overlay);
        // The blur is recomputed from the given photo on every show, so each card gets its own
        // background.
        initBlurredPhoto(coverPhoto);
        mIsShowing = true;
        // Made visible before the alpha animation starts, so the fade-in can be seen; the duration
        // is the platform's medium animation time.
        mRoot.setVisibility(View.VISIBLE);
        mRoot.animate()
                .alpha(1)
                .setDuration(App.currentActivityContext
                                    .getResources()
                                    .getInteger(android.R.integer.config_mediumAnimTime))
                .withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Intentionally empty
                    }
                });
    }

    /**
     * Hide the layer and clean up the content.
     */
    public void hide()
    {
        // Without this guard a second hide would start another fade and reset.
        if (mIsShowing)
        {
            mRoot.animate()
                    .alpha(0)
                    .setDuration(App.currentActivityContext
                                    .getResources()
                                    .getInteger(android.R.integer.config_mediumAnimTime))
                    .withEndAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Reset and GONE run after the fade ends, so the buttons change out of
                            // sight; mIsShowing becomes false only here.
                            reset();
                            mRoot.setVisibility(View.GONE);
                            mIsShowing = false;
                        }
                    });
        }
    }

    /**
     * Get the view of the overlay
     * @return the root view, detached from any previous parent
     */
    public View getView()
    {
        // A view can have only one parent, so the overlay is removed from the previous card's
        // layout before the caller adds it elsewhere; adding it while still attached throws
        // IllegalStateException.
        if (mRoot.getParent() != null)
        {
            ((ViewGroup)mRoot.getParent()).removeView(mRoot);
        }

        return mRoot;
    }
}
