/*
 * Sends a DELETE to the subclass URL (with extra params appended) and returns true only when the
 * data handler reports success. Cancellation before the request, or any exception, leaves the
 * result false, and NetworkRequestAsync.onPostExecute then passes that false to the delegate.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;

/**
 * Convenience class for DELETE.
 */
public abstract class NetworkDeleteRequestAsync extends NetworkRequestAsync<Void, Void, Boolean> {

    // constructor
    public NetworkDeleteRequestAsync(AsyncResponse delegate) {
        super(delegate);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean success = false;

        try {
            if (!isCancelled()) {
                // Create data handler object
                HTTPDataHandler dataHandler = new HTTPDataHandler();

                // Sending DELETE to URL
                success = dataHandler.deleteHTTPData(getUrlWithExtraParams());

            }
        } catch (Exception e) {
            Instrumentation.LogException(e);
        }
        return success;
    }

}
