/*
 * Pulls stored events from the OBC given by IObcManager at a configured interval and routes each
 * by type. HOS entries go to HosObcEntryStore, and all diagnostic entries go out as one pub/sub
 * event. Compressed data sets are posted with vehicle details, and anything else goes into the
 * driver log database under a fixed driver id. ITask.run calls execute(), which checks the
 * interval, keeps the device out of continuous mode whenever the address changes or downloads keep
 * failing, and downloads only once an address has been recorded. State shared across calls is the
 * last attempt time, the consecutive failure count, the last address and a queue of entries the
 * database refused.
 */
package com.pelrarel.ignition.service.task;

import android.util.Pair;

import com.dorderix.busevents.contract.application.DiagnosticMalfunctionEntriesRetrieved;
import com.dorderix.busevents.contract.obc.CompressedDataSetReceived;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.CompressedDataSetObcEntry;
import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.HosStateChangeObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.EventsRetrievalResult;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.BluetoothUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.AppDebug;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.module.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LoggedOutRelayTask extends ITask
{
    private static final String LOG_TAG = LoggedOutRelayTask.class.getSimpleName();
    /**
     * The failure count must exceed this, so two downloads failing in a row force the
     * continuous-mode shutdown in execute().
     */
    private static final int RELAY_SEND_ERROR_TO_RECONNECT = 1;

    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    private final HosObcEntryStore mHosObcEntryStore;
    private final IObc mObc;
    /**
     * Entries the database refused, kept in arrival order and retried from the front at the start
     * of each download.
     */
    private final List<BaseObcEntry> mUnstoredEntries = new ArrayList<>();
    /**
     * Start of the last communication window. It is set at construction, so the first download
     * waits a full configured interval.
     */
    private DTDateTime mLastSendAttempt;
    /**
     * Consecutive failed downloads. Any download that gets past processing without an exception
     * resets it to zero.
     */
    private int mSendErrorsCount;
    /**
     * Address last handled in execute(). It stays null until a non-empty address is seen, and
     * downloads wait for it.
     */
    private String mLastBtAddress;
    private final IPubSub mPubSub;

    public LoggedOutRelayTask()
    {
        super();
        IPortableIoC iocContainer = Container.getInstance();
        mDriverLogDatabaseManager = iocContainer.resolve(IDriverLogDatabaseManager.class);
        mHosObcEntryStore = iocContainer.resolve(HosObcEntryStore.class);
        // May be null. initialize() and execute() check it before use.
        mObc = iocContainer.resolve(IObcManager.class).get();
        mLastSendAttempt = DTDateTime.now();
        mSendErrorsCount = 0;
        mLastBtAddress = null;
        mPubSub = iocContainer.resolve(IPubSub.class);
    }

    /**
     * Disconnects only when a linked OBC exists and the device is a relay or of unknown type. The
     * lock is released in finally, so a failing disconnect doesn't leave it held. If the lock
     * isn't obtained, the disconnect is skipped, and exceptions are only logged.
     */
    public void initialize()
    {
        //force close an existing  Relay Obc connection that we had while linked
        try
        {
            if (VehicleApplication.getLinkedObc().hasLinkedObc())
            {
                if ((mObc != null)
                        && ((mObc.getDeviceType() == IObc.TelematicsDeviceType.XRSRelay) || (mObc.getDeviceType() == IObc.TelematicsDeviceType.Unknown)))
                {
                    if (mObc.waitForLock())
                    {
                        try
                        {
                            mObc.disconnect();
                        }
                        finally
                        {
                            mObc.releaseLock();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "initialize(): Failed to force close Bluetooth", ex);
        }
    }

    @Override
    public void execute()
    {
        try
        {
            // Check if it is time to try to download more events
            if (canCommunicate())
            {
                String currentBtAddress = VehicleApplication.getLinkedObc().getObcDeviceId();

                // don't allow relay bluetooth to go into continuous
                // mode!
                if (mObc != null
                        && ((StringUtils.hasContent(currentBtAddress) && (StringUtils.isEmpty(mLastBtAddress) || !BluetoothUtils.isSameBtAddress(mLastBtAddress, currentBtAddress)))
                        || mSendErrorsCount > RELAY_SEND_ERROR_TO_RECONNECT))
                {
                    Logger.get()
                            .d(
                                    LOG_TAG,
                                    String.format(Locale.US,
                                            "execute(): Do not allow continuous mode: ErrorCount(%1$d), lastAddr(%2$s), newAddr(%3$s)",
                                            mSendErrorsCount, mLastBtAddress, currentBtAddress));
                    if (mObc.isInContinuousMode())
                    {
                        Logger.get().d(LOG_TAG, "execute(): calling mObc.disconnect() to exit continuous mode");
                        mObc.disconnect();
                    }

                    // Continuous mode stays unsupported after this. An empty current address keeps
                    // the old recorded one.
                    mObc.setIsContinuousModeSupported(false);
                    if (StringUtils.hasContent(currentBtAddress))
                    {
                        mLastBtAddress = currentBtAddress;
                    }
                }

                // retrieve events once a relay address is known
                if (StringUtils.hasContent(mLastBtAddress))
                {
                    // An address is only recorded inside the block above, which requires a
                    // non-null OBC, so mObc is usable in checkEventsDownload.
                    checkEventsDownload();
                }

                // Updated after every window, whether the download worked or not, so the next
                // attempt always waits a full interval.
                mLastSendAttempt = DTDateTime.now();
            }
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "execute(): Exception", ex);
        }
    }

    /**
     * Determine if the time has come that we can try trying to connect to the relay to retrieve OBD events.
     * 
     * @return true if it is time to try to connect to transmit events; false to keep waiting and not disrupt communication.
     */
    private boolean canCommunicate()
    {
        boolean retVal = false;
        // The setting is multiplied by 60 and compared with seconds, so it is treated as minutes:
        // 5 gives 300 seconds, and 0 turns relay communication off.
        int transmitInterval = (Config.getInstance().getSettingModule().getDisassociatedObcConnectionInterval() * 60);
        // if transmit interval is 0 then we will not try to communicate
        // with relay
        if (transmitInterval != 0)
        {
            DTTimeSpan elapsedTime = new DTTimeSpan(this.mLastSendAttempt);
            // A negative span means the clock is now before the last attempt, so communication
            // happens at once rather than waiting for the clock to catch up. With 300 seconds:
            // elapsed 299 gives false, 300 gives true, and -10 gives true.
            if (elapsedTime.getTotalSeconds() < 0)
            {
                retVal = true;
            }
            else if (elapsedTime.getTotalSeconds() >= transmitInterval)
            {
                retVal = true;
            }
        }

        return retVal;
    }

    @SuppressWarnings("unchecked")
    private void checkEventsDownload()
    {
        boolean success = false;

        try
        {
            PerformanceTimer totalEventsSweepTimer = new PerformanceTimer();
            totalEventsSweepTimer.start();

            try
            {
                List<BaseObcEntry> objcEvents = null;

                // Retried before the new download so older entries reach the database first. New
                // failures are appended behind them.
                retryUnstoredEntries();

                // Get events from the OBC
                Logger.get().d(
                        LOG_TAG,
                        String.format(Locale.US, "checkEventsDownload(): Begin retrieveAllEvents, it's been %1$d seconds since last attempt",
                                new DTTimeSpan(mLastSendAttempt).getTotalSeconds()));

                EventsRetrievalResult retrievalResult = mObc
                        .retrieveAllEventsResult(20480);

                // Only complete or partial-prefix results are used. Any other outcome leaves the
                // list null, is logged as zero events, and still counts as a success.
                if ((retrievalResult.getOutcome() == EventsRetrievalResult.Outcome.COMPLETE)
                        || (retrievalResult.getOutcome() == EventsRetrievalResult.Outcome.PARTIAL_PREFIX))
                {
                    objcEvents = retrievalResult.getEvents();
                }

                String driverId = "-999";
                CompressedDataSetObcEntry cdsEvent;
                // If this address has no tractor name, every CDS entry below is dropped with a
                // warning.
                String vehicleId = Fleet.getInstance().getTractorName(mLastBtAddress);
                Pair<String, String> dataReportingVehicleInfo = VehicleApplication.getInstance().getVehicleDataReportingInfo();
                String vehicleFleet = dataReportingVehicleInfo.first;
                String vehicleVin = dataReportingVehicleInfo.second;

                Logger.get()
                        .d(LOG_TAG,
                                String.format(Locale.US, "checkEventsDownload(): %1$d events retrieved from relay",
                                        (objcEvents == null ? 0 : objcEvents.size())));

                // if there are obd entries, store in database
                if ((objcEvents != null) && (objcEvents.size() > 0))
                {
                    List<DiagnosticMalfunctionObcEntry> diagnosticEntries = new ArrayList<DiagnosticMalfunctionObcEntry>();
                    for (int x = 0; x < objcEvents.size(); x++)
                    {
                        BaseObcEntry obcEntry = objcEvents.get(x);
                        // Both HOS entry classes go through HosObcEntryStore rather than the
                        // database call used for other types.
                        if ((obcEntry instanceof HosStateChangeObcEntry) || (obcEntry instanceof HosEldObcEntry))
                        {
                            storeHosChangeEntry((IHosStateChangeObcEntry) obcEntry);
                        }
                        else if (obcEntry instanceof DiagnosticMalfunctionObcEntry)
                        {
                            DiagnosticMalfunctionObcEntry md = (DiagnosticMalfunctionObcEntry) obcEntry;
                            diagnosticEntries.add(md);
                        }
                        else if (obcEntry instanceof CompressedDataSetObcEntry)
                        {
                            if (StringUtils.hasContent(vehicleId))
                            {
                                cdsEvent = (CompressedDataSetObcEntry) obcEntry;
                                CompressedDataSetReceived cdsBundle = new CompressedDataSetReceived(cdsEvent, driverId, vehicleId, vehicleFleet, vehicleVin);
                                mPubSub.post(cdsBundle);
                            }
                            else
                            {
                                Logger.get().w(LOG_TAG, "checkEventsDownload(): Ignoring CDS bundle from unknown vehicle.");
                            }
                        }
                        else if (!storeUnassignedObcEntry(obcEntry))
                        {
                            mUnstoredEntries.add(obcEntry);
                            Logger.get().w(LOG_TAG, "checkEventsDownload(): failed to store event " + obcEntry.getEventNumber() + "; it will be retried");
                        }

                        // Runs for every entry, whichever branch handled it.
                        AppDebug.processObcEventsToBin(obcEntry.getBytes());
                    }
                    // Diagnostic entries are posted as one event per download. The event is posted
                    // even when this batch held none, as long as any events came back.
                    DiagnosticMalfunctionEntriesRetrieved dtcEvent = new DiagnosticMalfunctionEntriesRetrieved(diagnosticEntries, false);
                    mPubSub.post(dtcEvent);
                }

                success = true;
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "checkEventsDownload(): Exception", e);
            }

            // log the total processing time
            String logMsg = String.format(Locale.US, "checkEventsDownload(): Total processing time: %1$.6f seconds",
                    totalEventsSweepTimer.getElapsedTimeAtThisPointFromStart());
            Logger.get().d(LOG_TAG, logMsg);
        }
        finally
        {
            // An exception before success is set counts as a failure. One thrown afterwards, for
            // example while logging the time, still resets the count and then reaches execute()'s
            // catch.
            if (success)
            {
                mSendErrorsCount = 0;
            }
            else
            {
                mSendErrorsCount++;
            }
        }
    }

    /**
     * Stores the entry under driver id "-999". A return of -1 from addObcEntry means failure; any
     * other value means success.
     */
    private boolean storeUnassignedObcEntry(BaseObcEntry obcEntry)
    {
        return mDriverLogDatabaseManager.addObcEntry(
                obcEntry.getBytes(), 
                "-999", 
                obcEntry.getDateTime(), 
                obcEntry.getSerialNumber(), 
                obcEntry.getEventNumber(), 
                obcEntry.getEventType())
                != -1;
    }

    private void retryUnstoredEntries()
    {
        // Stops at the first refusal so order is kept. With queue [a, b, c] and b refused, a is
        // removed and b and c wait for the next pass.
        while (!mUnstoredEntries.isEmpty() && storeUnassignedObcEntry(mUnstoredEntries.get(0)))
        {
            mUnstoredEntries.remove(0);
        }
    }

    /**
     * Synchronized on this task. It passes driver id "-999" and 1 with every entry.
     */
    private synchronized void storeHosChangeEntry(IHosStateChangeObcEntry obcEntry)
    {
        mHosObcEntryStore.storeHosObcEntry(obcEntry, "-999", 1);
    }
}
