package com.obririo.hashmaps.network;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Loads a story source's .ico icon; a failure shows no error bar: the callers then try PhotoCache.
 * BitmapFactory reads the .ico format itself.
 */
public class GetIcon extends AsyncTask<Void, Void, Bitmap> {

    private final String mUrl;
    private final AsyncResponse<Bitmap> mDelegate;

    public GetIcon(String url, AsyncResponse<Bitmap> delegate) {
        mUrl = url;
        mDelegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return new HTTPDataHandler().getHTTPBitmap(mUrl);
    }

    /**
     * Runs on the main thread: the bitmap, or processCancel when there is none.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            mDelegate.processFinish(bitmap);
        } else {
            mDelegate.processCancel(AsyncResponse.ErrorType.REQUEST_FAIL);
        }
    }
}
