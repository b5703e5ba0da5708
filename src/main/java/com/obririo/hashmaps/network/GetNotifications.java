/*
 * Requests one page of notifications for a user and turns the JSON array reply into
 * NotificationRecord objects. The URL is built from the user id, a start offset and a page size
 * that defaults to ten. parseStream skips entries that fail to parse, so the list it returns is
 * never null, though it may be empty.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.NotificationRecord;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Get notifications for given user.
 */
public class GetNotifications extends NetworkGetRequestAsync<Void, Void, ArrayList<NotificationRecord>> {

    /**
     * Page size used by the three-argument constructor.
     */
    private static final int DEFAULT_RESULTS_COUNT = 10;

    private String mUserId;
    private int mStartFrom;
    private int mResultsCount;

    public GetNotifications(final String userId, final int startFrom, final AsyncResponse delegate) {
        this(userId, startFrom, DEFAULT_RESULTS_COUNT, delegate);
    }

    public GetNotifications(final String userId, final int startFrom, final int resultCount, final AsyncResponse delegate) {
        super(delegate);
        mUserId = userId;
        mStartFrom = startFrom;
        mResultsCount = resultCount;
    }

    @Override
    protected String getUrl() {
        return String.format(NetworkConstants.DEFAULT_LOCALE,
                NetworkConstants.GET_NOTIFICATIONS,
                mUserId, mStartFrom, mResultsCount);
    }

    @Override
    protected ArrayList<NotificationRecord> parseStream(String jsonString) {
        ArrayList<NotificationRecord> items = new ArrayList<>();

        // The outer catch covers a reply that is not a JSON array, which gives an empty list.
        try {
            JSONArray root = new JSONArray(jsonString);
            for (int i = 0; i < root.length(); i++) {
                // The per-item catch logs and skips one malformed record, so a reply of five
                // entries with one bad one yields four records.
                try {
                    items.add(NotificationRecord.parse(root.getJSONObject(i)));
                } catch (Exception e) {
                    Instrumentation.LogException(e);
                }
            }
        } catch (Exception e) {
            Instrumentation.LogException(e);
        }

        return items;
    }
}
