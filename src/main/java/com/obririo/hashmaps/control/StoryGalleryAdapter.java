/*
 * Shows a row of stories, as HashTag items, related to a place. Each bind either makes the holder
 * a "see more" tile or a story tile. A null tag becomes the "see more" tile, which logs a tap and
 * opens a search for mPlace. A story tile shows the first cover thumbnail, the entity name and the
 * title. Tapping it opens TagDetailActivity, as a plain start for collage stories and otherwise
 * with a shared-element transition on the cover photo. Both tile parts change visibility in each
 * branch, because a reused holder may have shown the other kind.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.Place;

import java.util.List;

public class StoryGalleryAdapter extends RecyclerView.Adapter<StoryGalleryAdapter.ViewHolder> {

    /**
     * This context is used only to inflate item views. Text and typeface come from
     * App.currentActivityContext.
     */
    private final Context mContext;
    private final List<HashTag> mTags;
    private final Place mPlace;

    class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View v) {
            super(v);
        }
    }

    public StoryGalleryAdapter(Context context, List<HashTag> tags, Place place){
        mContext = context;
        mTags = tags;
        mPlace = place;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.story_gallery_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The tag is read by adapter position, while the spacer check below uses the position
        // argument.
        final HashTag tag = mTags.get(holder.getAdapterPosition());

        // Only the first item gets the extra leading space. It is reset on other positions because
        // holders are reused.
        if(position == 0) {
            holder.itemView.findViewById(R.id.story_gallery_item_first_item_extra_space).setVisibility(View.VISIBLE);
        } else {
            holder.itemView.findViewById(R.id.story_gallery_item_first_item_extra_space).setVisibility(View.GONE);
        }

        // A null entry marks the place for the "see more" tile.
        if (tag == null) {
            holder.itemView.findViewById(R.id.story_gallery_item).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.story_gallery_item_see_more).setVisibility(View.VISIBLE);
            ((TextView) holder.itemView
                    .findViewById(R.id.story_gallery_item_see_more_icon))
                    .setTypeface(App.currentActivityContext.getTypeFace());

            holder.itemView.findViewById(R.id.story_gallery_item_see_more)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Instrumentation.LogTapAction(EventPropertyValue.story_view_nearby_place_more);
                            // The search is opened for the place this adapter was built with, not
                            // for any tag.
                            MainActivity.startOpenSearch(mPlace);
                        }
                    });
        } else {
            // Undoes the "see more" state in case this holder showed it before.
            holder.itemView.findViewById(R.id.story_gallery_item_see_more).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.story_gallery_item).setVisibility(View.VISIBLE);
            final ImageView coverPhoto = ((ImageView) holder.itemView
                    .findViewById(R.id.story_gallery_item_cover_photo));

            // When there are no cover photos, no image load is started and the image is cleared,
            // so a recycled holder shows no other story's photo.
            if (tag.coverPhotoList != null && !tag.coverPhotoList.isEmpty()) {
                PhotoCache.displayImage(tag.coverPhotoList.get(0).thumbnailUrl, coverPhoto);
            } else {
                coverPhoto.setImageDrawable(null);
            }
            TextView entityName = (TextView) holder.itemView
                    .findViewById(R.id.story_gallery_item_entity_name);
            // The entity name and title come straight from the tag, so entity must be non-null for
            // a story entry.
            entityName.setText(tag.entity.Name);
            TextView storyName = (TextView) holder.itemView
                    .findViewById(R.id.story_gallery_item_title);
            storyName.setText(tag.title);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Instrumentation.LogTapAction(EventPropertyValue.story_view_nearby_place);
                    // Collage stories open without a shared element. Other stories first give the
                    // cover view a transition name built from the resource's format and tag.id, so
                    // each story's photo is matched by its own id.
                    if (tag.isShowCollage()) {
                        TagDetailActivity.startActivity(tag);
                    } else {
                        coverPhoto.setTransitionName(String.format(App.currentActivityContext.getString(
                                R.string.list_detail_cover_photo_transition_name), tag.id));
                        TagDetailActivity.startActivity(tag,
                                null,
                                Pair.create((View) coverPhoto, coverPhoto.getTransitionName()));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mTags.size();
    }
}
