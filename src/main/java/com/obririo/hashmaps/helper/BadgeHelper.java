package com.obririo.hashmaps.helper;

import android.content.Context;
import android.content.Intent;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.instrumentation.Instrumentation;

/**
 * Shows the unread notification count on the launcher icon. The callers keep the count in
 * LocalStorage; this only hands it to the launcher, through the badge broadcast that launchers
 * with number badges listen for. Launchers without it ignore the broadcast.
 */
public class BadgeHelper {
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setBadge(int count) {
        setBadge(App.getContext(), count);
    }

    /**
     * A count of 0 or below clears the badge.
     */
    public static void setBadge(Context context, int count) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent == null || launchIntent.getComponent() == null) {
                return;
            }

            Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
            intent.putExtra("badge_count", Math.max(count, 0));
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
        }
    }
}
