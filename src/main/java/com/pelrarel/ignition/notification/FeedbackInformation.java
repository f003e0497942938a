/*
 * Holds the outcome of sending one notification: a send result, the time it was sent and the
 * notification itself. toInitString writes the result and time as named parameters, and
 * fromInitString or the String constructor reads them back. The notification is never part of that
 * text, so it must be set separately after a round trip.
 */
package com.pelrarel.ignition.notification;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * FeedbackInformation describe the Feedback snapshot information.
 */
public class FeedbackInformation {

    private static final String INIT_STR_EVENT_SEND_RESULT = "eventSendResult";
    private static final String INIT_STR_EVENT_SEND_TIME = "eventSendTime";

    private static final String LOG_TAG = "FeedbackInformation";


    private EventSendResult mEventSendResult;
    private DTDateTime mEventSendTime;
    private Notification mNotification;

    public FeedbackInformation() {
        this(EventSendResult.NotSent, null, null);
    }

    public FeedbackInformation(EventSendResult result, DTDateTime time, Notification notification) {
        this.mEventSendResult = result;
        this.mEventSendTime = time;
        this.mNotification = notification;
    }

    public FeedbackInformation(String initString) {
        // Defaults run first, so a null string leaves NotSent with no time, and a missing time
        // parameter keeps the time null.
        this();
        this.fromInitString(initString);
    }

    public EventSendResult getEventSendResult() {
        return mEventSendResult;
    }

    public void setEventSendResult(EventSendResult eventSendResult) {
        this.mEventSendResult = eventSendResult;
    }

    public DTDateTime getEventSendTime() {
        return mEventSendTime;
    }

    public void setEventSendTime(DTDateTime mEventSendTime) {
        this.mEventSendTime = mEventSendTime;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public void setNotification(Notification mNotification) {
        this.mNotification = mNotification;
    }

    public String toInitString() {
        StringBuilder result = new StringBuilder();
        StringUtils.appendParameter(result, INIT_STR_EVENT_SEND_RESULT, this.mEventSendResult.toString());
        // A null time is written as an empty value, which fromInitString reads back as leaving the
        // time unchanged.
        StringUtils.appendParameter(result, INIT_STR_EVENT_SEND_TIME, (mEventSendTime == null ? "" : this.mEventSendTime.toString()));
        return result.toString();
    }

    public void fromInitString(String initString) {
        if (initString == null) return;
        try {
            // A missing result parameter gives SentSuccessfully, not the NotSent default. An
            // unknown name makes valueOf throw, which is logged and leaves the time unparsed.
            this.mEventSendResult = EventSendResult.valueOf(StringUtils.getParseValue(initString, INIT_STR_EVENT_SEND_RESULT, EventSendResult.SentSuccessfully.toString()));

            String dateTime = StringUtils.getParseValue(initString, INIT_STR_EVENT_SEND_TIME, "");
            if (!StringUtils.isEmpty(dateTime)) {
                this.mEventSendTime = new DTDateTime(dateTime);
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "fromInitString(): Exception", e);
        }
    }

}
