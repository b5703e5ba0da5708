/*
 * Shows a list of Photo objects as swipeable zoomable pages inside an ImageDetailActivity. The
 * context must be that activity, since the click and transition code cast it. instantiateItem
 * reuses or inflates a page, loads the thumbnail and then the full photo through PhotoCache, and
 * hides the spinner once the thumbnail arrives or fails. The page at mIndex also starts the
 * activity's postponed enter transition just before its first draw. While mHasEnterTransition is
 * set, that page waits for the shared element transition to end before loading the full photo.
 * Pages are cached per position and dropped in destroyItem, and remove rebuilds every page.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.transition.Transition;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.ImageDetailActivity;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.model.Photo;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private Context mContext;
    /**
     * Pages cached by position. A cached page whose PhotoView already has a drawable is added back
     * as is, without reloading or registering listeners again.
     */
    private SparseArray<View> mViews;
    private List<Photo> mPhotos;
    /**
     * Position of the photo the screen opened on; only that page joins the shared element
     * transition.
     */
    private final int mIndex;
    /**
     * Cleared once the enter transition has ended, so a page rebuilt afterwards loads its full
     * image at once instead of waiting for a transition that will not end again.
     */
    private boolean mHasEnterTransition;
    private LayoutInflater mLayoutInflater;

    public ImagePagerAdapter(Context context, List<Photo> photos, int index, boolean hasEnterTransition) {
        mContext = context;
        mIndex = index;
        mPhotos = photos;
        mViews = new SparseArray<>();
        mHasEnterTransition = hasEnterTransition;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and rebuild every page on
        // notifyDataSetChanged. After remove, pages past the removed photo then show their new
        // photos instead of stale ones.
        return POSITION_NONE;
    }

    public Object instantiateItem(ViewGroup container, final int position){
        final Photo photo = mPhotos.get(position);
        final ViewGroup itemView = (ViewGroup) getItemView(position, container);
        final PhotoView photoView = (PhotoView) itemView.findViewById(R.id.pager_item_photoview);
        final View spinner = itemView.findViewById(R.id.pager_item_spinner);
        // Only a page with no image yet loads and gets its click listener. A null photo leaves the
        // page with its black spinner background and nothing loaded.
        if (photoView.getDrawable() == null) {
            spinner.setBackground(ContextCompat.getDrawable(App.getContext(), android.R.color.black));
            if (photo != null) {

                // The name comes from a format string and the page position, so each page gets its
                // own transition name. It is also stored as the view's tag.
                final String transitionName = String.format(App.currentActivityContext
                        .getString(R.string.detail_image_detail_photo_transition_name), position);
                // Set transitionName for shared element transition
                photoView.setTransitionName(transitionName);
                photoView.setTag(transitionName);

                if (mIndex == position) {
                    PhotoCache.displayImage(photo.thumbnailUrl, photoView, new PhotoCache.Callback() {
                        @Override
                        public void onSuccess() {
                            spinner.setVisibility(View.GONE);
                            // Waits for the next draw so the thumbnail is laid out before the
                            // postponed enter transition starts. The listener removes itself so it
                            // runs once, and returning true lets that frame draw.
                            itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                                    App.currentActivityContext.startPostponedEnterTransition();
                                    if (mHasEnterTransition) {
                                        // Load the full-size image only once the enter transition has ended
                                        ((ImageDetailActivity)mContext).getWindow()
                                                .getSharedElementEnterTransition()
                                                .addListener(new Transition.TransitionListener() {
                                                    @Override
                                                    public void onTransitionStart(Transition transition) {}
                                                    @Override
                                                    public void onTransitionEnd(Transition transition) {
                                                        // Loading the full image only after the enter
                                                        // transition avoids swapping the image
                                                        // mid-animation. The listener then goes, so it
                                                        // holds no page and fires on no later transition.
                                                        mHasEnterTransition = false;
                                                        ((ImageDetailActivity)mContext).getWindow()
                                                                .getSharedElementEnterTransition()
                                                                .removeListener(this);
                                                        PhotoCache.displayImage(photo.photoUrl, photoView);
                                                    }
                                                    @Override
                                                    public void onTransitionCancel(Transition transition) {}
                                                    @Override
                                                    public void onTransitionPause(Transition transition) {}
                                                    @Override
                                                    public void onTransitionResume(Transition transition) {}
                                                });
                                    } else {
                                        PhotoCache.displayImage(photo.photoUrl, photoView);
                                    }
                                    return true;
                                }
                            });
                        }
                        @Override
                        public void onError() {
                            // A failed thumbnail takes the success path, so the spinner still
                            // hides, the postponed transition is still started and the full image
                            // is still tried.
                            this.onSuccess();
                        }
                    });
                } else {
                    PhotoCache.displayImage(photo.thumbnailUrl, photoView, new PhotoCache.Callback() {
                        @Override
                        public void onSuccess() {
                            spinner.setVisibility(View.GONE);
                            // Pages other than mIndex load the full image right after the
                            // thumbnail, since no transition code runs for them.
                            PhotoCache.displayImage(photo.photoUrl, photoView);
                        }
                        @Override
                        public void onError() {
                            this.onSuccess();
                        }
                    });
                }
            }

            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ImageDetailActivity)mContext).toggleControlsVisibliity();
                }
            });
        }
        container.addView(itemView);
        return itemView;
    }

    private View getItemView(int position, ViewGroup container) {
        View view = mViews.get(position);
        if (view == null) {
            // attachToRoot is false because instantiateItem adds the view to the container itself.
            view = mLayoutInflater.inflate(R.layout.pager_item, container, false);
            mViews.put(position, view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Dropping the cache entry makes a page built again at this position inflate fresh and
        // load its photo.
        mViews.remove(position);
    }

    public void remove(int index) {
        // Removes the photo from the list passed to the constructor, which the adapter holds by
        // reference, then rebuilds the pages through getItemPosition.
        mPhotos.remove(index);
        notifyDataSetChanged();
    }
}
