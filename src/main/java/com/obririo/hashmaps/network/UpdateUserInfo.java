/*
 * Posts the user's home city and its coordinates, together with the current user id, to the user
 * info endpoint.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.User;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.BingPlace;

import org.json.JSONObject;

public class UpdateUserInfo extends NetworkPostJsonRequestAsync {


    private final BingPlace mBingCity;

    public UpdateUserInfo(BingPlace bingPlace, AsyncResponse<String> delegate) {
        super(delegate);
        mBingCity = bingPlace;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.UPDATE_USER_INFO_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        try {
            JSONObject object = new JSONObject();
            object.put("Uid", User.getUserID());
            // With no place, all three fields are sent as empty strings, so the coordinate fields
            // hold text rather than numbers.
            object.put("HomeCity", mBingCity == null ? "" : mBingCity.name);
            object.put("HomeLatitude", mBingCity == null ? "" : mBingCity.latitude);
            object.put("HomeLongitude", mBingCity == null ? "" : mBingCity.longitude);
            return object;

        } catch (Exception ex) {
            // On any exception the error is logged and control falls through to return null.
            Instrumentation.LogException(ex);
        }
        return null;
    }
}
