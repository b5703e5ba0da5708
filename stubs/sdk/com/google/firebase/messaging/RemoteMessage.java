// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging).
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    /**
     * @return the key/value pairs of a data message
     */
    public Map<String, String> getData() {
        return mData;
    }
}
