/*
 * Builds a card view for one map tag. It inflates the layout, shows the tag's entity name at once,
 * then fetches the full tag by id. When the response arrives it fills in the title, attribution
 * host, first cover thumbnail and click handlers. Each construction starts its own request, and
 * the view is returned unattached so the caller adds it to its container.
 */
package com.obririo.hashmaps.control;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetHashTagById;

public class PreviewCard {
    private final View mRoot;
    private final HashTag mTag;

    public PreviewCard(HashTag tag, ViewGroup container) {
        // attachToRoot is false, so the container only supplies layout parameters. The caller adds
        // the view itself, as PreviewCardsPagerAdapter does.
        mRoot = LayoutInflater.from(container.getContext())
                .inflate(R.layout.preview_card, container, false);
        mTag = tag;
        init();
    }

    private void init() {
        final View spinner = mRoot.findViewById(R.id.preview_card_spinner);
        TextView entityName = mRoot.findViewById(R.id.preview_card_entity);
        final TextView title = mRoot.findViewById(R.id.preview_card_title);
        final TextView attribution = mRoot.findViewById(R.id.preview_card_attribution);
        final ImageView coverPhoto = mRoot.findViewById(R.id.preview_card_cover_photo);
        entityName.setText(mTag.entity.Name);

        // Fields are filled from the fetched result, not from mTag, so the card's text and links
        // come from the response. Until it answers, only the entity name and the spinner show.
        new GetHashTagById(mTag.id, new AsyncResponse<HashTag>() {
            @Override
            public void processFinish(final HashTag result) {
                spinner.setVisibility(View.GONE);

                title.setText(result.title);
                attribution.setText(StaticHelpers.getHostName(result.attributionUrl));
                attribution.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Instrumentation.LogTapAction(EventPropertyValue.explore_map_story_attribution);
                        StaticHelpers.openUrl(result.attributionUrl);
                    }
                });
                // Only the first cover photo's thumbnail is used. With a null or empty list the
                // cover image keeps its layout default.
                if (result.coverPhotoList != null && !result.coverPhotoList.isEmpty()) {
                    PhotoCache.displayImage(result.coverPhotoList.get(0).thumbnailUrl, coverPhoto);
                }
                mRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Instrumentation.LogTapAction(EventPropertyValue.explore_map_story_detail);
                        // The detail screen receives the fetched HashTag object, not just its id.
                        TagDetailActivity.startActivity(result);
                    }
                });
            }

            // On failure the spinner goes, and the card and attribution get no click handlers.
            @Override
            public void processCancel(ErrorType errorType) {
                spinner.setVisibility(View.GONE);
            }
        }).executeRequest();
    }

    public View getView() {
        return mRoot;
    }
}
