/*
 * Callback-capable bus event asking the UI to prompt the driver about a special driving condition,
 * carrying a change type string and reason text. There are no getters, so both values reach
 * listeners only through the data string, written as changetype then reasontext.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.utility.StringUtils;

/*
 * Event bus class for notifying listeners a special driving condition is decided, requiring the UI to prompt driver.
 */
public class SpecialDrivingConditionActionRequired implements ICallbackEventData {

    public static final String EVENT_NAME = "specialdrivingconditionactionrequired";
    /**
     * These public strings are not referenced in this class; the constructor stores any changeType
     * string as given, without matching it against them.
     */
    public static final String END_PERSONAL_CONVEYANCE = "endpersonalconveyance";
    public static final String END_YARD_MOVE = "endyardmove";
    public static final String PERSONAL_CONVEYANCE_CONFIRMATION = "personalconveyanceneedsconfirmation";
    private static final int CURRENT_EVENT_VERSION = 1;

    private static final String KEY_CHANGE_TYPE = "changetype";
    private static final String KEY_REASON_TEXT = "reasontext";

    private String mChangeType;
    private String mReasonText;

    public SpecialDrivingConditionActionRequired(String changeType, String reasonText) {
        this.mChangeType = changeType;
        this.mReasonText = reasonText;
    }

    @Override
    public String getDataString() {
        StringBuilder builder = new StringBuilder();
        StringUtils.appendParameter(builder, KEY_CHANGE_TYPE, mChangeType);
        StringUtils.appendParameter(builder, KEY_REASON_TEXT, mReasonText);
        return builder.toString();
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
