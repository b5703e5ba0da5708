/*
 * Builds a card that congratulates the user on a saved group, showing a message made from the
 * group's place name and count, a button, and a smaller card for the group itself. The constructor
 * inflates the layout and fills it right away, so the card is complete once getView returns.
 * Tapping the button logs the tap and opens the user's saved screen, but only while the current
 * activity is a MainActivity. If filling the card throws, the error is logged and the card's root
 * is hidden instead of failing.
 */
package com.obririo.hashmaps.control;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.SavedGroup;
import com.obririo.hashmaps.network.NetworkConstants;

public class SaveMilestoneCard {

    private final View mRoot;
    private final SavedGroup mSavedGroup;

    public SaveMilestoneCard(SavedGroup savedGroup, ViewGroup holder) {
        // The holder is passed so the layout's own layout parameters are used, but attachToRoot is
        // false, so the caller must add getView() to a parent itself.
        mRoot = LayoutInflater.from(holder.getContext()).inflate(R.layout.save_milestone_card, holder, false);
        mSavedGroup = savedGroup;
        // init reads mSavedGroup, so it has to run after that field is set.
        init();
    }

    private void init() {
        // The place name and count fill the message resource's format slots in that order, with
        // DEFAULT_LOCALE fixing how the count is written. Any exception in this block, from a null
        // group to a missing view, ends up in the catch below.
        try {
            ((TextView) mRoot.findViewById(R.id.save_milestone_card_message)).setText(String.format(
                    NetworkConstants.DEFAULT_LOCALE,
                    App.currentActivityContext.getString(R.string.save_milestone_card_message),
                    mSavedGroup.PlaceName,
                    mSavedGroup.Count));

            TextView button = (TextView) mRoot.findViewById(R.id.save_milestone_card_button);
            button.setText(App.currentActivityContext.getString(R.string.save_milestone_card_button));
            ViewHelper.addOnTouchRevealAnimation(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From any other activity a tap does nothing and logs nothing.
                    if (App.currentActivityContext instanceof MainActivity) {
                        Instrumentation.LogTapAction(EventPropertyValue.save_milestone_card_group_select);
                        ((MainActivity) App.currentActivityContext).openUserSavedFragment();
                    }
                }
            });

            ViewGroup savedGroupCardContainer = (ViewGroup) mRoot.findViewById(R.id.save_milestone_card_saved_group_card_container);
            // Half the screen width, so on a 1080 px wide screen the embedded group card gets 540
            // px and wraps its height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewHelper.getWidthInPixels() / 2,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            savedGroupCardContainer.setLayoutParams(layoutParams);

            // The inner card inflates its own view with no parent, so the layout params set on its
            // container decide its size.
            SavedGroupItemCard savedGroupCard = new SavedGroupItemCard(mSavedGroup);
            savedGroupCardContainer.addView(savedGroupCard.getView());

        } catch (Exception e) {
            Instrumentation.LogException(e);
            // Hiding this view instead of rethrowing lets the screen keep working, with the broken
            // card simply not shown.
            mRoot.findViewById(R.id.save_milestone_card_root).setVisibility(View.GONE);
        }
    }

    public View getView() {
        return mRoot;
    }
}
