/*
 * Shows the detail screen for one story (a HashTag) with its cover photo, description, buttons,
 * entity card, comments and galleries of related stories. The static startActivity overloads put
 * the tag or its id, the source ViewPager and a transition flag into ExtraValueHelper, which
 * onCreate reads back before init builds the views. init builds every section at once when a tag
 * object was handed over, then always fetches a fresh copy by id to fill the parts that need it.
 * Save, visit and share go through StaticHelpers, and the TagHolder callbacks update the buttons
 * or re-fetch. Swipes and the pulldown close the screen, and the two shared element callbacks keep
 * cover photo transitions to and from ImageDetailActivity on the right view.
 */
package com.obririo.hashmaps.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.control.BeenThereOverlay;
import com.obririo.hashmaps.control.CardPagerAdapter;
import com.obririo.hashmaps.control.CommentsList;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.EllipsizingTextView;
import com.obririo.hashmaps.control.EntityCard;
import com.obririo.hashmaps.control.LinkSpanImageAttribution;
import com.obririo.hashmaps.control.OnSwipeListener;
import com.obririo.hashmaps.control.PulldownLayout;
import com.obririo.hashmaps.control.StoryGalleryAdapter;
import com.obririo.hashmaps.control.SwipeDetectingScrollView;
import com.obririo.hashmaps.control.TagHolder;
import com.obririo.hashmaps.control.TextBar;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.Address;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.Photo;
import com.obririo.hashmaps.model.Place;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetHashTagById;
import com.obririo.hashmaps.network.GetIcon;
import com.obririo.hashmaps.network.GetSearchTagsByPlace;
import com.obririo.hashmaps.network.PostTagView;

import java.util.List;
import java.util.Map;

public class TagDetailActivity extends BaseActivity implements TagHolder, OnSwipeListener, PulldownLayout.Callback {

    public static final String INTENT_REQUEST_TAG_ID_PARAM = "tagId";
    /**
     * Cap on how many related stories either gallery shows. A longer result is cut to this many
     * entries plus one trailing null, so the 7 stories requested become 5 + 1 = 6 adapter entries.
     */
    private static final int MAX_NEARBY_STORIES_COUNT = 5;
    /**
     * Static, but set again from resources in each onCreate. setSave and setVisit read these two
     * colors, so those methods must only run after onCreate.
     */
    private static int BUTTON_SELECTED_COLOR;
    private static int BUTTON_UNSELECTED_COLOR;

    /**
     * True only when the launcher passed shared elements. When true, initCoverPhoto waits for the
     * shared element enter transition to end before it swaps in the full-size cover photo.
     */
    private boolean mHasEnterTransition;
    /**
     * Null when the screen was opened by id alone, until the first GetHashTagById result arrives.
     * The fetch in init and refresh replace it with server copies.
     */
    private HashTag mTag;
    /**
     * Taken from mTag when there is one, otherwise from the id extra. When it is null, init closes
     * the screen without building anything.
     */
    private String mTagId;
    /**
     * Pager of story cards the user came from, or null. The swipe handlers move it and open the
     * neighbouring story. onCreate reads and removes it, so it never outlives one launch.
     */
    private ViewPager mSourceViewPager;
    private View mHeader;
    private EllipsizingTextView mDescriptionText;
    private View mDetailContentLayout;
    private View mCoverPhotoContainer;
    private ImageView mVisitButtonImageView;
    private ImageView mSaveButtonImageView;
    private TextView mSaveButtonTextView;
    private TextView mVisitButtonTextView;
    private RecyclerView mEntityStories;
    private RecyclerView mNearbyStories;
    private ImageView mCoverPhoto;
    private TextBar mTextBar;
    private BeenThereOverlay mBeenThereOverlay;
    /**
     * Created and filled in initContainer with the scroll view's hit rect. The enter callback
     * passes it to getLocalVisibleRect, which overwrites it with the cover photo's visible area.
     */
    private Rect mScrollBounds;
    /**
     * Extras handed back by ImageDetailActivity in onActivityReenter. The exit callback reads them
     * once and then clears the field, so only the return from that screen is remapped.
     */
    private Bundle mReenterState;

    /**
     * Opens the screen with no source pager and no shared elements. The call below passes null for
     * the varargs, so the transition flag is stored as false.
     */
    public static void startActivity(HashTag tag) {
        startActivity(tag, null);
    }

    public static void startActivity(HashTag tag, ViewPager sourceViewPager) {
        startActivity(tag, sourceViewPager, null);
    }

