/*
 * Builds the settings screen and runs its account actions. The root view is inflated once and kept
 * in mRoot, while init() runs on every onCreateView, so listeners and button visibility are redone
 * each time from the current User state. Navigation and the footer highlight only happen when
 * App.currentActivityContext is a MainActivity. Reset-home, sign-out and delete-account each ask
 * for confirmation first. Each then shows the spinner, starts a network or SignOutManager call,
 * and hides the spinner again in that call's callback.
 */
package com.obririo.hashmaps.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.SignOutManager;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.UpdateUserInfo;

public class SettingsMainFragment extends Fragment {

    /**
     * Cached root view, which the spinner helpers also read, so it must be set before init() or
     * any callback runs; keeping it means a recreated fragment view reuses the same widgets
     * instead of inflating again.
     */
    private View mRoot;

    // region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When the view already exists, for example after coming back from the back stack, it is
        // returned as is rather than re-inflated.
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.fragment_settings_main, container, false);
        }

        // Runs on every view creation, not only the first, so the reset-home, sign-out and delete
        // buttons are shown or hidden again from the current user state.
        init();

        // The ME footer button is only highlighted when the current activity is a MainActivity; in
        // any other activity this step is skipped.
        if (App.currentActivityContext instanceof MainActivity) {
            ((MainActivity) App.currentActivityContext).getFooter().setFooterButtonColor(Footer.FooterButton.ME);
        }

        return mRoot;
    }

    @Override public void onResume() {
        super.onResume();

        // Logged on every resume, so coming back to this screen from another page records the
        // screen view again.
        Instrumentation.LogScreen(Screen.user_setting);
    }

    // endregion

    // region initialization

    private void init() {
        // A new Header is built over the same root each time init() runs.
        Header header = new Header(mRoot);
        header.showHeader(Header.Type.SETTINGS, getString(R.string.header_settings));

        // show contact preferences
        mRoot.findViewById(R.id.fragment_settings_main_contact_preferences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap does nothing when the current activity is not a MainActivity, and the
                // analytics event is logged only when navigation actually happened.
                if (App.currentActivityContext instanceof MainActivity) {
                    ((MainActivity) App.currentActivityContext).openSettingsContactPreferences();
                    Instrumentation.LogTapAction(EventPropertyValue.view_setting_notification);
                }
            }
        });

        // show terms of use
        mRoot.findViewById(R.id.fragment_settings_main_terms_of_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed terms URL; unlike the navigation buttons, the tap event is logged
                // whatever the current activity is.
                StaticHelpers.openUrl("https://legal.example/terms-of-use");
                Instrumentation.LogTapAction(EventPropertyValue.terms_of_use);
            }
        });

        // show about page
        mRoot.findViewById(R.id.fragment_settings_main_third_party).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as contact preferences: both the about screen and its event are
                // skipped outside MainActivity.
                if (App.currentActivityContext instanceof MainActivity) {
                    ((MainActivity) App.currentActivityContext).openAbout();
                    Instrumentation.LogTapAction(EventPropertyValue.view_about);
                }
            }
        });

        // show privacy policy page
        mRoot.findViewById(R.id.fragment_settings_main_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticHelpers.openUrl("https://legal.example/privacy-statement");
                Instrumentation.LogTapAction(EventPropertyValue.link_privacy);
            }
        });

        // reset home button
        if (User.getUserHomeLocation() != null) {
            // The reset button is shown and given a listener only when a home location is stored;
            // otherwise it is hidden and has no listener.
            mRoot.findViewById(R.id.fragment_settings_main_reset_home_button).setVisibility(View.VISIBLE);
            mRoot.findViewById(R.id.fragment_settings_main_reset_home_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // resetHome() runs only on the positive button; the negative button
                            // has a null listener, so it just closes the dialog.
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.reset_home_alert_title)
                                    .setMessage(R.string.reset_home_alert_message)
                                    .setIcon(R.drawable.ic_error_outline_black_24dp)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            resetHome();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    });
        } else {
            mRoot.findViewById(R.id.fragment_settings_main_reset_home_button).setVisibility(View.GONE);
        }

        // Control signout button
        if (User.hasSignedIn()) {
            // Sign-out is offered only to a signed-in user; the check is made at init() time, so a
            // change in sign-in state shows up the next time the view is created.
            mRoot.findViewById(R.id.fragment_settings_main_sign_out_button).setVisibility(View.VISIBLE);
            mRoot.findViewById(R.id.fragment_settings_main_sign_out_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.sign_out_alert_title)
                                    .setMessage(R.string.sign_out_alert_message)
                                    .setIcon(R.drawable.ic_error_outline_black_24dp)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            signOut();
                                        }
                                    }).setNegativeButton(android.R.string.no, null).show();
                        }
                    });
        } else {
            mRoot.findViewById(R.id.fragment_settings_main_sign_out_button).setVisibility(View.GONE);
        }

        // show delete account button
        if (User.hasSignedIn()) {
            // Delete account uses the same signed-in check as sign-out, so the two buttons are
            // always shown or hidden together.
            mRoot.findViewById(R.id.fragment_settings_main_delete_account_button).setVisibility(View.VISIBLE);
            mRoot.findViewById(R.id.fragment_settings_main_delete_account_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.delete_account_alert_title)
                                    .setMessage(R.string.delete_account_alert_message)
                                    .setIcon(R.drawable.ic_error_outline_black_24dp)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            signOutAndDeleteAccount();
                                        }
                                    }).setNegativeButton(android.R.string.no, null).show();
                        }
                    });
        } else {
            mRoot.findViewById(R.id.fragment_settings_main_delete_account_button).setVisibility(View.GONE);
        }
    }

    // endregion

    // region update home location

    private void resetHome() {
        // The spinner is shown before the request, and each callback path below hides it, success
        // and failure alike.
        showProgressSpinner();
        Instrumentation.LogTapAction(EventPropertyValue.reset_home);

        // clear home location on server and update local records
        (new UpdateUserInfo(null, new AsyncResponse<String>() {
            @Override
            public void processFinish(String output) {
                hideProgressSpinner();

                // A null result counts as failure and is sent through processCancel(null), so the
                // spinner and toast handling live in one place; processCancel does not read the
                // error type.
                if (output != null) {
                    // home location cleared
                    if (User.isUsingHomeLocation()) {
                        // update location settings
                        LocalStorage.removeUserHomeLocation();
                        // Both branches remove the stored home and clear the flag; only when the
                        // home location was in use are the location-based feeds also refreshed.
                        User.setIsUsingHomeLocation(false);

                        // refresh feeds with current location
                        StaticHelpers.invalidateLocationBasedFeeds();
                    } else {
                        // update location settings
                        LocalStorage.removeUserHomeLocation();
                        // The home location was not in use, so the feeds do not depend on it and
                        // only the stored settings are cleared.
                        User.setIsUsingHomeLocation(false);
                    }

                    // return to previous page
                    App.currentActivityContext.onBackPressed();
                } else {
                    // fail to clear home location on server
                    processCancel(null);
                }
            }

            // Called both by the request on failure and by processFinish for a null result; in
            // both cases the user stays on this page.
            @Override
            public void processCancel(AsyncResponse.ErrorType type) {
                // request failed
                hideProgressSpinner();
                // Failure is shown only as a toast, and the local home location is left as it was.
                CustomToast.makeText(R.string.action_failed).show();
            }
        })).executeRequest();
    }

    // endregion

    // region sign out

    private void signOut() {
        // The spinner is shown before SignOutManager starts, and each of the two callbacks hides
        // it.
        showProgressSpinner();
        Instrumentation.LogTapAction(EventPropertyValue.signout);

        // On success only the spinner is hidden here; any further work after sign-out is left to
        // SignOutManager.
        SignOutManager.signOut(new SignOutManager.Callback() {
            @Override
            public void onSignOutComplete() {
                hideProgressSpinner();
            }

            @Override
            public void onSignOutFailed() {
                hideProgressSpinner();
                // Failure hides the spinner first and then uses the shared SignOutManager message,
                // not a toast from this fragment.
                SignOutManager.showSignOutFailedMessage();
            }
        });
    }

    /**
     * Same flow as signOut() but with a different analytics event and the delete-account call,
     * which shares the same callback type and failure message.
     */
    private void signOutAndDeleteAccount() {
        showProgressSpinner();
        Instrumentation.LogTapAction(EventPropertyValue.delete_account);

        SignOutManager.signOutAndDeleteAccount(new SignOutManager.Callback() {
            @Override
            public void onSignOutComplete() {
                hideProgressSpinner();
            }

            @Override
            public void onSignOutFailed() {
                hideProgressSpinner();
                SignOutManager.showSignOutFailedMessage();
            }
        });
    }

    // endregion

    // region Helpers

    private void showProgressSpinner() {
        // Both helpers look up the spinner through mRoot each time, so they rely on onCreateView
        // having set it before any request completes.
        mRoot.findViewById(R.id.fragment_settings_main_spinner).setVisibility(View.VISIBLE);
    }

    private void hideProgressSpinner() {
        mRoot.findViewById(R.id.fragment_settings_main_spinner).setVisibility(View.GONE);
    }

    // endregion

}
