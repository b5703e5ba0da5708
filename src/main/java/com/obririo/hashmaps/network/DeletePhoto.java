/*
 * Sends a DELETE request for one photo, identified by tag id, user id and photo GUID in the URL.
 */
package com.obririo.hashmaps.network;

/**
 * Delete a photo from a specified tag.
 */

public class DeletePhoto extends NetworkDeleteRequestAsync {

    private String mTagId;
    private String mUserId;
    private String mPhotoGuidId;

    public DeletePhoto(final String tagId, final String userId, final String photoGuidId, AsyncResponse delegate) {
        super(delegate);
        mTagId = tagId;
        mUserId = userId;
        mPhotoGuidId = photoGuidId;
    }

    @Override
    protected String getUrl() {
        // Arguments fill the format's placeholders in the order tag id, user id, photo GUID;
        // reordering them would target a different resource.
        return String.format(NetworkConstants.DEFAULT_LOCALE,
                             NetworkConstants.DELETE_PHOTO_URL,
                             mTagId,
                             mUserId,
                             mPhotoGuidId);
    }
}
