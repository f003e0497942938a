/*
 * Keeps a process-wide clock correction in seconds, taken from an external time and the local time
 * at which it was obtained, along with the methods that supplied corrections. Which sources may
 * change the correction depends on DTDateTime.isUseMonotonicClock(). With it, a correction is
 * accepted from a method better than those used so far. Without it, a new correction replaces the
 * current one only when they differ by more than 15 seconds. Storing a correction raises a
 * diagnostic flag that callers read and clear.
 */
package com.dorderix.utility.datetime;

public class TimeCorrection
{
    /**
     * Method values are single bits, so several can be ORed together in mAdjustClockMethod.
     */
    public static final int ADJUST_CLOCK_NONE = 0x00;
    public static final int ADJUST_CLOCK_SERVER = 0x01;
    public static final int ADJUST_CLOCK_OBC_GPS = 0x02;
    public static final int ADJUST_CLOCK_MOBILE_GPS = 0x04;

    private static final long CORRECTION_ADJUST_LIMIT_IN_S = 15l;

    private static volatile long mCorrectionFixInS;
    private static volatile boolean mSendDiagnosticInformation;
    private static DTDateTime mHostTime;
    private static DTDateTime mAvlTime;
    private static DTDateTime mAvlTimeObtainedAtTime;
    private static int mAdjustClockMethod;
    private static DTDateTime mCorrectionFixAppliedAtTime;

    /**
     * avlTime and its obtained-at time are recorded only for OBC GPS. The correction is avlTime
     * minus the obtained-at time in truncated seconds, and a null argument gives 0.
     */
    public static void setCorrectionFix(DTDateTime avlTime, DTDateTime avlTimeObtainedAtTime,
                                        int adjustClockMethod, boolean allowLowerMethod)
    {
        if (adjustClockMethod == ADJUST_CLOCK_OBC_GPS)
        {
            mAvlTime = avlTime;
            mAvlTimeObtainedAtTime = avlTimeObtainedAtTime;
        }
        DTTimeSpan timeSpan = new DTTimeSpan(avlTime, avlTimeObtainedAtTime);

        setCorrectionFix(timeSpan.getTotalSeconds(), adjustClockMethod, allowLowerMethod);
    }

    private static void setCorrectionFix(long correctionFixInS, int adjustClockMethod, boolean allowLowerMethod)
    {
        if (DTDateTime.isUseMonotonicClock())
        {
            // With a monotonic clock the correction is kept until a better method provides one.
            // OBC GPS never adjusts it.
            if (adjustClockMethod == ADJUST_CLOCK_OBC_GPS)
            {
                return;
            }

            // Set the fix when the method is better than the ones applied so far, or when a lower method is allowed.
            if (adjustClockMethod > mAdjustClockMethod || allowLowerMethod)
            {
                setCorrectionFix(correctionFixInS);
                mCorrectionFixAppliedAtTime = DTDateTime.now();
                mAdjustClockMethod |= adjustClockMethod;
            }
        }
        else
        {
            // With the traditional clock, mobile GPS never adjusts the correction.
            if (adjustClockMethod == ADJUST_CLOCK_MOBILE_GPS)
            {
                return;
            }

            // Use the new correction fix only if it differs more than 15 seconds from the current one
            if ( Math.abs(mCorrectionFixInS - correctionFixInS) > CORRECTION_ADJUST_LIMIT_IN_S )
            {
                setCorrectionFix(correctionFixInS);
            }
        }

    }

    /**
     * Each stored correction sets the diagnostic flag.
     */
    private static void setCorrectionFix(long correctionInS)
    {
        mCorrectionFixInS = correctionInS;
        mSendDiagnosticInformation = true;
    }

    public static boolean getSendDiagnosticInformationFlag()
    {
        return mSendDiagnosticInformation;
    }

    public static void setSendDiagnosticInformationFlag(boolean sendDiagnosticInformation)
    {
        mSendDiagnosticInformation = sendDiagnosticInformation;
    }

    public static long getCorrectionFix()
    {
        return mCorrectionFixInS;
    }

    public static DTDateTime getHostTime()
    {
        return mHostTime;
    }

    public static void setHostTime(DTDateTime hostTime)
    {
        mHostTime = hostTime;
    }

    public static DTDateTime getAvlTime()
    {
        return mAvlTime;
    }

    public static DTDateTime getAvlTimeObtainedAtTime()
    {
        return mAvlTimeObtainedAtTime;
    }

    public static int getAdjustClockMethod()
    {
        return mAdjustClockMethod;
    }

    public static DTDateTime getCorrectionFixAppliedAtTime()
    {
        return mCorrectionFixAppliedAtTime;
    }
}
