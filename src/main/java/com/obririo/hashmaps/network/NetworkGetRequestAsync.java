/*
 * Fetches a JSON string by GET, passes it to the subclass's parseStream and returns the parsed
 * Result. Along the way it records the response length in mBytes and sends telemetry for request
 * and parse timing. A null response cancels the task and reports REQUEST_FAIL to the delegate and
 * the error bar. An empty response is neither parsed nor treated as a failure, so the result stays
 * null.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.microsoft.applicationinsights.library.TelemetryClient;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Convenience class for GET requests.
 */
public abstract class NetworkGetRequestAsync<Params,Progress,Result> extends NetworkRequestAsync<Params,Progress,Result> {

    // constructor
    public NetworkGetRequestAsync(AsyncResponse delegate) {
        super(delegate);
    }

    @Override
    protected Result doInBackground(Params... params) {
        Result result = null;

        try {
            // mBytes starts at -1, meaning the Bytes field is omitted. Setting it to 0 here makes
            // later telemetry from this task report 0 bytes when nothing is parsed.
            mBytes = 0;

            if (!isCancelled()) {
                // Create data handler object
                HTTPDataHandler dataHandler = new HTTPDataHandler();

                String url = getUrlWithExtraParams();
                // Getting JSON from URL
                String json = dataHandler.getHTTPData(url);

                if (json == null) {
                    cancel(true);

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

                // isCancelled is checked again because the null branch above has just cancelled
                // the task, and a cancellation from outside during the download must also skip
                // parsing.
                if (!isCancelled() && json != null && !json.isEmpty()) {
                    // This is the string length in chars, not the raw byte count, so multibyte
                    // text reports fewer "Bytes" than were actually received.
                    mBytes = json.length();
                    // Elapsed time is measured from mStartTime, which is set at construction, so
                    // it includes waiting before execution as well as network time.
                    logTimeHttpRequest(url);

                    long startTime = System.currentTimeMillis();

                    // A subclass may set mResultsCount while parsing; logTimeOnParse then includes
                    // it as ResultCount.
                    result = parseStream(json);

                    logTimeOnParse(startTime);
                }
            }
        }
        catch (Exception e) {
            Instrumentation.LogException(e);
            result = null;
        }
        return result;
    }

    /**
     * Measures only the parse: a startTime of 1000 and a current time of 1250 give "250
     * milliseconds", sent as an event named after the concrete class plus "_OnParse".
     */
    protected void logTimeOnParse(long startTime) {
        Map<String, String> parameters = new HashMap<>();

        long currentTime = System.currentTimeMillis();
        parameters.put("Time", currentTime - startTime + " milliseconds");

        if (mBytes != -1) {
            parameters.put("Bytes", String.valueOf(mBytes));
        }

        if (mResultsCount != -1) {
            parameters.put("ResultCount", String.valueOf(mResultsCount));
        }

        TelemetryClient.getInstance().trackEvent(this.getClass().getSimpleName() + "_OnParse", parameters);
    }

    /**
     * Turns the raw JSON body into Result. A JSONException or ParseException thrown here is caught
     * in doInBackground, logged, and turns the result into null.
     */
    protected abstract Result parseStream(String stream) throws JSONException, ParseException;

}
