package com.obririo.hashmaps;

import static com.obririo.hashmaps.OpenStoryTest.signIn;
import static com.obririo.hashmaps.OpenStoryTest.text;
import static com.obririo.hashmaps.StoryCommentsTest.openStory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;

import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.LocalStorage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * J34: the story's source, the place's "more about" page, directions and ratings.
 */
@Config(qualifiers = "xhdpi")
public class StoryLinksTest extends AppTestCase {

    @After
    public void signOut() {
        User.signOut();
        LocalStorage.storeRegistrationId(null);
        ExtraValueHelper.clear();
    }

    /** The page last opened, if any since the last call. */
    static String opened(TagDetailActivity detail) {
        Intent intent = shadowOf(detail).getNextStartedActivity();
        shadowOf(detail).clearNextStartedActivities();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void detailLinksOpenTheirPages() {
        signIn();
        final TagDetailActivity detail = openStory("t02");
        opened(detail);
        assertEquals("outingsapp.com", text(detail, R.id.activity_tag_detail_attribution_text));
        assertEquals("Outings", text(detail, R.id.activity_tag_detail_attribution_title));
        detail.findViewById(R.id.activity_tag_detail_attribution_container).performClick();
        assertEquals("android.intent.action.VIEW https://outingsapp.com/seattle/gum-wall", opened(detail));
        detail.findViewById(R.id.contentDescription).performClick();
        assertEquals("android.intent.action.VIEW https://outingsapp.com/seattle/gum-wall", opened(detail));

        waitFor("the place's facts", () -> text(detail, R.id.entity_card_body).length() > 0);
        detail.findViewById(R.id.entity_card_more_about_button).performClick();
        assertEquals("android.intent.action.VIEW https://www.obririo.com/entityexplore?q=Pike%20Place%20Market&ypid=e01",
                opened(detail));
        ((ViewGroup) detail.findViewById(R.id.entity_card_ratings_view_container)).getChildAt(0).performClick();
        assertEquals("android.intent.action.VIEW https://www.app-site.example/reviews/e01", opened(detail));

        // Directions go to a maps app only where there is one.
        detail.findViewById(R.id.entity_card_map_directions_button).performClick();
        assertNull(opened(detail));
        Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=47.6097,-122.3422(Pike Place Market)"));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.MapsActivity";
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(directions, maps);
        detail.findViewById(R.id.entity_card_map_directions_button).performClick();
        assertEquals("android.intent.action.VIEW geo:0,0?q=47.6097,-122.3422(Pike Place Market)", opened(detail));
    }
}
