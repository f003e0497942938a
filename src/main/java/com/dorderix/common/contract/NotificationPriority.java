package com.dorderix.common.contract;

/**
 * A higher number means higher priority: HIGH 3, MEDIUM 2, LOW 1. New levels must keep this
 * ordering, because the pending list is processed from the higher index first.
 */
public class NotificationPriority
{
    /**
     * Notification Manager forms Pending array (linked list) from lower index to higher index
     * When feeding to UI, we process higher index item. Lower the priority, higher the index.
     * Message overtakes other events so let's set this to the highest priority
     */
    public static final int HIGH = 3;

    /**
     * Notification Manager forms Pending array (linked list) from lower index to higher index
     * When feeding to UI, we process higher index item. Lower the priority, higher the index.
     * Notification overtakes Alerts so let's set this to the second highest priority
     */
    public static final int MEDIUM = 2;

    /**
     * Lowest priority. Reminder is supposed to be shown at the very last among all upcoming events
     */
    public static final int LOW = 1;
}
