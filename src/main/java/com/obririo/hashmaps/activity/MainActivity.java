/*
 * Hosts the app's main screens as fragments in one content container and decides at start-up which
 * screen or sign-in step comes first. launch checks Google Play services, then routes by the
 * stored registration id, user id, token and interests flag to sign-in, interests, or Discover,
 * and onActivityResult continues that chain as each screen returns. The static start helpers leave
 * a value in ExtraValueHelper and start this activity, and onNewIntent reads and removes it to
 * open search, a search result or a reset. The open methods swap fragments through addFragment or
 * clearFragments, keeping single instances of the Discover, Near me, Search and Profile screens.
 * EventBus badge events update the footer directly, or set a flag that onResume applies later.
 */
package com.obririo.hashmaps.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.BuildConfig;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.control.Searchable;
import com.obririo.hashmaps.fragment.AboutFragment;
import com.obririo.hashmaps.fragment.DiscoverFragment;
import com.obririo.hashmaps.fragment.HomeLocationFragment;
import com.obririo.hashmaps.fragment.NearMeFragment;
import com.obririo.hashmaps.fragment.NotificationsFragment;
import com.obririo.hashmaps.fragment.ProfileFragment;
import com.obririo.hashmaps.fragment.SavedGroupsFragment;
import com.obririo.hashmaps.fragment.SearchByPlaceResultFragment;
import com.obririo.hashmaps.fragment.SearchByTopicResultFragment;
import com.obririo.hashmaps.fragment.SearchFragment;
import com.obririo.hashmaps.fragment.SettingsContactPreferencesFragment;
import com.obririo.hashmaps.fragment.SettingsMainFragment;
import com.obririo.hashmaps.fragment.UserSavedFragment;
import com.obririo.hashmaps.fragment.UserVisitedFragment;
import com.obririo.hashmaps.helper.DeviceIDService;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.helper.PushNotificationBadgeChangeEvent;
import com.obririo.hashmaps.helper.PushNotificationService;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.Event;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Category;
import com.obririo.hashmaps.model.Place;
import com.obririo.hashmaps.model.SavedGroup;
import com.obririo.hashmaps.model.UserInfo;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.ConnectionManager;
import com.obririo.hashmaps.network.GetUserInfo;
import com.obririo.hashmaps.network.RefreshDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import net.hockeyapp.android.UpdateManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Main activity, start page
 */
public class MainActivity extends BaseActivity {
    /**
     * Created lazily by getFooter or by launch once Play services are available, so read it
     * through getFooter rather than directly.
     */
    public Footer mFooter;
    public Header mHeader;
    /**
     * Looked up in showSplash, which launch calls from onCreate; hideSplash and hasFooter depend
     * on that having run first.
     */
    private View mSplash;
    /**
     * The four main screens are kept for the life of the activity, so reopening one reuses the
     * same instance and its state until resetFragments drops them.
     */
    private DiscoverFragment mDiscoverFragment;
    private SearchFragment mSearchFragment;
    private NearMeFragment mNearMeFragment;
    private ProfileFragment mProfileFragment;

    /**
     * Set when a badge event arrives while another activity is in front; onResume then reads the
     * count from LocalStorage and clears the flag, but only when a connection is available.
     */
    private boolean mIsNotificationBadgeInvalid;

    /**
     * Only a Category or a Place is handled; any other Searchable stores nothing and starts
     * nothing. The value travels through ExtraValueHelper, not the intent, and onNewIntent removes
     * it once read.
     */
    public static void startOpenSearch(Searchable searchable) {
        Intent viewIntent = new Intent(App.getContext(), MainActivity.class);
        if (searchable instanceof Category) {
            ExtraValueHelper.putExtra("search_category", searchable);
            App.currentActivityContext.startActivity(viewIntent);
        } else if (searchable instanceof Place) {
            ExtraValueHelper.putExtra("search_place", searchable);
            App.currentActivityContext.startActivity(viewIntent);
        }
    }

