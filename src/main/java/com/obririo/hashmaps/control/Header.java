/*
 * Drives a screen's top bar: a title, a back button on the left, two right image buttons with a
 * badge, and a search radius spinner. showHeader resets the title, right buttons and dropdown,
 * then shows what each Header.Type needs. initSearchRadiusDropDown builds the spinner from one of
 * two string arrays and restores the index kept in LocalStorage. Picking an item stores the new
 * index, alerts the registered listener and logs the distance, and getSearchRadius turns the
 * chosen label into meters, or -1 for everywhere. The radius getters and setSearchRadius need
 * initSearchRadiusDropDown to have run, since mSpinnerAdapter is null until then.
 */
package com.obririo.hashmaps.control;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.Instrumentation;

public class Header {
    public static final int DEFAULT_SEARCH_RADIUS_DROPDOWN_INDEX = 2;
    private OnSearchRadiusChangedListener mOnSearchRadiusChangedListener;
    private CustomSpinnerAdapter mSpinnerAdapter;
    /**
     * Index into the current mSpinnerAdapter, set either by setSearchRadius, which clamps it, or
     * by the spinner's selection callback. getSearchRadiusString reads the item at this index.
     */
    private int mSearchRadiusIndex;

    public enum Type {
        DISCOVER, 
        HOME_LOCATION, 
        LIKED, 
        NEAR_ME, 
        NOTIFICATIONS, 
        SAVED, 
        SAVED_NEARBY, 
        SEARCH, 
        SEARCH_BY_BOUNDING_BOX_RESULT, 
        SEARCH_BY_TOPIC_RESULT,
        SEARCH_BY_PLACE_RESULT, 
        SEARCH_MAP,
        SEARCH_TEXT_SUGGESTIONS, 
        SETTINGS, 
        TOPIC_SELECTION,
        VISITED
    }

    private View mRoot;
    private View mLeftButton;
    private ImageView mSecondaryRightButton;
    private ImageView mPrimaryRightButton;
    private ImageView mPrimaryRightButtonBadge;
    private View mSearchRadiusDropDownContainer;
    private Spinner mSearchRadiusDropDown;
    private TextView mText;

    /**
     * The title is set and both right buttons and the radius dropdown are hidden first, so each
     * case only shows what its type needs. The left button is not reset here, so every case sets
     * it itself. For SEARCH_BY_PLACE_RESULT the secondary button gets its map icon but stays
     * hidden by that reset.
     */
    public void showHeader(Header.Type type, String title) {
        setText(title);
        hidePrimaryRightButton();
        hideSecondaryRightButton();
        hideSearchRadiusDropDown();

        switch (type) {
            case NEAR_ME:
                showPrimaryRightButton();
                setPrimaryRightButton(App.getContext().getDrawable(R.drawable.ic_filter));
                showSecondaryRightButton();
                setSecondaryRightButton(App.getContext().getDrawable(R.drawable.ic_map));
                initSearchRadiusDropDown(false);
                showSearchRadiusDropDown();
                hideLeftButton();
                break;
            case DISCOVER:
            case SEARCH:
                hideLeftButton();
                break;
            // There is no break here: SAVED_NEARBY shows the dropdown and then falls through to
            // SAVED, which builds the adapter and shows the back button. Plain SAVED builds the
            // adapter but leaves the dropdown hidden.
            case SAVED_NEARBY:
                showSearchRadiusDropDown();
            case SAVED:
                initSearchRadiusDropDown(false);
                showLeftButton();
                break;
            case SEARCH_BY_PLACE_RESULT:
                showPrimaryRightButton();
                setPrimaryRightButton(App.getContext().getDrawable(R.drawable.ic_filter));
                showLeftButton();
                setSecondaryRightButton(App.getContext().getDrawable(R.drawable.ic_map));
                break;
            case SEARCH_BY_TOPIC_RESULT:
                showLeftButton();
                // Only this type builds the list with the everywhere entry; choosing that entry
                // makes getSearchRadius return -1.
                initSearchRadiusDropDown(true);
                showSearchRadiusDropDown();
                break;
            default:
            showLeftButton();
            break;
        }
    }

