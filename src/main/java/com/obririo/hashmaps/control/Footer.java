/*
 * Binds the bottom navigation bar inside the current MainActivity's layout. The constructor casts
 * App.currentActivityContext to MainActivity, so it must run while that activity is current and
 * its layout holds footerRoot; otherwise the cast or the later lookups fail. Four buttons get a
 * touch reveal and a click handler that hides the been-there overlay, opens the matching screen
 * and logs the tap, while the create button is only colored here. setFooterButtonColor highlights
 * one FooterButton and records it in App. setNotificationBadge shows the unread count on the
 * profile button.
 */
package com.obririo.hashmaps.control;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.Instrumentation;

public class Footer {
    public static final int HEIGHT_DP = 45;
    private MainActivity mParentActivity;
    private View mRoot;
    /**
     * Read in init rather than at declaration, because resolving them needs the activity held in
     * mParentActivity.
     */
    private int BUTTON_SELECTED_COLOR;
    private int BUTTON_UNSELECTED_COLOR;

    public enum FooterButton {
        DISCOVER, NEAR_ME, CREATE, SEARCH, ME
    }

    public Footer() {
        mParentActivity = (MainActivity) App.currentActivityContext;
        init();
    }

    private void init() {
        BUTTON_SELECTED_COLOR = ContextCompat.getColor(mParentActivity, R.color.hashmaps_white);
        BUTTON_UNSELECTED_COLOR = ContextCompat.getColor(mParentActivity, R.color.footer_button_unselected_color);
        // Every later lookup is scoped to this root, so ids resolve only inside the footer.
        mRoot = mParentActivity.findViewById(R.id.footerRoot);
        View discoverButton = mRoot.findViewById(R.id.discoverButton);
        ViewHelper.addOnTouchRevealAnimation(discoverButton);
        discoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler hides the overlay first, then switches the screen, then logs, so
                // the overlay is gone before the new screen opens.
                onFooterButtonClick();
                mParentActivity.openDiscover();
                Instrumentation.LogFooterTap("discover");
            }
        });
        View nearMeButton = mRoot.findViewById(R.id.nearMeButton);
        ViewHelper.addOnTouchRevealAnimation(nearMeButton);
        nearMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFooterButtonClick();
                mParentActivity.openNearMe();
                Instrumentation.LogFooterTap("nearby");
            }
        });
        View searchButton = mRoot.findViewById(R.id.searchButton);
        ViewHelper.addOnTouchRevealAnimation(searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFooterButtonClick();
                mParentActivity.openSearch();
                Instrumentation.LogFooterTap("browse");
            }
        });
        View profileButton = mRoot.findViewById(R.id.userProfileButton);
        ViewHelper.addOnTouchRevealAnimation(profileButton);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFooterButtonClick();
                mParentActivity.openProfile();
                Instrumentation.LogFooterTap("me");
            }
        });
        // Sets footer profile badge to initial visibility value
        setNotificationBadge(LocalStorage.getUnreadNotificationCount());
    }

    /**
     * Shared first step of every footer click handler.
     */
    private void onFooterButtonClick() {
        BeenThereOverlay.hideInstance();
    }

    /**
     * Each image and label gets the selected color only when its button matches, so exactly one
     * pair is highlighted. For SEARCH, searchImage and searchText turn to the selected color and
     * the other four pairs to the unselected one. The type is recorded in App before any view is
     * repainted, and the views are looked up again on each call rather than cached.
     */
    public void setFooterButtonColor(FooterButton footerButton) {
        App.setCurrentVerticalType(footerButton);
        ((ImageView) mRoot.findViewById(R.id.discoverImage)).setColorFilter(footerButton == FooterButton.DISCOVER ? BUTTON_SELECTED_COLOR : BUTTON_UNSELECTED_COLOR);
        ((ImageView) mRoot.findViewById(R.id.nearMeImage)).setColorFilter(footerButton == FooterButton.NEAR_ME ? BUTTON_SELECTED_COLOR : BUTTON_UNSELECTED_COLOR);
        ((ImageView) mRoot.findViewById(R.id.addTagImage)).setColorFilter(footerButton == FooterButton.CREATE ? BUTTON_SELECTED_COLOR : BUTTON_UNSELECTED_COLOR);
        ((ImageView) mRoot.findViewById(R.id.searchImage)).setColorFilter(footerButton == FooterButton.SEARCH ? BUTTON_SELECTED_COLOR : BUTTON_UNSELECTED_COLOR);
        ((ImageView) mRoot.findViewById(R.id.userProfileImage)).setColorFilter(footerButton == FooterButton.ME ? BUTTON_SELECTED_COLOR : BUTTON_UNSELECTED_COLOR);

        ((TextView) mRoot.findViewById(R.id.discoverText)).setTextColor(footerButton == FooterButton.DISCOVER ? BUTTON_SELECTED_COLOR : BUTTON_UNSELECTED_COLOR);
        ((TextView) mRoot.findViewById(R.id.nearMeText)).setTextColor(footerButton == FooterButton.NEAR_ME ? BUTTON_SELECTED_COLOR : BUTTON_UNSELECTED_COLOR);
        ((TextView) mRoot.findViewById(R.id.addTagText)).setTextColor(footerButton == FooterButton.CREATE ? BUTTON_SELECTED_COLOR : BUTTON_UNSELECTED_COLOR);
        ((TextView) mRoot.findViewById(R.id.searchText)).setTextColor(footerButton == FooterButton.SEARCH ? BUTTON_SELECTED_COLOR : BUTTON_UNSELECTED_COLOR);
        ((TextView) mRoot.findViewById(R.id.userProfileText)).setTextColor(footerButton == FooterButton.ME ? BUTTON_SELECTED_COLOR : BUTTON_UNSELECTED_COLOR);
    }
    /**
     * A count of 3 shows "3" and makes the badge visible, while zero or a negative count hides it.
     * The old text stays on the hidden badge and is overwritten the next time a positive count
     * arrives.
     */
    public void setNotificationBadge(int notificationCount) {
        TextView notificationsBadge = (TextView) mRoot.findViewById(R.id.footer_profile_badge);
        if (notificationCount > 0) {
            notificationsBadge.setText(Integer.toString(notificationCount));
            notificationsBadge.setVisibility(View.VISIBLE);
        } else {
            resetNotificationBadge();
        }
    }

    private void resetNotificationBadge() {
        // GONE rather than INVISIBLE, so the hidden badge takes no space in the layout.
        mRoot.findViewById(R.id.footer_profile_badge).setVisibility(View.GONE);
    }

}
