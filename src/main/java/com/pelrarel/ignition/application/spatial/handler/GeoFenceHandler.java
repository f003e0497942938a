package com.pelrarel.ignition.application.spatial.handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.contract.trip.entity.ISite;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gson.DTDateTimeJsonAdapter;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.worker.IYardMoveHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.spatial.model.GeoFenceEvent;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.lib.util.IRecStoreUtils;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.Driver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Handles all GeoFence enter and exit events. Keeps track of whether or not
 * we are currently in this state.
 */
public class GeoFenceHandler {
    private static final String LOG_TAG = "GeoFenceHandler";

    public static final String GEO_FENCE_STATE = "geoFenceState";
    private static GeoFenceHandler mGeoFenceHandler;

    private final Gson mGson;

    final HOSApplication mHosApplication = HOSApplication.getInstance();
    private final IYardMoveHandler mYardMoveHandler;
    private final IDriverLogManager mDriverLogManager;
    private final IRecStoreUtils mRecStoreUtils;

    private boolean mIsYardMoveStartPromptShowing;
    private boolean mIsYardMoveStopPromptShowing;

    /**
     * Default Constructor.
     */
    public GeoFenceHandler() {
        mYardMoveHandler = YardMoveHandler.getInstance();

        IPortableIoC _portableIoC = Container.getInstance();
        mRecStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());
        mDriverLogManager = _portableIoC.resolve(IDriverLogManager.class);
        mGson = new GsonBuilder()
                .registerTypeAdapter(DTDateTime.class, new DTDateTimeJsonAdapter())
                .create();
    }

    /**
     * Constructor taking its dependencies explicitly.
     */
    public GeoFenceHandler(IDriverLogManager driverLogManager, IRecStoreUtils storeUtils, IYardMoveHandler yardMoveHandler) {
        mDriverLogManager = driverLogManager;
        mRecStoreUtils = storeUtils;
        mYardMoveHandler = yardMoveHandler;

        mGson = new GsonBuilder()
                .registerTypeAdapter(DTDateTime.class, new DTDateTimeJsonAdapter())
                .create();
    }

    /**
     * @return existing or new GeoFenceHandler instance
     */
    public static synchronized GeoFenceHandler getInstance() {
        // Lazily created on first use; synchronized so concurrent first calls share one instance.
        // The prompt flags themselves are not synchronized.
        if (mGeoFenceHandler == null) {
            mGeoFenceHandler = new GeoFenceHandler();
        }

        return mGeoFenceHandler;
    }

    /**
     * @return true if GeoFence enter Yard Move start prompt is showing, false otherwise
     */
    public boolean isYardMoveStartPromptShowing() {
        return mIsYardMoveStartPromptShowing;
    }

    /**
     * Set state of GeoFence enter Yard Move start prompt.
     *
     * @param isYardMoveStartPromptShowing boolean
     */
    public void setYardMoveStartPromptShowing(boolean isYardMoveStartPromptShowing) {
        mIsYardMoveStartPromptShowing = isYardMoveStartPromptShowing;
    }

    /**
     * @return true if GeoFence exit Yard Move stop prompt is showing, false otherwise
     */
    public boolean isYardMoveStopPromptShowing() {
        return mIsYardMoveStopPromptShowing;
    }

    /**
     * Set state of GeoFence exit Yard Move stop prompt.
     *
     * @param isYardMoveStopPromptShowing prompt visible
     */
    public void setYardMoveStopPromptShowing(boolean isYardMoveStopPromptShowing) {
        mIsYardMoveStopPromptShowing = isYardMoveStopPromptShowing;
    }

    /**
     * Logic for notifying the user whether or not the YM GF prompts should be visible.
     *
     * @param isYardMoveStatePermitted Indicate that the legal conditions have been met to perform a Yard Move
     * @return true to display a start yard move prompt, false otherwise
     */
    public boolean isYardMoveStartPromptNeeded(boolean isYardMoveStatePermitted) {
        // The order of checks matters: the prompt flag is set only when every check passes, so a
        // false result never changes state.
        if (!isYardMovePromptInGeoFence()) {
            return false;
        }

        if (isYardMoveStartPromptShowing()) {
            return false;
        }

        // The caller decides whether a yard move is currently permitted
        if (!isYardMoveStatePermitted) {
            return false;
        }

        // Start the Yard Move prompt if it's not active and we are in an active geo-fenced site
        if (isInGeoFenceSiteActive() && !mYardMoveHandler.isYardMoveActive()) {
            // Trigger the Yard Move Prompt
            setYardMoveStartPromptShowing(true);
            return true;
        }

        return false;
    }

    /**
     * Logic for notifying the user whether or not the YM GF stop prompts should be visible.
     *
     * @return true to display a stop yard move prompt, false otherwise
     */
    public boolean isYardMoveStopPromptNeeded() {

        // A missing or ELD-exempt driver never gets a stop prompt; the start prompt has no such
        // check and relies on the caller's permission flag.
        Driver currentDriver = LoginApplication.getInstance().getDriver();
        if (currentDriver == null || currentDriver.isEldExempt()) {
            return false;
        }

        if (!isYardMovePromptInGeoFence()) {
            return false;
        }

        // don't display if already showing
        if (isYardMoveStopPromptShowing()) {
            return false;
        }

        // if we are not in an active geo fence and YM is active, display dialog
        if (!isInGeoFenceSiteActive() && mYardMoveHandler.isYardMoveActive()) {
            setYardMoveStopPromptShowing(true);
            return true;
        }

        return false;
    }

    /**
     * @return true if we are in an active geo-fenced site
     */
    public boolean isInGeoFenceSiteActive() {
        // Only the first stored record is read; any record that deserializes to non-null counts as
        // being inside a site, whatever its site id or timestamp.
        GeoFenceEvent geoFenceEvent = null;

        // get the active geo-fence event
        List<String> records = mRecStoreUtils.readTextStorage(GEO_FENCE_STATE);
        if (records.size() > 0) {
            geoFenceEvent = mGson.fromJson(records.get(0), GeoFenceEvent.class);

        }

        return geoFenceEvent != null;
    }

    /**
     * Set the active geo-fenced site to the specified geo-fence event.
     *
     * @param site the site we entered
     * @param timestamp time we entered the site
     */
    public void handleEnteringGeoFenceEvent(ISite site, DTDateTime timestamp) {
        // model our entering geofence event so it can be persisted to a json file
        GeoFenceEvent geoFenceEvent = new GeoFenceEvent(timestamp, site.getSiteId());

        // The event is written as the single record under GEO_FENCE_STATE, so a new entry replaces
        // any earlier site rather than adding to it.
        String json = mGson.toJson(geoFenceEvent);
        try {
            List<String> things = new ArrayList<String>();
            things.add(json);
            mRecStoreUtils.writeTextStorage(GEO_FENCE_STATE, things);
        }
        catch (Exception e) {
            Logger.get().e(LOG_TAG, "save(): EXCEPTION", e);
        }
    }

    /**
     * Clear all our active geo-fenced sites (only one).
     *
     * @param currentTime time we crossed the geo fence
     */
    public void handleExitingGeoFenceEvent(final DTDateTime currentTime) {
        // Tracks whether tryLock succeeded, so the finally block releases the duty status change
        // lock only when this call holds it.
        boolean getDutyStatusChangeLock = false;
        try {
            // Waits at most 250 ms for the duty status change lock; on timeout the exit is dropped
            // and the stored geo-fence state stays, so isInGeoFenceSiteActive keeps returning
            // true.
            getDutyStatusChangeLock = mHosApplication.getDutyStatusChangeLock().tryLock(250, TimeUnit.MILLISECONDS);
            if (!getDutyStatusChangeLock) {
                Logger.get().e(LOG_TAG, "handleExitingGeoFenceEvent(): returning early because the lock is being used by another thread");
                return;
            }

            // Stop the yard moves if it's active
            IDriverLog currentDriverLog = mDriverLogManager.getDriverLog();
            Driver currentDriver = Container.getInstance().resolve(LoginApplication.class).getDriver();
            if (mYardMoveHandler.isYardMoveActive() && hasToStopYardMoveByConfiguration(currentDriverLog, currentDriver)) {
                // The yard move switch runs on a new background thread, so it may finish after
                // this method returns and the lock is released.
                BackgroundHandler backgroundHandler = new BackgroundHandler("GeoFenceHandler");
                backgroundHandler.start();
                backgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the latest HOS state on the background thread, when the task runs,
                        // not when the exit was detected.
                        HOSProcessor hosProcessor = Container.getInstance().resolve(HOSProcessor.class);
                        IHosStateChangeObcEntry latestDutyStatusChange = hosProcessor.getLatestHosStateChangeObcEntry();
                        // leave yard move according to the latest duty status
                        if (latestDutyStatusChange != null && latestDutyStatusChange.getCrrHosState() == 2) {
                               HOSApplication.getInstance().setDSChangeFromYMGF(true);
                               hosProcessor.switchToDriveFromYM(currentTime, 3);
                        } else if (latestDutyStatusChange != null && latestDutyStatusChange.getCrrHosState() == 1) {
                            hosProcessor.switchToDriveFromYM(currentTime, 2);
                        }
                    }
                });
            }
            // clear all geo-fence sites, there should be only one!
            mRecStoreUtils.deleteRecordStore(GEO_FENCE_STATE);
        } catch (InterruptedException e) {
            // An interrupted wait leaves the stored site in place, the same as a lock timeout.
            Logger.get().v(LOG_TAG, "handleExitingGeoFenceEvent(): InterruptedException " + e);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "save(): EXCEPTION", e);
        } finally {
            if (getDutyStatusChangeLock) {
                Logger.get().v(LOG_TAG, "handleExitingGeoFenceEvent(): getDutyStatusChangeLock unlock");
                mHosApplication.releaseDutyStatusChangeLock();
            }
        }
    }

    /**
     * @param driverLog e-log
     * @param currentDriver conductor
     * @return true if last operating zone is us and the driver's yard move is terminated by geofence
     */
    public boolean hasToStopYardMoveByConfiguration(IDriverLog driverLog, Driver currentDriver) {
        // Null log or driver gives false, so the yard move is not stopped on exit.
        return driverLog != null && currentDriver != null &&
                driverLog.isLastOperatingZoneUs() && currentDriver.isYardMoveTerminatedByGeofence();
    }

    /**
     * @return true if yard move geofence is enabled and prompting in the geofence is configured
     */
    private boolean isYardMovePromptInGeoFence() {
        HOSModule hosModule = Config.getInstance().getHosModule();
        return hosModule.isYmgfEnabled() && hosModule.getPromptYardMoveInGeofence();
    }

    /**
     * Dismisses the yard move start or stop prompt if one of them is showing.
     */
    public void checkForYardMovePromptNeedsDismiss() {
        // Clears both flags together and closes the top view once, even if only one prompt was
        // showing.
        if (isYardMoveStartPromptShowing() || isYardMoveStopPromptShowing()) {
            // if either Prompt* is visible, hide it
            setYardMoveStartPromptShowing(false);
            setYardMoveStopPromptShowing(false);
            AppViewHandler.getInstance().finishViewOnTop();
        }
    }
}