    /**
     * Does nothing for a null tag. Objects go into ExtraValueHelper under fixed keys rather than
     * into the Intent, because a ViewPager is a View and cannot travel in an Intent. The
     * transition flag is true only when a shared element array was given. In that case the scene
     * transition options built from the current activity go with the start. The result code
     * REQUEST_CODE_TAG_DETAIL lets the launching activity tell this screen's result apart.
     */
    public static void startActivity(HashTag tag, ViewPager sourceViewPager, Pair<View, String>... sharedElements) {
        if (tag != null) {
            Instrumentation.LogTapAction(EventPropertyValue.story_view_detail);
            StaticHelpers.setTagSeen(tag);
            Intent intent = new Intent(App.currentActivityContext, TagDetailActivity.class);
            // The tag key wins over the id key in onCreate, so setting it here means the id extra
            // is never consulted for this launch.
            ExtraValueHelper.putExtra("tag_detail_tag", tag);
            ExtraValueHelper.putExtra("source_viewpager", sourceViewPager);
            ExtraValueHelper.putExtra("tag_detail_enter_transition", sharedElements != null);
            if (sharedElements != null) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(App.currentActivityContext, sharedElements);
                App.currentActivityContext.startActivityForResult(intent, RequestCodes.REQUEST_CODE_TAG_DETAIL, options.toBundle());
            } else {
                App.currentActivityContext.startActivityForResult(intent, RequestCodes.REQUEST_CODE_TAG_DETAIL);
            }
        }
    }

    /**
     * Opens the screen from an id alone. The screen then has no tag object and no source pager, so
     * it waits for the fetch in init before it builds any views. It sends PostTagView for the id,
     * where the tag overload instead logs a tap and marks the tag seen.
     */
    public static void startActivity(String tagId) {
        if (tagId != null) {
            new PostTagView(tagId, null).executeRequest();
            Intent intent = new Intent(App.currentActivityContext, TagDetailActivity.class);
            // A tag left by a detail screen that did not finish itself would win in onCreate.
            ExtraValueHelper.removeExtra("tag_detail_tag");
            ExtraValueHelper.putExtra("tag_detail_tag_id", tagId);
            // Stored as false because there are no shared elements for an id launch, so the full
            // cover photo loads straight after the thumbnail.
            ExtraValueHelper.putExtra("tag_detail_enter_transition", false);
            App.currentActivityContext.startActivityForResult(intent, RequestCodes.REQUEST_CODE_TAG_DETAIL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_detail);
        // Resolved here rather than at class load because a context is needed. They must be set
        // before init, whose initControls runs setSave and setVisit.
        BUTTON_SELECTED_COLOR = ContextCompat.getColor(App.currentActivityContext, R.color.hashmaps_main_color);
        BUTTON_UNSELECTED_COLOR = ContextCompat.getColor(App.currentActivityContext, R.color.hashmaps_text_secondary_color);

        // The tag and flag extras are read but left in place. finish removes them, so a recreated
        // activity can read them again.
        mTag = (HashTag) ExtraValueHelper.getExtra("tag_detail_tag");
        if (mTag == null) {
            mTagId = (String) ExtraValueHelper.getExtra("tag_detail_tag_id");
        } else {
            mTagId = mTag.id;
        }

        // Removed on read so that a later launch without a pager cannot pick up a stale one.
        mSourceViewPager = (ViewPager) ExtraValueHelper.getAndRemoveExtra("source_viewpager");
        Object hasEnterTransition = ExtraValueHelper.getExtra("tag_detail_enter_transition");
        // A missing flag reads as null and counts as no enter transition.
        mHasEnterTransition = hasEnterTransition != null && (boolean) hasEnterTransition;

        // Both callbacks must be registered, and the enter transition postponed, before init.
        // initCoverPhoto releases the postponed transition once the cover image or collage is in
        // place.
        setEnterSharedElementCallback(createEnterSharedElementCallback());
        setExitSharedElementCallback(createExitSharedElementCallback());
        postponeEnterTransition();

        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        Instrumentation.LogScreen(Screen.story_detail);
    }

    /**
     * Runs when this screen maps shared elements for its enter transition and for the return to
     * the list after finishAfterTransition. It relies on mCoverPhoto and mScrollBounds having been
     * set by initCoverPhoto and initContainer.
     */
    private SharedElementCallback createEnterSharedElementCallback() {
        return new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (!mCoverPhoto.getLocalVisibleRect(mScrollBounds)) {
                    // Drop the shared element transition when the cover photo is scrolled out of view.
                    names.clear();
                    sharedElements.clear();
                }
            }
        };
    }

    /**
     * Runs when this screen is returned to from ImageDetailActivity. Without reenter state it
     * falls back to the default mapping by transition name.
     */
    private SharedElementCallback createExitSharedElementCallback() {
        return new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (mReenterState != null) {
                    // getInt yields 0 for a missing key, so missing indexes compare equal and
                    // leave the default mapping in place.
                    int startingPosition = mReenterState.getInt(ImageDetailActivity.STARTING_PHOTO_GALLERY_INDEX);
                    int currentPosition = mReenterState.getInt(ImageDetailActivity.CURRENT_PHOTO_GALLERY_INDEX);
                    // When the user paged to another photo, the return animation must land on that
                    // photo's view. For example, starting at 0 and ending at 2 formats the name
                    // for index 2, finds the collage image tagged with it under
                    // TagItemImageLayout, and maps it. If no view carries that tag, nothing is
                    // mapped and the return runs without a shared element.
                    if (startingPosition != currentPosition) {
                        names.clear();
                        sharedElements.clear();
                        String newTransitionName = String.format(App.currentActivityContext.getString(R.string.detail_image_detail_photo_transition_name), currentPosition);
                        View newSharedElement = findViewById(R.id.TagItemImageLayout).findViewWithTag(newTransitionName);
                        if (newSharedElement != null) {
                            names.add(newTransitionName);
                            sharedElements.put(newTransitionName, newSharedElement);
                        }
                    }
                    // Cleared so that later exits to other screens use the default mapping.
                    mReenterState = null;
                } else {
                    super.onMapSharedElements(names, sharedElements);
                }

            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RequestCodes.REQUEST_CODE_SIGN_IN_SAVE:
                case RequestCodes.REQUEST_CODE_SIGN_IN_VISIT:
                case RequestCodes.REQUEST_CODE_SIGN_IN_FLAG_COMMENT: {
                    refresh();
                    break;
                }
            }
        }
    }

    /**
     * Re-fetches the current story by mTag.id and rebuilds the buttons and the comment list from
     * the result. A null result or a cancelled request leaves the screen as it was.
     */
    private void refresh() {
        new GetHashTagById(mTag.id, new AsyncResponse<HashTag>() {
            @Override
            public void processFinish(HashTag result) {
                if (result != null) {
                    mTag = result;
                    initControls();
                    initComments();
                }
            }

            @Override
            public void processCancel(ErrorType errorType) {
            }
        }).executeRequest();
    }

    @Override
    protected void init() {
        if (mTagId == null) {
            // Nothing was built, so mCoverPhotoContainer is still null and the
            // finishAfterTransition override skips its rename.
            finishAfterTransition();
        } else {
            super.init();
            if (mTag != null) {
                initHeader();
                initContainer();
                initCoverPhoto();
                initControls();
                initDescription();
                initNearbyStories();
                initEntityStories();
            }

            new GetHashTagById(mTagId, new AsyncResponse<HashTag>() {
                @Override
                public void processFinish(HashTag result) {
                    if (result != null && !isFinishing()) {
                        // Id-only launch: the fetched story is the first tag this screen has, so
                        // every section is built from it now.
                        if (mTag == null) {
                            mTag = result;
                            initHeader();
                            initContainer();
                            initCoverPhoto();
                            initControls();
                            initDescription();
                            initNearbyStories();
                            initEntityStories();
                        }
                        // Keeps the two fields that came with the launching tag. In the id-only
                        // case mTag already is result at this point, so these assignments copy the
                        // fields onto themselves and change nothing.
                        result.personalizationType = mTag.personalizationType;
                        result.recommendationIndex = mTag.recommendationIndex;
                        mTag = result;
                        initEntityCard();
                        initComments();
                        // Runs again with the fetched description. mDescriptionText is set by this
                        // point, because initDescription ran in one of the two build branches.
                        setDescription();
                    }
                }

                @Override
                public void processCancel(ErrorType errorType) {
                }
            }).executeRequest();
        }
    }

    /**
     * Wires the header buttons and fills the title and the entity lines. Back goes to onBackSoft.
     * The entity name and address are only made visible when the entity has an address, so
     * otherwise they keep the layout's visibility.
     */
    private void initHeader() {
        mHeader = findViewById(R.id.activity_tag_detail_header);
        View back = findViewById(R.id.activity_tag_detail_back);
        ViewHelper.addOnTouchRevealAnimation(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackSoft();
            }
        });

        View browse = findViewById(R.id.activity_tag_detail_browse);
        ViewHelper.addOnTouchRevealAnimation(browse);
        browse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Instrumentation.LogTapAction(EventPropertyValue.browse_from_detail);
                MainActivity.startOpenSearchMain();
            }
        });

        getFeedbackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.startActivity(mTag);
            }
        });

        TextView entityNameText = (TextView) findViewById(R.id.TagItemEntityName);
        TextView entityTypeText = (TextView) findViewById(R.id.TagItemEntityPlace);
        if (mTag.entity != null && mTag.entity.Address != null) {
            entityNameText.setText(mTag.entity.Name);
            entityNameText.setVisibility(View.VISIBLE);
            entityTypeText.setText(mTag.entity.Address.AddressText);
            entityTypeText.setVisibility(View.VISIBLE);
        }

        TextView tagName = (TextView) findViewById(R.id.TagItemName);
        tagName.setText(mTag.title);

        // Fade in the gradient on top of the background image.
        View gradientBackground = findViewById(R.id.gradientBackground);
        gradientBackground.setAlpha(0);
        gradientBackground.animate().alpha(1).setDuration(1000).start();
    }

    /**
     * The scroll view reports horizontal swipes to onSwipeLeft and onSwipeRight, and the pulldown
     * layout reports a finished pull to onPullComplete. This must run before any shared element
     * mapping, which reads mScrollBounds.
     */
    private void initContainer() {
        SwipeDetectingScrollView scrollView = (SwipeDetectingScrollView) findViewById(R.id.DetailCardContent);
        scrollView.setOnSwipeListener(this);
        mScrollBounds = new Rect();
        scrollView.getHitRect(mScrollBounds);
        PulldownLayout pulldownLayout = (PulldownLayout) findViewById(R.id.activity_tag_detail_pullback_layout);
        pulldownLayout.setCallback(this);
    }

    /**
     * Sizes and fills the cover area, then lets the postponed enter transition start.
     * mCoverPhotoContainer gets the list transition name keyed by the tag id, so it can pair with
     * the card in the list.
     */
    private void initCoverPhoto() {
        mCoverPhoto = (ImageView) findViewById(R.id.activity_tag_detail_cover_photo);
        mCoverPhotoContainer = findViewById(R.id.activity_tag_detail_cover_photo_container);
        // A stored ratio of zero leaves the layout's own height. Otherwise the height is the
        // screen width divided by the ratio, so a 1080 pixel width with ratio 1.5 gives 720.
        if (LocalStorage.getCoverPhotoAspectRatio() != 0.0f) {
            findViewById(R.id.activity_tag_detail_cover_photo_layout).setLayoutParams(new LinearLayout.LayoutParams(ViewHelper.getWidthInPixels(), (int) (ViewHelper.getWidthInPixels() / LocalStorage.getCoverPhotoAspectRatio())));
        }
        mCoverPhotoContainer.setTransitionName(String.format(getString(R.string.list_detail_cover_photo_transition_name), mTag.id));
        if (mTag.isShowCollage()) {
            findViewById(R.id.activity_tag_detail_cover_photos).setVisibility(View.VISIBLE);
            // Each photo index is matched to an image view by resource name. Indexes with no
            // matching view come back null and are skipped. Each found view gets its index-based
            // transition name as both name and tag, which is how the exit callback finds it later.
            for (int i = 0; i < mTag.coverPhotoList.size(); i++) {
                final ImageView imageView = (ImageView) findViewById(App.getContext().getResources().getIdentifier("activity_tag_detail_cover_photo_" + i, "id", App.getContext().getPackageName()));
                if (imageView != null) {
                    PhotoCache.displayImage(mTag.coverPhotoList.get(i).thumbnailUrl, imageView);
                    final int index = i;
                    String transitionName = String.format(getString(R.string.detail_image_detail_photo_transition_name), index);
                    imageView.setTransitionName(transitionName);
                    imageView.setTag(transitionName);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showProgressSpinner();
                            Instrumentation.LogTapAction(EventPropertyValue.view_cover_image_detail);
                            ImageDetailActivity.startActivity(mTag, index, Pair.create(imageView, imageView.getTransitionName()));
                        }
                    });
                    // The gallery button opens at photo 0, using the first collage view as its
                    // shared element.
                    if (index == 0) {
                        findViewById(R.id.activity_tag_detail_photo_gallery_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showProgressSpinner();
                                Instrumentation.LogTapAction(EventPropertyValue.view_image_detail);
                                ImageDetailActivity.startActivity(mTag, 0, Pair.create(imageView, imageView.getTransitionName()));
                            }
                        });
                    }
                }
            }
            // Started without waiting for the thumbnails, which load on their own.
            startPostponedEnterTransition();
        } else if (mTag.coverPhotoList != null && !mTag.coverPhotoList.isEmpty()) {
            final Photo coverPhoto = mTag.coverPhotoList.get(0);
            // The thumbnail loads first, and the transition starts once it has loaded or failed,
            // because onError calls onSuccess. The full-size photoUrl then replaces it: after the
            // shared element enter transition ends when there is one, otherwise at once. This way
            // the larger image does not change the view while it animates.
            PhotoCache.displayImage(coverPhoto.thumbnailUrl, mCoverPhoto, new PhotoCache.Callback() {
                @Override
                public void onSuccess() {
                    startPostponedEnterTransition();
                    if (mHasEnterTransition) {
                        getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                            @Override
                            public void onTransitionStart(Transition transition) {
                            }

                            @Override
                            public void onTransitionEnd(Transition transition) {
                                PhotoCache.displayImage(coverPhoto.photoUrl, mCoverPhoto);
                            }

                            @Override
                            public void onTransitionCancel(Transition transition) {
                            }

                            @Override
                            public void onTransitionPause(Transition transition) {
                            }

                            @Override
                            public void onTransitionResume(Transition transition) {
                            }
                        });
                    } else {
                        PhotoCache.displayImage(coverPhoto.photoUrl, mCoverPhoto);
                    }
                }

                @Override
                public void onError() {
                    onSuccess();
                }
            });

            // Index 0 is used so that an ImageDetailActivity opened at photo 0 can map back to
            // this view, just as a collage view would.
            String transitionName = String.format(getString(R.string.detail_image_detail_photo_transition_name), 0);
            mCoverPhoto.setTransitionName(transitionName);
            mCoverPhoto.setTag(transitionName);
            mCoverPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProgressSpinner();
                    Instrumentation.LogTapAction(EventPropertyValue.view_cover_image_detail);
                    ImageDetailActivity.startActivity(mTag, 0, Pair.create(mCoverPhoto, mCoverPhoto.getTransitionName()));
                }
            });

            View galleryButton = findViewById(R.id.activity_tag_detail_photo_gallery_button);
            ViewHelper.addOnTouchRevealAnimation(galleryButton);
            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProgressSpinner();
                    Instrumentation.LogTapAction(EventPropertyValue.view_image_detail);
                    ImageDetailActivity.startActivity(mTag, 0, Pair.create(mCoverPhoto, mCoverPhoto.getTransitionName()));
                }
            });

            TextView imageAttribution = (TextView) findViewById(R.id.imageAttribution);
            if (coverPhoto.attributionText != null && !coverPhoto.attributionText.isEmpty()) {
                imageAttribution.setMovementMethod(new LinkMovementMethod());
                // The attribution is parsed twice. The first pass turns escaped markup such as
                // "&lt;a&gt;" into literal tags, and the second turns those tags into spans.
                // Trailing whitespace left by the parse is then trimmed.
                imageAttribution.setText(StaticHelpers.trimTrailingWhitespace(Html.fromHtml(Html.fromHtml(coverPhoto.attributionText).toString())));
                // Swaps the plain URL spans produced by the parse for the app's own link span
                // class.
                LinkSpanImageAttribution.replaceUrlSpans(imageAttribution);

                // Fade in the gradient on top of the background image.
                View gradientBackground = findViewById(R.id.image_attribution_gradient_background);
                gradientBackground.setAlpha(0);
                gradientBackground.setVisibility(View.VISIBLE);
                gradientBackground.animate().alpha(1).setDuration(1000).start();
            }
        }
    }

    /**
     * Fills the description, the saved/visited count line and the attribution row. Each part is
     * shown only when its data is present, so empty fields keep the layout's default visibility.
     */
    private void initDescription() {
        mDescriptionText = (EllipsizingTextView) findViewById(R.id.contentDescription);
        TextView attributionTitleText = (TextView) findViewById(R.id.activity_tag_detail_attribution_title);
        TextView savedVisitedCountText = (TextView) findViewById(R.id.activity_tag_detail_saved_visited_count_text);
        final ImageView attributionIcon = (ImageView) findViewById(R.id.activity_tag_detail_attribution_icon);

        if (mTag.description != null && !mTag.description.isEmpty()) {
            mDescriptionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Instrumentation.LogTapAction(EventPropertyValue.link_attribution_story);
                    StaticHelpers.openUrl(mTag.attributionUrl);
                }
            });
            setDescription();
        }

        // The count line appears only when the helper returns text for these counts.
        String savedVisitedCount = StaticHelpers.getSavedVisitedCountText(mTag.saveCount, mTag.visitCount);
        if (savedVisitedCount != null) {
            savedVisitedCountText.setText(savedVisitedCount);
            savedVisitedCountText.setVisibility(View.VISIBLE);
        }

        if (mTag.attributionUrl != null && !mTag.attributionUrl.isEmpty()) {
            TextView attributionText = (TextView) findViewById(R.id.activity_tag_detail_attribution_text);
            String host = StaticHelpers.getHostName(mTag.attributionUrl);
            attributionText.setText(host);
            View attributionContainer = findViewById(R.id.activity_tag_detail_attribution_container);
            attributionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StaticHelpers.openUrl(mTag.attributionUrl);
                    Instrumentation.LogTapAction(EventPropertyValue.link_attribution_story);
                }
            });
            attributionText.setVisibility(View.VISIBLE);
        }

        if (mTag.attributionTitle != null && !mTag.attributionTitle.isEmpty()) {
            attributionTitleText.setText(mTag.attributionTitle);
            attributionTitleText.setVisibility(View.VISIBLE);
        }

        if (mTag.attributionIconUrl != null && !mTag.attributionIconUrl.isEmpty()) {
            // The extension test ignores case, so a URL ending in ".ICO" also takes the GetIcon
            // path.
            if (mTag.attributionIconUrl.toLowerCase().endsWith(".ico")) {
                // .ico files are loaded through GetIcon, falling back to PhotoCache on failure.
                new GetIcon(mTag.attributionIconUrl, new AsyncResponse<Bitmap>() {
                    @Override
                    public void processFinish(Bitmap result) {
                        attributionIcon.setImageBitmap(result);
                        attributionIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void processCancel(ErrorType errorType) {
                        PhotoCache.displayIcon(mTag.attributionIconUrl, attributionIcon, new PhotoCache.Callback() {
                            @Override
                            public void onSuccess() {
                                attributionIcon.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    }
                }).execute();
            } else {
                PhotoCache.displayIcon(mTag.attributionIconUrl, attributionIcon, new PhotoCache.Callback() {
                    @Override
                    public void onSuccess() {
                        attributionIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        }
    }

    /**
     * Outings stories and descriptions under 199 characters are shown in full. Longer ones have
     * the line limit lifted first so the next layout measures the whole text, even on a second
     * call after an earlier cap. The posted runnable runs after that layout and caps the text one
     * line short with an ellipsis. For example, 6 measured lines become 5 ending in an ellipsis,
     * and 1 line stays at 1 through the max.
     */
    private void setDescription() {
        mDescriptionText.setText(mTag.description);
        if (!mTag.isOutingsStory() && mTag.description != null && mTag.description.length() >= 199) {
            mDescriptionText.setMaxLines(Integer.MAX_VALUE);
            mDescriptionText.post(new Runnable() {
                @Override
                public void run() {
                    mDescriptionText.setMaxLines(Math.max(1, mDescriptionText.getLineCount() - 1));
                    mDescriptionText.setEllipsize(TextUtils.TruncateAt.END);
                }
            });
        }
    }

    /**
     * Also runs from refresh. There it finds the same views again, re-applies the button states
     * and replaces the click listeners.
     */
    private void initControls() {
        mDetailContentLayout = findViewById(R.id.detailContentLayout);
        initSaveButton();
        initVisitButton();
        initShareButton();
    }

    /**
     * A signed-out tap goes to sign-in with the save request code, and its result returns through
     * onActivityResult to refresh. Signed-in taps toggle on mTag.saved. The helpers receive this
     * activity as a TagHolder, the type that declares setSave and setVisit.
     */
    private void initSaveButton() {
        mSaveButtonImageView = (ImageView) findViewById(R.id.save_button_image);
        mSaveButtonTextView = (TextView) findViewById(R.id.save_button_text);
        setSave();
        View saveButton = findViewById(R.id.saveButton);
        ViewHelper.addOnTouchRevealAnimation(saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!User.hasSignedIn()) {
                    SigninActivity.startActivity(RequestCodes.REQUEST_CODE_SIGN_IN_SAVE);
                } else if (!mTag.saved) {
                    save();
                    Instrumentation.LogStorySave(mTag);
                } else {
                    unsave();
                    Instrumentation.LogTapAction(EventPropertyValue.story_unsave);
                }
            }
        });
    }

    private void save() {
        // mDetailContentLayout is passed along with the tag. initControls must have set it first.
        StaticHelpers.save(mTag, this, mDetailContentLayout);
    }

    private void unsave() {
        StaticHelpers.unsave(mTag, this);
    }

    private void initVisitButton() {
        mVisitButtonImageView = (ImageView) findViewById(R.id.visit_button_image);
        mVisitButtonTextView = (TextView) findViewById(R.id.visit_button_text);
        setVisit();
        View visitButton = findViewById(R.id.visitedButton);
        ViewHelper.addOnTouchRevealAnimation(visitButton);
        visitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!User.hasSignedIn()) {
                    SigninActivity.startActivity(RequestCodes.REQUEST_CODE_SIGN_IN_VISIT);
                } else if (!mTag.visited) {
                    visit();
                    Instrumentation.LogTapAction(EventPropertyValue.story_visit);
                } else {
                    unvisit();
                    Instrumentation.LogTapAction(EventPropertyValue.story_unvisit);
                }
            }
        });
    }

    private void visit() {
        StaticHelpers.visit(mTag, this, mDetailContentLayout);
    }

    private void unvisit() {
        StaticHelpers.unvisit(mTag, this);
    }

    private void initShareButton() {
        View shareButton = findViewById(R.id.shareButton);
        ViewHelper.addOnTouchRevealAnimation(shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Instrumentation.LogTapAction(EventPropertyValue.story_share);
                StaticHelpers.shareUrl(StaticHelpers.getShareUrl(mTag));
            }
        });
    }

    @Override
    public void setSave() {
        if (User.hasSignedIn() && mTag.saved) {
            mSaveButtonImageView.setImageDrawable(App.getContext().getDrawable(R.drawable.ic_saved));
            mSaveButtonImageView.setColorFilter(BUTTON_SELECTED_COLOR);
            mSaveButtonTextView.setText(getResources().getString(R.string.detail_card_saved));
            mSaveButtonTextView.setTextColor(BUTTON_SELECTED_COLOR);
        } else {
            mSaveButtonImageView.setImageDrawable(App.getContext().getDrawable(R.drawable.ic_save));
            mSaveButtonImageView.setColorFilter(BUTTON_UNSELECTED_COLOR);
            mSaveButtonTextView.setText(getResources().getString(R.string.detail_card_save));
            mSaveButtonTextView.setTextColor(BUTTON_UNSELECTED_COLOR);
        }
    }

    @Override
    public void setVisit() {
        if (User.hasSignedIn() && mTag.visited) {
            mVisitButtonImageView.setColorFilter(BUTTON_SELECTED_COLOR);
            mVisitButtonTextView.setTextColor(BUTTON_SELECTED_COLOR);
        } else {
            mVisitButtonImageView.setColorFilter(BUTTON_UNSELECTED_COLOR);
            mVisitButtonTextView.setTextColor(BUTTON_UNSELECTED_COLOR);
        }
    }

    @Override
    public void showBeenThereOverlay() {
        mBeenThereOverlay = BeenThereOverlay.getInstance();
        mBeenThereOverlay.init(mTag, this);
        View beenThereView = mBeenThereOverlay.getView();
        RelativeLayout coverPhotoLayout = (RelativeLayout) findViewById(R.id.TagItemImageLayout);
        coverPhotoLayout.addView(beenThereView);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        beenThereView.setLayoutParams(params);
        mHeader.setVisibility(View.GONE);
        getFeedbackButton().setVisibility(View.GONE);

        /* Turn on the drawing cache to take a bitmap of the cover photo for the overlay */
        mCoverPhotoContainer.setDrawingCacheEnabled(true);
        Bitmap bitmap = mCoverPhotoContainer.getDrawingCache();
        if (bitmap != null) {
            mBeenThereOverlay.show(Bitmap.createBitmap(bitmap));
        }
        mCoverPhotoContainer.setDrawingCacheEnabled(false);
    }

    @Override
    public void hideBeenThereOverlay() {
        mHeader.setVisibility(View.VISIBLE);
        getFeedbackButton().setVisibility(View.VISIBLE);
        if (mBeenThereOverlay != null) {
            mBeenThereOverlay.hide();
        }
    }

    @Override
    public void onCommentAdded() {
        refresh();
        CustomToast.makeText(R.string.add_comment_success_toast_detail).show();
    }

    @Override
    public void onUnvisited() {
        refresh();
    }

    @Override
    public void showTextBar() {
        if (mTextBar == null) {
            mTextBar = new TextBar(TagDetailActivity.this, mTag);
        }
        mTextBar.show();
    }

    @Override
    public void hideTextBar() {
        if (mTextBar != null) {
            mTextBar.hide();
        }
    }

    /**
     * Adds a new card on each call. In the shown code it runs once, from the fetch in init.
     */
    private void initEntityCard() {
        if (mTag.entity != null) {
            ViewGroup container = (ViewGroup) findViewById(R.id.activity_tag_detail_entity_card_container);
            container.addView(new EntityCard(mTag).getView());
            findViewById(R.id.activity_tag_detail_more_about_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The container is emptied first so a refresh replaces the list instead of stacking a second
     * one. Adding a comment marks the story visited first when it is not already.
     */
    public void initComments() {
        TextView commentsTitle = (TextView) findViewById(R.id.activity_tag_detail_comments_title);
        View commentsDivider = findViewById(R.id.activity_tag_detail_comments_list_divider);
        final ViewGroup commentsContainer = (ViewGroup) findViewById(R.id.activity_tag_detail_comments_list_container);
        commentsContainer.removeAllViews();

        View addCommentButton = findViewById(R.id.activity_tag_detail_comments_add_comment_button);
        ViewHelper.addOnTouchRevealAnimation(addCommentButton);
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Instrumentation.LogTapAction(EventPropertyValue.story_add_comment);
                if (!mTag.visited) {
                    visit();
                }
                showTextBar();
            }
        });

        ImageView profilePhoto = (ImageView) findViewById(R.id.activity_tag_detail_comments_profile_photo);
        ViewHelper.setUserProfilePhotoSmall(User.getUserInfo(), profilePhoto);

        if (mTag.commentList.isEmpty()) {
            commentsTitle.setText(getString(R.string.activity_tag_detail_no_comments));
            commentsDivider.setVisibility(View.GONE);
        } else {
            // Plural only when visitCount is above 1, and the shown count never drops below 1. For
            // example, with comments and visitCount 0, the title reads in the singular with 1.
            commentsTitle.setText(
                    String.format((mTag.visitCount > 1) ?
                                    getResources().getString(R.string.activity_tag_detail_comments_title_plural) :
                                    getResources().getString(R.string.activity_tag_detail_comments_title_singular),
                            Math.max(mTag.visitCount, 1)));
            commentsContainer.addView(new CommentsList(this, mTag).getView());
            commentsDivider.setVisibility(View.VISIBLE);
        }
    }

    private void initEntityStories() {
        // A story without an entity has no entity stories, and their container stays hidden.
        if (mTag.entity == null) {
            return;
        }
        // The list scrolls horizontally. Its container is made visible only once the request below
        // returns stories.
        mEntityStories = (RecyclerView) findViewById(R.id.activity_tag_detail_entity_stories);
        LinearLayoutManager entityLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mEntityStories.setLayoutManager(entityLayoutManager);

        final Place entityPlace = Place.getPlaceFromEntity(mTag.entity);
        TextView moreStoriesText = (TextView) findViewById(R.id.activity_tag_detail_entity_stories_text);
        moreStoriesText.setText(String.format(getResources().getString(R.string.activity_tag_detail_entity_stories), mTag.entity.Name));
        moreStoriesText.setContentDescription(
                String.format(App.getContext().getString(R.string.text_button_content_description_template), moreStoriesText.getText()));
        View moreStoriesButton = findViewById(R.id.activity_tag_detail_entity_stories_button);
        ViewHelper.addOnTouchRevealAnimation(moreStoriesButton);
        moreStoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Instrumentation.LogTapAction(EventPropertyValue.story_view_entity_stories);
                MainActivity.startOpenSearch(entityPlace);
            }
        });

        // Asks for 7 stories at the entity's place, passing this story's id along. Null or empty
        // results, a closing screen and cancelled requests all leave the section hidden.
        new GetSearchTagsByPlace(entityPlace, mTag.id, 7, new AsyncResponse<List<HashTag>>() {
            @Override
            public void processFinish(List<HashTag> result) {
                if (!isFinishing() && result != null && !result.isEmpty()) {
                    findViewById(R.id.activity_tag_detail_entity_stories_container).setVisibility(View.VISIBLE);
                    if (result.size() > MAX_NEARBY_STORIES_COUNT) {
                        result = result.subList(0, MAX_NEARBY_STORIES_COUNT);
                        result.add(null); // trailing null entry after the truncated list
                    }
                    StoryGalleryAdapter adapter = new StoryGalleryAdapter(getApplicationContext(), result, entityPlace);
                    mEntityStories.setAdapter(adapter);
                }
            }

            @Override
            public void processCancel(ErrorType errorType) {
            }
        }).executeRequest();
    }

    /**
     * Nearby stories are only looked up when the entity has an address. Otherwise the section
     * stays hidden.
     */
    private void initNearbyStories() {
        mNearbyStories = (RecyclerView) findViewById(R.id.activity_tag_detail_nearby_stories);
        LinearLayoutManager nearbyLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mNearbyStories.setLayoutManager(nearbyLayoutManager);

        if (mTag.entity != null && mTag.entity.Address != null) {
            Place place = Place.getPlaceFromAddress(mTag.entity.Address);
            setNearbyStories(place);
        }
    }

    /**
     * Labels the section and its button with the place, then requests 7 stories there. An empty
     * answer calls this method again with the region that encloses the entity's address, and each
     * retry sends another request. For example, an empty city result triggers a region request,
     * and an empty region result stops the chain with the section still hidden. A null place stops
     * it at once.
     */
    private void setNearbyStories(final Place place) {
        if (place != null) {
            TextView moreStoriesText = (TextView) findViewById(R.id.activity_tag_detail_nearby_stories_text);
            moreStoriesText.setText(String.format(getResources().getString(R.string.activity_tag_detail_nearby_stories), place.Displayname));
            moreStoriesText.setContentDescription(
                    String.format(App.getContext().getString(R.string.text_button_content_description_template), moreStoriesText.getText()));
            View moreStoriesButton = findViewById(R.id.activity_tag_detail_nearby_stories_button);
            ViewHelper.addOnTouchRevealAnimation(moreStoriesButton);
            moreStoriesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Instrumentation.LogTapAction(EventPropertyValue.story_view_nearby_place_more);
                    MainActivity.startOpenSearch(place);
                }
            });

            new GetSearchTagsByPlace(place, mTag.id, 7, new AsyncResponse<List<HashTag>>() {
                @Override
                public void processFinish(List<HashTag> result) {
                    if (!isFinishing()) {
                        if (result == null || result.isEmpty()) {
                            // No stories for this place: retry with the enclosing region unless the place type is 3.
                            if (place.Type != Place.REGION) {
                                setNearbyStories(Place.getPlaceFromAddress(Address.getAddressForRegion(mTag.entity.Address)));
                            }
                        } else {
                            findViewById(R.id.activity_tag_detail_nearby_stories_container).setVisibility(View.VISIBLE);
                            if (result.size() > MAX_NEARBY_STORIES_COUNT) {
                                result = result.subList(0, MAX_NEARBY_STORIES_COUNT);
                                result.add(null); // trailing null entry after the truncated list
                            }
                            StoryGalleryAdapter adapter = new StoryGalleryAdapter(getApplicationContext(), result, place);
                            mNearbyStories.setAdapter(adapter);
                        }
                    }
                }

                @Override
                public void processCancel(ErrorType errorType) {
                }
            }).executeRequest();
        }
    }

    /**
     * Shown just before ImageDetailActivity is opened. onStop hides it again, so it is gone when
     * the user comes back.
     */
    public void showProgressSpinner() {
        findViewById(R.id.activity_tag_detail_spinner).setVisibility(View.VISIBLE);
    }

    private void hideProgressSpinner() {
        findViewById(R.id.activity_tag_detail_spinner).setVisibility(View.GONE);
    }

    @Override
    public void onSwipeRight() {
        finishAfterTransition();

        if (mSourceViewPager != null) {
            final int position = mSourceViewPager.getCurrentItem();
            if (position > 0) {
                Instrumentation.LogTapAction(EventPropertyValue.view_story_prev);
                mSourceViewPager.setCurrentItem(position - 1);
                mSourceViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        TagDetailActivity.startActivity(((CardPagerAdapter) mSourceViewPager.getAdapter()).getTag(position - 1), mSourceViewPager);
                    }
                });
            }
        }
    }

    @Override
    public void onSwipeLeft() {
        finishAfterTransition();

        if (mSourceViewPager != null) {
            final int position = mSourceViewPager.getCurrentItem();
            if (position < mSourceViewPager.getAdapter().getCount() - 1) {
                Instrumentation.LogTapAction(EventPropertyValue.view_story_next);
                mSourceViewPager.setCurrentItem(position + 1);
                mSourceViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        TagDetailActivity.startActivity(((CardPagerAdapter) mSourceViewPager.getAdapter()).getTag(position + 1), mSourceViewPager);
                    }
                });
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideProgressSpinner();
    }

    @Override
    public void finishAfterTransition() {
        if (mCoverPhotoContainer != null) {
            mCoverPhotoContainer.setTransitionName(String.format(getString(R.string.list_detail_cover_photo_transition_name), mTag.id));
        }
        super.finishAfterTransition();
    }

    @Override
    public void finish() {
        ExtraValueHelper.removeExtra("tag_detail_tag");
        ExtraValueHelper.removeExtra("tag_detail_tag_id");
        ExtraValueHelper.removeExtra("tag_detail_enter_transition");
        super.finish();
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        mReenterState = new Bundle(data.getExtras());
    }

    @Override
    public void onPullComplete() {
        Instrumentation.LogTapAction(EventPropertyValue.back_swipe);
        finishAfterTransition();
    }

}
