/*
 * Builds a detail card for a tag's entity. It shows the name, a static map image, directions and
 * "more about" buttons, an optional rating view, tappable category chips, and a body filled with
 * facts fetched over the network. The constructor calls init, which inflates one layout and wires
 * every view. The map image load and the facts request finish asynchronously and update the view
 * after getView may already have returned it to a caller.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.ExploreMapActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Category;
import com.obririo.hashmaps.model.Entity;
import com.obririo.hashmaps.model.EntityFact;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetEntityFacts;
import com.microsoft.bing.maps.Location;

import java.util.List;

public class EntityCard {
    private final Entity mEntity;
    private final HashTag mTag;
    /**
     * Set once in init; the asynchronous callbacks reach into it after the constructor has
     * returned.
     */
    private View mRoot;

    public EntityCard(HashTag tag) {
        mTag = tag;
        mEntity = tag.entity;
        init();
    }

    private void init() {
        LayoutInflater inflater =
                (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's own layout attributes are not applied until a
        // caller adds it to a container.
        mRoot = inflater.inflate(R.layout.entity_card, null);
        TextView name = (TextView) mRoot.findViewById(R.id.entity_card_entity_name);
        final ImageView mapView = (ImageView) mRoot.findViewById(R.id.entity_card_map);
        final TextView body = (TextView) mRoot.findViewById(R.id.entity_card_body);
        View directions = mRoot.findViewById(R.id.entity_card_map_directions_button);
        View moreAboutButton = mRoot.findViewById(R.id.entity_card_more_about_button);

        name.setText(mEntity.Name);

        ViewHelper.addOnTouchRevealAnimation(moreAboutButton);
        moreAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a search URL built from the tag's entity, then logs the tap.
                StaticHelpers.openUrl(StaticHelpers.getBingEntitySearchUrl(mTag.entity));
                Instrumentation.LogTapAction(EventPropertyValue.story_view_entity);
            }
        });

        String mapUrl = StaticHelpers.getFullSizedStaticMapUrl(
                new Location(mEntity.Latitude, mEntity.Longitude));

        // The map click handlers, and the visibility of the map controls container, are set only
        // after the image loads. If loading fails, the map is not clickable and the controls keep
        // whatever visibility the layout gives them.
        PhotoCache.displayImage(mapUrl, mapView, new PhotoCache.Callback() {
            @Override
            public void onSuccess() {
                mapView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Instrumentation.LogTapAction(EventPropertyValue.story_view_map);
                        ExploreMapActivity.startActivity(mTag);
                    }
                });

                // Both the map image and this button open the same map screen for the tag and log
                // the same event.
                View button = mRoot.findViewById(R.id.entity_card_map_view_map_button);
                ViewHelper.addOnTouchRevealAnimation(button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Instrumentation.LogTapAction(EventPropertyValue.story_view_map);
                        ExploreMapActivity.startActivity(mTag);
                    }
                });

                mRoot.findViewById(R.id.entity_card_map_controls_container).setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                // Do nothing.
            }
        });

        ViewHelper.addOnTouchRevealAnimation(directions);
        directions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.story_view_directions);
                // Fills the format resource with latitude, longitude and name, in that order, so
                // the resource's placeholders must match that order and those types.
                String uri = String.format(App.getContext().getString(R.string.activity_tag_detail_map_intent_uri),
                        mEntity.Latitude, mEntity.Longitude, mEntity.Name);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Checks first for an app that can handle the URI, because startActivity throws
                // ActivityNotFoundException when none exists; in that case the tap does nothing.
                if (intent.resolveActivity(App.currentActivityContext.getPackageManager()) != null) {
                    App.currentActivityContext.startActivity(intent);
                }
            }
        });

        // The rating view is added only when a rating exists and has at least one vote; a zero
        // count leaves the container as the layout defines it.
        if (mEntity.Rating != null && mEntity.Rating.RatingCount > 0) {
            ViewGroup ratingContainer = (ViewGroup) mRoot.findViewById(R.id.entity_card_ratings_view_container);
            RatingsView ratingsView = new RatingsView(mEntity.Rating);
            ratingContainer.addView(ratingsView.getView());
            ratingContainer.setVisibility(View.VISIBLE);
        }

        ViewGroup categoriesLayout = (ViewGroup) mRoot.findViewById(R.id.entity_card_popular_categories_layout);
        // Clears the layout and then adds one chip per category; an empty category list leaves it
        // empty.
        categoriesLayout.removeAllViews();

        for (final Category category : mTag.categories) {
            categoriesLayout.addView(createCategoryView(category));
        }

        // Fetch about and place as body.
        new GetEntityFacts(mEntity.Id, new AsyncResponse<List<EntityFact>>() {
            @Override
            public void processFinish(List<EntityFact> entityFacts) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                for (EntityFact fact : entityFacts) {
                    builder.append(fact.getSpannable());
                }
                body.setText(builder);
            }

            @Override
            public void processCancel(ErrorType errorType) {
                // Do nothing.
            }

        }).executeRequest();
    }

    private View createCategoryView(final Category category) {
        // Each chip opens a search for its category in the main activity.
        View categoryView = new FlowLayoutTextView(category).getView();
        ViewHelper.addOnTouchRevealAnimation(categoryView);
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.startOpenSearch(category);
            }
        });

        return categoryView;
    }

    public View getView() {
        return mRoot;
    }
}
