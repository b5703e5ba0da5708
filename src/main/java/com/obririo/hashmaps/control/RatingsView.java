/*
 * Builds a clickable view for one rating. It shows the provider name with its rating count, five
 * star icons filled from the rating scaled to five points, and an accessibility description of
 * that score. Tapping it logs the tap and opens the rating's url, first rewriting known app
 * schemes to the provider's website through a static scheme table.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Rating;

import java.util.HashMap;
import java.util.Map;

/*
    Represents a ratings view
 */
public class RatingsView {
    /**
     * Built once when the class loads. Keys are url schemes and values are website roots ending in
     * a slash, which parseRatingsUrl relies on when it appends the rest of the url.
     */
    private final static Map<String, String> sSchemeMap = createSchemeMap();

    private final Rating mRating;
    private View mRoot;

    // Add here the schemes of supported providers
    private static Map<String, String> createSchemeMap() {
        Map<String, String> scheme = new HashMap<>();
        scheme.put("yelp", "https://www.yelp.com/");
        scheme.put("yelp-app-indexing", "https://www.yelp.com/");
        scheme.put("tripadvisor", "https://www.tripadvisor.com/");

        return scheme;
    }

    public RatingsView(Rating rating) {
        mRating = rating;
        init();
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) App.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the caller must attach the returned view.
        mRoot = layoutInflater.inflate(R.layout.ratings_view, null);
        mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.story_view_rating);
                // The url is converted at tap time, from the value of mRating.Url at that moment.
                StaticHelpers.openUrl(parseRatingsUrl(mRating.Url));
            }
        });

        TextView provider = (TextView) mRoot.findViewById(R.id.ratings_view_provider);
        provider.setText(mRating.PublisherName + " (" + mRating.RatingCount + ")");

        ImageView[] starHolders = new ImageView[5];
        starHolders[0] = (ImageView) mRoot.findViewById(R.id.ratings_view_star_holder_1);
        starHolders[1] = (ImageView) mRoot.findViewById(R.id.ratings_view_star_holder_2);
        starHolders[2] = (ImageView) mRoot.findViewById(R.id.ratings_view_star_holder_3);
        starHolders[3] = (ImageView) mRoot.findViewById(R.id.ratings_view_star_holder_4);
        starHolders[4] = (ImageView) mRoot.findViewById(R.id.ratings_view_star_holder_5);

        // Normalizes to five stars: a value of 8 out of a best of 10 gives 4.0. Multiplying by
        // 5.0d first makes the whole calculation double arithmetic.
        double rating = 5.0d * mRating.RatingValue / mRating.BestRating;

        String template = App.getContext().getString(R.string.ratings_content_description_template);
        // The description uses the scaled value before the loop below counts it down.
        String contentDescription = String.format(template, rating);
        mRoot.findViewById(R.id.ratings_view_ratings_container).setContentDescription(contentDescription);

        // Each star gets the remaining rating, then one is subtracted. A rating of 3.3 gives full,
        // full, full, half (at 0.3) and empty (at -0.7).
        for (ImageView starHolder : starHolders) {
            setStarImage(starHolder, rating);
            rating = rating - 1.0;
        }
    }

    private void setStarImage(ImageView starHolder, double rating) {
        // Anything above 0.5 is a full star, so 3.7 shows four full stars. Values in (0, 0.5] give
        // a half star, and zero or less gives an empty star.
        if (rating > 0.5) {
            starHolder.setImageDrawable(App.currentActivityContext.getDrawable(R.drawable.ic_star_black_18dp));
        } else if (rating > 0.0) {
            starHolder.setImageDrawable(App.currentActivityContext.getDrawable(R.drawable.ic_star_half_black_18dp));
        } else {
            starHolder.setImageDrawable(App.currentActivityContext.getDrawable(R.drawable.ic_star_border_black_18dp));
        }
    }

    /*
    Converts a provider specific url (e.g. yelp://...) to a web browser url
    by replacing the scheme with the provider's website root.
    Urls with an unknown scheme are returned unchanged.
     */
    public String parseRatingsUrl(String url){
        Uri uri = Uri.parse(url);
        String ratingsWebsiteRoot = sSchemeMap.get(uri.getScheme());
        // Everything after the scheme's slashes is appended, so yelp://biz/x?y=1 becomes
        // https://www.yelp.com/biz/x?y=1; only the fragment is dropped. A missing or unknown
        // scheme returns the url unchanged.
        return ratingsWebsiteRoot != null
                ? ratingsWebsiteRoot + uri.getEncodedSchemeSpecificPart().replaceFirst("^/+", "")
                : url;
    }

    public View getView() {
        return mRoot;
    }
}
