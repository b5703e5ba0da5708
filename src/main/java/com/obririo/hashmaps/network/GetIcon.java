package com.obririo.hashmaps.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obririo.hashmaps.instrumentation.Instrumentation;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a story source's .ico icon. The icon lives on a third-party host, so it is fetched without
 * the app's auth headers, and a failure shows no error bar: the callers then try PhotoCache.
 * BitmapFactory reads the .ico format itself and picks its largest image.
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
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(NetworkConstants.NETWORK_TIMEOUT);
            connection.setReadTimeout(NetworkConstants.NETWORK_TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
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
