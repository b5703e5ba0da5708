package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Event;
import com.obririo.hashmaps.instrumentation.Instrumentation;

/**
 * Performs get tags api call to return new tags.
 */
public class GetDiscoverTags extends GetHashTags {

    /**
     * The event is logged when the task is constructed, so it counts tasks created, not requests
     * sent.
     */
    public GetDiscoverTags(AsyncResponse delegate) {
        super(delegate);
        Instrumentation.LogEvent(Event.api_get_unseen);
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.GET_TAGS;
    }
}
