/*
 * Ignores both flags and always returns a new result holding ERROR_SUCCESS without sending
 * anything.
 */
package com.pelrarel.ignition.common.syslog;

/**
 * SysLog emulator that always reports success.
 */
public class SysLogUtils {
	public static SysLogSendResults sendSysLog(boolean rawSysLog, boolean gpsData)
	{
		return new SysLogSendResults(SysLogSendResults.ERROR_SUCCESS);
	}
}
