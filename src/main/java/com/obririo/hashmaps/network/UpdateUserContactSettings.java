/*
 * Posts the user's contact preferences: the current user id from User plus two flags, one for
 * notifications and one for email.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.User;
import com.obririo.hashmaps.instrumentation.Instrumentation;

import org.json.JSONObject;

public class UpdateUserContactSettings extends NetworkPostJsonRequestAsync {

    /**
     * Both flags are fixed at construction and sent as JSON booleans under
     * "ContactSettingNotification" and "ContactSettingEmail".
     */
    private final boolean mIsReceivingNotifcations;
    private final boolean mIsReceivingEmails;

    public UpdateUserContactSettings(boolean isReceivingNotifications, boolean isReceivingEmails, AsyncResponse<String> delegate) {
        super(delegate);

        mIsReceivingNotifcations = isReceivingNotifications;
        mIsReceivingEmails = isReceivingEmails;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.UPDATE_USER_CONTACT_SETTINGS_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        JSONObject data = null;
        try {
            data = new JSONObject();

            // The user id is read when the body is built, not when the request is constructed, so
            // a change of user in between sends the newer id.
            data.put("Uid", User.getUserID());
            data.put("ContactSettingNotification", mIsReceivingNotifcations);
            data.put("ContactSettingEmail", mIsReceivingEmails);
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
            data = null;
        }

        return data;
    }
}
