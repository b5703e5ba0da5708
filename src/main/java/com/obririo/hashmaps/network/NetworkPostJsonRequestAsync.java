/*
 * Posts a JSON body built by the subclass's getData to the subclass URL and returns the raw
 * response string. A null data object is sent as an empty body. A null response, cancellation
 * before the request, or any exception (including one from getData) yields null, and exceptions
 * are logged.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Convenience class for POST requests with JSON body.
 */
public abstract class NetworkPostJsonRequestAsync extends NetworkRequestAsync<Void, Void, String> {

    // constructor
    public NetworkPostJsonRequestAsync(AsyncResponse<String> delegate) {
        super(delegate);
    }

    protected abstract JSONObject getData() throws UnsupportedEncodingException;

    @Override
    protected String doInBackground(Void... params) {
        String response = null;

        try {

            if (!isCancelled()) {
                // Create data handler object
                HTTPDataHandler dataHandler = new HTTPDataHandler();

                JSONObject data = getData();

                // Posting data and getting JSON response
                String json = dataHandler.postHTTPData(
                        getUrlWithExtraParams(),
                        data == null ? "" : data.toString());

                // Unlike the GET variants, a failure here neither cancels the task nor shows the
                // error bar; the delegate learns of it only through a null result in
                // onPostExecute.
                if (json != null) {
                    response = json;
                }
            }
        } catch (Exception e) {
            Instrumentation.LogException(e);
        }

        return response;
    }

}
