/*
 * Posts the device id together with the Android device type. It reads a "UserId" from the reply
 * and stores it locally before passing the reply on. RefreshDevice inherits all of this and
 * changes only the URL.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.instrumentation.Instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDevice extends NetworkPostJsonRequestAsync {

    protected final String mDeviceId;

    public RegisterDevice(String deviceId, AsyncResponse<String> delegate) {
        super(delegate);
        mDeviceId = deviceId;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.POST_DEVICE_ID;
    }

    @Override
    protected JSONObject getData() {
        JSONObject data = null;

        try {
            data = new JSONObject();

            data.put("DeviceId", mDeviceId);
            data.put("DeviceType", NetworkConstants.DEVICE_TYPE_ANDROID);

        } catch (Exception ex) {
            Instrumentation.LogException(ex);
            data = null;
        }

        return data;
    }

    /**
     * A null or empty reply stores nothing, and a reply that is not JSON is logged. In every case
     * the unchanged reply string still goes to super.onPostExecute, not just the extracted id.
     */
    @Override
    protected void onPostExecute(String result) {
        try {
            if (result != null && !result.isEmpty()) {
                JSONObject data = new JSONObject(result);
                // If "UserId" is missing, optString returns "" and the stored id is left untouched.
                String userId = data.optString("UserId");
                if (!userId.isEmpty()) {
                    LocalStorage.storeUserId(userId);
                }
            }
        } catch (JSONException e) {
            Instrumentation.LogException(e);
        }

        super.onPostExecute(result);
    }
}
