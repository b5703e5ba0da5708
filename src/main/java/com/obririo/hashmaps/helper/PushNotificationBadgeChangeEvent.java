/*
 * Carries a single count in a public field, set at construction.
 */
package com.obririo.hashmaps.helper;

public class PushNotificationBadgeChangeEvent {
    public int count;
    public PushNotificationBadgeChangeEvent(int count) {
        this.count = count;
    }
}
