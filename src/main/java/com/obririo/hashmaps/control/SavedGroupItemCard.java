/*
 * Shows one saved group as a tile with up to three cover photos, the group's name, its item count
 * and a tap action that opens that group's stories. The view is inflated once per card, and
 * setSavedGroup can be called again and again on the same card to show another group. This is how
 * the grid adapter reuses cards. Each bind resets every photo, text and listener, so nothing from
 * the group shown before is left behind.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.helper.UserLocationManager;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.CoverPhoto;
import com.obririo.hashmaps.model.CoverPhotoData;
import com.obririo.hashmaps.model.SavedGroup;

/**
 * Represents one saved grid item card.
 */
public class SavedGroupItemCard {

    /**
     * A field initializer runs before either constructor body, so every card has a view. With a
     * null parent, the root's layout_ attributes are dropped, and whoever adds the view sets its
     * size.
     */
    private final View mRoot = ((LayoutInflater)App.currentActivityContext.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.saved_grid_item, null);

    private SavedGroup mSavedGroup;

    public SavedGroupItemCard(SavedGroup savedGroup) {
        // The no-argument constructor runs first, then the group is bound.
        this();
        this.setSavedGroup(savedGroup);
    }

    /**
     * The card has no text, photos or click listener until setSavedGroup is called. The grid
     * adapter calls it on every bind.
     */
    public SavedGroupItemCard() {
        //default constructor
    }

    /**
     * Each call rebinds everything, so the same card can show a different group.
     */
    public void setSavedGroup(SavedGroup savedGroup) {
        this.mSavedGroup = savedGroup;
        this.init();
    }

    private void init(){
        initCoverPhotos();
        TextView savedGroupTitleTextView = ((TextView) mRoot.findViewById(R.id.save_grid_title_text));
        savedGroupTitleTextView.setText(mSavedGroup.Name);
        // If the resource reads "Saved", a group with 5 items shows "5 saved". The lowercasing
        // uses the default locale.
        String text = mSavedGroup.Count + " " + App.currentActivityContext.getResources().getString(R.string.profile_saved).toLowerCase();
        // A nearby group shows a prompt for a location instead of its count when there is neither
        // a last-known user location nor a home location to measure from.
        if (mSavedGroup.GroupType == SavedGroup.GROUP_TYPE_NEARBY && !UserLocationManager.hasLastKnownUserLocation() && !User.isUsingHomeLocation()) {
            text = App.currentActivityContext.getResources().getString(R.string.saved_location_need);
        }
        TextView savedGroupCountTextView = ((TextView) mRoot.findViewById(R.id.save_grid_item_number_text));
        savedGroupCountTextView.setText(text);

        // The listener reads the mSavedGroup field when tapped, not when set, so it always opens
        // the group bound most recently.
        mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (App.currentActivityContext instanceof MainActivity) {
                    Instrumentation.LogSavedGroupSelect(mSavedGroup.Name);
                    ((MainActivity) App.currentActivityContext).openUserSavedStoriesFragment(mSavedGroup);
                }
            }
        });
    }

    /**
     * More than two photos give the three-photo layout. One or two photos use only the first, in
     * the single layout. A null cover, null data or empty list clears the image and also uses the
     * single layout.
     */
    private void initCoverPhotos(){
        CoverPhoto coverPhoto = mSavedGroup.CoverPhoto;
        if (coverPhoto != null && coverPhoto.Data != null && !coverPhoto.Data.isEmpty()) {
            // Exactly two photos count as the single case, so the second photo is not shown.
            if (coverPhoto.Data.size() > 2) {
                // A recycled card may have been in the single-photo layout, which hid these.
                mRoot.findViewById(R.id.save_grid_item_image_divider).setVisibility(View.VISIBLE);
                mRoot.findViewById(R.id.save_grid_item_image2).setVisibility(View.VISIBLE);
                mRoot.findViewById(R.id.save_grid_item_image3).setVisibility(View.VISIBLE);
                // The order is reversed: photo 0 goes into image3 and photo 2 into image1.
                setCoverPhoto(coverPhoto.Data.get(0), (ImageView) mRoot.findViewById(R.id.save_grid_item_image3));
                setCoverPhoto(coverPhoto.Data.get(1), (ImageView) mRoot.findViewById(R.id.save_grid_item_image2));
                setCoverPhoto(coverPhoto.Data.get(2), (ImageView) mRoot.findViewById(R.id.save_grid_item_image1));
            } else {
                setCoverPhoto(coverPhoto.Data.get(0), (ImageView) mRoot.findViewById(R.id.save_grid_item_image1));
                setSingleCoverPhoto();
            }
        } else {
            setCoverPhoto(null, (ImageView) mRoot.findViewById(R.id.save_grid_item_image1));
            setSingleCoverPhoto();
        }
    }

    /**
     * Hides the divider and the second and third images. It then gives image1 new layout params
     * that fill the parent with a weight, so it takes the space the hidden images leave.
     */
    private void setSingleCoverPhoto(){
        mRoot.findViewById(R.id.save_grid_item_image_divider).setVisibility(View.GONE);
        mRoot.findViewById(R.id.save_grid_item_image2).setVisibility(View.GONE);
        mRoot.findViewById(R.id.save_grid_item_image3).setVisibility(View.GONE);
        mRoot.findViewById(R.id.save_grid_item_image1).setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                17.0f));
    }

    /**
     * A null entry or a null URL clears the ImageView, so a recycled card shows no photo of the
     * group it showed before.
     */
    private void setCoverPhoto(CoverPhotoData coverPhotoData, final ImageView imageView) {
        // Loading goes through PhotoCache, which is given the view it should fill.
        if (coverPhotoData != null && coverPhotoData.ThumbnailUrl != null) {
            PhotoCache.displayImage(coverPhotoData.ThumbnailUrl, imageView);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    public View getView(){
        return mRoot;
    }
}
