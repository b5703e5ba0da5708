/*
 * Shows a tag's photos full screen in a swipeable pager and returns the starting and final photo
 * positions to the caller for the shared-element return transition. The caller passes the tag, the
 * start position and whether a transition was requested through ExtraValueHelper; init() reads
 * them back and finishAfterTransition() removes them. The photo list starts with the tag's cover
 * photos plus a trailing null placeholder. Nearing that end triggers paged GetPhotos requests that
 * insert photos before the placeholder, until an empty reply removes it. The caption below each
 * page is rebuilt from the selected photo whenever the page or the list changes.
 */
package com.obririo.hashmaps.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.control.ImagePagerAdapter;
import com.obririo.hashmaps.control.LinkSpanImageAttribution;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.Photo;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetPhotos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageDetailActivity extends BaseActivity {
    /**
     * Result extra keys, set only when finishing in portrait.
     */
    public static final String CURRENT_PHOTO_GALLERY_INDEX = "CURRENT_PHOTO_GALLERY_INDEX";
    public static final String STARTING_PHOTO_GALLERY_INDEX = "STARTING_PHOTO_GALLERY_INDEX";

    /**
     * How many positions from the list's end (placeholder included) a selected page must be within
     * to start the next fetch.
     */
    private static final int LOAD_MORE_PHOTOS_BUFFER_COUNT = 5;

    /**
     * Paging offset from the last reply that added a photo, sent back with the next GetPhotos
     * request.
     */
    private int mOffset;
    private ImagePagerAdapter mAdapter;
    private View mControlsView;
    /**
     * Position the pager opened at; the return transition compares it with the current position.
     */
    private int mStartImageIndex;
    private int mCurrentImageIndex;
    /**
     * Set just before a portrait finish so the shared-element callback remaps elements only on the
     * way out.
     */
    private boolean mIsReturning;
    private HashTag mTag;
    private TextView mImageAttribution;
    private ViewPager mViewPager;
    private boolean mIsControlsVisible = true;
    private String mTagId;
    private List<Photo> mPhotos;
    /**
     * Set once a reply comes back null or empty; the trailing placeholder is removed at the same
     * time and no further fetches start.
     */
    private boolean mIsFinishedLoadingPhotos;
    /**
     * True while a GetPhotos request is under way, so page changes meanwhile ask for no more.
     */
    private boolean mIsLoadingPhotos;

    /**
     * Does nothing when the tag is null. Any non-null sharedElements array sets the
     * enter-transition flag and starts with a scene transition built from those pairs.
     */
    public static void startActivity(HashTag tag, int photoIndex, Pair<View, String>... sharedElements) {
        if (tag == null) {
            return;
        }

        Intent intent = new Intent(App.currentActivityContext.getApplicationContext(), ImageDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        ExtraValueHelper.putExtra("image_detail_tag", tag);
        ExtraValueHelper.putExtra("image_detail_currentImage", photoIndex);
        ExtraValueHelper.putExtra("image_detail_enter_transition", sharedElements != null);

        if (sharedElements != null) {
            ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(App.currentActivityContext, sharedElements);
            App.currentActivityContext.startActivityForResult(intent, RequestCodes.REQUEST_CODE_IMAGE_DETAIL, activityOptions.toBundle());
        } else {
            App.currentActivityContext.startActivityForResult(intent, RequestCodes.REQUEST_CODE_IMAGE_DETAIL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);

        // Called before init() builds the pager, so the enter transition waits for a later
        // startPostponedEnterTransition call instead of running on empty pages.
        postponeEnterTransition();
        setEnterSharedElementCallback(createEnterSharedElementCallback());

        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        Instrumentation.LogScreen(Screen.image_detail);
    }

    private SharedElementCallback createEnterSharedElementCallback() {
        return new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // Entering keeps the default mapping. When returning, no view for the current page
                // clears it, so no shared element animates. Paging away from the start remaps to
                // the current page's view only for position 0, or positions below coverPhotoCount
                // when the collage is shown. For example, at position 4 with three cover photos,
                // nothing animates.
                if (mIsReturning) {
                    String tag = String.format(App.currentActivityContext.getString(R.string.detail_image_detail_photo_transition_name), mCurrentImageIndex);
                    View sharedElement = mViewPager.findViewWithTag(tag);
                    if (sharedElement == null) {
                        names.clear();
                        sharedElements.clear();
                    } else if (mStartImageIndex != mCurrentImageIndex) {
                        names.clear();
                        sharedElements.clear();
                        if (mCurrentImageIndex == 0 || (mTag.isShowCollage() && mCurrentImageIndex < mTag.coverPhotoCount)) {
                            names.add(sharedElement.getTransitionName());
                            sharedElements.put(sharedElement.getTransitionName(), sharedElement);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void init() {
        super.init();
        mImageAttribution = (TextView)findViewById(R.id.activity_image_detail_attribution);
        mControlsView = findViewById(R.id.activity_image_detail_controls);
        View close = findViewById(R.id.photoDetailClose);
        ViewHelper.addOnTouchRevealAnimation(close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAfterTransition();
            }
        });

        mTag = (HashTag)ExtraValueHelper.getExtra("image_detail_tag");
        // Without a tag there is nothing to show, so the activity closes straight away and the
        // pager is never set up.
        if (mTag == null) {
            finishAfterTransition();
        } else {
            mTagId = mTag.id;
            mStartImageIndex = (Integer)ExtraValueHelper.getExtra("image_detail_currentImage");
            mPhotos = new ArrayList<>(mTag.coverPhotoList);
            // Trailing null placeholder marks where more photos are still to be loaded
            mPhotos.add(null);
            Object hasEnterTransition = ExtraValueHelper.getExtra("image_detail_enter_transition");
            // The flag is read null-safely because the extra may be absent.
            mAdapter = new ImagePagerAdapter(this, mPhotos, mStartImageIndex, (hasEnterTransition != null && (Boolean)hasEnterTransition));
            mViewPager = (ViewPager)findViewById(R.id.photoPager);
            mViewPager.setAdapter(mAdapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Logs the swipe direction against the previous position before overwriting
                    // it.
                    if (position < mCurrentImageIndex) {
                        Instrumentation.LogTapAction(EventPropertyValue.view_image_prev);
                    } else if (position > mCurrentImageIndex){
                        Instrumentation.LogTapAction(EventPropertyValue.view_image_next);
                    }
                    mCurrentImageIndex = position;
                    setPhotoSource();

                    // For example, with 11 photos plus the placeholder (size 12), selecting
                    // position 7 or later starts a fetch unless one is in flight or loading has
                    // finished.
                    if (!mIsFinishedLoadingPhotos && !mIsLoadingPhotos && isLoadMorePosition()) {
                        loadMorePhotos();
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageScrollStateChanged(int state) {}
            });

            // A change of item fires onPageSelected. When the start is 0 no change occurs, so the
            // explicit setPhotoSource call still fills the caption.
            mViewPager.setCurrentItem(mStartImageIndex);
            setPhotoSource();

            getFeedbackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedbackActivity.startActivity(mTagId);
                }
            });
        }
    }

    /**
     * Sends the count of loaded photos, which excludes the placeholder, with the saved offset. A
     * cancel only clears the in-flight flag, so a later page change can try again.
     */
    public void loadMorePhotos() {
        mIsLoadingPhotos = true;
        new GetPhotos(mTagId, mPhotos.size() - 1, mOffset, new AsyncResponse<GetPhotos.GetPhotosResponse>() {
            @Override
            public void processFinish(GetPhotos.GetPhotosResponse result) {
                mIsLoadingPhotos = false;
                if (result != null && !result.photos.isEmpty()) {
                    addPhotos(result.photos, result.nextOffsetAddCount);
                } else {
                    mIsFinishedLoadingPhotos = true;
                    // Drops the trailing null placeholder, so the pager ends on the last real
                    // photo.
                    mPhotos.remove(mPhotos.size() - 1);
                }

                mAdapter.notifyDataSetChanged();
                setPhotoSource();
            }

            @Override
            public void processCancel(AsyncResponse.ErrorType errorType) {
                mIsLoadingPhotos = false;
            }
        }).executeRequest();
    }

    /**
     * Each photo goes in at its own index only if that slot holds the placeholder. Inserting there
     * pushes the null one step right. For example, with 10 photos the null is at 10; a photo with
     * index 10 becomes position 10 and the null moves to 11. Photos whose index misses the
     * placeholder are skipped.
     */
    private void addPhotos(List<Photo> photos, int offset) {
        for (Photo photo : photos) {
            int index = photo.index;
            if (index < mPhotos.size() && mPhotos.get(index) == null) {
                mPhotos.add(index, photo);
                mOffset = offset;
            }
        }
    }

    private boolean isLoadMorePosition() {
        // Clamped at 0, so on a short list, such as size 3, any position qualifies.
        return mCurrentImageIndex >= Math.max(mPhotos.size() - LOAD_MORE_PHOTOS_BUFFER_COUNT, 0);
    }

    public void toggleControlsVisibliity() {
        if (mIsControlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Fades the controls and the feedback button in, over the platform's short animation time.
     */
    private void showControls() {
        mIsControlsVisible = true;
        mControlsView.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        getFeedbackButton().animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    private void hideControls() {
        mIsControlsVisible = false;
        mControlsView.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        getFeedbackButton().animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    private void setPhotoSource() {
        // Clears the previous page's click listener and link handling first, so a caption without
        // links keeps nothing from the last photo.
        mImageAttribution.setOnClickListener(null);
        mImageAttribution.setMovementMethod(null);

        final Photo photo = mPhotos.get(mCurrentImageIndex);

        if (photo != null && photo.attributionText != null && !photo.attributionText.isEmpty()) {
            // The first fromHtml turns escaped markup into tag text; the second parses those tags
            // into link spans.
            mImageAttribution.setText(StaticHelpers.trimTrailingWhitespace(Html.fromHtml(Html.fromHtml(photo.attributionText).toString())));
            mImageAttribution.setMovementMethod(new LinkMovementMethod());
            LinkSpanImageAttribution.replaceUrlSpans(mImageAttribution);
        } else if (photo != null && photo.hostPageUrl != null && !photo.hostPageUrl.isEmpty()) {
            mImageAttribution.setText(StaticHelpers.getHostName(photo.hostPageUrl));
            mImageAttribution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StaticHelpers.openUrl(photo.hostPageUrl);
                }
            });
        } else {
            // Also covers the null placeholder page.
            mImageAttribution.setText(null);
        }
    }

    @Override
    public void finishAfterTransition() {
        // Removes the shared extras so a later launch doesn't read this one's values.
        ExtraValueHelper.removeExtra("image_detail_currentImage");
        ExtraValueHelper.removeExtra("image_detail_tag");
        ExtraValueHelper.removeExtra("image_detail_enter_transition");

        // In landscape the activity ends with a plain finish: no result and no shared-element
        // return.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
        } else {
            mIsReturning = true;
            Intent data = new Intent();
            data.putExtra(STARTING_PHOTO_GALLERY_INDEX, mStartImageIndex);
            data.putExtra(CURRENT_PHOTO_GALLERY_INDEX, mCurrentImageIndex);
            setResult(RESULT_OK, data);
            super.finishAfterTransition();
        }
    }
}
