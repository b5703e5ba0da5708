/*
 * Shows interest categories as a grid of square photo tiles that the user toggles on and off, and
 * keeps a set of selected category ids in step with each category's Selected flag. Categories
 * arrive through addAll, which seeds the set from flags that are already true. Taps, selectAll and
 * unselectAll all go through select or unselect, which set the flag, update the set, report the
 * new count to the parent activity and log the change. The activity reads the results back through
 * getSelectedCount, getInterestsIds and getAllIds.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.InterestsActivity;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Category;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InterestsGridAdapter extends RecyclerView.Adapter<InterestsGridAdapter.ViewHolder> {
    private final InterestsActivity mParentActivity;
    private List<Category> mCategories;

    /**
     * Ids of the selected categories. Because this is a set, selecting the same id twice counts
     * once, so the reported count is the number of distinct selected ids.
     */
    private Set<Integer> mSelectedCategoriesIds;

    public InterestsGridAdapter(InterestsActivity activity) {
        mCategories = new ArrayList<>();
        mSelectedCategoriesIds = new HashSet<>();
        mParentActivity = activity;
    }

    @Override
    public InterestsGridAdapter.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) App.currentActivityContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = layoutInflater.inflate(R.layout.interests_grid_item, parent, false);
        // Make cells square, three per row
        ViewGroup.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                ViewHelper.getWidthInPixels() / 3,
                ViewHelper.getWidthInPixels() / 3);
        // On a screen 1080 pixels wide each cell is 360 by 360. Integer division drops any
        // remainder, so a width of 1081 pixels also gives 360.
        row.setLayoutParams(layoutParams);

        return new InterestsGridAdapter.ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(
            final InterestsGridAdapter.ViewHolder holder, int position) {
        // Holders are recycled, so every visual state below is set on each bind, in both branches.
        // Nothing relies on what the view showed for its previous category.
        final Category category = mCategories.get(position);
        View row = holder.itemView;

        TextView interestName = (TextView) row.findViewById(R.id.interests_grid_item_text);
        interestName.setText(category.Name.toUpperCase());

        final TextView selectedStar = (TextView) row.findViewById(R.id.interests_grid_item_star_icon);
        final View gradientOverlay = row.findViewById(R.id.interests_grid_item_gradient_overlay);

        selectedStar.setTypeface(App.currentActivityContext.getTypeFace());

        String imageUrl = StaticHelpers.getTopicPhotoUrl(category.CatId);
        ImageView topicImageView = (ImageView) row.findViewById(R.id.interests_grid_item_background);
        // The overlay is made visible whether or not the photo loads, so a tile whose image fails
        // still shows the tinted overlay.
        PhotoCache.displayImage(imageUrl, topicImageView, new PhotoCache.Callback() {
            @Override
            public void onSuccess() {
                gradientOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                gradientOverlay.setVisibility(View.VISIBLE);
            }
        });

        if (category.Selected) {
            selectedStar.setVisibility(View.VISIBLE);
            gradientOverlay.setBackgroundColor(mParentActivity.getResources()
                    .getColor(R.color.interests_gradient_selected));
            gradientOverlay.setContentDescription(App.getContext().getString(R.string.selected_content_description));
        } else {
            selectedStar.setVisibility(View.GONE);
            gradientOverlay.setBackgroundColor(mParentActivity.getResources()
                    .getColor(R.color.interests_gradient));
            gradientOverlay.setContentDescription(App.getContext().getString(R.string.unselected_content_description));
        }

        ViewHelper.addOnTouchRevealAnimation(row);

        // The listener captures this binding's category and views and flips the tile in place
        // without notifying the adapter. It repeats the same three view changes as the bind
        // branches above, so both paths must be edited together.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (category.Selected) {
                    unselect(category);

                    selectedStar.setVisibility(View.GONE);
                    gradientOverlay.setBackgroundColor(mParentActivity.getResources()
                            .getColor(R.color.interests_gradient));
                    gradientOverlay.setContentDescription(App.getContext().getString(R.string.unselected_content_description));
                } else {
                    select(category);

                    selectedStar.setVisibility(View.VISIBLE);
                    gradientOverlay.setBackgroundColor(mParentActivity.getResources()
                            .getColor(R.color.interests_gradient_selected));
                    gradientOverlay.setContentDescription(App.getContext().getString(R.string.selected_content_description));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    /**
     * This mutates the same Category object that was handed to addAll, so the caller's objects see
     * the new Selected flag too.
     */
    private void select(Category category) {
        category.Selected = true;
        mSelectedCategoriesIds.add(category.CatId);
        mParentActivity.setCurrentSelectedCount(mSelectedCategoriesIds.size());
        Instrumentation.LogTopicSelect(category.Name);
    }

    private void unselect(Category category) {
        category.Selected = false;
        mSelectedCategoriesIds.remove(category.CatId);
        mParentActivity.setCurrentSelectedCount(mSelectedCategoriesIds.size());
        Instrumentation.LogTopicUnselect(category.Name);
    }

    /**
     * Each category is selected, logged and reported one by one, including any already selected.
     * The parent's count is set once per category and ends at the full distinct count.
     * notifyDataSetChanged then rebinds the visible tiles from the flags.
     */
    public void selectAll() {
        for (Category category: mCategories) {
            select(category);
        }

        notifyDataSetChanged();
    }

    public void unselectAll() {
        for (Category category: mCategories) {
            unselect(category);
        }

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedCategoriesIds.size();
    }

    /**
     * Appends without clearing, so earlier categories stay. A category added twice shows twice,
     * but its id counts once in the selection.
     */
    public void addAll(Collection<Category> interests) {
        for (Category category: interests) {
            mCategories.add(category);
            if (category.Selected) {
                mSelectedCategoriesIds.add(category.CatId);
            }
        }
        // The count is reported even when nothing new was selected, so the activity is updated
        // after every load, including an empty one.
        mParentActivity.setCurrentSelectedCount(mSelectedCategoriesIds.size());

        notifyDataSetChanged();
    }

    /**
     * Returns a new list, so callers can change it without touching the selection. Its order
     * follows HashSet iteration, not grid order.
     */
    public List<Integer> getInterestsIds() {
        return new ArrayList<>(mSelectedCategoriesIds);
    }

    /**
     * Unlike getInterestsIds, this follows grid order and keeps repeats if a category was added
     * more than once.
     */
    public List<Integer> getAllIds() {
        List<Integer> allIds = new ArrayList<>();
        for (Category category : mCategories) {
            allIds.add(category.CatId);
        }

        return allIds;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
