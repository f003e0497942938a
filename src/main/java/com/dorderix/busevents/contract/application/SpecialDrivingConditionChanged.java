/*
 * Callback-capable bus event reporting that a special driving condition started or ended. The
 * condition arrives as an int and is turned into a name only when getDataString runs, where it is
 * written alongside the start flag.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.utility.StringUtils;

public class SpecialDrivingConditionChanged implements ICallbackEventData {

    public static final String EVENT_NAME = "specialdrivingconditionchanged";
    private static final int CURRENT_EVENT_VERSION = 1;

    private static final String KEY_SPECIAL_CONDITION_TYPE = "specialconditiontype";
    private static final String KEY_IS_START = "isstart";

    private static final String CONDITION_NAME_PERSONALCONVEYANCE = "personalconveyance";
    private static final String CONDITION_NAME_YARDMOVE = "yardmove";

    private int mSpecialDrivingCondition;
    /**
     * Neither field has a getter, so listeners see them only through the data string.
     */
    private boolean mIsStart;

    public SpecialDrivingConditionChanged(int specialDrivingCondition, boolean isStart) {
        mSpecialDrivingCondition = specialDrivingCondition;
        mIsStart = isStart;
    }

    @Override
    public String getDataString() {
        // Any code other than the two mapped ones, such as 0 or 3, falls through to the literal
        // none rather than throwing; for example, code 2 with isStart true produces yardmove and
        // true.
        StringBuilder builder = new StringBuilder();
        // 1 = personal conveyance, 2 = yard move
        StringUtils.appendParameter(builder, KEY_SPECIAL_CONDITION_TYPE,
            (mSpecialDrivingCondition == 1) ? CONDITION_NAME_PERSONALCONVEYANCE :
                (mSpecialDrivingCondition == 2) ? CONDITION_NAME_YARDMOVE : "none");
        StringUtils.appendParameter(builder, KEY_IS_START, mIsStart);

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
