/*
 * Downloads a Bitmap from the subclass URL. A null bitmap cancels the task, reports REQUEST_FAIL
 * to the delegate through processCancel and shows the current activity's error bar; a successful
 * download hides that bar. Exceptions are logged and yield null.
 */
package com.obririo.hashmaps.network;

import android.graphics.Bitmap;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.instrumentation.Instrumentation;

/**
 * Convenience class for GET requests specific to photos.
 */
public abstract class NetworkGetPhotoRequestAsync extends NetworkRequestAsync<Void, Void, Bitmap> {

    // constructor
    public NetworkGetPhotoRequestAsync(AsyncResponse delegate) {
        super(delegate);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;

        try {
            if (!isCancelled()) {
                // Create data handler object
                HTTPDataHandler dataHandler = new HTTPDataHandler();

                // Getting bitmap from URL
                bitmap = dataHandler.getHTTPBitmap(getUrlWithExtraParams());

                if (bitmap == null) {
                    cancel(true);

                    // This failure is reported from inside doInBackground rather than from a UI
                    // callback, so the delegate hears of it before the task completes.
                    if (delegate != null) {
                        delegate.processCancel(AsyncResponse.ErrorType.REQUEST_FAIL);
                    }

                    if (App.currentActivityContext != null) {
                        App.currentActivityContext.showErrorBar(AsyncResponse.ErrorType.REQUEST_FAIL);
                    }
                }
                else if (App.currentActivityContext != null) {
                    App.currentActivityContext.hideErrorBar();
                }
            }
        } catch (Exception e) {
            Instrumentation.LogException(e);
            // Resetting to null means a bitmap decoded before a later exception is never returned.
            bitmap = null;
        }
        return bitmap;
    }

}
