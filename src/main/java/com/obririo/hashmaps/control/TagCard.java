/*
 * Builds and keeps current one swipeable card view for a single HashTag shown in a ViewPager. The
 * constructor inflates the layout, fills text, photos and attribution, and wires the card and
 * button listeners, and only then registers with the default EventBus. Save and visit taps go to
 * StaticHelpers with this card as the TagHolder, and matching HashtagModifyEvent posts update the
 * tag's flags and recolor the buttons. Callers must call unregister when the card is discarded,
 * because the bus keeps the registered card until then.
 */
package com.obririo.hashmaps.control;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.ImageDetailActivity;
import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.helper.HashtagModifyEvent;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.Photo;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetIcon;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TagCard implements TagHolder {
    /**
     * Straight-line finger travel in pixels between down and up beyond which a touch no longer
     * counts as a tap on the card.
     */
    private final static double CLICK_DISPLACEMENT_THRESHOLD_PX = 50.0;

    /**
     * Both tint colors are read once, when the class is loaded, from whichever activity context is
     * current then, and are shared by every card.
     */
    private static int BUTTON_SELECTED_COLOR = ContextCompat.getColor(App.currentActivityContext, R.color.hashmaps_main_color);
    private static int BUTTON_UNSELECTED_COLOR = ContextCompat.getColor(App.currentActivityContext, R.color.hashmaps_text_secondary_color);

    private final View mRoot;
    private final HashTag mTag;
    private final ViewPager mViewPager;
    private final boolean mShowDistance;

    private ImageView mCoverPhoto;
    private View mCoverPhotoContainer;
    private BeenThereOverlay mBeenThereOverlay;
    /**
     * Raw screen coordinates of the last ACTION_DOWN on the card, read back on ACTION_UP to
     * measure how far the finger moved.
     */
    private float mInitialX;
    private float mInitialY;
    private TextBar mTextBar;

    public TagCard(final HashTag tag, final ViewGroup container, final ViewPager viewPager, final boolean showDistance) {
        mRoot = LayoutInflater.from(container.getContext())
                .inflate(R.layout.tag_card, container, false);

        mTag = tag;
        mViewPager = viewPager;
        mShowDistance = showDistance;

        // Views are filled and listeners set before registering, so no modify event can reach
        // setSave or setVisit before the layout exists.
        init();
        EventBus.getDefault().register(this);
    }

    private void init() {
        // setCoverPhoto must run in this sequence before any tap can reach startTagDetailActivity
        // or showBeenThereOverlay, since it assigns mCoverPhotoContainer, which both use; setSave
        // and setVisit come last to paint the current saved and visited state.
        initCardView();
        setCoverPhoto();
        initSaveButton();
        initVisitButton();
        initShareButton();
        setEntityInfo();
        setTagTitle();
        setDescriptionText();
        setSave();
        setVisit();
    }

    private void initCardView() {
        CardView cardView = (CardView) mRoot.findViewById(R.id.detailCardCardView);
        cardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swallow the click if the finger moved too far between down and up.
                switch (event.getAction()) {
                    // Record where the finger went down; returning false here keeps the normal
                    // press handling going.
                    case MotionEvent.ACTION_DOWN:
                        mInitialX = event.getRawX();
                        mInitialY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float deltaX = Math.abs(mInitialX - event.getRawX());
                        float deltaY = Math.abs(mInitialY - event.getRawY());
                        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                        // Returning true consumes the up event, so the click listener never fires.
                        // Example: a move of 30 px across and 40 px down gives 50, which is not
                        // above 50, so the case falls through to default, returns false and the
                        // click still fires; a move of 60 px across gives 60 and is swallowed.
                        if (distance > CLICK_DISPLACEMENT_THRESHOLD_PX) {
                            return true;
                        }
                    default:
                        return false;
                }
                return false;
            }
        });

        // Any tap that survives the distance check above opens the detail screen for this tag.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTagDetailActivity();
            }
        });
    }

    private void initSaveButton() {
        final View saveButton = mRoot.findViewById(R.id.saveButton);
        ViewHelper.addOnTouchRevealAnimation(saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users are sent to sign in with a request code tied to save, and the
                // tag is left untouched.
                if (!User.hasSignedIn()) {
                    SigninActivity.startActivity(RequestCodes.REQUEST_CODE_SIGN_IN_EXPLORE_SAVE);
                } else {
                    // A tap while signed in marks the tag seen, then toggles based on the current
                    // saved flag.
                    StaticHelpers.setTagSeen(mTag);
                    if (!mTag.saved) {
                        save();
                        Instrumentation.LogStorySave(mTag);
                        // If the Story has been saved, show the save animation.
                        SaveAnimation animation = new SaveAnimation(mRoot.findViewById(R.id.TagItemImageLayout));
                        animation.start();
                    } else {
                        unsave();
                        Instrumentation.LogTapAction(EventPropertyValue.story_unsave);
                    }
                }
            }
        });
    }

    private void save() {
        // Hands this card as the TagHolder, along with the root view, so the helper can call back
        // to repaint the buttons.
        StaticHelpers.save(mTag, this, mRoot);
    }

    private void unsave() {
        StaticHelpers.unsave(mTag, this);
    }

    private void initVisitButton() {
        View visitButton = mRoot.findViewById(R.id.visitedButton);
        ViewHelper.addOnTouchRevealAnimation(visitButton);
        visitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the save button: sign in first when signed out, otherwise mark seen
                // and toggle on the visited flag.
                if (!User.hasSignedIn()) {
                    SigninActivity.startActivity(RequestCodes.REQUEST_CODE_SIGN_IN_EXPLORE_VISIT);
                } else {
                    StaticHelpers.setTagSeen(mTag);
                    if (!mTag.visited) {
                        visit();
                        Instrumentation.LogTapAction(EventPropertyValue.story_visit);

                    } else {
                        unvisit();
                        Instrumentation.LogTapAction(EventPropertyValue.story_unvisit);
                    }
                }
            }
        });
    }

    private void visit() {
        StaticHelpers.visit(mTag, this, mRoot);
    }

    private void unvisit() {
        StaticHelpers.unvisit(mTag, this);
    }

    ///// Set view text fields
    private void setTagTitle() {
        TextView textName = (TextView) mRoot.findViewById(R.id.TagItemName);
        textName.setText(mTag.title);
    }

    private void setEntityInfo() {
        TextView textEntityName = (TextView) mRoot.findViewById(R.id.TagItemEntityName);
        TextView textEntityPlace = (TextView) mRoot.findViewById(R.id.TagItemEntityPlace);
        TextView tagDistance = (TextView) mRoot.findViewById(R.id.TagDistance);
        // Name and address are shown only when the entity and its address both exist; otherwise
        // they become INVISIBLE, which keeps their space in the layout.
        if (mTag.entity != null && mTag.entity.Address != null) {
            textEntityName.setVisibility(View.VISIBLE);
            textEntityPlace.setVisibility(View.VISIBLE);

            textEntityName.setText(mTag.entity.Name);
            textEntityPlace.setText(mTag.entity.Address.AddressText);
        } else {
            textEntityName.setVisibility(View.INVISIBLE);
            textEntityPlace.setVisibility(View.INVISIBLE);
        }

        // When distance is not wanted the distance view is left exactly as inflated; when wanted
        // but no distance string exists it is set to GONE and gives up its space.
        if (mShowDistance) {
            String distanceStr = mTag.getDistanceString();
            if (distanceStr != null) {
                tagDistance.setVisibility(View.VISIBLE);
                tagDistance.setText(distanceStr);
            } else {
                tagDistance.setVisibility(View.GONE);
            }
        }
    }

    private void setDescriptionText() {
        final EllipsizingTextView textDescription = (EllipsizingTextView) mRoot.findViewById(R.id.contentDescription);
        final TextView savedVisitedCountText = (TextView) mRoot.findViewById(R.id.tag_card_saved_visited_count_text);
        final TextView storyAttribution = (TextView) mRoot.findViewById(R.id.tag_card_attribution);
        final TextView attributionTitle = (TextView) mRoot.findViewById(R.id.tag_card_attribution_title);
        final ImageView attributionIcon = (ImageView) mRoot.findViewById(R.id.tag_card_attribution_icon);

        // Stays null when there is no description to fit; the icon callbacks below use null to
        // skip re-fitting.
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;

        String desc = mTag.description;
        if (desc != null && desc.length() > 0 && textDescription != null) {
            // Long descriptions, 199 characters or more, lose trailing whitespace and punctuation
            // and are wrapped in the ellipsized_text format string.
            if (desc.length() >= 199) {
                desc = String.format(App.currentActivityContext.getResources().getString(R.string.ellipsized_text),
                        StaticHelpers.trimTrailingWhitespaceAndPunctuation(desc));
            }
            final String displayDesc = desc;
            onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Get the layout size of the description and manually override it for best fit.
                    int maxLines = textDescription.getHeight() / textDescription.getLineHeight();
                    // Zero means the view has not been sized yet; the listener stays registered
                    // and tries again on the next layout pass.
                    if (maxLines == 0) {
                        // Do nothing.
                    } else {
                        textDescription.setText(displayDesc);
                        textDescription.setMaxLines(Math.min(maxLines, textDescription.getLineCount()));
                        // After the fit, the view is switched to wrap its content with a 4 dp top
                        // margin so it takes only the height of the lines it kept.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, ViewHelper.getPixelsByDp(4), 0, 0);
                        textDescription.setLayoutParams(params);
                        // To make sure we only call it once.
                        textDescription.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            };
            textDescription.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }

        // The count line is shown only when the helper returns text; otherwise the view keeps its
        // inflated visibility.
        String savedVisitedCountTextString = StaticHelpers.getSavedVisitedCountText(mTag.saveCount, mTag.visitCount);
        if (savedVisitedCountTextString != null) {
            savedVisitedCountText.setText(savedVisitedCountTextString);
            savedVisitedCountText.setVisibility(View.VISIBLE);
        }

        // Only the host name of the attribution URL is shown, on one line; tapping anywhere in the
        // container opens the full URL and marks the tag seen.
        if (mTag.attributionUrl != null && !mTag.attributionUrl.isEmpty()) {
            storyAttribution.setMaxLines(1);
            storyAttribution.setText(StaticHelpers.getHostName(mTag.attributionUrl));
            (mRoot.findViewById(R.id.tag_card_attribution_container)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StaticHelpers.openUrl(mTag.attributionUrl);
                    StaticHelpers.setTagSeen(mTag);
                    Instrumentation.LogTapAction(EventPropertyValue.link_attribution_story);
                }
            });
            storyAttribution.setVisibility(View.VISIBLE);
        }

        if (mTag.attributionTitle != null && !mTag.attributionTitle.isEmpty()) {
            attributionTitle.setText(mTag.attributionTitle);
            attributionTitle.setVisibility(View.VISIBLE);
        }

        if (mTag.attributionIconUrl != null && !mTag.attributionIconUrl.isEmpty()) {
            // Copied into a final local so the async callbacks can re-add the same fitting
            // listener once the icon is visible, letting the description be measured again against
            // the changed layout.
            final ViewTreeObserver.OnGlobalLayoutListener finalOnGlobalLayoutListener = onGlobalLayoutListener;
            // Icon URLs ending in .ico, in any letter case, are fetched with GetIcon first; if
            // that task cancels, the URL falls back to PhotoCache, and only a success there shows
            // the icon.
            if (mTag.attributionIconUrl.toLowerCase().endsWith(".ico")) {
                (new GetIcon(mTag.attributionIconUrl, new AsyncResponse<Bitmap>() {

                    @Override
                    public void processFinish(Bitmap result) {
                        attributionIcon.setImageBitmap(result);
                        attributionIcon.setVisibility(View.VISIBLE);
                        if (finalOnGlobalLayoutListener != null) {
                            textDescription.getViewTreeObserver().addOnGlobalLayoutListener(finalOnGlobalLayoutListener);
                        }
                    }

                    @Override
                    public void processCancel(ErrorType error) {
                        PhotoCache.displayIcon(mTag.attributionIconUrl, attributionIcon, new PhotoCache.Callback() {

                            @Override
                            public void onError() {
                                // Do nothing
                            }

                            @Override
                            public void onSuccess() {
                                attributionIcon.setVisibility(View.VISIBLE);
                                if (finalOnGlobalLayoutListener != null) {
                                    textDescription.getViewTreeObserver().addOnGlobalLayoutListener(finalOnGlobalLayoutListener);
                                }
                            }
                        });
                    }
                })).execute();
            } else {
                // Other icon formats go straight to PhotoCache; on error the icon's visibility is
                // left unchanged and no re-fit happens.
                PhotoCache.displayIcon(mTag.attributionIconUrl, attributionIcon, new PhotoCache.Callback() {
                    @Override
                    public void onError() {
                        // Do nothing
                    }

                    @Override
                    public void onSuccess() {
                        attributionIcon.setVisibility(View.VISIBLE);
                        if (finalOnGlobalLayoutListener != null) {
                            textDescription.getViewTreeObserver().addOnGlobalLayoutListener(finalOnGlobalLayoutListener);
                        }
                    }
                });
            }
        }
    }

    private void setCoverPhoto() {
        // Display image in order from low-res to high-res.
        mCoverPhoto = (ImageView) mRoot.findViewById(R.id.tag_card_cover_photo);
        mCoverPhotoContainer = mRoot.findViewById(R.id.tag_card_cover_photo_container);

        View photoGalleryButton = mRoot.findViewById(R.id.tag_card_photo_gallery_button);
        // The gallery button always becomes visible and opens the image detail screen at photo
        // index 0.
        ViewHelper.addOnTouchRevealAnimation(photoGalleryButton);

        photoGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.view_image_detail);
                ImageDetailActivity.startActivity(mTag, 0, null);
            }
        });
        photoGalleryButton.setVisibility(View.VISIBLE);

        // Saves the laid-out cover width divided by height to LocalStorage, e.g. 300 by 200 px
        // gives 1.5; a zero side means not yet measured, so it waits for a later pass before
        // removing itself.
        mCoverPhoto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Store the cover photo's aspect ratio once it has been laid out.
                int height = mCoverPhoto.getHeight();
                int width = mCoverPhoto.getWidth();
                if (height == 0 || width == 0) {
                    // Do nothing.
                } else {
                    LocalStorage.setCoverPhotoAspectRatio(1.0f * width / height);
                    // To make sure we only call it once.
                    mCoverPhoto.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Collage mode fills views found by the resource names tag_card_cover_photo_0, _1 and so
        // on, one per cover photo; an index with no matching view is skipped by the null check.
        if (mTag.isShowCollage()) {
            // Display the cover photos grid.
            mRoot.findViewById(R.id.tag_card_cover_photos).setVisibility(View.VISIBLE);
            for (int i = 0; i < mTag.coverPhotoList.size(); i++) {
                ImageView imageView = (ImageView) mRoot.findViewById(
                        App.getContext().getResources().getIdentifier("tag_card_cover_photo_" + i,
                                "id", App.getContext().getPackageName()));
                if (imageView != null) {
                    PhotoCache.displayImage(mTag.coverPhotoList.get(i).thumbnailUrl, imageView);
                }
            }
        } else if (mTag.coverPhotoList != null && !mTag.coverPhotoList.isEmpty()) {
            // Single-photo mode loads the first photo's thumbnail, then the full photo over it; a
            // failed thumbnail still moves on to the full photo.
            final Photo coverPhoto = mTag.coverPhotoList.get(0);
            PhotoCache.displayImage(coverPhoto.thumbnailUrl, mCoverPhoto, new PhotoCache.Callback() {
                @Override
                public void onError() {
                    // Keep going, try next level.
                    onSuccess();
                }

                @Override
                public void onSuccess() {
                    PhotoCache.displayImage(coverPhoto.photoUrl, mCoverPhoto);
                }
            });

            // Add photo attribution if label is available.
            TextView imageAttribution = (TextView) mRoot.findViewById(R.id.imageAttribution);
            if (coverPhoto.attributionText != null && !coverPhoto.attributionText.isEmpty()) {
                // LinkMovementMethod makes the links in the attribution tappable. The inner
                // Html.fromHtml turns escaped markup into markup text, and the outer call parses
                // that into styled spans before trailing whitespace is trimmed.
                imageAttribution.setMovementMethod(new LinkMovementMethod());
                imageAttribution.setText(StaticHelpers.trimTrailingWhitespace(Html.fromHtml(Html.fromHtml(coverPhoto.attributionText).toString())));
                LinkSpanImageAttribution.replaceUrlSpans(imageAttribution);
                // Only display gradient background when attribution is available.
                mRoot.findViewById(R.id.image_attribution_gradient_background).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setSave() {
        if (mRoot != null) {
            ImageView saveButtonImageView = (ImageView) mRoot.findViewById(R.id.save_button_image);
            TextView saveButtonTextView = (TextView) mRoot.findViewById(R.id.save_button_text);
            // The selected look needs both a signed-in user and a saved tag, so signed-out users
            // always see the unselected save button.
            if (User.hasSignedIn() && mTag.saved) {
                saveButtonImageView.setImageDrawable(App.getContext().getDrawable(R.drawable.ic_saved));
                saveButtonImageView.setColorFilter(BUTTON_SELECTED_COLOR);
                saveButtonTextView.setText(App.currentActivityContext.getResources().getString(R.string.detail_card_saved));
                saveButtonTextView.setTextColor(BUTTON_SELECTED_COLOR);
            } else {
                saveButtonImageView.setImageDrawable(App.getContext().getDrawable(R.drawable.ic_save));
                saveButtonImageView.setColorFilter(BUTTON_UNSELECTED_COLOR);
                saveButtonTextView.setText(App.currentActivityContext.getString(R.string.detail_card_save));
                saveButtonTextView.setTextColor(BUTTON_UNSELECTED_COLOR);
            }
        }
    }

    @Override
    public void setVisit() {
        if (mRoot != null) {
            ImageView visitButtonImageView = (ImageView) mRoot.findViewById(R.id.visit_button_image);
            // Icon and label are the same in both states; only the tint shows whether the tag is
            // visited.
            visitButtonImageView.setImageDrawable(App.getContext().getDrawable(R.drawable.ic_visited));

            TextView visitButtonTextView = (TextView) mRoot.findViewById(R.id.visit_button_text);
            visitButtonTextView.setText(App.currentActivityContext.getResources().getString(R.string.detail_card_visited));
            if (User.hasSignedIn() && mTag.visited) {
                visitButtonImageView.setColorFilter(BUTTON_SELECTED_COLOR);
                visitButtonTextView.setTextColor(BUTTON_SELECTED_COLOR);
            } else {
                visitButtonImageView.setColorFilter(BUTTON_UNSELECTED_COLOR);
                visitButtonTextView.setTextColor(BUTTON_UNSELECTED_COLOR);
            }
        }
    }

    private void initShareButton() {
        View shareButton = mRoot.findViewById(R.id.shareButton);
        ViewHelper.addOnTouchRevealAnimation(shareButton);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.story_share);
                // Logs the tap, then passes the tag's share URL to the share helper.
                StaticHelpers.shareUrl(StaticHelpers.getShareUrl(mTag));
            }
        });
    }

    @Override
    public void showBeenThereOverlay() {
        // The overlay comes from a shared instance, is bound to this tag and card, and its view is
        // added to the image layout sized to fill it.
        mBeenThereOverlay = BeenThereOverlay.getInstance();
        mBeenThereOverlay.init(mTag, this);
        View view = mBeenThereOverlay.getView();
        RelativeLayout container = (RelativeLayout) mRoot.findViewById(R.id.TagItemImageLayout);
        container.addView(view);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);

        // The cover area is copied with createBitmap while the drawing cache is on, because
        // turning the cache off afterwards discards it; when the cache is null the overlay view is
        // still added but show is never called.
        mCoverPhotoContainer.setDrawingCacheEnabled(true);
        Bitmap bitmap = mCoverPhotoContainer.getDrawingCache();
        // The drawing cache may be null.
        if (bitmap != null) {
            mBeenThereOverlay.show(Bitmap.createBitmap(bitmap));
        }
        mCoverPhotoContainer.setDrawingCacheEnabled(false);
    }

    @Override
    public void hideBeenThereOverlay() {
        // Guards calls made before any overlay was shown.
        if (mBeenThereOverlay != null) {
            mBeenThereOverlay.hide();
        }
    }

    @Override
    public void onCommentAdded() {
        final CustomToast commentAddedToast = new CustomToast(App.getContext().getString(
                R.string.add_comment_success_toast_card), App.getContext().getString(R.string.icon_arrow_right));

        // Tapping the toast opens the detail screen, then dismisses the toast.
        commentAddedToast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTagDetailActivity();
                commentAddedToast.dismiss();
            }
        });
        commentAddedToast.show();
    }

    @Override
    public void onUnvisited() {

    }

    @Override
    public void showTextBar() {
        // The text bar is created on first use and the same one is reused for later shows.
        if (mTextBar == null) {
            mTextBar = new TextBar(this, mTag);
        }
        mTextBar.show();
    }

    @Override
    public void hideTextBar() {
        if (mTextBar != null) {
            mTextBar.hide();
        }
    }

    private void startTagDetailActivity() {
        // The cover container's transition name is built from the tag id so the shared-element
        // transition pairs it with the matching view on the detail screen; the other three views
        // use the transition names they already have.
        mCoverPhotoContainer.setTransitionName(String.format(App.currentActivityContext.getString(R.string.list_detail_cover_photo_transition_name), mTag.id));
        View entityContainer = mRoot.findViewById(R.id.entity_container);
        View photoGalleryButton = mRoot.findViewById(R.id.tag_card_photo_gallery_button);
        View imageAttribution = mRoot.findViewById(R.id.imageAttribution);
        TagDetailActivity.startActivity(mTag, mViewPager, Pair.create(mCoverPhotoContainer, mCoverPhotoContainer.getTransitionName()),
                Pair.create(entityContainer, entityContainer.getTransitionName()),
                Pair.create(photoGalleryButton, photoGalleryButton.getTransitionName()),
                Pair.create(imageAttribution, imageAttribution.getTransitionName()));
    }

    public View getView() {
        return mRoot;
    }

    public void unregister() {
        // Counterpart to the register call in the constructor.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onHashtagModifyEvent(HashtagModifyEvent event) {
        // Only events for this card's tag id apply; the model flag is updated first so setSave and
        // setVisit paint from the new value.
        if (mTag != null && mTag.id.equals(event.mTagId)) {
            switch(event.mEventType) {
                case SAVE:
                    mTag.saved = true;
                    setSave();
                    break;
                case UNSAVE:
                    mTag.saved = false;
                    setSave();
                    break;
                case VISIT:
                    mTag.visited = true;
                    setVisit();
                    break;
                case UNVISIT:
                    mTag.visited = false;
                    setVisit();
                    break;
                default:
                    break;
            }
        }
    }
}