    public static void startOpenSearchMain() {
        Intent viewIntent = new Intent(App.getContext(), MainActivity.class);
        ExtraValueHelper.putExtra("search_main", true);
        App.currentActivityContext.startActivity(viewIntent);
    }

    /**
     * Asks the running instance to drop its kept main screens, so the next open of each builds a
     * new fragment.
     */
    public static void startResetFragments() {
        Intent viewIntent = new Intent(App.getContext(), MainActivity.class);
        ExtraValueHelper.putExtra("reset_fragments", true);
        App.currentActivityContext.startActivity(viewIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before the root view is padded, and init registers
        // with EventBus before launch can open any screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prepareViewForTransitionFromFullScreenActivity();
        init();
        launch();
    }

    private void prepareViewForTransitionFromFullScreenActivity() {
        // Lets content draw under the status bar; the padding below then pushes the layout back
        // down by exactly the bar's height.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        // The area behind the status bar shows this background, so it matches the header colour.
        rootView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.header_background_color));
        rootView.getChildAt(0).setPadding(0, ViewHelper.getStatusBarHeight(), 0, 0);
    }

    @Override
    public void init() {
        super.init();
        // EventBus throws if the same subscriber registers twice, so this must run once per
        // instance; onDestroy balances it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Category category = (Category) ExtraValueHelper.getAndRemoveExtra("search_category");
        if (category != null) {
            openSearchByTopic(category);
        } else {
            Place place = (Place) ExtraValueHelper.getAndRemoveExtra("search_place");
            if (place != null) {
                openSearchByPlace(place);
            } else {
                Object openSearchMain = ExtraValueHelper.getAndRemoveExtra("search_main");
                // The stored value is an Object, so it is null-checked before being unboxed to
                // boolean; a stored false is removed and ignored.
                if (openSearchMain != null && (boolean) openSearchMain) {
                    openSearch();
                } else {
                    Object resetFragments = ExtraValueHelper.getAndRemoveExtra("reset_fragments");
                    if (resetFragments != null && (boolean) resetFragments) {
                        resetFragments();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes used here: 0 and 43 come from the sign-in screen, 38 from the interests
        // screen, and 9000 from the Play Services error dialog. Cancelling sign-in or interests
        // ends the app. The Play Services dialog, resolved or dismissed, runs launch again to
        // re-check.
        if (resultCode != RESULT_OK) {
            switch (requestCode) {
                case RequestCodes.REQUEST_CODE_FIRST_RUN:
                case RequestCodes.REQUEST_CODE_INTEREST_FIRST_ADD:
                case RequestCodes.REQUEST_CODE_SIGN_IN_SECOND_TIME:
                    finish();
                    break;
                case RequestCodes.PLAY_SERVICES_RESOLUTION_REQUEST:
                    launch();
                    break;
            }
        } else {
            switch (requestCode) {
                case RequestCodes.REQUEST_CODE_FIRST_RUN:
                    // With no token after the first-run sign-in, the interests screen comes next;
                    // with a token, the server decides through signedInUserRun whether interests
                    // are still needed.
                    if (User.getToken() == null) {
                        InterestsActivity.startActivity(RequestCodes.REQUEST_CODE_INTEREST_FIRST_ADD);
                    } else {
                        signedInUserRun();
                    }
                    break;
                case RequestCodes.REQUEST_CODE_INTEREST_EDIT:
                    updateProfile();
                    StaticHelpers.invalidateMainFeeds();
                    break;
                case RequestCodes.REQUEST_CODE_SIGN_IN_PROFILE:
                    updateProfile();

                    // The value is removed whether or not it is true, so a stale flag cannot
                    // invalidate the feeds on a later sign-in.
                    Object ifUpdate = ExtraValueHelper.getAndRemoveExtra("if_update");
                    if (ifUpdate != null && (boolean) ifUpdate) {
                        StaticHelpers.invalidateMainFeeds();
                    }
                    break;
                case RequestCodes.REQUEST_CODE_INTEREST_FIRST_ADD:
                    openDiscover();
                    break;
                case RequestCodes.REQUEST_CODE_SIGN_IN_EXPLORE_SAVE:
                case RequestCodes.REQUEST_CODE_SIGN_IN_EXPLORE_VISIT:
                    StaticHelpers.invalidateMainFeeds();
                    break;
                case RequestCodes.REQUEST_CODE_SIGN_IN_SET_HOME_LOCATION:
                    // The flag is set before the screen opens, and the screen opens with no search
                    // query.
                    User.setIsUsingHomeLocation(true);
                    openHomeLocation(null);
                    break;
                case RequestCodes.REQUEST_CODE_SIGN_IN_SECOND_TIME:
                    // The splash is shown again to cover the screen while signedInUserRun fetches
                    // user info; openDiscover hides it once that succeeds.
                    showSplash();
                    updateProfile();
                    signedInUserRun();
                    break;
                case RequestCodes.REQUEST_CODE_INTEREST_FROM_DISCOVER:
                case RequestCodes.REQUEST_CODE_INTEREST_FROM_NEAR_ME:
                    StaticHelpers.invalidateMainFeeds();
                    break;
                case RequestCodes.PLAY_SERVICES_RESOLUTION_REQUEST:
                    launch();
                    break;
            }
        }
    }

    /**
     * Unlike the other open methods, this one adds rather than replaces and ends by hiding the
     * splash, so it is the screen that closes the start-up flow.
     */
    public void openDiscover() {
        if (mDiscoverFragment == null) {
            mDiscoverFragment = new DiscoverFragment();
        }

        // A Discover already on screen is reset in place instead of being added a second time.
        if (mDiscoverFragment.isAdded()) {
            mDiscoverFragment.reset();
        } else {
            clearFragments();
            // commit throws IllegalStateException once the activity has saved its state; the
            // fallback commits anyway, accepting that the change may be lost if the state is
            // restored.
            try {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_container, mDiscoverFragment, DiscoverFragment.class
                                .getSimpleName())
                        .setAllowOptimization(true).addToBackStack(null).commit();
            } catch (Exception ex) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_container, mDiscoverFragment, DiscoverFragment.class
                                .getSimpleName())
                        .setAllowOptimization(true).addToBackStack(null).commitAllowingStateLoss();
            }
        }
        hideSplash();
    }

    public void openNearMe() {
        if (mNearMeFragment == null) {
            mNearMeFragment = new NearMeFragment();
        }

        // Near me follows the same reuse rule as Discover, but it goes through addFragment and
        // leaves the splash alone.
        if (mNearMeFragment.isAdded()) {
            mNearMeFragment.reset();
        } else {
            clearFragments();
            addFragment(mNearMeFragment, NearMeFragment.class.getSimpleName());
        }
    }

    public void openProfile() {
        if (mProfileFragment == null) {
            mProfileFragment = new ProfileFragment();
        }
        // An already shown Profile is left as it is; updateProfile is the way to refresh it.
        if (!mProfileFragment.isAdded()) {
            clearFragments();
            addFragment(mProfileFragment, ProfileFragment.class.getSimpleName());
        }
    }

    public void updateProfile() {
        if (mProfileFragment != null) {
            mProfileFragment.refresh();
        }
    }

    public void openSearch() {
        if (mSearchFragment == null) {
            mSearchFragment = new SearchFragment();
        }
        if (!mSearchFragment.isAdded()) {
            clearFragments();
            addFragment(mSearchFragment, SearchFragment.class.getSimpleName());
        }
    }

    /**
     * An existing result fragment is found by tag and reused, and the category is set on it even
     * when it is already on top and addFragment skips the replace.
     */
    public void openSearchByTopic(Category category) {
        SearchByTopicResultFragment searchByTopicResultFragment = (SearchByTopicResultFragment) getSupportFragmentManager()
                .findFragmentByTag(SearchByTopicResultFragment.class.getSimpleName());

        if (searchByTopicResultFragment == null) {
            searchByTopicResultFragment = new SearchByTopicResultFragment();
        }

        searchByTopicResultFragment.setSearchCategory(category);

        addFragment(searchByTopicResultFragment, SearchByTopicResultFragment.class.getSimpleName());
    }

    public void openSearchByPlace(Place place) {
        // A new result fragment is made on every call, so places each get their own back stack
        // entry.
        SearchByPlaceResultFragment searchResultFragment = new SearchByPlaceResultFragment();

        searchResultFragment.setPlace(place);

        // The place's hashCode makes the tag unique per place, so addFragment's same-tag check
        // skips only a repeat of the place already shown. For example, a place hashing to 12345
        // gets the tag SearchByPlaceResultFragment12345.
        addFragment(searchResultFragment, SearchByPlaceResultFragment.class
                .getSimpleName() + String.valueOf(place.hashCode()));
    }

    public void openUserSavedFragment() {
        SavedGroupsFragment savedGroupsFragment = (SavedGroupsFragment) getSupportFragmentManager()
                .findFragmentByTag(SavedGroupsFragment.class.getSimpleName());
        if (savedGroupsFragment == null) {
            savedGroupsFragment = new SavedGroupsFragment();
        }
        // The saved groups list is invalidated on every open, whether the fragment is new or
        // reused.
        StaticHelpers.invalidateSavedGroupsFragment();
        addFragment(savedGroupsFragment, SavedGroupsFragment.class.getSimpleName());
    }

    public void openUserSavedStoriesFragment(SavedGroup selectedSavedGroup) {
        // A null group opens nothing.
        if (selectedSavedGroup != null) {
            UserSavedFragment userSavedFragment = (UserSavedFragment) getSupportFragmentManager()
                    .findFragmentByTag(UserSavedFragment.class.getSimpleName());
            if (userSavedFragment == null) {
                userSavedFragment = new UserSavedFragment();
            }

            userSavedFragment.setSavedGroup(selectedSavedGroup);
            addFragment(userSavedFragment, UserSavedFragment.class.getSimpleName());
        }
    }

    public void openUserVisitedFragment() {
        UserVisitedFragment userVisitedFragment = (UserVisitedFragment) getSupportFragmentManager()
                .findFragmentByTag(UserVisitedFragment.class.getSimpleName());
        if (userVisitedFragment == null) {
            userVisitedFragment = new UserVisitedFragment();
        }

        addFragment(userVisitedFragment, UserVisitedFragment.class.getSimpleName());
    }

    public void openHomeLocation(String searchQuery) {
        HomeLocationFragment homeLocationFragment = (HomeLocationFragment) getSupportFragmentManager()
                .findFragmentByTag(HomeLocationFragment.class.getSimpleName());
        if (homeLocationFragment == null) {
            homeLocationFragment = new HomeLocationFragment();
        }

        // The query is set before the fragment is shown; openHomeLocation(null) from the sign-in
        // result passes no query.
        homeLocationFragment.setSearchQuery(searchQuery);
        addFragment(homeLocationFragment, HomeLocationFragment.class.getSimpleName());
    }

    public void openSettings() {
        SettingsMainFragment settingsMainFragment = (SettingsMainFragment) getSupportFragmentManager()
                .findFragmentByTag(SettingsMainFragment.class.getSimpleName());
        if (settingsMainFragment == null) {
            settingsMainFragment = new SettingsMainFragment();
        }

        addFragment(settingsMainFragment, SettingsMainFragment.class.getSimpleName());
    }

    public void openNotifications() {
        NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager()
                .findFragmentByTag(NotificationsFragment.class.getSimpleName());
        if (notificationsFragment == null) {
            notificationsFragment = new NotificationsFragment();
        }

        addFragment(notificationsFragment, NotificationsFragment.class.getSimpleName());
    }

    public void openSettingsContactPreferences() {
        SettingsContactPreferencesFragment settingsContactPreferencesFragment = (SettingsContactPreferencesFragment) getSupportFragmentManager()
                .findFragmentByTag(SettingsContactPreferencesFragment.class.getSimpleName());
        if (settingsContactPreferencesFragment == null) {
            settingsContactPreferencesFragment = new SettingsContactPreferencesFragment();
        }

        addFragment(settingsContactPreferencesFragment, SettingsContactPreferencesFragment.class
                .getSimpleName());
    }

    public void openAbout() {
        AboutFragment aboutFragment = (AboutFragment) getSupportFragmentManager()
                .findFragmentByTag(AboutFragment.class.getSimpleName());
        if (aboutFragment == null) {
            aboutFragment = new AboutFragment();
        }

        addFragment(aboutFragment, AboutFragment.class.getSimpleName());
    }

    /**
     * Replaces whatever is in the content container and pushes a back stack entry, so Back returns
     * to the previous screen.
     */
    public void addFragment(Fragment fragment, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_container);
            // Comparing tags keeps a second tap on the screen already shown from stacking a
            // duplicate entry.
            if (!currentFragment.getTag().equals(tag)) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setAllowOptimization(true);
                transaction.replace(R.id.content_container, fragment, tag);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        } catch (Exception ex) {
            // Any failure here, including a commit after state is saved, is logged and the screen
            // simply does not change.
            Instrumentation.LogException(ex);
        }
    }

    /**
     * Runs from onCreate and again whenever the Play services dialog returns. If services are
     * unavailable, only the splash is shown and no screen is opened until that rerun.
     */
    private void launch() {
        showSplash();
        if (checkPlayServices()) {
            initFooter();
            String deviceId = LocalStorage.getRegistrationId();
            // No stored registration id is read as a first launch: sign-in with the first-run
            // code, which onActivityResult continues.
            if (deviceId == null) {
                firstRun();
            } else {
                returningRun(deviceId);
            }
        }
        Instrumentation.FacebookLogAppActive();
    }

    private void resetFragments() {
        // Closed feeds leave the event bus before their references are nulled, since afterwards
        // they could no longer be reached to unregister.
        unregisterClosedFeeds();
        mDiscoverFragment = null;
        mNearMeFragment = null;
        mSearchFragment = null;
        mProfileFragment = null;
    }

    /**
     * The kept Discover and Near me screens stay on the event bus while closed, to hear of reloads
     * (SwipeCardsFragment.onDestroy). Once they are dropped, or their activity goes, they leave it;
     * one still shown leaves it in its own onDestroy.
     */
    private void unregisterClosedFeeds() {
        // A feed still added stays registered here; it leaves in its own onDestroy, as the note
        // above says.
        for (Fragment feed : new Fragment[]{mDiscoverFragment, mNearMeFragment}) {
            if (feed != null && !feed.isAdded() && EventBus.getDefault().isRegistered(feed)) {
                EventBus.getDefault().unregister(feed);
            }
        }
    }

    /**
     * Used before opening a main screen so it becomes the only entry and Back from it finishes the
     * activity.
     */
    private void clearFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // Pop everything off the back stack, including the first entry
        if (fm.getBackStackEntryCount() > 0) {
            // popBackStack only queues the pop; a transaction committed right after runs once the
            // pop has been applied.
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void initFooter() {
        mFooter = new Footer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Link handling, device refresh and the badge update all wait for a connection, so they
        // run on a later resume once one exists.
        if (ConnectionManager.checkConnection()) {
            // Runs on each resume, which is why checkLaunchedExternal removes what it has handled
            // from the intent.
            checkLaunchedExternal();
            checkRefreshDevicePending();

            if (mIsNotificationBadgeInvalid) {
                getFooter().setNotificationBadge(LocalStorage.getUnreadNotificationCount());
                mIsNotificationBadgeInvalid = false;
            }

            // Hockeyapp check for updates
            if ("AppStore".equals("Dev")) {
                UpdateManager.register(this, BuildConfig.HOCKEYAPP_APP_ID_DEV);
            } else if ("AppStore".equals("Dogfood")) {
                UpdateManager.register(this, BuildConfig.HOCKEYAPP_APP_ID_DOGFOOD);
            }
        }
    }

    /**
     * Sends the current Firebase token when it differs from the stored registration id, for a
     * stored user only.
     */
    private void checkRefreshDevicePending() {
        String userID = LocalStorage.getUserId();
        if (userID != null) {
            final String token = FirebaseInstanceId.getInstance().getToken();
            final String currentToken = LocalStorage.getRegistrationId();
            // Both values must exist and differ; an equal token means nothing to send.
            if (token != null && currentToken != null && !token.equals(currentToken)) {
                RefreshDevice refreshDevice = new RefreshDevice(token, new AsyncResponse<String>() {
                    @Override
                    public void processFinish(String result) {
                        if (result != null) {
                            Instrumentation.LogEvent(Event.refresh_device);
                            // The new token is stored only after a non-null result, so a failed
                            // request leaves the old id and the next resume tries again.
                            LocalStorage.storeRegistrationId(token);
                        } else {
                            processCancel(null);
                        }
                    }

                    @Override
                    public void processCancel(ErrorType errorType) {

                    }
                });
                refreshDevice.executeRequest();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Registered in init, from onCreate, so a destroyed instance gets no more badge events.
        EventBus.getDefault().unregister(this);
        // Runs after this activity leaves the bus, dropping the kept feeds that are not on screen.
        unregisterClosedFeeds();
        // Clears values the start helpers may have stored but no onNewIntent consumed.
        ExtraValueHelper.clear();
        PhotoCache.clear();
        UpdateManager.unregister();
        super.onDestroy();
    }

    public Footer getFooter() {
        if (mFooter == null) {
            initFooter();
        }
        return mFooter;
    }

    public Header getHeader() {
        return mHeader;
    }

    /**
     * Also asks StaticHelpers to create a shortcut; this happens only on the first-run path.
     */
    private void firstRun() {
        SigninActivity.startActivity(RequestCodes.REQUEST_CODE_FIRST_RUN);
        StaticHelpers.createShortcut();
    }

    /**
     * Users with a stored id but no token go to sign-in again if they signed in before, to
     * first-run sign-in if interests were never chosen, and otherwise straight to Discover. Users
     * with a token go to the interests screen until interests are marked selected.
     */
    private void returningRun(String deviceId) {
        String userID = LocalStorage.getUserId();
        if (userID == null) {
            // A device without a stored user id is registered with the server, then sign-in opens
            // without a request code, so no onActivityResult case follows it.
            DeviceIDService.registerToServer(deviceId);
            SigninActivity.startActivity();
        } else {
            String token = LocalStorage.getUserToken();
            if (token == null) {
                if (LocalStorage.getHasSignedInPreviously()) {
                    SigninActivity.startActivity(RequestCodes.REQUEST_CODE_SIGN_IN_SECOND_TIME);
                } else if (!LocalStorage.isInterestsSelected()) {
                    SigninActivity.startActivity(RequestCodes.REQUEST_CODE_FIRST_RUN);
                } else {
                    openDiscover();
                }
            } else if (!LocalStorage.isInterestsSelected()) {
                InterestsActivity.startActivity(RequestCodes.REQUEST_CODE_INTEREST_FIRST_ADD);
            } else {
                openDiscover();
            }
        }

    }

    private void showSplash() {
        // The view is looked up here rather than in onCreate, so mSplash stays null until the
        // first call.
        mSplash = findViewById(R.id.activity_main_splash);
        mSplash.setVisibility(View.VISIBLE);
    }

    public void hideSplash() {
        mSplash.setVisibility(View.GONE);
    }

    /**
     * Asks the server for the user's info and uses its topic count, not the local flag, to choose
     * between Discover and the interests screen.
     */
    public void signedInUserRun() {

        GetUserInfo getUserInfo = new GetUserInfo(User.getUserID(), new AsyncResponse<UserInfo>() {
            @Override
            public void processFinish(UserInfo userInfo) {
                if (userInfo == null) {
                    processCancel(null);
                } else {
                    // At or above the minimum, the local flag is set too, so later launches
                    // through returningRun skip the interests screen.
                    if (userInfo.dataInfo.topicCount >= InterestsActivity.MINIMUM_REQUIRED_INTERESTS) {
                        LocalStorage.setInterestsSelected(true);
                        openDiscover();
                    } else {
                        InterestsActivity.startActivity(RequestCodes.REQUEST_CODE_INTEREST_FIRST_ADD);
                    }
                }
            }

            @Override
            public void processCancel(AsyncResponse.ErrorType errorType) {
                // A failed request, or a null result passed on from processFinish, sends the user
                // to pick interests rather than leaving the splash up.
                InterestsActivity.startActivity(RequestCodes.REQUEST_CODE_INTEREST_FIRST_ADD);
            }
        });
        getUserInfo.executeRequest();
    }

    /**
     * Handles two ways in: a notification carrying a tag id extra, or a link whose data has an
     * "id" query parameter. For example, data with "?id=abc" opens the tag detail for "abc".
     */
    private void checkLaunchedExternal() {
        // Notification
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null || getIntent().getData() != null) {
                String tagId = getIntent().getStringExtra(TagDetailActivity.INTENT_REQUEST_TAG_ID_PARAM);
                // A notification tag id takes priority; the link data is only read when this extra
                // is absent.
                if (tagId != null) {
                    Instrumentation.LogEvent(Event.open_notification);
                    TagDetailActivity.startActivity(tagId);
                    PushNotificationService.decrementUnreadNotificationCount();
                    // getIntent returns the same intent on every resume, so without this removal
                    // the detail screen would open again and the unread count would drop again
                    // each time.
                    getIntent().removeExtra(TagDetailActivity.INTENT_REQUEST_TAG_ID_PARAM);
                } else { // url
                    // A shared story link may come without extras. Its data is cleared after use
                    // for the same reason.
                    if (getIntent().getData() != null) {
                        String queryTagId = getIntent().getData().getQueryParameter("id");
                        if (queryTagId != null) {
                            TagDetailActivity.startActivity(queryTagId);
                            getIntent().setData(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses App.currentActivityContext rather than this activity to check and show the dialog, and
     * returns true only on SUCCESS.
     */
    private static boolean checkPlayServices() {
        boolean isAvailable = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (googleAPI != null) {
            int result = googleAPI.isGooglePlayServicesAvailable(App.currentActivityContext);
            if (result != ConnectionResult.SUCCESS) {
                // Errors the user cannot resolve show no dialog and return false, so launch opens
                // no screen.
                if (googleAPI.isUserResolvableError(result)) {
                    try {
                        Dialog dialog = googleAPI.getErrorDialog(App.currentActivityContext, result,
                                RequestCodes.PLAY_SERVICES_RESOLUTION_REQUEST);
                        dialog.show();
                        // The dialog cannot be dismissed by Back or an outside tap, so the user
                        // has to act on it and its result comes back under
                        // PLAY_SERVICES_RESOLUTION_REQUEST.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                    } catch (Exception ex) {
                        // If the dialog cannot be built or shown, the error is logged and false is
                        // still returned.
                        Instrumentation.LogException(ex);
                    }
                }
            } else {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    @Override
    protected boolean hasFooter() {
        // The footer counts as present only once the splash is hidden, so no footer shows during
        // start-up.
        return (mSplash.getVisibility() != View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Popping the last entry would leave the content container empty, so the activity finishes
        // instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    // EventBus
    @Subscribe
    public void onPushNotificationBadgeChangeEvent(final PushNotificationBadgeChangeEvent event) {
        // Only the activity in front updates the footer now; otherwise the event's count is not
        // used, and onResume later reads the stored count from LocalStorage instead.
        if (App.currentActivityContext instanceof MainActivity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getFooter().setNotificationBadge(event.count);
                }
            });
        } else {
            mIsNotificationBadgeInvalid = true;
        }
    }
}
