/*
 * Builds the visited-tags URL from its template and RESULT_COUNT, appending the beforeDateTime
 * value unencoded when one was given.
 */
package com.obririo.hashmaps.network;

public class GetUserVisitedTags extends GetHashTags {

    private String mBeforeDateTime;

    public GetUserVisitedTags(String beforeDateTime, AsyncResponse delegate){
        super(delegate);
        mBeforeDateTime = beforeDateTime;
    }
    @Override
    protected String getUrl() {
        String url = String.format(NetworkConstants.DEFAULT_LOCALE, NetworkConstants.GET_USER_VISITED_TAGS, RESULT_COUNT);

        // add the before date
        if (mBeforeDateTime != null) {
            url += "&beforeDateTime=" + mBeforeDateTime;
        }

        return url;
    }
}
