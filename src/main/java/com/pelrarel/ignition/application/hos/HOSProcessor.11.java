package com.pelrarel.ignition.application.hos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorderix.busevents.contract.application.GeoFenceDetectionCompleted;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewData;
import com.dorderix.obc.contract.entry.HosStateChangeObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.geohash.util.GeofenceManager;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.notification.CheckWarningType;
import com.pelrarel.ignition.notification.EventSendResult;
import com.pelrarel.ignition.notification.FeedbackInformation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

/**
 * Processes HOS status, duty status, resets and their warnings for the active driver.
 */
public class HOSProcessor implements iDSController, iHOSCalcEvents {
    private static final String LOG_TAG = HOSProcessor.class.getSimpleName();

    private IHosStateChangeObcEntry mLatestHosStateChangeObcEntry;

    private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);
    private final IDriverLogManager mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
    private final LoginApplication mLoginApplication = LoginApplication.getInstance();
    private final RecStoreUtils mRecStoreUtils = RecStoreUtils.getInstance(mApplicationContext);

    private final Map<CheckWarningType, FeedbackInformation> mWarningMessageMap = new HashMap<CheckWarningType, FeedbackInformation>();
    private volatile IUvaReviewData mUvaReviewData;
    private volatile UvaReviewSource mUvaReviewSource;

    private volatile boolean mIsUvaDataSaved = true;

    private int mDriverAccumulateSeconds;
    private int mCoDriverAccumulateSeconds;

    //HOS State
    private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();
    private IDriverLog mCoDriverLog;

    /**
     * A pending review source counts as pending even with no review data. Otherwise there must be
     * data with a non-empty review list, and a null list counts as none.
     */
    public boolean hasPendingUvaReview() {
        if (hasReviewSource(mUvaReviewSource)) {
            return true;
        }
        // The volatile field is read once into a local, so the null check and the list read see
        // the same object.
        IUvaReviewData uvaReviewData = mUvaReviewData;
        if (uvaReviewData == null) {
            return false;
        }
        List<IUvaReview> uvaReviews = uvaReviewData.getUvaReviews();
        return uvaReviews != null && !uvaReviews.isEmpty();
    }

    public void setIsUvaDataSaved(boolean saved) {
        mIsUvaDataSaved = saved;
    }

    public boolean isUvaDataSaved(){
        return mIsUvaDataSaved;
    }

    private void initiateGeoFenceEntryCheck() {
        HOSModule hosModule = Config.getInstance().getHosModule();
        // Runs only when both the yard-move geofence feature and the yard-move prompt are enabled.
        // Without a validated AVL fix or a matching site, nothing is posted.
        if (hosModule.isYmgfEnabled() && hosModule.getPromptYardMoveInGeofence()) {
            if (mLoginApplication == null) return;

            AvlData avlData = IgnitionGlobals.getValidatedAvl();
            if (avlData == null){
                Logger.get().w(LOG_TAG, "initiateGeoFenceEntryCheck(): no AvlData found");
                return;
            }

            PolygonPoint polygonPoint = new PolygonPoint(avlData.getLatitude(), avlData.getLongitude());
            GeofenceManager geofenceManager = GeofenceManager.getInstance();

            Site site = geofenceManager.getSiteForVehicleLocation(polygonPoint);
            if(site ==null){
                return;
            }
            List<String> siteIds = new ArrayList<String>();
            siteIds.add(site.getSiteId());
            // arrival geocode type 2 without polygon points: fetch the site from the host
            if (site.getArrivalGeoCodeType()==2 && site.getArrivalPolygonPoints().isEmpty()) {
                geofenceManager.requestSitesFromHost(siteIds);
            }

            geofenceManager.handleEnteringGeoFence(polygonPoint);
            // Detection completion is posted only after handleEnteringGeoFence has run for the
            // current position.
            mPubSub.post(new GeoFenceDetectionCompleted(1));
        }
    }

    /**
     * The in-memory entry is set before the write, so a failed write is only logged and the
     * current session still sees the new entry.
     */
    public void setLatestHosStateChangeObcEntry(IHosStateChangeObcEntry obcEntry) {
        mLatestHosStateChangeObcEntry = obcEntry;
        // store the last detected status
        Gson gson = new GsonBuilder().create();
        String obcEntryStr = gson.toJson(obcEntry);

        try {
            List<String> tmpLst = new ArrayList<String>();
            tmpLst.add(obcEntryStr);
            // Stored as a one-element list under a fixed key, which
            // getLatestHosStateChangeObcEntry reads back from index 0.
            mRecStoreUtils.writeTextStorage("LatestHosStateChangeObcEntry", tmpLst);
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "save(): EXCEPTION", ex);
        }
    }

    /**
     * The in-memory value wins. Storage is read only when it is null, and the parsed entry is then
     * cached. If storage is empty, this returns null.
     */
    public IHosStateChangeObcEntry getLatestHosStateChangeObcEntry() {
        if (mLatestHosStateChangeObcEntry != null) {
            return mLatestHosStateChangeObcEntry;
        } else {
            List entries = mRecStoreUtils.readTextStorage("LatestHosStateChangeObcEntry");
            Gson gson = new GsonBuilder().create();
            if (!entries.isEmpty()) {
                String hosStateChangeObcEntryStr = (String) entries.get(0);
                // Parsed as the concrete HosStateChangeObcEntry class, because Gson cannot build
                // the interface type.
                mLatestHosStateChangeObcEntry = gson.fromJson(hosStateChangeObcEntryStr, HosStateChangeObcEntry.class);
            }
        }
        return mLatestHosStateChangeObcEntry;
    }

    /**
     * A break status is replaced by 3 after the drive. Any other status passes through unchanged.
     */
    static int getPostDriveDutyStatusForMobileDisconnectedUva(int currentDutyStatus) {
        return DutyStatus.isBreak(currentDutyStatus) ? 3 : currentDutyStatus;
    }

    //////////////////////////////////////////////////////////////////////////////
    // iHOSCalcEvents Implementation
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBigResetsEvent(HOSCalc sender, ArrayList<DTDateTime> detectionTimes) {

    }

    private class PessimisticOnOptimisticTimeWarningEvent implements SerializableFeedback {
        private static final long serialVersionUID = 1L;

        @Override
        public int processFeedback(int notificationId, String actionDescriptorStr, boolean log, Object extra) {

            Logger.get().v(LOG_TAG, "PessimisticOnOptimisticTimeWarningEvent.processFeedback(): " + actionDescriptorStr);

            // Only acknowledgements for the pessimistic-on-optimistic warning are handled. Other
            // descriptors, or a missing map entry, leave the feedback unchanged. The return value
            // is always 0.
            FeedbackInformation feedback = mWarningMessageMap.get(CheckWarningType.PESSIMISTIC_TIME_ON_OPTIMISTIC_WARNING);
            if (feedback != null) {
                if (actionDescriptorStr.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY")) {
                    feedback.setEventSendResult(EventSendResult.SentButNotDisplayed);
                }
                else if (actionDescriptorStr.equals("IBaseContract.NOTIFICATION_ACK_OK")) {
                    feedback.setEventSendResult(EventSendResult.SentSuccessfully);
                    // On OK the stored notification is cleared. On no-display it is kept.
                    feedback.setNotification(null);
                }
            }

            return 0;
        }
    }

    private class UvaReviewSourceSegmentWindow {
        private final long mStartTimeMillis;
        private final long mStopTimeMillis;
        private final int mStartHosState;
        private final int mStopHosState;

        UvaReviewSourceSegmentWindow(long startTimeMillis, long stopTimeMillis, int startHosState, int stopHosState) {
            mStartTimeMillis = startTimeMillis;
            mStopTimeMillis = stopTimeMillis;
            mStartHosState = startHosState;
            mStopHosState = stopHosState;
        }

        /**
         * Matches only when both segments have the same start and stop HOS states and neither runs
         * backwards. The other segment's ends may fall up to 10000 ms outside this window.
         * Example: this window 100000..200000 covers 91000..209000 but not 89999..200000.
         */
        boolean covers(UvaReviewSourceSegmentWindow segmentWindow) {
            return mStartHosState == segmentWindow.mStartHosState
                    && mStopHosState == segmentWindow.mStopHosState
                    && mStopTimeMillis >= mStartTimeMillis
                    && segmentWindow.mStopTimeMillis >= segmentWindow.mStartTimeMillis
                    && segmentWindow.mStartTimeMillis >= mStartTimeMillis - 10000L
                    && segmentWindow.mStopTimeMillis <= mStopTimeMillis + 10000L;
        }

        /**
         * Builds a key from the bucketed start, stop and duration, then the two states, joined by
         * ":". Two windows whose times land in the same buckets give the same key even if the raw
         * millis differ.
         */
        String toSourceKey() {
            long segmentDurationMillis = mStopTimeMillis - mStartTimeMillis;

            return getUvaReviewSourceKeyTimeBucket(mStartTimeMillis)
                    + ":"
                    + getUvaReviewSourceKeyTimeBucket(mStopTimeMillis)
                    + ":"
                    + getUvaReviewSourceKeyTimeBucket(segmentDurationMillis)
                    + ":"
                    + mStartHosState
                    + ":"
                    + mStopHosState;
        }
    }

    private class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {

            // checked every minute: statuses 0 and 1 keep accumulating, any other status resets
            int currentDutyStatus = mDriverLog.getCurrentDutyStatus();

            if (currentDutyStatus == 0 || currentDutyStatus == 1) {
                mDriverAccumulateSeconds += 60;
            } else {
                mDriverAccumulateSeconds = 0;
            }
            Logger.get().z(LOG_TAG,
                    String.format(Locale.US, "RefreshTimerTask: driverAccumulateTime=%1$d seconds", mDriverAccumulateSeconds));

            // The co-driver count only moves once co-synchronization is done. Until then it keeps
            // its last value and is neither advanced nor reset.
            if (mLoginApplication != null) {
                if (mLoginApplication.isCoSynchronizeDone()) {
                    // The co-driver log is fetched lazily and cached after the first non-null
                    // result. While it stays null, status 0 is assumed, so the co-driver count
                    // keeps growing.
                    if (mCoDriverLog == null) {
                        mCoDriverLog = mDriverLogManager.getCoDriverLog();
                    }

                    int currentCoDutyStatus = 0;
                    if (mCoDriverLog != null) {
                        currentCoDutyStatus = mCoDriverLog.getCurrentDutyStatus();
                    }
                    if (currentCoDutyStatus == 0 || currentCoDutyStatus == 1) {
                        mCoDriverAccumulateSeconds += 60;
                    } else {
                        mCoDriverAccumulateSeconds = 0;
                    }
                    Logger.get().v(LOG_TAG,
                            String.format(Locale.US, "RefreshTimerTask: coDriverAccumulateTime=%1$d seconds", mCoDriverAccumulateSeconds));
                }
            }
        }
    }
}
