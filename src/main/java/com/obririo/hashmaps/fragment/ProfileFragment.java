/*
 * Shows the user's profile tab: unread badge, interests count, saved and visited counts with their
 * entry buttons, home location, photo and name, or a sign-in prompt when nobody is signed in.
 * onCreateView sets up the activity's feedback button, then takes the signed-in or anonymous path.
 * Each path starts a GetUserInfo request whose callback writes counts into views cached in fields.
 * Navigation goes through App.currentActivityContext, and most taps act only when that is a
 * MainActivity. The badge stays current through EventBus events while attached, and through
 * rereading LocalStorage on resume after it may have gone stale.
 */
package com.obririo.hashmaps.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.InterestsActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.PushNotificationBadgeChangeEvent;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.UserInfo;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetUserInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Profile tab. The view tree and its listeners are built once per fragment instance, and the
 * EventBus registration lasts from onCreate to onDestroy. The header and profile contents are
 * refilled on every onCreateView.
 */
public class ProfileFragment extends Fragment {
    /**
     * Kept across onCreateView calls; init finds every other view field below inside this tree, so
     * they all stay valid as long as it does.
     */
    private View mRoot;
    private View mSettingsButton;
    private View mNotificationsButton;
    private View mInterestsButton;
    private View mSavedTagsButton;
    private View mVisitedTagsButton;
    /**
     * Shows the count passed to setNotificationBadge; hidden for zero or less, and hidden again
     * when the notifications button is tapped.
     */
    private TextView mNotificationsBadge;
    private TextView mInterestsCount;
    private TextView mVisitedCount;
    private TextView mSavedCount;
    private TextView mVisitedText;
    private TextView mSavedText;
    private View mVisitedIcon;
    private View mSavedIcon;
    /**
     * Set when badge events may have been missed, either after onDestroy or when an event arrives
     * while the fragment is not added; the next onResume rereads the stored count and clears it.
     */
    private boolean mIsNotificationBadgeInvalid;
    private TextView mHomeLocation;


