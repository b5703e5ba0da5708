/*
 * Builds the JSON body for a user-registration POST. It combines the current user's profile from
 * User.getUserInfo() and the stored ids from LocalStorage with the token, email and email-consent
 * flag passed to the constructor. The URL is a fixed constant, and the result goes to the
 * AsyncResponse<String> delegate.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.User;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.UserInfo;

import org.json.JSONObject;

public class AddUser extends NetworkPostJsonRequestAsync {

    private final String mToken;
    private final String mEmail;
    private final boolean mReceiveEmails;

    public AddUser(String token, String email, boolean receiveEmails, AsyncResponse<String> delegate) {
        super(delegate);
        mToken = token;
        mEmail = email;
        mReceiveEmails = receiveEmails;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.ADD_USER_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        JSONObject user = null;

        try {
            UserInfo userInfo = User.getUserInfo();
            user = new JSONObject();
            user.put("ExternalId", userInfo.externalUserId);
            user.put("Name", userInfo.userName);
            user.put("Token", mToken);
            user.put("Email", mEmail);
            user.put("ContactSettingEmail", mReceiveEmails);
            user.put("Uid", LocalStorage.getUserId());
            user.put("DeviceId", LocalStorage.getRegistrationId());
            user.put("DeviceType", NetworkConstants.DEVICE_TYPE_ANDROID);
            // UserType is the account type's enum position plus one, so the first declared
            // constant is sent as 1 and the second as 2.
            user.put("UserType", (userInfo.accountType.ordinal() + 1));
        } catch (Exception e) {
            Instrumentation.LogException(e);
            user = null;
        }

        return user;
    }
}
