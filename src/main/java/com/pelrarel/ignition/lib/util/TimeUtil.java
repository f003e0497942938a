/*
 * Corrects the app's notion of time against a reference time and reports the result.
 * setCorrectTime asks ReferenceTime for a pair whose second element is the reference time and
 * whose first element is passed on to TimeCorrection. On success it stores a correction in
 * TimeCorrection, logs it, and calls sendDiagnosticInformation, which sends a ping only while
 * TimeCorrection's diagnostic flag is set and clears that flag once the ping succeeds. On failure
 * it marks MobileGPSRequestManager as needing a time correction. broadcomGpsAdjustment works on
 * its own and moves GPS times before 2007 forward by a fixed number of days.
 */
package com.pelrarel.ignition.lib.util;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.TimeCorrection;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.setting.worker.SendPingWorker;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.lib.ReferenceTime;

import java.util.Locale;

/**
 * Utilities for dealing with system times.
 */
public class TimeUtil {
    private static final String LOG_TAG = TimeUtil.class.getSimpleName();
    private static final int BROADCOM_GPS_CORRECTION_YEAR = 2007;
    private static final long BROADCOM_GPS_CORRECTION_DAYS = 7168;

    /**
     * Set correct time.
     */
    public static void setCorrectTime(boolean resetSystemTime) {
        try {
            PerformanceTimer perfTimer = new PerformanceTimer();
            // The timer starts before the reference request so the logged elapsed seconds cover
            // only that request.
            perfTimer.start();
            Tuple<Integer, Long> pair = ReferenceTime.getInstance().getReferenceTime(3);
            long referenceTime = -1;
            if (pair != null) {
                referenceTime = pair.getSecond();
            }
            // -1 marks failure, so a null pair and a returned value of -1 both take the else
            // branch.
            if (referenceTime != -1) {
                {
                    String message = String.format(
                            Locale.US,
                            "setCorrectTime(): ReferenceTime response received in %1$.6f seconds",
                            perfTimer.getElapsedTimeAtThisPointFromStart());
                    Logger.get().w(LOG_TAG, message);
                }
                DTDateTime refDT = new DTDateTime(referenceTime);
                // The correction is derived from the reference time and the current mobile time;
                // reading getCorrectionFix afterwards logs the value just set, in seconds.
                TimeCorrection.setCorrectionFix(refDT, DTDateTime.nowOnMobile(), pair.getFirst(), resetSystemTime);
                String message = String.format(Locale.US,
                        "setCorrectTime(): reference time is: %1$s, time correction is: %2$d seconds",
                        refDT.toUniversalString(), TimeCorrection.getCorrectionFix());
                Logger.get().w(LOG_TAG, message);
                sendDiagnosticInformation();
            } else {
                // Records that a correction is still outstanding, since no reference time was
                // obtained.
                MobileGPSRequestManager.setNeedsTimeCorrection();
                Logger.get().w(LOG_TAG, "setCorrectTime(): failed to obtain a reference time");
            }
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "setCorrectTime(): Exception", ex);
        }
    }

    public static void sendDiagnosticInformation() {
        try {
            if (TimeCorrection.getSendDiagnosticInformationFlag()) {
                SendPingWorker server = new SendPingWorker(new IFeedbackSink() {
                    @Override
                    public int processFeedback(int iFid, String strTag, boolean bSuccess,
                                               Object objData) {
                        // Only a successful "sendPing" result clears the flag; a failed ping
                        // leaves it set, so the next call sends again.
                        if (strTag.equals("sendPing") && bSuccess) {
                            TimeCorrection.setSendDiagnosticInformationFlag(false);
                        }
                        return 0;
                    }});
                server.execute();
            }
        } catch (Exception ignore) {}
    }

    /*
     * Moves a Broadcom GPS time that lies before 2007 forward by 7168 days.
     */
    public static long broadcomGpsAdjustment(long time) {
        DTDateTime dateTime = new DTDateTime(time);
        // A time of -1 is passed back unchanged; for example a 2005 time is moved 7168 days later,
        // while a 2007 time is returned as-is.
        if (dateTime.getTime() != -1L
                && dateTime.getYear() < BROADCOM_GPS_CORRECTION_YEAR) {
            return dateTime.getDateOffsetByDays(BROADCOM_GPS_CORRECTION_DAYS).getTime();
        }
        return time;
    }

}
