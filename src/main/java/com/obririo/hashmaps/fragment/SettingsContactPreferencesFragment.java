/*
 * Settings screen with two switches, push notifications and email, each shown from the stored User
 * values. Tapping a row flips its switch and the stored value at once, then sends the current
 * state of both switches to the server. A null result or a failure shows a toast and flips that
 * switch and value back. The email row is shown and clickable only for a signed-in user with an
 * email address. When turning notifications on succeeds but notifications are blocked in system
 * settings, a dialog tells the user.
 */
package com.obririo.hashmaps.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.SwitchCompat;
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
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.UpdateUserContactSettings;

public class SettingsContactPreferencesFragment extends Fragment {

    /**
     * Also read by the email request, since each update sends both values.
     */
    private SwitchCompat mNotificationsSwitch;
    private SwitchCompat mEmailSwitch;

    private View mRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across creations, but init runs every time, so the switches are read
        // again from User and the listeners are set again.
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.fragment_settings_contact_preferences, container, false);
        }

        init();

        if (App.currentActivityContext instanceof MainActivity) {
            ((MainActivity) App.currentActivityContext).getFooter().setFooterButtonColor(Footer.FooterButton.ME);
        }

        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        Instrumentation.LogScreen(Screen.user_setting_contact_preferences);
    }

    private void init() {
        Header header = new Header(mRoot);
        header.showHeader(Header.Type.SETTINGS, getString(R.string.header_contact_preferences));

        mNotificationsSwitch = (SwitchCompat) mRoot.findViewById(R.id.fragment_settings_notifications_switch);
        mNotificationsSwitch.setChecked(User.isReceivingNotifications());

        // The whole row is the click target; the switch is toggled in code.
        mRoot.findViewById(R.id.fragment_settings_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.contact_preferences_notifications_switch);
                // The new value is the opposite of what the switch shows, e.g. a checked switch
                // gives false.
                final boolean isReceivingNotifications = mNotificationsSwitch.isChecked() == false;
                mNotificationsSwitch.setChecked(isReceivingNotifications);
                User.setIsReceivingNotifications(isReceivingNotifications);

                // Both switches are sent together; the email switch's state goes along even when
                // its row is hidden.
                UpdateUserContactSettings updateUserContactSettings =
                        new UpdateUserContactSettings(
                                mNotificationsSwitch.isChecked(),
                                mEmailSwitch.isChecked(),
                                new AsyncResponse<String>() {
                                    @Override
                                    public void processFinish(String result) {
                                        if (result == null) {
                                            // A null result is treated as a failure with no error
                                            // type, so it reverts the switch too.
                                            processCancel(null);
                                        } else if (isReceivingNotifications && !NotificationManagerCompat.from(App.currentActivityContext).areNotificationsEnabled()) {
                                            // Notifications are turned off in system settings. The
                                            // warning goes to the screen in front, as the user may
                                            // have left this one before the answer came.
                                            new AlertDialog.Builder(App.currentActivityContext)
                                                    .setTitle(R.string.fragment_settings_application_notifications_off_title)
                                                    .setMessage(R.string.fragment_settings_application_notifications_off_message)
                                                    .setIcon(R.drawable.ic_error_outline_black_24dp)
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .show();
                                        }
                                    }

                                    @Override
                                    public void processCancel(AsyncResponse.ErrorType errorType) {
                                        CustomToast.makeText(R.string.action_failed).show();

                                        // Revert ui so user can try again
                                        mNotificationsSwitch.setChecked(isReceivingNotifications == false);
                                        // The revert uses the value captured at tap time, so it
                                        // restores the state from before this tap.
                                        User.setIsReceivingNotifications(isReceivingNotifications == false);
                                    }
                                });

                updateUserContactSettings.executeRequest();
            }
        });

        mEmailSwitch = (SwitchCompat) mRoot.findViewById(R.id.fragment_settings_email_switch);
        // Set even when the row stays hidden, so the notifications request sends the stored email
        // value.
        mEmailSwitch.setChecked(User.isReceivingEmails());

        // Only want mail contact settings when user is signed in and has email address
        if (User.hasSignedIn() && User.hasEmail()) {

            final View emailLayout = mRoot.findViewById(R.id.fragment_settings_email);
            emailLayout.setVisibility(View.VISIBLE);
            emailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Instrumentation.LogTapAction(EventPropertyValue.contact_preferences_email_switch);
                    // The same flip as for the notifications row: the new value is the opposite of
                    // the switch.
                    final boolean isReceivingEmails = mEmailSwitch.isChecked() == false;
                    mEmailSwitch.setChecked(isReceivingEmails);
                    User.setIsReceivingEmails(isReceivingEmails);

                    UpdateUserContactSettings updateUserContactSettings =
                            new UpdateUserContactSettings(
                                    mNotificationsSwitch.isChecked(),
                                    mEmailSwitch.isChecked(),
                                    new AsyncResponse<String>() {
                                        @Override
                                        public void processFinish(String result) {
                                            if (result == null) {
                                                // A null result counts as a failure here too and
                                                // reverts the email switch.
                                                processCancel(null);
                                            }
                                        }

                                        @Override
                                        public void processCancel(AsyncResponse.ErrorType errorType) {
                                            CustomToast.makeText(R.string.action_failed).show();

                                            // Revert ui so user can try again
                                            mEmailSwitch.setChecked(isReceivingEmails == false);
                                            // Restores the email switch and the User flag to their
                                            // values from before the tap.
                                            User.setIsReceivingEmails(isReceivingEmails == false);
                                        }
                                    });

                    updateUserContactSettings.executeRequest();
                }
            });
        }
    }
}
