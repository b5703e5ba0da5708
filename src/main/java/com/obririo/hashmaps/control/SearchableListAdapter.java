/*
 * Shows search suggestions as square tiles a third of the screen wide, in the order add and addAll
 * append them, with a full refresh after each append. A null entry becomes a "see more" tile. In a
 * TOPIC or PLACE adapter, tapping it opens the matching suggestion list in the parent
 * SearchFragment. A Category or Place entry loads its first cover thumbnail, and a tap opens a
 * search by that topic or place in MainActivity. Every bind first resets the image, gradient and
 * spacer, because holders are reused across positions.
 */
package com.obririo.hashmaps.control;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.fragment.SearchFragment;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Category;
import com.obririo.hashmaps.model.Place;

import java.util.ArrayList;
import java.util.List;

public class SearchableListAdapter extends RecyclerView.Adapter {
    /**
     * Null entries are allowed here and are drawn as "see more" tiles.
     */
    private final List<Searchable> mSearchables = new ArrayList<>();
    private final SearchFragment mParentFragment;
    private final Searchable.Type mType;

    public SearchableListAdapter(SearchFragment fragment, Searchable.Type type){
        mParentFragment = fragment;
        mType = type;
    }

    public void add(Searchable searchable){
        mSearchables.add(searchable);
        // notifyDataSetChanged rebinds every item, not just the one added.
        notifyDataSetChanged();
    }

    public void addAll(List<? extends Searchable> searchables) {
        mSearchables.addAll(searchables);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(App.currentActivityContext).inflate(R.layout.searchable_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // On a 1080 px wide screen each tile is 360 by 360 px.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewHelper.getWidthInPixels() / 3,
                ViewHelper.getWidthInPixels() / 3);
        holder.itemView
                .findViewById(R.id.searchable_list_item)
                .setLayoutParams(layoutParams);

        final View gradient = holder.itemView.findViewById(R.id.searchable_list_item_gradient_overlay);
        // The gradient stays hidden and the image stays blank until the new item's load calls
        // back, so a reused holder never shows its old item's picture.
        gradient.setVisibility(View.GONE);

        ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.searchable_list_item_background);
        imageView.setImageBitmap(null);
        TextView textView = (TextView) holder.itemView.findViewById(R.id.searchable_list_item_text);

        // Only position 0 gets the leading spacer. The else branch hides it again on a holder that
        // was reused from position 0.
        if (position == 0) {
            holder.itemView.findViewById(R.id.searchable_list_item_first_item_extra_space).setVisibility(View.VISIBLE);
        } else {
            holder.itemView.findViewById(R.id.searchable_list_item_first_item_extra_space).setVisibility(View.GONE);
        }

        // The entry is read by the holder's adapter position rather than by the position argument.
        Searchable searchable = mSearchables.get(holder.getAdapterPosition());
        if (searchable == null) {
            textView.setText(App.currentActivityContext.getString(R.string.fragment_search_see_more));
            imageView.setBackgroundColor(App.currentActivityContext.getResources().getColor(R.color.colorPrimaryDark));
            // Only TOPIC and PLACE adapters attach a click action to the "see more" tile.
            if (mType == Searchable.Type.TOPIC) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mParentFragment.openSearchTextSuggestionsTopics();
                    }
                });
            } else if (mType == Searchable.Type.PLACE) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mParentFragment.openSearchTextSuggestionsPlaces();
                    }
                });
            }
        } else {
            // The name is shown in upper case using the default locale.
            textView.setText(searchable.getDisplayName().toUpperCase());
            if (searchable instanceof Category) {
                final Category category = (Category) searchable;
                // The gradient is shown on success and on error alike, so it appears once a load
                // finishes either way.
                PhotoCache.displayImage(category.CoverPhoto.Data.get(0).ThumbnailUrl, imageView, new PhotoCache.Callback() {
                    @Override
                    public void onSuccess() {
                        gradient.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        gradient.setVisibility(View.VISIBLE);
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Like the other tiles, a tap logs and navigates only when the current
                        // activity is a MainActivity.
                        if (App.currentActivityContext instanceof MainActivity) {
                            Instrumentation.LogTopicBrowse(category.Name);
                            ((MainActivity) App.currentActivityContext).openSearchByTopic(category);
                        }
                    }
                });
            } else if (searchable instanceof Place) {
                // Places follow the same steps as categories, logging and opening by the place's
                // display name and object.
                final Place place = (Place) searchable;
                PhotoCache.displayImage(place.CoverPhoto.Data.get(0).ThumbnailUrl, imageView, new PhotoCache.Callback() {
                    @Override
                    public void onSuccess() {
                        gradient.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        gradient.setVisibility(View.VISIBLE);
                    }
                });
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (App.currentActivityContext instanceof MainActivity) {
                            Instrumentation.LogPlaceBrowse(place.Displayname);
                            ((MainActivity) App.currentActivityContext).openSearchByPlace(place);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return mSearchables.size();
    }
}
