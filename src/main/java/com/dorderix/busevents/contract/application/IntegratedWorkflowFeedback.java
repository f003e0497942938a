/*
 * Bus event carrying a line of workflow progress text, whether the step may be cancelled, and an
 * intent action string for cancelling it. Listeners get the text through getProgressText, while
 * the cancel flag and action appear only in the callback data string, written as text,
 * iscancelable and cancelintentaction in that order.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.utility.StringUtils;

/**
 * Event bus class to report integrated workflow processing progress text, optionally cancelable.
 */
public class IntegratedWorkflowFeedback implements ICallbackEventData {

    public static final String EVENT_NAME = "integratedworkflowfeedback";
    private static final int CURRENT_EVENT_VERSION = 1;

    private static final String KEY_TEXT = "text";
    private static final String KEY_ISCANCELABLE = "iscancelable";
    private static final String KEY_CANCELINTENTACTION = "cancelintentaction";

    private final String mProgressText;
    private final boolean mIsCancelable;
    private final String mCancelIntentAction;

    public IntegratedWorkflowFeedback(String progressText) {
        // The text-only form defaults to not cancelable with an empty cancel action, so the data
        // string still carries all three keys.
        this(progressText, false, "");
    }

    /**
     * The constructor does not check that a cancel action is supplied when cancelable is true;
     * both values are stored as given.
     */
    public IntegratedWorkflowFeedback(String progressText, boolean cancelable, String cancelIntent) {
        mProgressText = progressText;
        mIsCancelable = cancelable;
        mCancelIntentAction = cancelIntent;
    }

    public String getProgressText() {
        return mProgressText;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public String getDataString() {
        StringBuilder builder = new StringBuilder();
        StringUtils.appendParameter(builder, KEY_TEXT, mProgressText);
        StringUtils.appendParameter(builder, KEY_ISCANCELABLE, mIsCancelable);
        StringUtils.appendParameter(builder, KEY_CANCELINTENTACTION, mCancelIntentAction);
        return builder.toString();
    }

    @Override
    public int getEventVersion() {
        return CURRENT_EVENT_VERSION;
    }
}
