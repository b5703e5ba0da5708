// Stand-in for the Facebook SDK's GraphRequest (com.facebook.GraphRequest): the "me" request
// answers locally with the fields the stand-in's own signed-in account has.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    /** The e-mail of the stand-in's local account (its id and name are in the current Profile). */
    private static final String LOCAL_ACCOUNT_EMAIL = "local.facebook.user@example.com";

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Answers on the main thread: the profile's id and name, and the e-mail when "fields" asks
     * for it; an error when the token is not the current one.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Profile profile = Profile.getCurrentProfile();
                if (mAccessToken == null || mAccessToken != AccessToken.getCurrentAccessToken() || profile == null) {
                    mCallback.onCompleted(null, new GraphResponse(new FacebookRequestError("invalid access token")));
                    return;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("id", profile.getId());
                    object.put("name", profile.getName());
                    String fields = mParameters.getString("fields", "");
                    if (fields.contains("email")) {
                        object.put("email", LOCAL_ACCOUNT_EMAIL);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                mCallback.onCompleted(object, new GraphResponse(null));
            }
        });
    }
}
