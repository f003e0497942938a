/*
 * Records and looks up, per camera SSID, the offset between OBC time and camera time stored
 * through VideoDatabaseHelper. recordDelta derives OBC time by adding the static offset from
 * setObcToMobileTimeDelta to the mobile time, then clears or prunes stored deltas. It saves a new
 * delta only when it is at least an hour newer than the latest stored one and differs from it by
 * at least a second, or saves an hour-shifted delta when none exists. getDeltaForTime queries a
 * delta for an event time and falls back through resolveDeltaForTime. The offset and last OBC time
 * are static and shared by every instance.
 */
package com.pelrarel.ignition.application.video.camera;

import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.video.entity.CameraDelta;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.VideoDatabaseHelper;

/**
 * Handles when to record and retrieve the {@link CameraDelta} value.
 * "delta" is meant as the difference between the OBC and the camera time.
 *
 */
public class CameraDeltaHandler
{
    private static final String LOG_TAG = "CameraDeltaHandler";
    /**
     * Minimum gap, in seconds, between the OBC times of the latest stored delta and a new one
     * before the new one can be saved.
     */
    private static final int MINIMUM_AGE = 60 * 60; // 1 hour in seconds
    private static final int MINIMUM_TIME_DELTA_DIFFERENCE = 1; // in seconds
    /**
     * Used as a fallback delta in case the camera time on the initial setup doesn't match the OBC time, but there's no delta to be found before that.
     */
    private static final int INITIAL_CAMERA_DELTA_SHIFT_IN_HOURS = -1;
    private final String mCameraSsid;
    /**
     * Static, so it is shared by all handlers; it stays 0 until setObcToMobileTimeDelta is called,
     * and it should be set before recordDelta.
     */
    private static long mObcToMobileTimeDelta;
    /**
     * Static and overwritten by every recordDelta on any instance, so getObcTime returns the last
     * value computed by any handler, or null before the first call.
     */
    private static DTDateTime mObcTime;

    public CameraDeltaHandler(final String aCameraSsid)
    {
        mCameraSsid = aCameraSsid;
    }

    public static void setObcToMobileTimeDelta(final long aOBCToMobileTimeDelta)
    {
        mObcToMobileTimeDelta = aOBCToMobileTimeDelta;
    }

    /**
     * Records a new CameraDelta.
     * Older CameraDeltas shall be deleted before saving this one.
     *
     * @param aMobileTimeUTC The UTC time from the mobile.
     * @param aCameraTimeUTC The UTC time from the camera.
     */
    public void recordDelta(final DTDateTime aMobileTimeUTC, final DTDateTime aCameraTimeUTC, final boolean aSetupInProgress)
    {
        final VideoDatabaseHelper lVideoDatabaseHelper = VideoDatabaseHelper.getInstance();
        log("recordDelta(): OBC to mobile time delta: [" + mObcToMobileTimeDelta + "]");
        // Example: if getTime() gives 1000 and the offset is 500, the OBC time is 1500. The offset
        // must be in the same units as getTime().
        mObcTime = new DTDateTime(aMobileTimeUTC.getTime() + mObcToMobileTimeDelta);
        final CameraDelta lNewCameraDelta = new CameraDelta(mCameraSsid, mObcTime, aCameraTimeUTC);
        // Read before the deletions below; not read during setup, since setup wipes the table.
        final CameraDelta lLatestCameraDelta = aSetupInProgress ? null : lVideoDatabaseHelper.getLatestCameraDelta(mCameraSsid);

        // Setup clears the whole table, so the shifted fallback below is always taken. Otherwise
        // only deltas older than 14 days are removed, and the latest delta read above is still
        // compared even if it was just removed.
        if (aSetupInProgress)
        {
            // delete all existing
            deleteAllCameraDeltas();
        }
        else
        {
            // delete only old
            deleteOutdatedCameraDeltasFromDatabase();
        }

        if (lLatestCameraDelta != null)
        {
            log("recordDelta(): New camera delta: [" + lNewCameraDelta + "] Previous camera delta: [" + lLatestCameraDelta + "]");
            final int lAgeInSeconds = lNewCameraDelta.getObcTime().getDiffInSeconds(lLatestCameraDelta.getObcTime());
            final int lNewDeltaInSeconds = lNewCameraDelta.getDeltaInSeconds();
            final int lNewDeltaDifference = Math.abs(lLatestCameraDelta.getDeltaInSeconds() - lNewDeltaInSeconds);
            // Example: the latest delta is 10 s and was stored 7200 s earlier, and the new delta
            // is 12 s. The age of 7200 is at least 3600 and the difference of 2 is at least 1, so
            // it is saved. A new delta of 10 s would be skipped.
            if (lAgeInSeconds >= MINIMUM_AGE && lNewDeltaDifference >= MINIMUM_TIME_DELTA_DIFFERENCE)
            {
                log("recordDelta(): Saving new camera delta to database. New camera delta: [" + lNewCameraDelta + "] Mobile time: ["
                    + aMobileTimeUTC + "]");
                lVideoDatabaseHelper.saveCameraDelta(lNewCameraDelta);
            }
            else
            {
                log("recordDelta(): New camera delta will not been saved to database. OBC time age: [" + lAgeInSeconds
                    + "s] Delta difference: [" + lNewDeltaDifference + "s]");
            }
        }
        else
        {
            // With no previous delta, both times are moved back by the same hour. The delta value
            // stays the same, but the stored OBC time is earlier, so lookups for events up to an
            // hour before this reading can still find it.
            final CameraDelta lShiftedCameraDelta = new CameraDelta(mCameraSsid, mObcTime.getDateOffsetByHours(INITIAL_CAMERA_DELTA_SHIFT_IN_HOURS),
                aCameraTimeUTC.getDateOffsetByHours(INITIAL_CAMERA_DELTA_SHIFT_IN_HOURS));
            lVideoDatabaseHelper.saveCameraDelta(lShiftedCameraDelta);
            log("recordDelta(): Saving shifted camera delta to database. Shifted delta: [" + lShiftedCameraDelta + "] Mobile time: ["
                + aMobileTimeUTC + "]");
        }
    }

