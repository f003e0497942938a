package com.pelrarel.ignition.lib.util;

import android.net.TrafficStats;

import com.pelrarel.ignition.application.setting.SettingsApplication;

public class TrafficStatsUtils {

	/**
	 * The uid is read once at class load; it stays fixed for the process.
	 */
	private static int mAppUid = android.os.Process.myUid();

    /**
     * Obtain the current application send traffic.
     * 
     * @return The number of bytes sent. Return TrafficStats.UNSUPPORTED(-1), if there is no data.
     */
    public static long getSendFlow() {
        return TrafficStats.getUidTxBytes(mAppUid); 
    }

    /**
     * Get the current application receive traffic.
     * 
     * @return The number of bytes received. Return TrafficStats.UNSUPPORTED(-1), if there is no data.
     */
    public static long getReceiveFlow() {
		return TrafficStats.getUidRxBytes(mAppUid);
    }

    /**
     * Get the current application transmitted traffic.
     * 
     * @return Send traffic formatting text.
     */
    public static String getSendFlowSize() {
        String strsize;
		// An UNSUPPORTED result of -1 is formatted as it stands, so callers may see a negative
		// size.
		strsize= SettingsApplication.formatFileSize(getSendFlow());
        return strsize;
    }

    /**
     * Get the current application receive traffic.
     * 
     * @return Receive traffic formatting text.
     */
    public static String getReceiveFlowSize() {
        String strsize;
		strsize= SettingsApplication.formatFileSize(getReceiveFlow());
        return strsize;
    }
}
