/*
 * Base for every request task in this package. It holds the delegate that receives results, checks
 * connectivity before starting, builds the final URL and sends timing telemetry. Subclasses supply
 * getUrl and do the work in doInBackground; getUrlWithExtraParams appends the device/version
 * suffix to HashMaps API URLs, and onPostExecute logs timing before calling
 * delegate.processFinish. mStartTime, mBytes and mResultsCount are shared state read by every log
 * method, where -1 means "not measured" and the field is omitted.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.microsoft.applicationinsights.library.TelemetryClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for handling network calls to a given URL and returning the result.
 */
public abstract class NetworkRequestAsync<Params,Progress,Result> extends BaseAsyncTask<Params,Progress,Result> {
    // response to be transferred back
    protected AsyncResponse delegate = null;
    /**
     * Set when the object is constructed, not when it executes, so every duration measured from it
     * includes any time spent waiting before execution.
     */
    protected long mStartTime = System.currentTimeMillis();
    protected int mBytes = -1;
    protected int mResultsCount = -1;

    // constructor
    public NetworkRequestAsync(AsyncResponse delegate) {
        this.delegate = delegate;
    }

    // cancel if there is no network connection
    @Override
    protected void onPreExecute() {

        // Without a connection the task cancels itself. The error bar is shown only when a
        // delegate exists, so a task with no delegate fails silently.
        if (!ConnectionManager.checkConnection()) {
            cancel(true);

            if (delegate != null) {
                delegate.processCancel(AsyncResponse.ErrorType.NO_NETWORK);

                if (App.currentActivityContext != null) {
                    App.currentActivityContext.showErrorBar(AsyncResponse.ErrorType.NO_NETWORK);
                }
            }
        }
    }

    /**
     * Get the url to be called.
     * @return the request url
     */
    protected abstract String getUrl();

    protected String getUrlWithExtraParams() {
        String url = getUrl();
        // Adding device type and version
        if (StaticHelpers.isHashmapsAPI(url)) {
            // For example, "…SignOut?" becomes "…SignOut?" plus the suffix, while a filled
            // template such as "…GetTagById?tagId=7" gets "&" plus the suffix. URLs that
            // isHashmapsAPI rejects are returned unchanged.
            url = url.endsWith("?") ? url.concat(NetworkConstants.HASH_MAPS_API_SUFFIX) : url.concat("&" + NetworkConstants.HASH_MAPS_API_SUFFIX);
        }
        return url;
    }

    @Override
    protected void onPostExecute(Result result) {
        // Timing is logged before the delegate runs, so the recorded duration does not include the
        // delegate's own work.
        logTimeOnPostExecute();

        if (delegate != null) {
            delegate.processFinish(result);
        }
    }

    protected void logTimeHttpRequest(String url) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("Url", url);

        long currentTime = System.currentTimeMillis();
        // For example, an mStartTime of 5000 and a current time of 5800 give "800 milliseconds".
        parameters.put("Time", currentTime - mStartTime + " milliseconds");

        if (mBytes != -1) {
            parameters.put("Bytes", String.valueOf(mBytes));
        }

        if (mResultsCount != -1) {
            parameters.put("ResultCount", String.valueOf(mResultsCount));
        }

        TelemetryClient.getInstance().trackEvent(this.getClass().getSimpleName() + "_http_request", parameters);
    }

    protected void logTimeOnPostExecute() {
        Map<String, String> parameters = new HashMap<>();

        long currentTime = System.currentTimeMillis();
        parameters.put("Time", currentTime - mStartTime + " milliseconds");

        if (mBytes != -1) {
            parameters.put("Bytes", String.valueOf(mBytes));
        }

        if (mResultsCount != -1) {
            parameters.put("ResultCount", String.valueOf(mResultsCount));
        }

        TelemetryClient.getInstance().trackEvent(this.getClass().getSimpleName() + "_onPostExecute", parameters);
    }

}
