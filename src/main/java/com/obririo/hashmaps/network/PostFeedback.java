/*
 * Builds the JSON body of a feedback post: getUrl gives the fixed endpoint and getData gathers
 * device, app and user details, the user's text and any screenshots into one object. Screenshots
 * pass through encodeBase64 and become PNG text inside a "feedbackFiles" array. A nested
 * "structured_data" object carries the page, tag, user and device ids. Any exception while
 * building discards the whole object and returns null.
 */
package com.obririo.hashmaps.network;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.Instrumentation;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostFeedback extends NetworkPostJsonRequestAsync {

    /**
     * mType is sent unchanged as "type"; mScreenshots may be null, in which case no files are
     * attached.
     */
    private final int mType;
    private final String mDescription;
    private final String mTagId;
    private final List<Bitmap> mScreenshots;

    public PostFeedback(int type, String description, String tagId, List<Bitmap> screenshots, AsyncResponse delegate) {
        super(delegate);
        mType = type;
        mDescription = description;
        mTagId = tagId;
        mScreenshots = screenshots;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.BING_FEEDBACK_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        JSONObject data = null;
        try {
            data = new JSONObject();
            data.put("vertical", App.getCurrentVerticalType());
            data.put("client", CLIENT);
            data.put("source", SOURCE);
            data.put("partner", PARTNER);
            data.put("url", String.format(NetworkConstants.BING_FEEDBACK_URL_FORMAT));
            data.put("width", ViewHelper.getWidthInPixels());
            data.put("height", ViewHelper.getHeightInPixels());
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put("clientVersion", StaticHelpers.getVersion());
            data.put("modelName", Build.MODEL);
            data.put("type", mType);

            // The platform tag prefixes the user's text, so "Map is slow" is sent as "[Android]
            // Map is slow".
            String description = "[" + PLATFORM + "] " + mDescription;
            data.put("text", description);

            data.put("sendMail", "true");

            // A null list omits "feedbackFiles" entirely, while an empty list sends an empty
            // array.
            if (mScreenshots != null) {
                JSONArray screenshotsList = new JSONArray();
                for (int i = 0; i < mScreenshots.size(); i++) {
                    JSONObject screenshot = new JSONObject();
                    screenshot.put("base64Content", encodeBase64(mScreenshots.get(i)));
                    screenshot.put("contentType", IMAGE_PNG);
                    // Names are numbered from one, so the first bitmap becomes
                    // "OutingsScreenShot1" and the third "OutingsScreenShot3".
                    screenshot.put("fileName", "OutingsScreenShot" + Integer.toString(i + 1));
                    screenshotsList.put(screenshot);
                }

                data.put("feedbackFiles", screenshotsList);
            }

            JSONObject structured_data = new JSONObject();
            structured_data.put("page", App.getCurrentScreen());
            structured_data.put("tagId", mTagId);
            structured_data.put("userId", User.getUserID());
            structured_data.put("deviceId", LocalStorage.getRegistrationId());
            structured_data.put("platform", PLATFORM);
            structured_data.put("environment", "hashmaps");

            data.put("structured_data", structured_data);
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
            data = null;
        }

        return data;
    }

    /**
     * Compresses the bitmap into memory as lossless PNG and returns its Base64 text; NO_WRAP keeps
     * the output on one line with no line breaks inside the JSON string. A null bitmap throws
     * here, which getData catches, so one bad screenshot drops the whole body.
     */
    private static String encodeBase64(Bitmap image){
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
    }

    private static final String IMAGE_PNG = "image/png";

    private static final String SOURCE = "mobile";
    private static final String PARTNER = "BingLegacy";
    private static final String CLIENT = "roam";
    private static final String PLATFORM = "Android";
}
