/*
 * Callback-capable bus event that wraps a notification object and, on request, flattens its
 * priority, speech and dialog flags, title, content and speech text into one data string. The
 * notification is kept as given and read only when getDataString runs, so the string reflects its
 * values at that moment rather than at construction.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.common.contract.INotification;
import com.dorderix.utility.StringUtils;

public class NotificationAlertEvent implements ICallbackEventData {

    public static final String EVENT_NAME = "notificationalert";
    private static final int CURRENT_EVENT_VERSION = 1;

    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_TTS_NEEDED = "ttsneeded";
    private static final String KEY_DIALOG_NEEDED = "dialogneeded";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "text";
    private static final String KEY_TTS_TEXT = "ttstext";

    /**
     * No getter exposes the wrapped notification, so listeners see it only through the data
     * string.
     */
    private INotification mNotification;

    /**
     * Basic Constructor for this class
     * 
     * @param notification
     *            Notification object containing all relevant data associated with this event
     */
    public NotificationAlertEvent(INotification notification) {
        mNotification = notification;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public String getDataString() {
        StringBuilder builder = new StringBuilder();
        // The six getters are read in a fixed key order; a null notification makes this first call
        // throw NullPointerException, since nothing guards it.
        StringUtils.appendParameter(builder, KEY_PRIORITY, mNotification.getNotificationPriority());
        StringUtils.appendParameter(builder, KEY_TTS_NEEDED, mNotification.isTtsNeeded());
        StringUtils.appendParameter(builder, KEY_DIALOG_NEEDED, mNotification.isDialogNeeded());
        StringUtils.appendParameter(builder, KEY_TITLE, mNotification.getNotificationTitle());
        StringUtils.appendParameter(builder, KEY_TEXT, mNotification.getNotificationContent());
        StringUtils.appendParameter(builder, KEY_TTS_TEXT, mNotification.getTtsText());
        return builder.toString();
    }

    @Override
    public int getEventVersion() {
        return CURRENT_EVENT_VERSION;
    }
}
