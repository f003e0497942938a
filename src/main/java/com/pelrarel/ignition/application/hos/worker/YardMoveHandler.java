/*
 * Starts and stops yard moves by writing driver log entries while holding the HOS rule lock, then
 * clearing the pending special driving condition, asking HOSProcessor to recalculate and posting a
 * SpecialDrivingConditionChanged event once the lock is released. Whether a yard move is active is
 * always read from the driver log manager's current log, not from the log passed by the caller.
 * When the HOS config restricts yard moves to geofences, each written entry also looks up the site
 * at the validated AVL position and reports entering it to GeoFenceHandler. One shared instance is
 * created lazily; its constructor resolves collaborators from the container and opens a writable
 * database.
 */
package com.pelrarel.ignition.application.hos.worker;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorderix.busevents.contract.application.SpecialDrivingConditionChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.messaging.contract.trip.entity.ISite;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.vehicle.contract.IVehicleInfo;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.geohash.util.GeofenceManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.common.inspect.ISiteTable;
import com.pelrarel.ignition.common.inspect.SiteTable;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.util.IRecStoreUtils;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.DriverSession;

/**
 * Handles business logic related to starting or stopping a yard move as well as determining whether or not a yard move is active.
 */
public class YardMoveHandler implements IYardMoveHandler {
    /**
     * Lazily created shared instance, only assigned inside the synchronized getInstance.
     */
    private static YardMoveHandler mYardMoveHandler;
    private static final String LOG_TAG = "YardMoveHandler";

    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogUtils mDriverLogUtils;
    private final IObcManager mObcManager;

    private final GeoFenceHandler mGeoFenceHandler;
    /**
     * Holds the site from the most recent geofence lookup in createYardMoveEvent; it starts as an
     * empty Site and becomes null when the position lies in no site.
     */
    private ISite mSite;
    private final IRecStoreUtils mRecStoreUtils;

    private final SQLiteOpenHelper mDbHelper;
    private final SQLiteDatabase mDb;
    private final ISiteTable mSiteTable;
    private final HOSApplication mHosApplication;