    /**
     * MainActivity shows the same instance again after it has been destroyed, so the fragment
     * registers on each create.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRoot outlives the view, so init runs only once per instance.
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.fragment_profile, container, false);
            init();
        }

        initHeader();
        initProfile();

        // The ME footer button is highlighted only when the current activity is a MainActivity;
        // otherwise the footer is left as it was.
        if(App.currentActivityContext instanceof MainActivity) {
            ((MainActivity) App.currentActivityContext).getFooter().setFooterButtonColor(Footer.FooterButton.ME);
        }
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        Instrumentation.LogScreen(Screen.user_profile);

        // Reads LocalStorage rather than a remembered event count, because events posted while
        // unregistered never reach this instance.
        if(mIsNotificationBadgeInvalid) {
            setNotificationBadge(LocalStorage.getUnreadNotificationCount());
            mIsNotificationBadgeInvalid = false;
        }
    }

    /**
     * Badge changes are not heard until the next onCreate, so the stored count is read again on
     * the next resume.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        mIsNotificationBadgeInvalid = true;
        super.onDestroy();
    }

    /**
     * Wires only the listeners that do not depend on the user's data; the saved, visited and
     * home-location listeners are set later by the profile loaders, since they depend on the
     * response.
     */
    private void init() {
        mHomeLocation = (TextView) mRoot.findViewById(R.id.fragment_profile_home_location_text);
        mSavedText = (TextView)mRoot.findViewById(R.id.fragment_profile_saved_text);
        mVisitedText = (TextView)mRoot.findViewById(R.id.fragment_profile_visited_text);
        mSavedCount = (TextView)mRoot.findViewById(R.id.fragment_profile_saved_tags_count);
        mVisitedCount = (TextView)mRoot.findViewById(R.id.fragment_profile_visited_tags_count);
        mInterestsCount = (TextView) mRoot.findViewById(R.id.fragment_profile_interests_count);
        mSavedIcon = mRoot.findViewById(R.id.fragment_profile_saved_icon);
        mVisitedIcon = mRoot.findViewById(R.id.fragment_profile_visited_icon);
        mSavedTagsButton = mRoot.findViewById(R.id.savedTags);
        mVisitedTagsButton = mRoot.findViewById(R.id.visitedTags);

        mSettingsButton = mRoot.findViewById(R.id.fragment_profile_settings);
        mNotificationsButton = mRoot.findViewById(R.id.fragment_profile_notifications);
        mNotificationsBadge = (TextView)mRoot.findViewById(R.id.fragment_profile_notifications_badge);
        mInterestsButton = mRoot.findViewById(R.id.fragment_profile_interests_button);

        // Unlike the other buttons, Interests starts its activity directly with the edit request
        // code, with no MainActivity check.
        mInterestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.view_user_topics);
                InterestsActivity.startActivity(RequestCodes.REQUEST_CODE_INTEREST_EDIT);
            }
        });

        ViewHelper.addOnTouchRevealAnimation(mSettingsButton);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is ignored unless the current activity is a MainActivity, and it is logged
                // only after settings has been opened.
                if(App.currentActivityContext instanceof MainActivity) {
                    ((MainActivity) App.currentActivityContext).openSettings();
                    Instrumentation.LogTapAction(EventPropertyValue.view_setting);
                }
            }
        });

        ViewHelper.addOnTouchRevealAnimation(mNotificationsButton);
        mNotificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(App.currentActivityContext instanceof MainActivity) {
                    Instrumentation.LogTapAction(EventPropertyValue.view_notifications);
                    ((MainActivity) App.currentActivityContext).openNotifications();
                    // Only the badge view is hidden; nothing here changes the stored unread count,
                    // so a later setNotificationBadge can show it again.
                    mNotificationsBadge.setVisibility(View.GONE);
                }
            }
        });

        // The stored count is shown once as the starting state; later badge changes reach
        // onPushNotificationBadgeChangeEvent.
        setNotificationBadge(LocalStorage.getUnreadNotificationCount());
    }

    /**
     * Runs on every onCreateView because the feedback button belongs to the activity, not to this
     * fragment's tree: it is tinted with the secondary text colour and made visible each time.
     */
    private void initHeader() {
        ImageView feedbackButton = (ImageView)App.currentActivityContext.getFeedbackButton();
        feedbackButton.setColorFilter(ContextCompat.getColor(App.currentActivityContext, R.color.hashmaps_text_secondary_color));
        feedbackButton.setVisibility(View.VISIBLE);

    }

    /**
     * Called from onCreateView and refresh, so the views may still hold the other state; each
     * branch sets the visibility, text, colours and listeners of the shared saved and visited rows
     * itself.
     */
    private void initProfile() {
        if(User.hasSignedIn()) {
            loadSignedInUserProfile();
        } else {
            loadAnonymousUserProfile();
        }
    }

    /**
     * Starts the request and, without waiting, switches to the signed-in layout and fills photo
     * and name; counts and home location appear only when the response arrives. On a null result
     * or a cancel, those views keep whatever they showed before.
     */
    private void loadSignedInUserProfile() {

        new GetUserInfo(User.getUserID(), new AsyncResponse<UserInfo>() {
            @Override
            public void processFinish(UserInfo result) {
                if (result != null) {
                    mInterestsCount.setText(StaticHelpers.getCountStr(result.dataInfo.topicCount, App.currentActivityContext.getResources().getString(R.string.profile_topic), App.currentActivityContext.getResources().getString(R.string.profile_topics)));

                    // With saveCount 0 the row shows the empty message, loses its click listener
                    // and hides its icon, so nothing opens; with 3 it shows the count text and
                    // opens the saved list on tap.
                    if (result.dataInfo.saveCount > 0) {
                        mSavedCount.setText(StaticHelpers.getCountStr(result.dataInfo.saveCount, App.currentActivityContext.getResources().getString(R.string.profile_story), App.currentActivityContext.getResources().getString(R.string.profile_stories)));
                        mSavedTagsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (App.currentActivityContext instanceof MainActivity) {
                                    Instrumentation.LogTapAction(EventPropertyValue.view_user_saved);
                                    ((MainActivity) App.currentActivityContext).openUserSavedFragment();
                                }
                            }
                        });
                        mSavedIcon.setVisibility(View.VISIBLE);
                    } else {
                        mSavedCount.setText(App.currentActivityContext.getResources().getString(R.string.profile_save_empty));
                        mSavedTagsButton.setOnClickListener(null);
                        mSavedIcon.setVisibility(View.GONE);
                    }

                    if (result.dataInfo.visitCount > 0) {
                        // The plural is made by appending "s" to the singular place string, not
                        // taken from a separate plural resource.
                        mVisitedCount.setText(StaticHelpers.getCountStr(result.dataInfo.visitCount, App.currentActivityContext.getResources().getString(R.string.profile_place), App.currentActivityContext.getResources().getString(R.string.profile_place) + "s"));
                        mVisitedTagsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (App.currentActivityContext instanceof MainActivity) {
                                    Instrumentation.LogTapAction(EventPropertyValue.view_user_visited);
                                    ((MainActivity) App.currentActivityContext).openUserVisitedFragment();
                                }
                            }
                        });
                        mVisitedIcon.setVisibility(View.VISIBLE);
                    } else {
                        mVisitedCount.setText(App.currentActivityContext.getResources().getString(R.string.profile_visit_empty));
                        mVisitedTagsButton.setOnClickListener(null);
                        mVisitedIcon.setVisibility(View.GONE);
                    }
                    // Restores the white text that loadAnonymousUserProfile greys out.
                    final int TEXT_COLOR = ContextCompat.getColor(App.currentActivityContext,R.color.hashmaps_white);
                    mSavedText.setTextColor(TEXT_COLOR);
                    mVisitedText.setTextColor(TEXT_COLOR);
                    mSavedCount.setTextColor(TEXT_COLOR);
                    mVisitedCount.setTextColor(TEXT_COLOR);

                    // Captured as final so the listener below passes this same value to
                    // openHomeLocation, including null or empty when no home is set, in which case
                    // the row shows the set-home prompt.
                    final String home = result.homeName;
                    if (home != null && !home.isEmpty()){
                        mHomeLocation.setText(home);

                    }else{
                        mHomeLocation.setText(R.string.fragment_profile_set_home_location);
                    }
                    ViewHelper.addOnTouchRevealAnimation(mHomeLocation);
                    mHomeLocation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(App.currentActivityContext instanceof MainActivity) {
                                Instrumentation.LogTapAction(EventPropertyValue.profile_home_location);
                                ((MainActivity) App.currentActivityContext).openHomeLocation(home);
                            }
                        }
                    });
                }
            }

            @Override
            public void processCancel(AsyncResponse.ErrorType errorType) {
            }
        }).executeRequest();

        // These run right after the request starts, so the signed-in layout is visible before any
        // counts arrive.
        mRoot.findViewById(R.id.signInMessage).setVisibility(View.GONE);
        mRoot.findViewById(R.id.signInButton).setVisibility(View.GONE);
        mHomeLocation.setVisibility(View.VISIBLE);
        ((ImageView)mRoot.findViewById(R.id.savedBackGround)).setImageDrawable(App.currentActivityContext.getResources().getDrawable(R.drawable.saved_background));
        ((ImageView)mRoot.findViewById(R.id.visitedBackGround)).setImageDrawable(App.currentActivityContext.getResources().getDrawable(R.drawable.been_there_background));

        // Photo and name come from User's local UserInfo, not from the network result; when it is
        // null the previous photo and name stay.
        UserInfo userInfo = User.getUserInfo();
        if(userInfo != null){
            ((ImageView)mRoot.findViewById(R.id.userProfilePhoto)).setClipToOutline(true);
            ViewHelper.setUserProfilePhotoLarge(userInfo, (ImageView)mRoot.findViewById(R.id.userProfilePhoto));
            ((TextView)mRoot.findViewById(R.id.userProfileName)).setText(userInfo.userName);
        }
    }

    /**
     * A user who has not signed in may still have an ID; if so, only the interests count is
     * fetched, and with a null ID no request is made at all.
     */
    private void loadAnonymousUserProfile() {
        final String id = User.getUserID();
        if (id != null){
            new GetUserInfo(id, new AsyncResponse<UserInfo>() {
                @Override
                public void processFinish(UserInfo result) {
                    if(result != null) {
                        mInterestsCount.setText(StaticHelpers.getCountStr(result.dataInfo.topicCount, App.currentActivityContext.getResources().getString(R.string.profile_topic), App.currentActivityContext.getResources().getString(R.string.profile_topics)));
                    }
                }

                @Override
                public void processCancel(AsyncResponse.ErrorType errorType) {

                }
            }).executeRequest();
        }

        mHomeLocation.setVisibility(View.GONE);
        mRoot.findViewById(R.id.signInMessage).setVisibility(View.VISIBLE);
        View signinButton = mRoot.findViewById(R.id.signInButton);
        signinButton.setVisibility(View.VISIBLE);
        ViewHelper.addOnTouchRevealAnimation(signinButton);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SigninActivity.startActivity(RequestCodes.REQUEST_CODE_SIGN_IN_PROFILE);
            }
        });

        // Removes the listeners and icons that an earlier signed-in load may have set, so the
        // greyed rows do nothing when tapped.
        mSavedTagsButton.setOnClickListener(null);
        mVisitedTagsButton.setOnClickListener(null);
        mSavedIcon.setVisibility(View.GONE);
        mVisitedIcon.setVisibility(View.GONE);
        mSavedCount.setText(App.currentActivityContext.getResources().getString(R.string.profile_save_sign_in_message));
        mVisitedCount.setText(App.currentActivityContext.getResources().getString(R.string.profile_visit_sign_in_message));


        final int DISABLED_TEXT_COLOR = ContextCompat.getColor(App.currentActivityContext,R.color.disabled_text);
        mSavedText.setTextColor(DISABLED_TEXT_COLOR);
        mVisitedText.setTextColor(DISABLED_TEXT_COLOR);
        mSavedCount.setTextColor(DISABLED_TEXT_COLOR);
        mVisitedCount.setTextColor(DISABLED_TEXT_COLOR);
    }

    /**
     * Reruns only the sign-in dependent profile part; the header, footer and badge are not
     * touched.
     */
    public void refresh() {
        initProfile();
    }

    /**
     * Example: a count of 3 shows "3"; a count of 0 or below hides the badge and leaves its old
     * text in place.
     */
    private void setNotificationBadge(int count)
    {
        if(count > 0) {
            mNotificationsBadge.setText(Integer.toString(count));
            mNotificationsBadge.setVisibility(View.VISIBLE);
        }
        else {
            mNotificationsBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Registered from onCreate to onDestroy, so this can fire while the view is detached.
     * EventBus's default thread mode delivers on the posting thread, hence the hop to the UI
     * thread. When the fragment is not added, the event's count is dropped, and the invalid flag
     * makes onResume reread the stored count.
     */
    @Subscribe
    public void onPushNotificationBadgeChangeEvent(final PushNotificationBadgeChangeEvent event) {
        if (isAdded()) {
            App.currentActivityContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNotificationBadge(event.count);
                }
            });
        } else {
            mIsNotificationBadgeInvalid = true;
        }
    }

}