    /**
     * Gets the CameraDelta that should be used for a {@link VideoEvent} at the given Event time.
     */
    public CameraDelta getDeltaForTime(final DTDateTime aEventTimeUTC)
    {
        log("getDeltaForTime(): Retrieving delta for time: [" + aEventTimeUTC + "]");
        final VideoDatabaseHelper lVideoDatabaseHelper = VideoDatabaseHelper.getInstance();
        // May be null when nothing matches the event time. Only then is the earliest delta fetched
        // as the first fallback.
        CameraDelta lCameraDelta = lVideoDatabaseHelper.getCameraDeltaForTime(mCameraSsid, aEventTimeUTC);
        CameraDelta lEarliestCameraDelta = null;
        if (lCameraDelta == null)
        {
            lEarliestCameraDelta = lVideoDatabaseHelper.getEarliestCameraDelta(mCameraSsid);
        }

        lCameraDelta = resolveDeltaForTime(mCameraSsid, aEventTimeUTC, lCameraDelta, lEarliestCameraDelta);
        // Never null here, because resolveDeltaForTime always returns an object.
        log("getDeltaForTime(): Retrieved delta for time: [" + aEventTimeUTC + "] Camera delta: [" + lCameraDelta.toString() + "]");
        return lCameraDelta;
    }

    /**
     * Works only on values already fetched, without touching the database. It picks the exact
     * match first, then the earliest delta, and finally builds a delta whose OBC and camera times
     * are both the event time, so the difference is zero.
     */
    static CameraDelta resolveDeltaForTime(final String aCameraSsid, final DTDateTime aEventTimeUTC, final CameraDelta aExactMatch, final CameraDelta aEarliestDelta)
    {
        if (aExactMatch != null)
        {
            return aExactMatch;
        }

        if (aEarliestDelta != null)
        {
            Logger.get().d(LOG_TAG, "resolveDeltaForTime(): No delta recorded at or before [" + aEventTimeUTC + "]; using earliest known delta ["
                + aEarliestDelta + "]");
            return aEarliestDelta;
        }

        Logger.get().d(LOG_TAG, "resolveDeltaForTime(): No delta recorded for camera [" + aCameraSsid
            + "]; assuming no difference between camera and OBC time");
        return new CameraDelta(aCameraSsid, aEventTimeUTC, aEventTimeUTC);
    }

    public DTDateTime getObcTime()
    {
        return mObcTime;
    }

    private void deleteOutdatedCameraDeltasFromDatabase()
    {
        log("deleteOutdatedCameraDeltasFromDatabase(): Deleting outdated camera deltas");
        final VideoDatabaseHelper lVideoDatabaseHelper = VideoDatabaseHelper.getInstance();
        // The cutoff is 14 days before the device's current time, not before the OBC time.
        lVideoDatabaseHelper.deleteCameraDeltasOlderThanTime(DTDateTime.now().getDateOffsetByDays(-14));
    }

    private void deleteAllCameraDeltas()
    {
        final VideoDatabaseHelper lVideoDatabaseHelper = VideoDatabaseHelper.getInstance();
        lVideoDatabaseHelper.deleteAllCameraDeltas();
    }

    private void log(final String aMessage)
    {
        // Prefixes each message with the SSID, as in "[ssid] message", so output from several
        // cameras can be told apart.
        final String lMessage = String.format("[%1$s] %2$s", mCameraSsid, aMessage);

        CommonUtils.printLog(lMessage);
        Logger.get().d(LOG_TAG, lMessage);
    }

}
