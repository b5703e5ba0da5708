package com.obririo.hashmaps;

import static com.obririo.hashmaps.OpenStoryTest.signIn;
import static com.obririo.hashmaps.OpenStoryTest.text;
import static com.obririo.hashmaps.StoryCommentsTest.openStory;
import static org.junit.Assert.assertEquals;

import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.LocalStorage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import replacement.ReplacementServer;

/**
 * J10 and J11 from a story's detail screen: save, unsave, been there and not been there.
 */
@Config(qualifiers = "xhdpi")
public class DetailSaveVisitTest extends AppTestCase {

    @After
    public void signOut() {
        User.signOut();
        LocalStorage.storeRegistrationId(null);
        ExtraValueHelper.clear();
    }

    @Test
    public void saveAndBeenThereToggleOnTheServer() {
        signIn();
        final TagDetailActivity detail = openStory("t03");
        final ReplacementServer.User maya = ReplacementServer.user("u1");
        assertEquals("Saved", text(detail, R.id.save_button_text));
        detail.findViewById(R.id.saveButton).performClick();
        assertEquals("Save", text(detail, R.id.save_button_text));
        waitFor("the unsave", () -> !maya.saves.containsKey("t03") && detail.findViewById(R.id.saveButton).isEnabled());
        detail.findViewById(R.id.saveButton).performClick();
        waitFor("the save", () -> maya.saves.containsKey("t03") && detail.findViewById(R.id.saveButton).isEnabled());
        assertEquals("Saved", text(detail, R.id.save_button_text));

        final int selected = ContextCompat.getColor(detail, R.color.hashmaps_main_color);
        final TextView visit = detail.findViewById(R.id.visit_button_text);
        detail.findViewById(R.id.visitedButton).performClick();
        waitFor("the been-there overlay", () -> detail.findViewById(R.id.tag_card_back_entity_name) != null);
        assertEquals(selected, visit.getCurrentTextColor());
        assertEquals(true, maya.visits.containsKey("t03"));
        detail.findViewById(R.id.visitedButton).performClick();
        waitFor("the unvisit", () -> !maya.visits.containsKey("t03"));
        waitFor("the refreshed story", () -> ReplacementServer.requests().toString().split("GetTagById\\?tagId=t03").length > 2);
        assertEquals(ContextCompat.getColor(detail, R.color.hashmaps_text_secondary_color), visit.getCurrentTextColor());
    }
}