    /**
     * Private, so getInstance is the only way to build one; the GeoFenceHandler receives this
     * instance while the constructor is still running.
     */
    private YardMoveHandler() {
        this.mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
        // The database is opened here so SiteTable is bound to a writable handle for the
        // instance's lifetime.
        this.mDb = mDbHelper.getWritableDatabase();
        this.mSiteTable = SiteTable.getInstance(mDb);
        this.mHosApplication = HOSApplication.getInstance();
        final IPortableIoC portableContainer = Container.getInstance();
        this.mDriverLogManager = portableContainer.resolve(IDriverLogManager.class);
        this.mDriverLogUtils = portableContainer.resolve(IDriverLogUtils.class);
        this.mObcManager = portableContainer.resolve(IObcManager.class);
        this.mRecStoreUtils= RecStoreUtils.getInstance(IgnitionApp.getContext());
        this.mGeoFenceHandler= new GeoFenceHandler(mDriverLogManager,mRecStoreUtils,this);
        this.mSite = new Site();
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized YardMoveHandler getInstance() {
        if (mYardMoveHandler == null) {
            mYardMoveHandler = new YardMoveHandler();
        }

        return mYardMoveHandler;
    }

    public void startYardMove(IDriverLog driverLog, IVehicleInfo vehicleInfo, String preText) {
        startYardMove(driverLog, vehicleInfo, preText, DTDateTime.now());
    }

    public void startYardMove(IDriverLog driverLog, IVehicleInfo vehicleInfo, String preText, DTDateTime dateTime) {
        Logger.get().v(LOG_TAG, "Begin YM");

        // Runs before the lock and before the active check, so the prompt flag is cleared even
        // when the start is skipped.
        mHosApplication.setEndYardMovePromptShowing(false);

        synchronized (DriverSession.mHosRuleResultLock) {
            // Set before the early return, so the relay flag is also set when a yard move was
            // already active; only the stop path clears it.
            IgnitionGlobals.setForceCommunicateWithRelay(true);

            // A null log falls back to the manager's log; if that is also null the active check is
            // bypassed and an entry is still created with a null log.
            if (driverLog == null) {
                driverLog = mDriverLogManager.getDriverLog();
            }

            // Skip if a yard move is already active
            if (driverLog != null && isYardMoveActive()) {
                Logger.get().v(LOG_TAG, "startYardMove: Already in Yard Move");
                return;
            }

            // start yard move
            createYardMoveEvent(driverLog, 2, dateTime, vehicleInfo, preText, false);

            // Clear the pending status
            mHosApplication.setPendingSpecialDrivingCondition(null);
            // Recalculation and clearing the duty status prompt happen after the entry is written
            // and before the lock is released.
            final HOSProcessor hosProcessor = HOSProcessor.getInstance();
            hosProcessor.recalculateHosAsap();
            hosProcessor.clearPromptDriverForDutyStatus();
        }

        // Create OP event
        final IObc obc = mObcManager.get();
        if (obc != null) {
            ApplicationManager.getInstance().createOpEvent(obc);
        }

        // Notify others
        Container.getInstance().resolve(IPubSub.class).post(new SpecialDrivingConditionChanged(2, true));
    }

    @Override
    public void stopYardMove(IDriverLog driverLog, DTDateTime dateTime, String postText, boolean isSystemInitiated) {
        // A forced logout ignores the request completely, leaving the prompt and relay flags
        // unchanged.
        if (LoginApplication.getInstance().isForcedLogout()) {
            return;
        }

        // if a yard move is active, then we need to deactivate it, otherwise we pretty much ignore this request
        if (isYardMoveActive()) {
            mHosApplication.setEndYardMovePromptShowing(false);

            synchronized (DriverSession.mHosRuleResultLock) {
                if (driverLog == null) {
                    driverLog = mDriverLogManager.getDriverLog();
                }

                // stop yard move
                createYardMoveEvent(driverLog, 0, dateTime, null, postText, isSystemInitiated);

                IgnitionGlobals.setForceCommunicateWithRelay(false);

                // Clear the pending status
                mHosApplication.setPendingSpecialDrivingCondition(null);

                final HOSProcessor hosProcessor = HOSProcessor.getInstance();
                hosProcessor.recalculateHosAsap();
            }

            // Notify others
            Container.getInstance().resolve(IPubSub.class).post(new SpecialDrivingConditionChanged(2, false));
        } else { // Yard move isn't currently active
            // The new Exception records the caller's stack trace without throwing.
            Logger.get().i(LOG_TAG, "stopYardMove(): Cannot create a yard move stop event if there is not a start event preceding it", new Exception());
        }
    }

    public void stopYardMove(IDriverLog driverLog) {
        // Empty post text, not system initiated, and a null date time passed through unchanged to
        // the log entry.
        stopYardMove(driverLog, null, "", false);
    }

    private void createYardMoveEvent(IDriverLog driverLog, int eventState, DTDateTime dateTime, IVehicleInfo vehicleInfo, String newSpecialDrivingCondition, boolean isSystemInitiated){
        IVehicleInfo updatedVehicleInfo = vehicleInfo;
        if (updatedVehicleInfo == null) {
            // Falls back to the last AVL data when no vehicle info is supplied, as on every stop.
            updatedVehicleInfo = IgnitionGlobals.getLastAvlData();
        }

        // Create marker
        mDriverLogUtils.createYardMoveDriverLogEntry(driverLog, dateTime, eventState, updatedVehicleInfo, newSpecialDrivingCondition, isSystemInitiated);

        // Check the geofence site when yard move is restricted to geofences
        if(Config.getInstance().getHosModule().getRestrictYardMoveToGeofence()){
            // Create a IPolygonPoint from AvlData to determine the Site
            AvlData avlData = IgnitionGlobals.getValidatedAvl();
            IPolygonPoint thePoint = new PolygonPoint();
            thePoint.setLatitude(avlData.getLatitude());
            thePoint.setLongitude(avlData.getLongitude());

            mSite = GeofenceManager.getInstance().getSiteForVehicleLocation(thePoint);
            if (mSite != null) {
                // The geofence event is stamped with the current time rather than the entry's
                // dateTime.
                DTDateTime theDateTime = DTDateTime.now();
                mGeoFenceHandler.handleEnteringGeoFenceEvent(mSite, theDateTime);
            }
        }
    }

    @Override
    public boolean isYardMoveActive() {
        // Defaults to the current time
        return isYardMoveActive(DTDateTime.now());
    }

    public boolean isYardMoveActive(DTDateTime dateTime) {
        final IDriverLog driverLog = mDriverLogManager.getDriverLog();

        // With no driver log this returns false, so startYardMove proceeds and stopYardMove only
        // logs.
        return driverLog != null && driverLog.checkLatestYardMoveStatus(dateTime);
    }
}
