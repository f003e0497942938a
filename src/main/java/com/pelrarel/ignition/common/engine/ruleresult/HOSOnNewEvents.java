/*
 * Carries two maps from int keys to lists, one of DateTime values and one of error strings, along
 * with int constants. Both maps are null until their setters run.
 */
package com.pelrarel.ignition.common.engine.ruleresult;

import java.util.ArrayList;
import java.util.HashMap;

public class HOSOnNewEvents {
    /**
     * Several constants share a value: ON_NEW_BIG_RESET and ON_BRS are both 1, ON_NIO and
     * ON_BIG_RESETS are both 2, and ON_NEW_INVALID_OFFDUTIES and ON_ICD_DAY1_OFF are both 4, so
     * the value alone cannot tell these apart.
     */
    static public final int ON_NBR = 0;
    static public final int ON_NEW_BIG_RESET = 1;
    static public final int ON_NIO = 2;
    static public final int ON_NEW_INVALID_OFFDUTIES = 4;
    static public final int ON_SRE = 3;
    static public final int ON_BRS = 1;
    static public final int ON_BIG_RESETS = 2;
    static public final int ON_SHIFT_RESET_EVENT = 8;
    
    static public final int ON_ICD_DAY2_OFF = 5;
    static public final int ON_ICD_DAY1_OFF = 4;
    static public final int ON_ICD_DRIVE_TIME = 6;
    static public final int ON_ICD_OFF = 7;
    
    /**
     * Each of these is a single bit, from 0x10 to 0x80, so they can be combined with bitwise OR
     * and tested with AND.
     */
    static public final int ON_INVALID_CAN_DEFERRAL_OFFDUTY = 0x0080; 
    static public final int ON_INVALID_CAN_DEFERRAL_DRIVE_TIME = 0x0040; 
    static public final int ON_INVALID_CAN_DEFERRAL_DAY_2_MANDATORY_OFFDUTY = 0x0020; // There is insufficient time to provide a valid day 2 break
    static public final int ON_INVALID_CAN_DEFERRAL_DAY_1_MANDATORY_OFFDUTY = 0x0010; // There is insufficient time to provide a valid day 1 break

    static public final int ON_ERROR = 0x40000000;
    static public final int ERR_INVALID_EVENT = 10000;
    static public final int ERR_UNEXPECTED_CONDITION = 10001;
    static public final int ERR_MEMORY_ALLOC = 10002;

    private HashMap<Integer, ArrayList<DateTime>> mDate;
    private HashMap<Integer, ArrayList<String>> mErrors;

	public void setDate(HashMap<Integer, ArrayList<DateTime>> pDate) {
		mDate = pDate;
	}
	public HashMap<Integer, ArrayList<DateTime>> getDate() {
		return mDate;
	}
	public void setErrors(HashMap<Integer, ArrayList<String>> pErrors) {
		mErrors = pErrors;
	}
	public HashMap<Integer, ArrayList<String>> getErrors() {
		return mErrors;
	}

}
