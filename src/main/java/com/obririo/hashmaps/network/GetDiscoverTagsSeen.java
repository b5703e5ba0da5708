/*
 * GETs a page of tags the user has already seen. The page starts at a given index and is
 * optionally limited to entries before a date-time.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Event;
import com.obririo.hashmaps.instrumentation.Instrumentation;

/**
 * Performs get tags api call to return seen tags.
 */
public class GetDiscoverTagsSeen extends GetHashTags {
    private String mBeforeDateTime;
    private int mStartIndex;

    public GetDiscoverTagsSeen(String beforeDateTime, int startIndex, AsyncResponse delegate) {
        super(delegate);
        mBeforeDateTime = beforeDateTime;
        mStartIndex = startIndex;
        // Logs the event at construction, so it is recorded even if the task never runs.
        Instrumentation.LogEvent(Event.api_get_seen);
    }

    @Override
    protected String getUrl() {
        // The start index fills the format's integer placeholder, e.g. 20 for the third page of
        // ten.
        String url = String.format(NetworkConstants.DEFAULT_LOCALE, NetworkConstants.GET_TAGS_SEEN, mStartIndex);
        if (mBeforeDateTime != null) {
            // Appended raw, not URL-encoded, and left out entirely when null.
            url += ("&beforeDateTime=" + mBeforeDateTime);
        }

        return url;
    }
}
