/*
 * Callback-capable bus event signalling that geofence detection finished, carrying one int code
 * from EventCode that says whether a follow-up prompt is needed. Its callback data string is
 * always the fixed text "iscomplete", so the code can be read only through getEventCode.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GeoFenceDetectionCompleted implements ICallbackEventData {

	public static final String EVENT_NAME = "geofencedetectioncompleted";
	private static final int CURRENT_EVENT_VERSION = 1;

	/**
	 * Source-only retention means the annotation serves compile-time checks and leaves nothing at
	 * runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface EventCode {
		int EVENT_NO_ACTION =  0;
		int EVENT_TO_PROMPT_YM_FOR_ELD_LOGIN =  1;
	}

	private int mEventCode;

	public GeoFenceDetectionCompleted(@EventCode int eventCode) {
		this.mEventCode = eventCode;
	}

	public int getEventCode() {
		return this.mEventCode;
	}

	@Override
	public String getDataString() {
		return "iscomplete";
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
