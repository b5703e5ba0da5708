/*
 * Lists received notifications as cards, newest first, with a null placeholder entry that renders
 * as a loading spinner. clear resets the list to just that placeholder. addAll merges records,
 * skips any whose tag id was already added, then re-sorts. removeSpinnerItem drops the placeholder
 * once loading is done. Binding a record shows its thumbnail, relative time, title, body and type,
 * marks it unseen if it arrived after the stored last check date, and opens the tag's detail
 * screen on tap.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.NotificationRecord;
import com.obririo.hashmaps.model.PushNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationsListAdapter extends RecyclerView.Adapter<NotificationsListAdapter.ViewHolder> {
    private List<NotificationRecord> mNotifications;
    /**
     * Tag ids already listed. Duplicates are detected by tag id, not by notification, so a second
     * notification for the same tag is not added.
     */
    private Set<String> mNotificationIds;

    public NotificationsListAdapter() {
        // First item will be null, to be replaced with spinner
        mNotifications = new ArrayList<>();
        mNotifications.add(null);
        mNotificationIds = new HashSet<>();
    }

    @Override
    public NotificationsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) App.currentActivityContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = layoutInflater.inflate(R.layout.notification_card_item, parent, false);

        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final NotificationRecord item = mNotifications.get(position);
        // The placeholder shares the card layout. The spinner and content container are toggled in
        // both branches because holders are recycled between placeholder rows and real rows.
        if (item == null) {
            // Show spinner when no data available
            holder.itemView.findViewById(R.id.notification_card_item_spinner).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.notification_card_item_container).setVisibility(View.GONE);
        } else {
            holder.itemView.findViewById(R.id.notification_card_item_spinner).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.notification_card_item_container).setVisibility(View.VISIBLE);

            final PushNotification notification = item.notification;

            ImageView thumbnail = (ImageView) holder.itemView.findViewById(R.id.notification_card_item_cover_photo);

            PhotoCache.displayImage(notification.thumbnailUrl, thumbnail);

            ((TextView) holder.itemView.findViewById(R.id.notification_card_item_timestamp)).setText(
                    StaticHelpers.getTimeSpanText(item.datetime.getTime()));
            ((TextView) holder.itemView.findViewById(R.id.notification_card_item_title)).setText(notification.title);
            ((TextView) holder.itemView.findViewById(R.id.notification_card_item_entity)).setText(notification.body);
            // Only STORY_RECOMMENDATION has a label here; this bind leaves the type text unchanged
            // for other types.
            switch (notification.type) {
                case STORY_RECOMMENDATION:
                    ((TextView) holder.itemView.findViewById(R.id.notification_card_item_type_text)).setText(
                            App.currentActivityContext.getText(R.string.notifications_channel_name_story_recommendation));
                    break;
            }

            // Show marker for unseen notifications
            if (LocalStorage.getLastNotificationCheckDate().before(item.datetime)) {
                holder.itemView.findViewById(R.id.notification_card_item_unseen_marker).setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the marker's space, so seen and unseen cards keep the same
                // layout.
                holder.itemView.findViewById(R.id.notification_card_item_unseen_marker).setVisibility(View.INVISIBLE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Instrumentation.LogTapAction(EventPropertyValue.view_notification);
                    TagDetailActivity.startActivity(notification.tagId);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mNotifications.size();
    }

    /**
     * The placeholder is re-added so the spinner shows until the next addAll. Clearing the ids
     * lets previously listed tags be added again.
     */
    public void clear() {
        mNotifications.clear();
        mNotifications.add(null); // To show spinner
        mNotificationIds.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<NotificationRecord> result) {
        for (NotificationRecord notification : result) {
            // Set.add returns false for a tag id already present, so that record is skipped. This
            // holds within this batch and across earlier batches since the last clear.
            if (mNotificationIds.add(notification.notification.tagId)) {
                mNotifications.add(notification);
            }
        }

        // Sort by time notification received
        Collections.sort(mNotifications, new Comparator<NotificationRecord>() {
            @Override
            public int compare(NotificationRecord o1, NotificationRecord o2) {
                // Nulls compare as greater, so the placeholder sorts to the end. Real records
                // compare by datetime with the arguments swapped, giving newest first. For records
                // at 10:00 and 11:00 plus the placeholder, the order is 11:00, 10:00, placeholder.
                return o1 == null ? 1 : (o2 == null ? -1 : o2.datetime.compareTo(o1.datetime));
            }
        });
        notifyDataSetChanged();
    }

    public void removeSpinnerItem() {
        // Removes only the first null. If the placeholder is already gone the list is unchanged,
        // but the adapter still refreshes.
        mNotifications.remove(null);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
