/*
 * Tracks the health of five indicators (network, BT, GPS, ECM and event download) in static fields
 * shared by the whole process, so only getString needs an instance. Reporting calls such as
 * netConnected, obcConnected, avlDataObtained and downloadEventsConnected record a result and a
 * timestamp, and getIndicatorState and the diagnostic methods read them back. A result older than
 * its expiry window reads as SYSTEM_STATE_UNKNOWN, and GPS, ECM and download read as ERROR while
 * BT is ERROR. Network and BT failures show as ERROR at once, while ECM, GPS and download failures
 * show as ERROR only after their fail counter has reached FAIL_DISPLAY_COUNT.
 */
package com.dorderix.utility;

import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SystemState
{
    /**
     * Values returned by every state getter; UNKNOWN covers "no result yet", "result expired" and
     * "reset".
     */
    public final static int SYSTEM_STATE_UNKNOWN = -1;
    public final static int SYSTEM_STATE_ERROR   = 0;
    public final static int SYSTEM_STATE_OK      = 1;

    /**
     * Indicator ids accepted by getIndicatorState; they overlap numerically with the state values
     * above, e.g. INDICATOR_BT and SYSTEM_STATE_OK are both 1, so the two must not be mixed.
     */
    public final static int INDICATOR_NET = 0;
    public final static int INDICATOR_BT = 1;
    public final static int INDICATOR_GPS = 2;
    public final static int INDICATOR_ECM = 3;
    public final static int INDICATOR_EVENTS_DOWNLOAD = 4;

    /**
     * Age limits in minutes; a result older than its limit is reported as UNKNOWN instead of its
     * stored value.
     */
    private final static int NETWORK_EXPIRY = 10;   // 10 minutes
    private final static int BLUETOOTH_EXPIRY = 10; // 10 minutes
    private final static int GPS_EXPIRY = 10; // 10 minutes
    private final static int ECM_EXPIRY = 10; // 10 minutes
    private final static int DOWNLOAD_EXPIRY = 10; // 10 minutes

    /**
     * Failures absorbed by a counter before the matching state becomes ERROR: with 3, failures one
     * to three only raise the count to 3, and the fourth in a row without a success sets ERROR.
     */
    private final static int FAIL_DISPLAY_COUNT = 3;

    private final static String LOG_TAG = SystemState.class.getSimpleName();

    @IntDef(value = { SYSTEM_STATE_OK, SYSTEM_STATE_ERROR, SYSTEM_STATE_UNKNOWN } )
    @Retention(RetentionPolicy.SOURCE)
    @interface SystemStateType {}

    @IntDef(value = { INDICATOR_NET,
                      INDICATOR_BT,
                      INDICATOR_GPS,
                      INDICATOR_ECM,
                      INDICATOR_EVENTS_DOWNLOAD } )
    @Retention(RetentionPolicy.SOURCE)
    @interface IndicatorType {}

    /**
     * Each indicator keeps the time of its last report, its last state and, except network, a
     * count of failures since the last success; a null time means no report since start or since a
     * reset.
     */
    private static DTDateTime mLastDownloadConnectionTime;
    private static int mDownloadState = SYSTEM_STATE_UNKNOWN;
    private static int mDownloadConnectionFailCount;

    private static DTDateTime mLastEcmConnectionTime;
    private static int mEcmState = SYSTEM_STATE_UNKNOWN;
    private static int mEcmConnectionFailCount;

    private static DTDateTime mLastGpsConnectionTime;
    private static int mGpsState = SYSTEM_STATE_UNKNOWN;
    private static int mGpsConnectionFailCount;

    private static DTDateTime mLastObcConnectionTime;
    private static int mObcState = SYSTEM_STATE_UNKNOWN;
    private static int mObcConnectionFailCount;

    private static DTDateTime mLastNetworkConnectionTime;
    private static int mNetworkState = SYSTEM_STATE_UNKNOWN;

    /**
     * Only stored and returned here; no state computation in this class reads it.
     */
    private static boolean m_networkAllowed = true;

    @StringDef(value = {STATE_LABEL_OK, STATE_LABEL_ERROR, STATE_LABEL_UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    @interface SystemLabelType {}

    private static final String STATE_LABEL_OK = "OK";
    private static final String STATE_LABEL_ERROR = "Problem";
    private static final String STATE_LABEL_UNKNOWN = "Pending test";

    /**
     * Dispatches to the per-indicator getter; allowWarm reaches only GPS, ECM and download, whose
     * getters may start a warm-up timer as a side effect. Any id outside the five gives UNKNOWN.
     */
    public static int getIndicatorState(@IndicatorType int indicator, boolean allowWarm)
    {
        int state;

        switch(indicator)
        {
            case INDICATOR_NET:
                state = getNetworkState();
                break;
            case INDICATOR_BT:
                state = getObcState();
                break;
            case INDICATOR_GPS:
                state = getGpsState(allowWarm);
                break;
            case INDICATOR_ECM:
                state = getEcmState(allowWarm);
                break;
            case INDICATOR_EVENTS_DOWNLOAD:
                state = getEventsDownloadState(allowWarm);
                break;
            default:
                state = SYSTEM_STATE_UNKNOWN;
                break;
        }

        return state;
    }

    /**
     * Compares against the indicator ids, not the SYSTEM_STATE values, so it tells whether a
     * number may be passed to getIndicatorState.
     */
    public static boolean isSupportedIndicatorState(int indicatorState)
    {
        return indicatorState == INDICATOR_NET ||
                indicatorState == INDICATOR_BT ||
                indicatorState == INDICATOR_GPS ||
                indicatorState == INDICATOR_ECM ||
                indicatorState == INDICATOR_EVENTS_DOWNLOAD;
    }

    /**
     * Any value other than OK or ERROR, including out-of-range numbers, maps to the "Pending test"
     * label.
     */
    public static String getStateLabel(@SystemStateType int state)
    {
        @SystemLabelType String label;

        switch (state)
        {
            case SYSTEM_STATE_OK:
                label = STATE_LABEL_OK;
                break;
            case SYSTEM_STATE_ERROR:
                label = STATE_LABEL_ERROR;
                break;
            default:
                label = STATE_LABEL_UNKNOWN;
                break;
        }
        return label;
    }

    /**
     * Keeps no fail counter: one failed attempt shows as ERROR at once and one success clears it.
     */
    static void netConnected(boolean success)
    {
        mLastNetworkConnectionTime = DTDateTime.now();
        mNetworkState = success ? SYSTEM_STATE_OK : SYSTEM_STATE_ERROR;
    }

    private static int getNetworkState()
    {
        // if we have no stored state to go on, return "unknown"
        if (mLastNetworkConnectionTime == null)
        {
            return SYSTEM_STATE_UNKNOWN;
        }

        // if it has been long enough, return "unknown" (if we get the same condition again,
        // we will repeat this test, due to expiry)
        DTTimeSpan sinceLastAttempt = new DTTimeSpan(mLastNetworkConnectionTime);
        // The stored state is not cleared here; it stays hidden until netConnected records a newer
        // time.
        if (sinceLastAttempt.getTotalMinutes() > NETWORK_EXPIRY)
        {
            return SYSTEM_STATE_UNKNOWN;
        }

        return mNetworkState;
    }

    /**
     * Reads the stored state without the expiry check of getNetworkState, so an OK recorded long
     * ago still counts as available until a failure is reported.
     */
    public static boolean isNetworkAvailable()
    {
        return  mNetworkState == SYSTEM_STATE_OK;
    }

    /**
     * The time is set on every call, success or failure, so each report restarts the BT expiry
     * window.
     */
    static void obcConnected(boolean success)
    {
        mLastObcConnectionTime = DTDateTime.now();

        if (success)
        {
            mObcConnectionFailCount = 0;
            mObcState = SYSTEM_STATE_OK;
        }
        else
        {
            Log.d(LOG_TAG, String.format(Locale.US, "obcConnected(false): mObcState=%1$d, mObcConnectionFailCount=%2$d", mObcState, mObcConnectionFailCount));

            // the fail count is never negative, so a BT failure is reported at once
            if (mObcConnectionFailCount < 0)
            {
                mObcConnectionFailCount++;
            }
            else
            {
                mObcState = SYSTEM_STATE_ERROR;
            }
        }
    }

    /**
     * Returns BT, ECM, GPS and download to their start values; the network fields and the
     * network-allowed flag are kept.
     */
    public static void resetObcState()
    {
        mLastObcConnectionTime = null;
        mObcState = SYSTEM_STATE_UNKNOWN;
        mObcConnectionFailCount = 0;

        mLastEcmConnectionTime = null;
        mEcmState = SYSTEM_STATE_UNKNOWN;
        mEcmConnectionFailCount = 0;

        mLastGpsConnectionTime = null;
        mGpsState = SYSTEM_STATE_UNKNOWN;
        mGpsConnectionFailCount = 0;

        mLastDownloadConnectionTime = null;
        mDownloadState = SYSTEM_STATE_UNKNOWN;
        mDownloadConnectionFailCount = 0;
    }

    /**
     * Clears only the download fields, so its next reading is UNKNOWN, or the start of a fresh
     * warm-up when read with allowWarm.
     */
    public static void resetDownloadState()
    {
        mLastDownloadConnectionTime = null;
        mDownloadState = SYSTEM_STATE_UNKNOWN;
        mDownloadConnectionFailCount = 0;
    }

    /**
     * Same as resetObcState except that the download fields are kept.
     */
    public static void resetObcAvlState()
    {
        mLastObcConnectionTime = null;
        mObcState = SYSTEM_STATE_UNKNOWN;
        mObcConnectionFailCount = 0;

        mLastGpsConnectionTime = null;
        mGpsState = SYSTEM_STATE_UNKNOWN;
        mGpsConnectionFailCount = 0;

        mLastEcmConnectionTime = null;
        mEcmState = SYSTEM_STATE_UNKNOWN;
        mEcmConnectionFailCount = 0;

    }

    /**
     * Also consulted by the GPS, ECM and download getters, so an ERROR here overrides their own
     * fresh states.
     */
    public static int getObcState()
    {
        // if we have no stored state to go on, return "unknown"
        if (mLastObcConnectionTime == null)
        {
            return SYSTEM_STATE_UNKNOWN;
        }

        DTTimeSpan sinceLastAttempt = new DTTimeSpan(mLastObcConnectionTime);
        if (sinceLastAttempt.getTotalMinutes() > BLUETOOTH_EXPIRY)
        {
            Log.d(LOG_TAG, String.format(Locale.US, "getObcState(): it has been %1$d minutes since last BT connection @: %2$s", sinceLastAttempt.getTotalMinutes(), mLastObcConnectionTime.toUniversalString()));

            return SYSTEM_STATE_UNKNOWN;
        }

        return mObcState;
    }

    /**
     * Updates ECM and GPS from one AVL sample; an exception while reading the sample is logged and
     * swallowed, keeping any fields already updated before it.
     */
    public static void avlDataObtained(AvlData avlData)
    {
        try
        {
            // A null sample counts as a failure for both ECM and GPS but leaves their times alone,
            // so a run of nulls lets the last good reading expire to UNKNOWN.
            if (avlData == null)
            {
                if (mEcmConnectionFailCount < FAIL_DISPLAY_COUNT)
                {
                    // don't reset the state until we have seen fail
                    // count errors, to avoid false negatives
                    mEcmConnectionFailCount++;
                }
                else
                {
                    mEcmState = SYSTEM_STATE_ERROR;
                }

                if (mGpsConnectionFailCount < FAIL_DISPLAY_COUNT)
                {
                    // don't reset the state until we have seen fail
                    // count errors, to avoid false negatives
                    mGpsConnectionFailCount++;
                }
                else
                {
                    mGpsState = SYSTEM_STATE_ERROR;
                }
            }
            else
            {
                // Any non-null sample restarts both expiry windows, even when its content then
                // counts as a failure.
                mLastEcmConnectionTime = DTDateTime.now();
                mLastGpsConnectionTime = DTDateTime.now();

                // engine state
                switch (avlData.getEngineState())
                {
                    // Engine-state code 2 counts as success and 1 as a failure through the fail
                    // counter; any other code sets UNKNOWN and leaves the counter unchanged.
                    case 2:
                        mEcmState = SYSTEM_STATE_OK;
                        mEcmConnectionFailCount = 0;
                        break;

                    case 1:
                        if (mEcmConnectionFailCount < FAIL_DISPLAY_COUNT)
                        {
                            // don't reset the state until we have seen fail
                            // count errors, to avoid false negatives
                            mEcmConnectionFailCount++;
                        }
                        else
                        {
                            mEcmState = SYSTEM_STATE_ERROR;
                        }
                        break;

                    default:
                        mEcmState = SYSTEM_STATE_UNKNOWN;
                        break;
                }

                // gps state
                if (avlData.hasValidGps())
                {
                    mGpsState = SYSTEM_STATE_OK;
                    mGpsConnectionFailCount = 0;
                }
                else
                {
                    if (mGpsConnectionFailCount < FAIL_DISPLAY_COUNT)
                    {
                        // don't reset the state until we have seen fail
                        // count errors, to avoid false negatives
                        mGpsConnectionFailCount++;
                    }
                    else
                    {
                        mGpsState = SYSTEM_STATE_ERROR;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.w(LOG_TAG, "avlDataObtained(): Exception", ex);
        }
    }

    /**
     * With allowWarm and no recorded time, stamps the current time so the stored state is reported
     * for the next GPS_EXPIRY minutes instead of UNKNOWN at once; after a reset that state is
     * UNKNOWN, but an ERROR set by null samples, which never set the time, becomes visible this
     * way. The stamp also affects later calls made without allowWarm. Within the window a BT ERROR
     * wins over the stored GPS state; past it the result is UNKNOWN.
     */
    private static int getGpsState(boolean allowWarm)
    {
        // if we have no stored state to go on
        if (mLastGpsConnectionTime == null)
        {
            // if we're not allowing a warm-up period, return unknown
            if (!allowWarm)
            {
                return SYSTEM_STATE_UNKNOWN;
            }
            // start the expiration for this test
            mLastGpsConnectionTime = DTDateTime.now();
        }

        // if the last test has not expired yet
        DTTimeSpan sinceLastAttempt = new DTTimeSpan(mLastGpsConnectionTime);
        if (sinceLastAttempt.getTotalMinutes() <= GPS_EXPIRY)
        {
            // if obc is in error, report an error here too
            if (getObcState() == SYSTEM_STATE_ERROR)
            {
                return SYSTEM_STATE_ERROR;
            }
        }
        else
        {
            return SYSTEM_STATE_UNKNOWN;
        }
        return mGpsState;
    }

    /**
     * Same warm-up, expiry and BT-error rules as getGpsState, applied to the ECM fields and
     * ECM_EXPIRY.
     */
    private static int getEcmState(boolean allowWarm)
    {
        // if we have no stored state to go on
        if (mLastEcmConnectionTime == null)
        {
            // if we're not allowing a warm-up period, return unknown
            if (!allowWarm)
            {
                return SYSTEM_STATE_UNKNOWN;
            }
            // start the expiration for this test
            mLastEcmConnectionTime = DTDateTime.now();
        }

        // if the last test has not expired yet
        DTTimeSpan sinceLastAttempt = new DTTimeSpan(mLastEcmConnectionTime);
        if (sinceLastAttempt.getTotalMinutes() <= ECM_EXPIRY)
        {
            // if obc is in error, report an error here too
            if (getObcState() == SYSTEM_STATE_ERROR)
            {
                return SYSTEM_STATE_ERROR;
            }
        }
        else
        {
            return SYSTEM_STATE_UNKNOWN;
        }

        return mEcmState;
    }

    /**
     * Every call restarts the download expiry window; a success resets the counter, and a failure
     * sets ERROR only once FAIL_DISPLAY_COUNT earlier failures have been counted.
     */
    public static void downloadEventsConnected(boolean success)
    {
        mLastDownloadConnectionTime = DTDateTime.now();

        if (success)
        {
            mDownloadState = SYSTEM_STATE_OK;
            mDownloadConnectionFailCount = 0;
        }
        else
        {
            if (mDownloadConnectionFailCount < FAIL_DISPLAY_COUNT)
            {
                // don't reset the state until we have seen fail
                // count errors, to avoid false negatives
                mDownloadConnectionFailCount++;
            }
            else
            {
                mDownloadState = SYSTEM_STATE_ERROR;
            }
        }
    }

    /**
     * Same warm-up, expiry and BT-error rules as getGpsState, applied to the download fields and
     * DOWNLOAD_EXPIRY.
     */
    private static int getEventsDownloadState(boolean allowWarm)
    {
        // if we have no stored state to go on
        if (mLastDownloadConnectionTime == null)
        {
            // if we're not allowing a warm-up period, return unknown
            if (!allowWarm)
            {
                return SYSTEM_STATE_UNKNOWN;
            }
            // start the expiration for this test
            mLastDownloadConnectionTime = DTDateTime.now();
        }

        // if the last test has not expired yet
        DTTimeSpan sinceLastAttempt = new DTTimeSpan(mLastDownloadConnectionTime);
        if (sinceLastAttempt.getTotalMinutes() <= DOWNLOAD_EXPIRY)
        {
            // if obc is in error, report an error here too
            if (getObcState() == SYSTEM_STATE_ERROR)
            {
                return SYSTEM_STATE_ERROR;
            }
        }
        else
        {
            return SYSTEM_STATE_UNKNOWN;
        }
        return mDownloadState;
    }

    public static boolean isNetworkAllowed()
    {
        return m_networkAllowed;
    }

    public static void setNetworkAllowed(boolean bNetworkAllowed)
    {
        SystemState.m_networkAllowed = bNetworkAllowed;
    }

    /**
     * Joins the five raw state numbers in the order network, BT, GPS, ECM, download, e.g.
     * "1/1/-1/0/-1"; with allowWarm the calls may start warm-up timers.
     */
    public String getString(boolean allowWarm)
    {
        return getNetworkState() + "/" +
                getObcState() + "/" +
                getGpsState(allowWarm) + "/" +
                getEcmState(allowWarm)+ "/" +
                getEventsDownloadState(allowWarm);
    }

    /**
     * Builds four lines per indicator, twenty in all: a header, the state with label and number,
     * the expiry limit and the age of the last report.
     */
    public static List<String> getDiagStrings(boolean allowWarm)
    {
        List<String> records = new ArrayList<>();

        records.add("== NET ==");  // Network
        records.add(getStateString(getNetworkState()));
        records.add(getExpiryString(NETWORK_EXPIRY));
        records.add(getAgeString(mLastNetworkConnectionTime));

        records.add("== BT ==");
        records.add(getStateString(getObcState()));
        records.add(getExpiryString(BLUETOOTH_EXPIRY));
        records.add(getAgeString(mLastObcConnectionTime));

        records.add("== GPS ==");
        // The state is read before the age line, so when allowWarm starts a warm-up timer the age
        // shows a few seconds instead of "never".
        records.add(getStateString(getGpsState(allowWarm)));
        records.add(getExpiryString(GPS_EXPIRY));
        records.add(getAgeString(mLastGpsConnectionTime));

        records.add("== ECM ==");
        records.add(getStateString(getEcmState(allowWarm)));
        records.add(getExpiryString(ECM_EXPIRY));
        records.add(getAgeString(mLastEcmConnectionTime));

        records.add("== DL ==");
        records.add(getStateString(getEventsDownloadState(allowWarm)));
        records.add(getExpiryString(DOWNLOAD_EXPIRY));
        records.add(getAgeString(mLastDownloadConnectionTime));

        return records;
    }

    /**
     * For example, state 0 becomes "State: Problem (0)".
     */
    private static String getStateString(@SystemStateType int state)
    {
        return "State: " + getStateLabel(state) + " (" + state + ")";
    }

    private static String getExpiryString(int expiration)
    {
        return "Expiry: " + expiration + " min";
    }

    private static String getAgeString(DTDateTime lastConnectTime)
    {
        // A null time gives "never"; otherwise the seconds since that time are formatted by
        // StringUtils.secondsToPretty and followed by " s. ago".
        String age = (lastConnectTime == null) ? "never" : StringUtils.secondsToPretty(new DTTimeSpan(lastConnectTime).getTotalSeconds()) + " s. ago";
        return "Last test: " + age;
    }
}
