/*
 * POSTs an abuse report for a photo. The body nests the tag id inside a Tag object next to the
 * photo GUID.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;

import org.json.JSONObject;

/**
 * Sends flag photo request for abuse reporting.
 */
public class FlagPhoto extends NetworkPostJsonRequestAsync {

    private String mTagId;
    private String mPhotoGuidId;
    
    public FlagPhoto(String tagId, String photoGuidId, AsyncResponse delegate) {
        super(delegate);
        mTagId = tagId;
        mPhotoGuidId = photoGuidId;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.FLAG_PHOTO_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        JSONObject photo = null;

        try {
            // Resulting shape: {"Tag":{"Id":tagId},"azurePhotoGuidId":photoGuidId}.
            photo = new JSONObject();
            JSONObject tag = new JSONObject();
            tag.put("Id", mTagId);
            photo.put("Tag", tag);
            photo.put("azurePhotoGuidId", mPhotoGuidId);
        } catch (Exception e) {
            // A build failure is logged and turned into a null body.
            Instrumentation.LogException(e);
            photo = null;
        }

        return photo;
    }
}