    /**
     * Binds to a given header view, while the no-argument form looks up header_root in the current
     * activity. Both then run init, which resolves every child view once.
     */
    public Header(View root) {
        mRoot = root;
        init();
    }

    public Header() {
        mRoot = App.currentActivityContext.findViewById(R.id.header_root);
        init();
    }

    private void init() {
        mLeftButton = mRoot.findViewById(R.id.header_left_icon);
        mPrimaryRightButton = (ImageView) mRoot.findViewById(R.id.header_primary_right_icon);
        mPrimaryRightButtonBadge = (ImageView) mRoot.findViewById(R.id.header_primary_right_badge);
        mSecondaryRightButton = (ImageView) mRoot.findViewById(R.id.header_secondary_right_icon);
        mSearchRadiusDropDownContainer = mRoot.findViewById(R.id.header_search_radius_dropdown_container);
        mSearchRadiusDropDown = (Spinner) mRoot.findViewById(R.id.header_search_radius_dropdown);
        mText = (TextView) mRoot.findViewById(R.id.header_text);

        ViewHelper.addOnTouchRevealAnimation(mLeftButton);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is read from App at click time, so the back action goes to
                // whichever activity is current then, not the one that built the header.
                App.currentActivityContext.onBackSoft();
            }
        });
        ViewHelper.addOnTouchRevealAnimation(mPrimaryRightButton);
        ViewHelper.addOnTouchRevealAnimation(mSecondaryRightButton);
        ViewHelper.addOnTouchRevealAnimation(mSearchRadiusDropDownContainer);
        mSearchRadiusDropDownContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere in the container opens the spinner's list, not only the spinner
                // itself.
                mSearchRadiusDropDown.performClick();
            }
        });
    }

    /**
     * Each call replaces the adapter and the selection listener. The index stored in LocalStorage
     * is restored through setSearchRadius before the listener is attached, and is clamped to the
     * new list, so an index past its end becomes its last entry.
     */
    public void initSearchRadiusDropDown(boolean showEverywhere) {
        // Initializes header dropdown
        if (showEverywhere) {
            mSpinnerAdapter = new CustomSpinnerAdapter(App.getContext(), App.getContext().getResources().getStringArray(R.array.search_radius_with_everywhere));
        } else {
            mSpinnerAdapter = new CustomSpinnerAdapter(App.getContext(), App.getContext().getResources().getStringArray(R.array.search_radius));
        }
        mSearchRadiusDropDown.setAdapter(mSpinnerAdapter);
        setSearchRadius(LocalStorage.getSearchRadiusIndex());
        mSearchRadiusDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored before the listener is alerted, so a listener that calls
                // getSearchRadius sees the new value. The next initSearchRadiusDropDown restores
                // this stored position.
                mSearchRadiusIndex = position;
                LocalStorage.setSearchRadiusIndex(mSearchRadiusIndex);
                if (mOnSearchRadiusChangedListener != null) {
                    mOnSearchRadiusChangedListener.alert();
                }
                Instrumentation.LogDistanceSelect(getSearchRadiusMiles());
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * "everywhere", in any letter case, gives -1. Any other label is split on spaces and its
     * second token read as whole miles, so a label whose second token is 10 gives
     * milesToMeters(10). A one-token label throws ArrayIndexOutOfBoundsException, and a
     * non-numeric second token throws NumberFormatException.
     */
    private int parseDistanceString(String distanceText) {
        return distanceText.toLowerCase().equals("everywhere")
            ? -1
            : StaticHelpers.milesToMeters(Integer.parseInt(distanceText.split(" ")[1]));
    }

    public void setOnSearchRadiusChangedListener(OnSearchRadiusChangedListener listener) {
        mOnSearchRadiusChangedListener = listener;
    }

    public interface OnSearchRadiusChangedListener  {
        void alert();
    }

    /**
     * Same parsing as parseDistanceString, but the miles token is kept as text for logging.
     */
    private String getSearchRadiusMiles() {
        String distanceText = getSearchRadiusString();
        return distanceText.toLowerCase().equals("everywhere")
            ? "everywhere"
            : distanceText.split(" ")[1];
    }

    public int getSearchRadius() {
        return parseDistanceString(getSearchRadiusString());
    }

    public String getSearchRadiusString() {
        // Throws NullPointerException until initSearchRadiusDropDown has built the adapter. The
        // value comes from the adapter and the stored index, not from the spinner's own selection.
        return mSpinnerAdapter.getItem(mSearchRadiusIndex).toString();
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public void hideLeftButton() {
        // INVISIBLE keeps the button's space, so the title does not shift when the back button
        // hides; the right buttons use GONE and collapse.
        mLeftButton.setVisibility(View.INVISIBLE);
    }

    public void showLeftButton() {
        mLeftButton.setVisibility(View.VISIBLE);
    }

    public void setSecondaryRightButton(Drawable drawable) {
        mSecondaryRightButton.setImageDrawable(drawable);
    }

    public void setSecondaryRightButtonOnClickListener(View.OnClickListener onClickListener) {
        mSecondaryRightButton.setOnClickListener(onClickListener);
    }

    public void hideSecondaryRightButton() {
        mSecondaryRightButton.setVisibility(View.GONE);
    }

    public void showSecondaryRightButton() {
        mSecondaryRightButton.setVisibility(View.VISIBLE);
    }

    public void setPrimaryRightButton(Drawable drawable) {
        mPrimaryRightButton.setImageDrawable(drawable);
    }

    public void setPrimaryRightButtonOnClickListener(View.OnClickListener onClickListener) {
        mPrimaryRightButton.setOnClickListener(onClickListener);
    }

    /**
     * The primary right button and the activity's feedback button take turns. Hiding this button
     * shows the feedback button, tinted white, and showPrimaryRightButton hides it again. The null
     * check covers an activity that returns no feedback button.
     */
    public void hidePrimaryRightButton() {
        mPrimaryRightButton.setVisibility(View.GONE);
        View feedbackButton = App.currentActivityContext.getFeedbackButton();
        if (feedbackButton != null) {
            feedbackButton.setVisibility(View.VISIBLE);
            ((ImageView) feedbackButton).setColorFilter(ContextCompat.getColor(App.currentActivityContext, android.R.color.white));
        }
    }

    public void showPrimaryRightButton() {
        mPrimaryRightButton.setVisibility(View.VISIBLE);
        View feedbackButton = App.currentActivityContext.getFeedbackButton();
        if (feedbackButton != null) {
            feedbackButton.setVisibility(View.GONE);
        }
    }

    public void showPrimaryRightButtonBadge() {
        mPrimaryRightButtonBadge.setVisibility(View.VISIBLE);
    }

    public void hidePrimaryRightButtonBadge() {
        mPrimaryRightButtonBadge.setVisibility(View.GONE);
    }

    public void showSearchRadiusDropDown() {
        mSearchRadiusDropDownContainer.setVisibility(View.VISIBLE);
    }

    public void hideSearchRadiusDropDown() {
        mSearchRadiusDropDownContainer.setVisibility(View.GONE);
    }

    public void setSearchRadius(int radiusIndex) {
        // Only the upper end is clamped: with 4 entries an index of 6 becomes 3, while a negative
        // index passes through unchanged. Passing false selects without animation.
        mSearchRadiusIndex = Math.min(radiusIndex, mSpinnerAdapter.getCount() - 1);
        mSearchRadiusDropDown.setSelection(mSearchRadiusIndex, false);
    }
}
