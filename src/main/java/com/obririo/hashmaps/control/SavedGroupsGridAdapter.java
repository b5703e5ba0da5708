/*
 * Feeds a list of saved groups to a RecyclerView. Each holder owns one SavedGroupItemCard that is
 * created empty and rebound to a group on every bind. The list is kept by reference, and the count
 * and each bind read it directly. For the top grid only, each bind also swaps the text area's
 * layout params once the next layout has finished.
 */
package com.obririo.hashmaps.control;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.obririo.hashmaps.R;
import com.obririo.hashmaps.model.SavedGroup;

import java.util.List;

public class SavedGroupsGridAdapter extends RecyclerView.Adapter<SavedGroupsGridAdapter.ViewHolder> {

    private final List<SavedGroup> mSavedGroups;
    private final boolean mIsTopGrid;

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Keeping the card in the holder lets a recycled holder rebind the same card and view
         * instead of inflating again.
         */
        SavedGroupItemCard savedGroupItemCard;

        public ViewHolder(SavedGroupItemCard savedGroupItemCard) {
            super(savedGroupItemCard.getView());
            this.savedGroupItemCard = savedGroupItemCard;
        }
    }

    public SavedGroupsGridAdapter(List<SavedGroup> savedGroups, boolean isTopGrid) {
        mSavedGroups = savedGroups;
        mIsTopGrid = isTopGrid;
    }

    @Override
    public SavedGroupsGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card inflates its own view without using parent, and it stays blank until
        // onBindViewHolder binds a group.
        SavedGroupItemCard savedGroupItemCard = new SavedGroupItemCard();

        return new ViewHolder(savedGroupItemCard);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // setSavedGroup resets photos, texts and the click action, so nothing from the holder's
        // previous group remains.
        holder.savedGroupItemCard.setSavedGroup(mSavedGroups.get(position));

        // Only the top grid adjusts the text area layout.
        if (mIsTopGrid) {
            // A new one-shot listener is registered on every bind of a top-grid item.
            setDisplayTextViewHeight(holder.itemView.findViewById(R.id.save_grid_item_text));
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the list's current size, so changes to the shared list show up after
        // the usual RecyclerView notify calls.
        return mSavedGroups.size();
    }

    /**
     * Once the view has been laid out, replaces its layout params with
     * full width, wrapped height and a weight.
     */
    private void setDisplayTextViewHeight(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Setting layout params asks for a new layout. If the listener stayed registered,
                // it would fire again on every pass, so it removes itself on the first one.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 17.0f));
            }
        });
    }
}
