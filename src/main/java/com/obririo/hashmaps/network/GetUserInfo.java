/*
 * Loads a user's profile by id and builds a UserInfo from the JSON reply, adding activity counts
 * in a UserDataInfo. When the id is the current user's, parsing also updates local state: the
 * stored home location and the notification, email and has-email flags in User. A null reply or
 * any failure returns null.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.User;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.UserDataInfo;
import com.obririo.hashmaps.model.UserInfo;
import com.microsoft.bing.maps.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfo extends NetworkGetRequestAsync<Void, Void, UserInfo> {
    private String mUserId;

    public GetUserInfo(final String uniqueId, final AsyncResponse<UserInfo> delegate) {
        super(delegate);
        mUserId = uniqueId;
    }

    @Override
    protected String getUrl() {
        return String.format(NetworkConstants.DEFAULT_LOCALE,
                NetworkConstants.GET_USER_INFO, mUserId);
    }

    @Override
    protected UserInfo parseStream(String stream) throws JSONException {
        UserInfo result;

        if (stream == null) {
            result = null;
        } else {
            try {
                JSONObject root = new JSONObject(stream);
                // StaticHelpers.getUser fills the profile fields, and the counts below are read
                // separately from the same root object.
                UserInfo userInfo = StaticHelpers.getUser(root);
                userInfo.dataInfo = new UserDataInfo();
                // optInt yields 0 when a count is missing or not numeric, so a partial reply still
                // parses.
                userInfo.dataInfo.score = root.optInt("Score", 0);
                userInfo.dataInfo.numOfTags = root.optInt("TagCount", 0);
                userInfo.dataInfo.numOfPhotos = root.optInt("PhotosCount", 0);
                userInfo.dataInfo.numOfComments = root.optInt("CommentsCount", 0);
                userInfo.dataInfo.saveCount = root.optInt("SavesCount", 0);
                userInfo.dataInfo.visitCount = root.optInt("VisitsCount", 0);
                userInfo.dataInfo.topicCount = root.optInt("TopicsCount", 0);
                // The side effects apply only when the id is the current user's, so parsing
                // another user's profile leaves local settings untouched.
                if (User.isMe(mUserId)) {
                    Location homeLocation = userInfo.homeLocation;
                    if (homeLocation != null) {
                        // The home location is stored only when present; a null location leaves
                        // whatever was saved before.
                        LocalStorage.setUserHomeLocation(
                                homeLocation.getLatitudeInDegrees(),
                                homeLocation.getLongitudeInDegrees());
                    }

                    User.setIsReceivingNotifications(userInfo.contactSettingNotification);
                    User.setIsReceivingEmails(userInfo.contactSettingEmail);
                    User.setHasEmail(userInfo.email.isEmpty() ? false : true);
                }
                result = userInfo;
            } catch (final Exception ex) {
                // If an exception occurs after the side effects have started, the earlier ones
                // stay applied while the caller gets null.
                Instrumentation.LogException(ex);
                result = null;
            }
        }
        return result;
    }

}
