/*
 * Callback event carrying an alert's type and text, both marked non-null, and rendering them as
 * two keyed parameters under the event name drivewyzealert, version 1.
 */
package com.dorderix.busevents.contract.application;

import androidx.annotation.NonNull;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.utility.StringUtils;

public class PridatraAlertReceived implements ICallbackEventData {
    private final static int CURRENT_EVENT_VERSION = 1;

    public static final String EVENT_NAME = "drivewyzealert";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TEXT = "text";

    private final String mType;
    private final String mText;

    public PridatraAlertReceived(@NonNull String type, @NonNull String text) {
        mType = type;
        mText = text;
    }

    public String getType() {
        return mType;
    }

    public String getText() {
        return mText;
    }

    @Override
    public String getDataString() {
        StringBuilder sb = new StringBuilder();
        // Type is appended before text; @NonNull is only an annotation, so a null still reaches
        // appendParameter unchecked at run time.
        StringUtils.appendParameter(sb, KEY_TYPE, mType);
        StringUtils.appendParameter(sb, KEY_TEXT, mText);
        return sb.toString();
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public int getEventVersion() {
        return CURRENT_EVENT_VERSION;
    }
}
