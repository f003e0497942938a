/*
 * Adds a string array to the simple response code, stored and returned by reference unchanged.
 */
package com.dorderix.obc.command.response;

public class RT2RequestDeviceInfoResponse extends ObcSimpleResponse {
	private final String[] mDeviceInfo;

	public RT2RequestDeviceInfoResponse(int responseCode, String[] deviceInfo) {
		super(responseCode);
		mDeviceInfo = deviceInfo;
	}

	public String[] getDeviceInfo() {
		return mDeviceInfo;
	}
}
