/*
 * Builds the URL for downloading a user's profile picture as a Bitmap. Fetching and decoding are
 * left to NetworkGetPhotoRequestAsync.
 */
package com.obririo.hashmaps.network;

import android.graphics.Bitmap;

import com.obririo.hashmaps.model.UserInfo;

public class GetProfilePhoto extends NetworkGetPhotoRequestAsync {

    private final UserInfo mUserInfo;
    private final int mSize;

    public GetProfilePhoto(
            final UserInfo user,
            final int size,
            final AsyncResponse<Bitmap> delegate) {
        super(delegate);
        mUserInfo = user;
        mSize = size;
    }

    @Override
    protected String getUrl() {
        // The account type is sent as its enum ordinal plus one, so the first constant goes out as
        // 1 and the second as 2.
        return String.format(
                NetworkConstants.DEFAULT_LOCALE,
                NetworkConstants.GET_PROFILE_PHOTO,
                mUserInfo.externalUserId, mSize, mUserInfo.accountType.ordinal() + 1);
    }
}
