/*
 * Applies a driver's accept and reject decisions on the UVA segments held in a list of IUvaReview
 * items. The validation helpers and rejectLongUvas set or check decisions first. save then walks
 * the reviews from last to first. While it walks, it builds driver-log rows, accepted segment
 * ranges and deferred vehicle-association writes in local lists, and fills the shared mUvaAckList.
 * Next it acknowledges those events on the OBC. Only after that, and under the duty-status-change
 * lock, does it commit every database write in one call, clear the UDP diagnostic, sync the
 * session and recalculate HOS. The acknowledgement is either one pre-checked attempt or, after
 * enableAcknowledgementRecovery, a retry loop bounded by a two-minute budget; static helpers
 * delete duty-status entries in a range while keeping live automatic Drive entries.
 */
package com.pelrarel.ignition.application.hos.worker;

import android.content.Context;
import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IHosAcceptedUnassignedActivityLogEntry;
import com.dorderix.driverlog.contract.IObcLogEntry;
import com.dorderix.driverlog.contract.IRejectedUvaDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.edit.IDutyStatusDriverLogEntryEdit;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.logdayscalc.IHosCalculationChangeResult;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.hos.contract.model.uvareview.IUvaReview.UvaReviewType;
import com.dorderix.hos.contract.model.uvareview.IUvaReview.UvaType;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStart;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStartStop;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStop;
import com.dorderix.obc.contract.communication.IBluetoothChannel;
import com.dorderix.obc.contract.communication.ICommunicationChannel;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.VehicleUserList;
import com.pelrarel.ignition.common.UvaReviewSaveStatusMessage;
import com.pelrarel.ignition.common.UvaReviewSaveStatusMessage.Status;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.service.task.UdpDiagnosticRecord;
import com.pelrarel.ignition.service.task.UdpDiagnosticRecordFile;
import com.pelrarel.ignition.service.task.UdpDiagnosticRecordHolder;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class UvaReviewDataResolver
{
    /**
     * Minimum length of the user-entered location that isFinalSaveEnabled requires for an accepted
     * segment whose entry has no valid GPS position and no manual location. For example, "Yard" (4
     * characters) keeps the save disabled, while "Depot" (5 characters) passes.
     */
    public static final int MINIMUM_LOCATION_LENGTH = 5;

    /**
     * Reject comment minimum length
     */
    private static final int MINIMUM_REJECT_COMMENT_LENGTH = 0;

    private static final String LOG_TAG = "UvaReviewDataResolver";

    /**
     * Taken from the constructor's context; every use in this class loads string resources for
     * edit comments, UVA type labels and HOS annotations.
     */
    private final Context mApplicationContext;
    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    private final IObcManager mObcManager;
    /**
     * Log of the driver under review, chosen by isPrimaryDriver. save, rejectEdit, the HOS calls
     * and the vehicle association writes all go through it, so it must be non-null for them even
     * though the constructor tolerates null.
     */
    private final IDriverLog mDriverLog;
    /**
     * Log obtained with the opposite flag. deleteEntryBetweenUVASegmentAccepted writes removed
     * duty-status entries into this log instead of mDriverLog when mIsPrimaryDriver is false.
     */
    private final IDriverLog mCoDriverLog;
    private final UdpDiagnosticRecordHolder mUdpDiagnosticRecordHolder;
    private final Config mConfig;
    /**
     * Falls back to hour 0 when no driver log exists; save passes it to the UDP diagnostic file
     * when asking whether the diagnostic is active now.
     */
    private final int mDayStartHour;
    private final IHos mHos;
    /**
     * Caller's list, held as given and not copied. save and getDrivingTimeSegmentsList walk it
     * from last to first, rejectEdit indexes it directly, and the pairing in save expects each
     * START to sit before the STOP that closes it.
     */
    private final List<IUvaReview> mUvaReviews;
    private final boolean mIsPrimaryDriver;
    /**
     * Events staged for acknowledgement. save replaces it with a fresh list on each run, acceptUva
     * and rejectUva append to it, the acknowledgement sends it, and the recovery dump writes its
     * event numbers.
     */
    private List<UnassignedEntryStatus> mUvaAckList = new ArrayList<UnassignedEntryStatus>();
    /**
     * Set only by enableAcknowledgementRecovery. While false, performObcAck makes a single
     * pre-checked attempt; a null signal is treated as never cancelled.
     */
    private boolean mAcknowledgementRecoveryEnabled = false;
    private IFunction0<Boolean> mAcknowledgementRecoveryCancellationSignal = null;
    /**
     * Restarted at the start of each bounded recovery; its elapsed time is subtracted from
     * ACK_RECOVERY_BUDGET_MS to get the remaining budget.
     */
    private final PerformanceTimer mAcknowledgementRecoveryTimer = new PerformanceTimer();

    /**
     * Maximum wait for the duty-status-change lock after the OBC acknowledgement succeeded.
     */
    private static final long POST_ACK_DUTY_STATUS_LOCK_TIMEOUT_MS = 3000L;

    /**
     * Global timeout for the entire acknowledgement recovery effort.
     */
    private static final long ACK_RECOVERY_BUDGET_MS = 120000L;

    /**
     * Maximum lock wait per background acknowledgement attempt. Each recovery attempt uses:
     * min(ACK_RECOVERY_LOCK_SLICE_MS, remainingRecoveryBudget).
     */
    private static final long ACK_RECOVERY_LOCK_SLICE_MS = 10000L;

    /**
     * Pause between recovery communication checks. This prevents tight-looping when the OBC is
     * unreachable.
     */
    private static final long ACK_RECOVERY_POLL_INTERVAL_MS = 2000L;

    /**
     * Folder under the public Documents directory that receives the post-acknowledgement recovery dumps.
     */
    private static final String UVA_RECOVERY_RELATIVE_PATH = "Dorderix/XRS/uva_recovery";

    public UvaReviewDataResolver(Context context, boolean isPrimaryDriver, List<IUvaReview> uvaReviews)
    {
        // Every collaborator is resolved from the global container once, here. The container must
        // therefore already hold the database manager, OBC manager, log manager, diagnostic
        // holder, config and HOS services when a resolver is built.
        mApplicationContext = context.getApplicationContext();
        mIsPrimaryDriver = isPrimaryDriver;
        IPortableIoC container = Container.getInstance();
        mDriverLogDatabaseManager = container.resolve(IDriverLogDatabaseManager.class);
        mObcManager = container.resolve(IObcManager.class);
        IDriverLogManager driverLogManager = container.resolve(IDriverLogManager.class);
        // Both logs come from the same manager with opposite flags, so a resolver built with false
        // holds the log returned for true in mCoDriverLog.
        mDriverLog = driverLogManager.getDriverLog(isPrimaryDriver);
        mCoDriverLog = driverLogManager.getDriverLog(!isPrimaryDriver);
        mUdpDiagnosticRecordHolder = container.resolve(UdpDiagnosticRecordHolder.class);
        mConfig = container.resolve(Config.class);
        mDayStartHour = (mDriverLog != null) ? mDriverLog.getDayStartHour() : 0;
        mHos = container.resolve(IHos.class);

        mUvaReviews = uvaReviews;
    }

    /**
     * Enables the bounded automatic acknowledgement recovery for later saves.
     * The cancellation signal is polled to stop the recovery early.
     */
    public void enableAcknowledgementRecovery(IFunction0<Boolean> cancellationSignal)
    {
        // Nothing in this class clears the flag again, so every later save on this instance takes
        // the bounded recovery path; passing null enables recovery with no way to cancel it.
        mAcknowledgementRecoveryEnabled = true;
        mAcknowledgementRecoveryCancellationSignal = cancellationSignal;
    }

    /**
     * Runs save only when validateLongUvas passes, and drops the status message save returns;
     * callers that need the outcome call save themselves.
     */
    public void validateAndSaveLongUvas()
    {
        if (validateLongUvas())
        {
            save();
        }
    }

    /**
     * Checks every STOP and START_STOP item and returns false at the first rejected stop whose
     * reject reason is shorter than MINIMUM_REJECT_COMMENT_LENGTH. START items carry no decision
     * of their own and are skipped, and an empty list passes.
     */
    private boolean validateLongUvas()
    {
        for (int index = 0; index < mUvaReviews.size(); index++)
        {
            IUvaReview tempReview = mUvaReviews.get(index);
            IDriverLogEntry stopUva = null;
            boolean canCheckRejectLength = false;

            switch (tempReview.getType())
            {
                case START_STOP:
                    stopUva = ((IUvaReviewStartStop) tempReview).getStopUvaLogEntry();
                    canCheckRejectLength = true;
                    break;
                case START:
                    //Check later when have stop edit
                    break;
                case STOP:
                    stopUva = ((IUvaReviewStop) tempReview).getStopUvaLogEntry();
                    canCheckRejectLength = true;
                    break;
                default:
                    break;
            }

            if (canCheckRejectLength)
            {
                // The stop entry must implement IDriverLogEntryEdit, because the decision and the
                // reject reason are read from it.
                IDriverLogEntryEdit stopUvaEdit = (IDriverLogEntryEdit) stopUva;
                // 5 = rejected
                boolean isStopUvaRejected = stopUvaEdit.getFinalEditAction() == 5;

                if (isStopUvaRejected
                        && stopUvaEdit.getRejectReason().length() < MINIMUM_REJECT_COMMENT_LENGTH)
                {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isFinalSaveEnabled()
    {
        // One flag per review item. The first loop fills the flags and the second loop reduces
        // them to a single answer.
        boolean[] startStopEditsFinalized = new boolean[mUvaReviews.size()];
        boolean canSaveLongUva = true;

        for (int i = 0; i < mUvaReviews.size(); i++)
        {
            IUvaReview startStopLog = mUvaReviews.get(i);
            IDriverLogEntry stopLog = null;
            switch (startStopLog.getType())
            {
                case START_STOP:
                    stopLog = ((IUvaReviewStartStop) startStopLog).getStopUvaLogEntry();
                    break;
                case STOP:
                    stopLog = ((IUvaReviewStop) startStopLog).getStopUvaLogEntry();
                    break;
                case START:
                    stopLog = null;
                    break;
                default:
                    break;
            }
            if (stopLog != null)
            {
                // Per the codes in the comment below, an item with no decision is unfinalized. An
                // accepted item whose entry has neither GPS nor a manual location also stays
                // unfinalized until the user has typed at least MINIMUM_LOCATION_LENGTH
                // characters. A rejected item is finalized. Example: an accepted STOP with no GPS,
                // no manual location and user location "Dock" gives false for that item.
                IDriverLogEntryEdit rejectedStopLog = (IDriverLogEntryEdit) stopLog;
                // 0 = no action, 4 = accepted, 5 = rejected
                if (rejectedStopLog.getFinalEditAction() == 0)
                {
                    // at least one of the events do not have an accept/reject action
                    startStopEditsFinalized[i] = false;
                }
                else if (isDataMissingForAcceptedUva(startStopLog)
                        && rejectedStopLog.getFinalEditAction() == 4
                        && startStopLog.getUserLocation().length() < MINIMUM_LOCATION_LENGTH)
                {
                    // at least one of the events does not have a manual location when no coordinates found
                    startStopEditsFinalized[i] = false;
                }
                else if (rejectedStopLog.getFinalEditAction() == 5)
                {
                    // the event was rejected
                    startStopEditsFinalized[i] = true;
                }
                else
                {
                    // The remaining case is an accepted item whose entry has a location, or whose
                    // user location is long enough.
                    startStopEditsFinalized[i] = true;
                }
            }
            else
            {
                // nothing to check in the current item
                startStopEditsFinalized[i] = true;
            }
        }

        // check the actions for each event
        for (boolean isFinalized : startStopEditsFinalized)
        {
            // The result turns false at the first unfinalized item and the loop stops there; it
            // ends true only when every flag is true. An empty review list never enters the loop
            // and keeps the initial true.
            canSaveLongUva = false;
            if (!isFinalized)
            {
                break;
            }
            else
            {
                canSaveLongUva = true;
            }
        }
        return canSaveLongUva;
    }

    public boolean isDataMissingForAcceptedUva(IUvaReview longUva)
    {
        // For STOP and START_STOP the stop entry is checked, for START the start entry. Any other
        // type leaves the entry null and the answer false; the answer is true only with invalid
        // GPS and an empty manual location together.
        IDriverLogEntry stopLog = null;
        UvaReviewType uvaReviewType = longUva.getType();
        switch (uvaReviewType)
        {
            case START_STOP:
                stopLog = ((IUvaReviewStartStop) longUva).getStopUvaLogEntry();
                break;
            case STOP:
                stopLog = ((IUvaReviewStop) longUva).getStopUvaLogEntry();
                break;
            case START:
                stopLog = ((IUvaReviewStart) longUva).getStartUvaLogEntry();
                break;
        }
        // if there is no coordinates and no manual location
        return (stopLog != null && !stopLog.isGpsLocationValid() && stopLog.getManualLocation()
                .isEmpty()) ? true : false;
    }

    /**
     * Automatically rejects the not yet rejected UVA driving segments that last longer than the
     * configured UVA rejection time. A START and its matching STOP are rejected together.
     * @return true if at least one segment was rejected.
     */
    public synchronized boolean rejectLongUvas(List<IUvaReview> uvaReviews)
    {
        // The configured rejection time is handed to the review objects, which decide whether a
        // segment is too long. The method is synchronized on this instance, so it cannot
        // interleave with save on the same resolver.
        int uvaRejectTime = mConfig.getHosModule().getUvaRejectionTime();
        // Marks indices already settled as one half of a pair, so the outer loop skips the partner
        // when it reaches it.
        boolean[] isReviewUvaFinished = new boolean[uvaReviews.size()];
        boolean displayMessage = false;

        for (int i = 0; i < uvaReviews.size(); i++)
        {
            //skip entries already handled as the other half of a pair
            if (isReviewUvaFinished[i]) 
            {
                continue;
            }

            IUvaReview outerLog = uvaReviews.get(i);
            Logger.get().d(LOG_TAG, "rejectLongUvas(): Checking uvaReview entry " + i + ": " + outerLog);

            // handling the combined UVA type first.
            if (outerLog instanceof IUvaReviewStartStop)
            {
                // A START_STOP item holds both halves, so it is decided alone. An already rejected
                // item is skipped, and an over-long one is rejected through rejectEdit on its own
                // index.
                IUvaReviewStartStop outerStartStopLog = (IUvaReviewStartStop) outerLog;

                // start and stop are exported in one log record
                IDriverLogEntry stopLog = outerStartStopLog.getStopUvaLogEntry();
                IDriverLogEntryEdit rejectedStopLog = (IDriverLogEntryEdit) stopLog;

                // if the driver has rejected the record, no need for further checks
                if (rejectedStopLog.getFinalEditAction() == 5)
                {
                    continue;
                }

                boolean isRejectTimeExceeded = outerStartStopLog.isDrivingSegmentTimeOverUvaRejectionTime(uvaRejectTime);
                if (isRejectTimeExceeded)
                {
                    DTDateTime utcStartTime = null;
                    DTDateTime utcStopTime = null;
                    IDriverLogEntry startUva = outerStartStopLog.getStartUvaLogEntry();
                    IDriverLogEntry stopUva = outerStartStopLog.getStopUvaLogEntry();
                    if (startUva != null)
                    {
                        utcStartTime = startUva.getTimestamp();
                    }
                    if (stopUva != null)
                    {
                        utcStopTime = stopUva.getTimestamp();
                    }
                    Logger.get().w(LOG_TAG, String.format("rejectLongUvas(): UVA from %s to %s was rejected",
                                                          utcStartTime, utcStopTime));
                    // rejectEdit records decision 5 on the stop entry and persists it; the
                    // automatic-rejection flag is a separate mark on the review object.
                    rejectEdit(i);
                    //let the Hos know that this item needs to be rejected
                    outerLog.setAutomaticallyRejected(true);

                    isReviewUvaFinished[i] = true;
                    displayMessage = true;
                }
            }
            else // PAIRED UVA TYPES (STOP then START)
            {
            	// ignore if the user has explicitly rejected the start/stop
            	boolean isStart = outerLog instanceof IUvaReviewStart;
            	boolean isStop = outerLog instanceof IUvaReviewStop;
            	
            	// The START branch searches forward for the first STOP after this index and tests
            	// only that one. The inner loop breaks after the first STOP whether or not the
            	// limit was exceeded, so a START with no later STOP is left unchanged.
            	if (isStart) //// START
            	{
            		IUvaReviewStart outerStartLog = (IUvaReviewStart) outerLog;
            		IDriverLogEntry startUva = outerStartLog.getStartUvaLogEntry();
            		IDriverLogEntryEdit rejectedStartLog = (IDriverLogEntryEdit) startUva;
            		
            		// if driver has rejected the current start, ignore
            		if (rejectedStartLog.getFinalEditAction() == 5)
            		{
            			continue;
            		}
            		
            		// it's a start log we haven't rejected, lets go look for the matching stop
            		// that follows right after this start.
            		for (int j = i + 1; j < uvaReviews.size(); j++) // start looking right after i
            		{
            			// get next object for it and check that it's a stop item
            			IUvaReview tempLog = uvaReviews.get(j);
            			// Items between the START and its STOP that are not STOP items are passed
            			// over by the search.
            			if (tempLog instanceof IUvaReviewStop)
            			{
            				IUvaReviewStop matchingStop = (IUvaReviewStop) tempLog;
            				
            				// determine if we should flag the start and matching stop
            				boolean isRejectTimeExceeded = outerStartLog.isDrivingSegmentTimeOverUvaRejectionTime(matchingStop, uvaRejectTime);
            				if (isRejectTimeExceeded)
            				{
            					IDriverLogEntry stopUva = matchingStop.getStopUvaLogEntry();
            					IDriverLogEntry startUvaDeep = outerStartLog.getStartUvaLogEntry();
                                DTDateTime utcStartTime = null;
                                DTDateTime utcStopTime = null;

                                if (startUvaDeep != null)
                                {
                                    utcStartTime = startUvaDeep.getTimestamp();
                                }
                                if (stopUva != null)
                                {
                                    utcStopTime = stopUva.getTimestamp();
                                }
                                Logger.get().w(LOG_TAG, String.format("rejectLongUvas(): UVA start from %s to matching %s stop was rejected",
                                                                      utcStartTime, utcStopTime));
                                // The rejection is written on the STOP at index j, because
                                // rejectEdit records decisions only on stop entries. Both review
                                // objects are flagged, and both indices are marked so the STOP is
                                // not handled again when the outer loop reaches it.
                                rejectEdit(j);
                                //let the Hos know this item needs to be flagged for removal
                                tempLog.setAutomaticallyRejected(true);
                                outerStartLog.setAutomaticallyRejected(true);

                                isReviewUvaFinished[i] = true;
                                isReviewUvaFinished[j] = true;
                                displayMessage = true;
                            }
                            break;
                        }
                    }
                }
                else if (isStop) ////// STOP
                {
                    // The STOP branch mirrors the START branch. It searches backward for the
                    // nearest START before this index and tests only that pair. When the limit is
                    // exceeded this STOP is rejected; the START index is marked even though the
                    // outer loop has already passed it.
                    IUvaReviewStop outerStopLog = (IUvaReviewStop) outerLog;
                    IDriverLogEntry stopUva = outerStopLog.getStopUvaLogEntry();
                    IDriverLogEntryEdit rejectedStopLog = (IDriverLogEntryEdit) stopUva;

                    // if driver has rejected the current stop, ignore
                    if (rejectedStopLog.getFinalEditAction() == 5)
                    {
                        continue;
                    }

                    // it's a stop log we haven't rejected, lets go look for the matching start.
                    // the matching start is the one that occurs just before this stop.
                    for (int j = i - 1; j > -1; j--) // start looking right before i
                    {
                        // get next object for it and check that it's a start item
                        IUvaReview tempLog = uvaReviews.get(j);
                        if (tempLog instanceof IUvaReviewStart)
                        {
                            IUvaReviewStart matchingStart = (IUvaReviewStart) tempLog;

                            // determine if we should flag the start and matching stop
                            boolean isRejectTimeExceeded = matchingStart.isDrivingSegmentTimeOverUvaRejectionTime(outerStopLog, uvaRejectTime);
                            if (isRejectTimeExceeded)
                            {
                                IDriverLogEntry startUvaMatch = matchingStart.getStartUvaLogEntry();
                                IDriverLogEntry stopUvaMatch = outerStopLog.getStopUvaLogEntry();
                                DTDateTime utcStartTime = null;
                                DTDateTime utcStopTime = null;

                                if (stopUvaMatch != null)
                                {
                                    utcStartTime = stopUvaMatch.getTimestamp();
                                }
                                if (startUvaMatch != null)
                                {
                                    utcStopTime = startUvaMatch.getTimestamp();
                                }
                                Logger.get().w(LOG_TAG, String.format("rejectLongUvas(): UVA stop from %s to matching %s start was rejected",
                                                                      utcStartTime, utcStopTime));
                                // The rejection goes on the current STOP itself; the matching
                                // START has no decision field that rejectEdit writes.
                                rejectEdit(i);
                                //let the Hos know this item needs to be flagged for removal
                                outerStopLog.setAutomaticallyRejected(true);
                                matchingStart.setAutomaticallyRejected(true);

                                isReviewUvaFinished[i] = true;
                                isReviewUvaFinished[j] = true;
                                displayMessage = true;
                            }
                            break;
                        }
                    }
                }
            }
        }

        // True when at least one item was rejected in this call, which lets the caller decide
        // whether to tell the driver.
        return displayMessage;
    }

    /**
     * The index refers to mUvaReviews, so callers that pass indices of another list, as
     * rejectLongUvas does, need that list to hold the same items in the same order. A START item
     * is a no-op, because its decision lives on the STOP that closes it.
     */
    public void rejectEdit(int index)
    {
        IDriverLogEntry stopLog = null;
        boolean checkReject = false;
        IUvaReview longUva = mUvaReviews.get(index);
        switch (longUva.getType())
        {
            case STOP:
                stopLog = ((IUvaReviewStop) longUva).getStopUvaLogEntry();
                checkReject = true;
                break;
            case START_STOP:
                stopLog = ((IUvaReviewStartStop) longUva).getStopUvaLogEntry();
                checkReject = true;
                break;
            case START:
                //Check later when have stop edit
                break;
            default:
                break;
        }

        if (checkReject)
        {
            IDriverLogEntryEdit rejectedStopLog = (IDriverLogEntryEdit) stopLog;
            // Decision 5 is the rejected code. It is written to the in-memory entry first and then
            // persisted through the driver log.
            rejectedStopLog.setFinalEditAction(5);

            mDriverLog.updateDriverLogEntryFinalEditAction(stopLog);
            Logger.get().i(LOG_TAG,
                    "rejectEdit(): entry with timestamp " + stopLog.getTimestamp() + " was marked as REJECTED and " +
                    "length of reject reason is " + rejectedStopLog.getRejectReason().length());
        }
    }

    /**
     * Applies the reviewed UVA decisions: stages the accepted and rejected entries, acknowledges the
     * UVA events on the OBC and only then persists everything in one database transaction.
     */
    public synchronized UvaReviewSaveStatusMessage save()
    {
        // The timer feeds only the total-time log line near the end of a successful save.
        PerformanceTimer fullProcessTimer = new PerformanceTimer();
        fullProcessTimer.start();
        String message;

        // A new list per run, because acceptUva and rejectUva only append and the staged
        // acknowledgement must cover this run alone.
        mUvaAckList = new ArrayList<UnassignedEntryStatus>();
        //list of each UVA obc-entry range as start/stop
        List<AcceptedSegmentRange> acceptedUvaList = new ArrayList<AcceptedSegmentRange>();
        // Post-ACK local state updates are kept local and are applied only after the
        // OBC acknowledgement has succeeded, so NO_OBC_CONNECTION cannot leave HOS/session state behind.
        List<DeferredDeactivation> deferredDeactivations = new ArrayList<DeferredDeactivation>();
        // Vehicle associations are written only after the OBC acknowledgement has succeeded.
        List<DeferredVehicleAssociation> deferredVehicleAssociations = new ArrayList<DeferredVehicleAssociation>();
        // The UVA OBC rows are promoted to TO_SEND only inside the post-ACK transaction.
        List<Long> obcEntriesRawIdList = mDriverLogDatabaseManager.getObcEntriesRawIdList(8);

        Logger.get().d(LOG_TAG, String.format(Locale.US, "save(): mUvaReviews size: %1$d, entriesRawIdList size: %2$d",
                mUvaReviews.size(), obcEntriesRawIdList.size()));

        HOSProcessor hosProcessor = HOSProcessor.getInstance();
        if (obcEntriesRawIdList.isEmpty())
        {
            Logger.get().w(LOG_TAG, "save(): no UVA OBC entries found - clearing the working list.");
            // Clears the HOSProcessor review state before reporting failure, as the
            // post-acknowledgement failures below also do; acknowledgement failures leave it in
            // place.
            hosProcessor.clearUvaReviewState();
            return new UvaReviewSaveStatusMessage(Status.UVA_PROCESSING_FAILURE,
                    R.string.uva_review_unknown_failure_message);
        }

        List<IDriverLogEntry> processedUvaEntries = new ArrayList<IDriverLogEntry>();
        // The vehicle association in effect before the first UVA decides whether the previous vehicle is restored
        DTDateTime uvaEntriesTimestampUtc = getFirstUvaEventTimestamp();
        IVehicleAssociationDriverLogEntry lastVehicleAssociation = (IVehicleAssociationDriverLogEntry) mDriverLog.getLastDriverLogEntryBeforeCertainTime(
                62, uvaEntriesTimestampUtc);
        // Only an association of type 1 counts as on. Its serial, or 0 when there is none, is the
        // vehicle that the deferred writes may restore next to a UVA run.
        boolean isVehicleAssociationOn = lastVehicleAssociation != null &&
                lastVehicleAssociation.getVehicleAssociationType() == 1;
        long correctValueForPrevVehicleSerialNumber = (lastVehicleAssociation == null) ? 0 : lastVehicleAssociation.getSerialNumber();
        // Driving seconds per segment, latest first. They are matched by position with
        // laterDrivingSegmentCount when start entries are annotated.
        List<Integer> drivingTimeSegments = getDrivingTimeSegmentsList();
        // Read once and handed to the worker that resolves each accepted segment's duty-status end
        // time.
        DTDateTime firstDriverAssociationTime = VehicleApplication.getInstance().readFirstDriverAssociationTime();

        boolean isVehicleAssociationCreated = false;

        // Loop state carried between items. A STOP leaves its OBC entry, log entry, time,
        // decision, remark and pair GUID for the START processed right after it, and the vehicle
        // association variables track the run of accepted segments currently open.
        HosEldObcEntry stopUvaObcEntry = null;
        DTDateTime uvaVehicleAssociationsTimestamp = null;
        DTDateTime uvaVehicleAssociationsRejectTimestamp = null;
        int lastUvaEditAction = 0;
        String uvaPairGUID = "";
        float uvaVehicleAssociationsOdometer = -1f;
        String uvaPreviousLocation = "";
        String lastUvaRejectedRemark = "";
        IDriverLogEntry stopUvaLogEntry = null;
        long acceptedUvaDurationSeconds = 0;
        DTDateTime stopUvaTime = null;
        // number of driving time segments later than the item being processed
        int laterDrivingSegmentCount = 0;

        // Walk the stored range in reverse chronological order; do the OBC/DB ACK work later in this method.
        // Edit actions: 0 = none, 4 = accepted, 5 = rejected.
        for (int i = mUvaReviews.size() - 1; i >= 0; i--)
        {
            IUvaReview uvaReview = mUvaReviews.get(i);

            switch (uvaReview.getType())
            {
                case START_STOP:
                {
                    IUvaReviewStartStop startStopLog = (IUvaReviewStartStop) uvaReview;
                    UvaType uvaType = startStopLog.getUvaType();

                    IDriverLogEntry startUvaLogEntry = startStopLog.getStartUvaLogEntry();
                    IDutyStatusDriverLogEntryEdit startUvaEdit = (IDutyStatusDriverLogEntryEdit) startUvaLogEntry;
                    HosEldObcEntry startUvaObcEntry = startStopLog.getStartUvaObcEntry();

                    IDriverLogEntry pairedStopUvaLogEntry = startStopLog.getStopUvaLogEntry();
                    IDutyStatusDriverLogEntryEdit stopUvaEdit = (IDutyStatusDriverLogEntryEdit) pairedStopUvaLogEntry;
                    stopUvaObcEntry = startStopLog.getStopUvaObcEntry();

                    // The decision is read here, before the entries are reset to 0 below, so the
                    // rows that get persisted no longer carry the review decision.
                    lastUvaEditAction = stopUvaEdit.getFinalEditAction();
                    lastUvaRejectedRemark = stopUvaEdit.getRejectReason();

                    if (lastUvaEditAction == 4)
                    {
                        // generate our matching pair GUID for the start and stop entries
                        UUID uuidNum = UUID.randomUUID();
                        // handle the START UVA record
                        startUvaEdit.setFinalEditAction(0);
                        // The record sequence comes from the OBC event number, and the check data
                        // is recalculated after it changes.
                        startUvaEdit.setRecordSequence(startUvaObcEntry.getEventNumber());
                        startUvaEdit.calculateEventCheckData();

                        String uvaUserLocation = startStopLog.getUserLocation();

                        // without GPS coordinates both entries take the user entered location
                        if (!(startUvaLogEntry.isGpsLocationValid()) && !(uvaUserLocation.isEmpty()))
                        {
                            // Both halves get the user location and the manual-position accuracy,
                            // but only when the start has no valid GPS and the user typed
                            // something.
                            stopUvaEdit.setManualLocation(uvaUserLocation);
                            startUvaEdit.setManualLocation(uvaUserLocation);
                            // Accuracy is built from 0 with only the manual-position setting
                            // applied.
                            byte vehicleInfoAccuracy = VehicleInfoAccuracy.setManualPosition((byte) 0);
                            ((IEldDutyStatusData) stopUvaEdit).getEldAttributes().setVehicleInfoAccuracy(vehicleInfoAccuracy);
                            ((IEldDutyStatusData) startUvaEdit).getEldAttributes().setVehicleInfoAccuracy(vehicleInfoAccuracy);
                        }

                        // appends text for PC and YM entries
                        if (uvaType == UvaType.PERSONAL_CONVEYANCE)
                        {
                            startUvaEdit.setLogEditComment(mApplicationContext.getString(R.string.hos_personal_conveyance_name));
                        }
                        else if (uvaType == UvaType.YARD_MOVE)
                        {
                            startUvaEdit.setLogEditComment(mApplicationContext.getString(R.string.hos_yard_move_name));
                        }

                        // track the end time for this duty status change so that we can update the session state.
                        DTDateTime dutyStatusEndTime = UvaReviewDataWorker.resolveStopDutyStatusTimestamp(stopUvaObcEntry, firstDriverAssociationTime);
                        // applyDeferredSessionStateUpdates tests the deferred deactivations only
                        // for being non-empty after the commit; their times are carried but not
                        // read there.
                        if (pairedStopUvaLogEntry.getTimestamp() != null)
                        {
                            deferredDeactivations.add(new DeferredDeactivation(startUvaLogEntry.getTimestamp(), dutyStatusEndTime));
                        }

                        // The same GUID string goes on the start, the stop and, through acceptUva,
                        // every accepted activity row of the segment.
                        startUvaEdit.setUvaPairGuid(uuidNum.toString());
                        startUvaEdit.setMode(4);
                        startUvaEdit.setRecordOrigin(4);

                        // handle the STOP UVA record
                        stopUvaEdit.setFinalEditAction(0);
                        stopUvaEdit.setRecordSequence(stopUvaObcEntry.getEventNumber());
                        stopUvaEdit.calculateEventCheckData();
                        stopUvaEdit.setUvaPairGuid(uuidNum.toString());
                        stopUvaEdit.setMode(4);
                        stopUvaEdit.setRecordOrigin(4);

                        // Update the start entry with the big day or adverse weather remarks
                        // when the stop entry has a timestamp.
                        if (pairedStopUvaLogEntry.getTimestamp() != null)
                        {
                            // At this point laterDrivingSegmentCount equals the number of later
                            // segments already walked, which is how many leading entries of
                            // drivingTimeSegments the annotation subtracts.
                            annotateUvaWithBigDayOrAdverseWeather(startUvaEdit, pairedStopUvaLogEntry.getTimestamp(),
                                    drivingTimeSegments, laterDrivingSegmentCount);
                        }

                        // add the fully populated start/stop entries to the processed UVA list
                        processedUvaEntries.add(0, pairedStopUvaLogEntry);
                        processedUvaEntries.add(0, startUvaLogEntry);

                        // stage the accepted UVA OBC events for persistence and acknowledgement
                        acceptUva(startUvaObcEntry.getSerialNumber(), startUvaObcEntry, stopUvaObcEntry,
                                dutyStatusEndTime, processedUvaEntries, uuidNum, acceptedUvaList, 
                                startUvaLogEntry, pairedStopUvaLogEntry);

                        // Walking backwards, the first accepted segment of a run of consecutive
                        // accepted segments is the latest in time. It alone stages the stop-side
                        // write, one second after its stop (see
                        // createUvaVehicleAssociationsOrThrow). The flag then stays set until a
                        // rejected segment or the end of the loop stages the matching start-side
                        // write.
                        if (!isVehicleAssociationCreated)
                        {
                            // Deferred until after the OBC ACK succeeds so a NO_OBC_CONNECTION
                            // outcome does not leave vehicle association writes behind.
                            deferredVehicleAssociations.add(new DeferredVehicleAssociation(
                                    stopUvaObcEntry.getDateTime(), stopUvaObcEntry.getSerialNumber(),
                                    stopUvaObcEntry.getOdometer(), true, 
                                    isVehicleAssociationOn, correctValueForPrevVehicleSerialNumber));
                            isVehicleAssociationCreated = true;
                        }

                        // remember where the association for this accepted segment starts
                        uvaVehicleAssociationsOdometer = startUvaObcEntry.getOdometer();
                        uvaVehicleAssociationsTimestamp = startUvaLogEntry.getTimestamp();
                    }
                    else if (lastUvaEditAction == 5)
                    {
                        // The rejection covers every stored UVA event between this segment's start
                        // and stop, and stages each with the reject reason.
                        rejectUva(startUvaObcEntry.getSerialNumber(), startUvaObcEntry.getDateTime(),
                                stopUvaObcEntry.getDateTime(), lastUvaRejectedRemark, processedUvaEntries);

                        // Deferred until after the OBC ACK succeeds so a NO_OBC_CONNECTION
                        // outcome does not leave vehicle association writes behind.
                        if (isVehicleAssociationCreated 
                                && uvaVehicleAssociationsTimestamp != null)
                        {
                            deferredVehicleAssociations.add(new DeferredVehicleAssociation(
                                    uvaVehicleAssociationsTimestamp, startUvaObcEntry.getSerialNumber(),
                                    uvaVehicleAssociationsOdometer, false, 
                                    isVehicleAssociationOn, correctValueForPrevVehicleSerialNumber));

                            uvaVehicleAssociationsOdometer = -1f;
                            uvaVehicleAssociationsTimestamp = null;
                        }

                        // Overwritten by each earlier rejection, so after the loop it holds the
                        // earliest rejected start, which becomes a "-999" drive segment after the
                        // commit.
                        uvaVehicleAssociationsRejectTimestamp = startUvaObcEntry.getDateTime();
                        
                        // Adds this rejected segment's length in seconds; only START_STOP
                        // rejections add here, and the total decides below whether the UDP
                        // diagnostic is cleared.
                        acceptedUvaDurationSeconds += new DTTimeSpan(pairedStopUvaLogEntry.getTimestamp(), startUvaLogEntry.getTimestamp()).getTotalSeconds();
                        isVehicleAssociationCreated = false;
                    }
                    // Counted for every segment with both times, whatever its decision, mirroring
                    // the entries that getDrivingTimeSegmentsList produces.
                    if (pairedStopUvaLogEntry.getTimestamp() != null && startUvaLogEntry.getTimestamp() != null)
                    {
                        laterDrivingSegmentCount++;
                    }
                    break;
                }
                case STOP:
                {
                    // pairing GUID shared by this stop and the start that precedes it
                    uvaPairGUID = UUID.randomUUID().toString();
                    IUvaReviewStop stopUvaReview = (IUvaReviewStop) uvaReview;
                    stopUvaLogEntry = stopUvaReview.getStopUvaLogEntry();
                    IDutyStatusDriverLogEntryEdit stopUvaEdit = (IDutyStatusDriverLogEntryEdit) stopUvaLogEntry;
                    stopUvaObcEntry = stopUvaReview.getStopUvaObcEntry();
                    lastUvaEditAction = stopUvaEdit.getFinalEditAction();
                    lastUvaRejectedRemark = stopUvaEdit.getRejectReason();
                    stopUvaTime = stopUvaLogEntry.getTimestamp();

                    // An accepted STOP only prepares its own entry; its OBC events and accepted
                    // activity rows are staged when its START is processed. A rejected STOP adds
                    // nothing here, and its START calls rejectUva over the whole segment.
                    if (lastUvaEditAction == 4)
                    {
                        stopUvaEdit.setFinalEditAction(0);
                        stopUvaEdit.setRecordSequence(stopUvaObcEntry.getEventNumber());
                        stopUvaEdit.calculateEventCheckData();
                        //apply the pairing GUID to the proxied object
                        stopUvaEdit.setUvaPairGuid(uvaPairGUID);
                        stopUvaEdit.setMode(4);
                        stopUvaEdit.setRecordOrigin(4);

                        // Use the user entered location if the stop uva log has no GPS coordinates
                        String stopUvaUserLocation = stopUvaReview.getUserLocation();
                        if (!stopUvaLogEntry.isGpsLocationValid() && !stopUvaUserLocation.isEmpty())
                        {
                            stopUvaEdit.setManualLocation(stopUvaUserLocation);
                            byte vehicleInfoAccuracy = VehicleInfoAccuracy.setManualPosition((byte) 0);
                            ((IEldDutyStatusData) stopUvaEdit).getEldAttributes().setVehicleInfoAccuracy(vehicleInfoAccuracy);
                            // kept for the matching start when it has no location of its own
                            uvaPreviousLocation = stopUvaUserLocation;
                        }

                        processedUvaEntries.add(0, stopUvaLogEntry);
                    }

                    break;
                }
                case START:
                {
                    IUvaReviewStart startUvaReview = (IUvaReviewStart) uvaReview;
                    UvaType uvaType = startUvaReview.getUvaType();

                    IDriverLogEntry startUvaLogEntry = startUvaReview.getStartUvaLogEntry();
                    IDutyStatusDriverLogEntryEdit startUvaEdit = (IDutyStatusDriverLogEntryEdit) startUvaLogEntry;
                    HosEldObcEntry startUvaObcEntry = startUvaReview.getStartUvaObcEntry();

                    // A start follows the accept/reject decision of the stop processed just before it.
                    if (lastUvaEditAction == 4)
                    {
                        // A START processed with no GUID left by a preceding STOP gets a random
                        // one, so UUID.fromString below receives a UUID string.
                        if (uvaPairGUID.isEmpty())
                        {
                            message = "save(): edge case lastUvaStopUUID is empty, setting it to a random UUID to avoid crashes when processing the accepted UVA entries.";
                            Logger.get().w(LOG_TAG, message);
                            uvaPairGUID = UUID.randomUUID().toString();
                        }

                        startUvaEdit.setFinalEditAction(0);
                        startUvaEdit.setRecordSequence(startUvaObcEntry.getEventNumber());
                        startUvaEdit.calculateEventCheckData();
                        String startUvaUserLocation = startUvaReview.getUserLocation();

                        if (uvaType == UvaType.PERSONAL_CONVEYANCE)
                        {
                            startUvaEdit.setLogEditComment(mApplicationContext.getString(R.string.hos_personal_conveyance_name));
                        }
                        else if (uvaType == UvaType.YARD_MOVE)
                        {
                            startUvaEdit.setLogEditComment(mApplicationContext.getString(R.string.hos_yard_move_name));
                        }

                        // Uses the stop OBC entry left by the STOP processed just before this
                        // START.
                        DTDateTime dutyStatusEndTime = UvaReviewDataWorker.resolveStopDutyStatusTimestamp(stopUvaObcEntry, firstDriverAssociationTime);

                        //when already has stop time
                        if (stopUvaTime != null)
                        {
                            //track the end time for this duty status change so that we can update the session state.
                            deferredDeactivations.add(new DeferredDeactivation(startUvaLogEntry.getTimestamp(), dutyStatusEndTime));
                        }

                        //apply the pairing GUID to the proxied object
                        startUvaEdit.setUvaPairGuid(uvaPairGUID);
                        startUvaEdit.setMode(4);
                        startUvaEdit.setRecordOrigin(4);

                        // Update the start entry with the big day or adverse weather remarks.
                        if (stopUvaTime != null)
                        {
                            annotateUvaWithBigDayOrAdverseWeather(startUvaEdit, stopUvaTime, drivingTimeSegments, laterDrivingSegmentCount);
                        }

                        // Add the location and vehicle info accuracy when the start has no GPS location.
                        if (!startUvaLogEntry.isGpsLocationValid())
                        {
                            // If user don't input something, use the location entered for the stop
                            if (startUvaUserLocation.isEmpty() && !uvaPreviousLocation.isEmpty())
                            {
                                startUvaUserLocation = uvaPreviousLocation;
                            }

                            startUvaEdit.setManualLocation(startUvaUserLocation);
                            byte vehicleInfoAccuracy = (byte) 0;
                            vehicleInfoAccuracy = VehicleInfoAccuracy.setManualPosition((vehicleInfoAccuracy));
                            ((IEldDutyStatusData) startUvaLogEntry).getEldAttributes().setVehicleInfoAccuracy(vehicleInfoAccuracy);
                        }

                        // add the fully populated start entry to the processed UVA list
                        processedUvaEntries.add(0, startUvaLogEntry);

                        // stage the accepted UVA OBC events for persistence and acknowledgement
                        acceptUva(startUvaObcEntry.getSerialNumber(), startUvaObcEntry,
                                stopUvaObcEntry, dutyStatusEndTime, processedUvaEntries, UUID.fromString(uvaPairGUID),
                                acceptedUvaList, startUvaLogEntry, stopUvaLogEntry);
                    }
                    else if (lastUvaEditAction == 5)
                    {
                        // The range runs from this start to the preceding STOP's OBC time, and the
                        // remark comes from that STOP's reject reason.
                        rejectUva(startUvaObcEntry.getSerialNumber(), startUvaObcEntry.getDateTime(),
                                stopUvaObcEntry.getDateTime(), lastUvaRejectedRemark, processedUvaEntries);
                        uvaVehicleAssociationsRejectTimestamp = startUvaObcEntry.getDateTime();
                    }
                    if (stopUvaTime != null && startUvaLogEntry.getTimestamp() != null)
                    {
                        laterDrivingSegmentCount++;
                    }
                    break;
                }
            } // End of switch
        } // End of UVA loop


        // read in the driver ELD files stored on disk to see if we need to clear the diagnostic
        UdpDiagnosticRecordFile udpDiagnosticRecordFile = mUdpDiagnosticRecordHolder.get();

        int lastHosRuleLogDays = mDriverLog.getLastHosRuleId();
        IHosRule lastHosRule = mConfig.getHosRules().getRule(lastHosRuleLogDays);

        // Look-back for the diagnostic check: the display days of the rule last used in the log,
        // or 7 when that rule is not found.
        int maxPriorDays = 7;
        if (lastHosRule != null)
        {
            maxPriorDays = lastHosRule.getLogDisplayDays();
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "save(): udpDiagnosticRecordFile: %1$s, isDiagnosticActiveNow: %2$s, dayStartHour: %3$s, maxPriorDays: %4$s, isDiagnosticActiveFromThisEldLogin: %5$s, cumulativeRejectedUvaSeconds: %6$s",
                udpDiagnosticRecordFile, udpDiagnosticRecordFile == null ? "null" : udpDiagnosticRecordFile.isDiagnosticActiveNow(mDayStartHour, maxPriorDays), (Integer) mDayStartHour, maxPriorDays,
                udpDiagnosticRecordFile == null ? "null" : udpDiagnosticRecordFile.isDiagnosticActiveFromThisEldLogin(), acceptedUvaDurationSeconds));

        // check to see if the diagnostic was active and logged in
        if (udpDiagnosticRecordFile == null
                || !udpDiagnosticRecordFile.isDiagnosticActiveNow(mDayStartHour, maxPriorDays)
                || !udpDiagnosticRecordFile.isDiagnosticActiveFromThisEldLogin())
        {
            udpDiagnosticRecordFile = null;
        }
        else if (acceptedUvaDurationSeconds >= 900L)
        {
            // 15 minutes or more of rejected UVA driving: the diagnostic is not cleared.
            udpDiagnosticRecordFile = null;
        }

        // close the vehicle association of the last accepted segment
        if (isVehicleAssociationCreated && uvaVehicleAssociationsTimestamp != null)
        {
            deferredVehicleAssociations.add(new DeferredVehicleAssociation(
                    uvaVehicleAssociationsTimestamp, stopUvaObcEntry.getSerialNumber(),
                    uvaVehicleAssociationsOdometer, false, 
                    isVehicleAssociationOn, correctValueForPrevVehicleSerialNumber));
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US, "save(): processedUvaEntries size: %1$d",
                processedUvaEntries.size()));

        // Acknowledge unassigned UVA events to OBC so they are not re-reported, do it here to provide
        // result status to UI before processing further.
        if (mUvaAckList.size() > 0)
        {
            // A non-null outcome returns before any database write and without clearing the review
            // state, so the same review can be saved again.
            UvaReviewSaveStatusMessage ackFailureOutcome = performObcAck();
            if (ackFailureOutcome != null)
            {
                return ackFailureOutcome;
            }
        }

        // Post-ACK DB/session completion is serialized with the duty-status-change lock.
        IDriverLogEntry lastDriveDutyStatus = getLastDriveDutyStatusEntry(processedUvaEntries);
        Lock dutyStatusChangeLock = HOSApplication.getInstance().getDutyStatusChangeLock();
        boolean acquiredLock = false;
        try
        {
            // Waits at most 3 seconds. The acknowledgement has already gone to the OBC, so a
            // timeout cannot undo it and ends in a recovery dump instead.
            acquiredLock = dutyStatusChangeLock.tryLock(POST_ACK_DUTY_STATUS_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!acquiredLock)
            {
                // The OBC ACK already succeeded; leave a recovery dump and report a processing failure.
                Logger.get().e(LOG_TAG,
                        "save(): timed out acquiring the duty-status-change lock after Acknowledgement succeeded.");
                // The dump records the event numbers that were acknowledged but not persisted
                // locally.
                writeReviewedUvaPostAckRecoveryFile(
                        "save(): duty-status-change lock timeout after Acknowledgement");
                hosProcessor.clearUvaReviewState();
                return new UvaReviewSaveStatusMessage(Status.UVA_PROCESSING_FAILURE,
                        R.string.uva_review_unknown_failure_message);
            }
            // All post-acknowledgement database writes run inside this one call. A false result is
            // handled below as a rolled-back save.
            boolean postAckDbSuccess = mDriverLogDatabaseManager.commitUvaPostAckWrites(() ->
                    executePostAckDbWrites(acceptedUvaList, deferredVehicleAssociations,
                            processedUvaEntries, obcEntriesRawIdList));

            // the transaction was rolled back; leave a recovery dump and report a processing failure
            if (!postAckDbSuccess)
            {
                Logger.get().e(LOG_TAG,
                        "save(): Reviewed-UVA Persistence failed after Acknowledgement succeeded; local persistence was rolled back.");
                writeReviewedUvaPostAckRecoveryFile(
                        "save(): Reviewed-UVA Persistence rolled back after Acknowledgement");
                hosProcessor.clearUvaReviewState();
                return new UvaReviewSaveStatusMessage(Status.UVA_PROCESSING_FAILURE,
                        R.string.uva_review_unknown_failure_message);
            }

            // the diagnostic clear is written only after the transaction has committed
            if (udpDiagnosticRecordFile != null)
            {
                // Written only after the commit, so a rolled-back save never clears the
                // diagnostic.
                executeDeferredDiagnosticClear(udpDiagnosticRecordFile);
            }
            // The session is synced with the current duty status only after the committed deletes
            // and inserts, and only when some accepted segment staged a deactivation.
            applyDeferredSessionStateUpdates(deferredDeactivations);
        }
        catch (InterruptedException e)
        {
            Logger.get().w(LOG_TAG, "save(): interrupted acquiring the duty-status-change lock: " + e);
            // Restores the interrupt flag for the caller before the dump and the failure status.
            Thread.currentThread().interrupt();
            writeReviewedUvaPostAckRecoveryFile(
                    "save(): interrupted acquiring the duty-status-change lock after Acknowledgement");
            hosProcessor.clearUvaReviewState();
            return new UvaReviewSaveStatusMessage(Status.UVA_PROCESSING_FAILURE,
                    R.string.uva_review_unknown_failure_message);
        }
        finally
        {
            // Releases the lock only when tryLock succeeded.
            if (acquiredLock)
            {
                dutyStatusChangeLock.unlock();
            }
        }

        VehicleUserList vehicleUserList = VehicleUserList.getInstance(mApplicationContext);
        if (uvaVehicleAssociationsRejectTimestamp != null)
        {
            // A drive segment with driver id "-999" at the earliest rejected start, followed by
            // the driver's own segment at the last Drive row.
            vehicleUserList.saveDriveSegment("-999", uvaVehicleAssociationsRejectTimestamp);
        }
        if (lastDriveDutyStatus != null)
        {
            vehicleUserList.saveDriveSegment(lastDriveDutyStatus.getDriverId(),
                    lastDriveDutyStatus.getTimestamp());
        }

        // Order of the final steps: review state cleared, HOS recalculation requested, saved flag
        // set, then doHosViolationUpdate computes the violation changes returned to the UI.
        hosProcessor.clearUvaReviewState();
        hosProcessor.recalculateHosAsap();
        hosProcessor.setIsUvaDataSaved(true);

        message = String.format(Locale.US, "save(): Total processing time: %1$.6f seconds",
                fullProcessTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().d(LOG_TAG, message);

        UvaReviewSaveStatusMessage statusMessage = doHosViolationUpdate();

        return statusMessage;
    }

    /**
     * Acknowledges the staged UVA events on the OBC, either with the bounded recovery or with a
     * single attempt after a connectivity pre-check.
     * @return null on success, otherwise the failure outcome for the UI.
     */
    UvaReviewSaveStatusMessage performObcAck()
    {
        // Returns null only when the acknowledgement was sent successfully; every other path
        // returns the outcome for the UI.
        UvaReviewSaveStatusMessage ackFailureOutcome;
        if (mAcknowledgementRecoveryEnabled)
        {
            ackFailureOutcome = performObcAckWithBoundedRecovery();
        }
        else
        {
            // Without an OBC instance, a connection, or during a BT rapid-reset back-off the save
            // aborts with NO_OBC_CONNECTION before any local UVA DB/session mutation.
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            // The pre-check needs an OBC instance, a connected link and no Bluetooth rapid-reset
            // back-off; failing any of them returns NO_OBC_CONNECTION without trying to send.
            IObc obc = mObcManager.get();
            if (obc == null || !linkedObc.isConnected() || isBtRapidResetBackoffActive(obc))
            {
                Logger.get().w(LOG_TAG, "performObcAck(): aborted before Reviewed-UVA Acknowledgement "
                        + "— OBC unreachable (no OBC instance, disconnected, or BT rapid-reset back-off, "
                        + "pre-check); events remain on OBC for retry.");
                return new UvaReviewSaveStatusMessage(Status.NO_OBC_CONNECTION,
                        R.string.uva_review_obc_disconnected_message);
            }
            ackFailureOutcome = performObcAckSingleAttempt(obc, linkedObc);
        }
        if (ackFailureOutcome != null)
        {
            return ackFailureOutcome;
        }

        // request the historic UVA events from the OBC again
        ObcCommunicationDispatchThread.getInstance().getHistoricUvaEvents();
        return null;
    }

    /**
     * Sends the acknowledgement with up to 3 lock attempts (20 for an XRSRelay device).
     */
    private UvaReviewSaveStatusMessage performObcAckSingleAttempt(IObc currentObc,
            LinkedObc initialLinkedObc)
    {
        // Up to 20 passes for an XRSRelay device and 3 otherwise. Only failures to get the OBC
        // lock use up passes.
        final int maxMdcAckRetries = (initialLinkedObc.getTelematicsDeviceType()
                == IObc.TelematicsDeviceType.XRSRelay) ? 20 : 3;

        boolean ackSent = false;

        // Once the lock is held, the acknowledgement is sent once and the loop ends whatever the
        // result, with the lock released in finally. If every pass misses the lock, ackSent stays
        // false.
        for (int pass = 0; pass < maxMdcAckRetries; pass++)
        {
            if (!currentObc.waitForLock())
            {
                Logger.get().e(LOG_TAG, String.format(Locale.US, "performObcAck(): failed to obtain OBC lock. " +
                        "Acknowledge unassigned UVA events command not sent! retryCount=%1$d", pass));
                continue;
            }

            try
            {
                //send ack here
                ackSent = currentObc.sendSpecificUnassignedEventsAcknowledgement(mUvaAckList, 1);
            }
            finally
            {
                currentObc.releaseLock();
            }
            break;
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "performObcAck(): acknowledged %1$d unassigned mode UVA events, ack %2$s",
                mUvaAckList.size(), (ackSent) ? "was successful" : "FAILED"));

        // A failure is classed as NO_OBC_CONNECTION, which the driver can retry, when the link
        // dropped, the back-off is active or the communication path is inaccessible. Otherwise it
        // is a processing failure.
        if (!ackSent)
        {
            if (!initialLinkedObc.isConnected()
                    || isBtRapidResetBackoffActive(currentObc)
                    || !currentObc.isCommunicationAccessible())
            {
                Logger.get().w(LOG_TAG, "performObcAck(): OBC ACK failed and OBC is unreachable "
                        + "(no OBC instance, disconnected or BT rapid-reset back-off, or inaccessible communication path) — "
                        + "aborting save; events remain on OBC for driver retry.");
                return new UvaReviewSaveStatusMessage(Status.NO_OBC_CONNECTION,
                        R.string.uva_review_obc_disconnected_message);
            }
            Logger.get().w(LOG_TAG, "performObcAck(): OBC ACK failed while OBC is still connected — "
                    + "returning processing failure.");
            return new UvaReviewSaveStatusMessage(Status.UVA_PROCESSING_FAILURE,
                    R.string.uva_review_unknown_failure_message);
        }
        return null;
    }

    /**
     * Retries the acknowledgement until it succeeds, the recovery is cancelled, the linked OBC
     * changes, or the recovery budget expires.
     * @return null on success, otherwise the failure outcome for the UI.
     */
    private UvaReviewSaveStatusMessage performObcAckWithBoundedRecovery()
    {
        // The timer is restarted on each call, so every save gets the full budget.
        mAcknowledgementRecoveryTimer.start();
        // The device id is captured once. If a different device later appears, recovery aborts,
        // since the staged list was built for this one.
        String initialObcDeviceId = VehicleApplication.getLinkedObc().getObcDeviceId();
        boolean recoveryInProgress = false;

        // Each pass checks the budget, waits when a previous pass failed, verifies device and
        // reachability, then makes one bounded lock-and-send attempt. Cancellation, success, a
        // budget of zero or less, or a command failure end the loop.
        while (!isAcknowledgementRecoveryCancelled())
        {
            if (getRemainingAcknowledgementRecoveryBudgetMillis() <= 0)
            {
                Logger.get().w(LOG_TAG, "performObcAck(): acknowledgement recovery budget expired before the "
                        + "OBC communication path became available; events remain on OBC for driver retry.");
                return noObcConnectionOutcome();
            }

            // The wait happens only after a failed pass, never before the first attempt, and lasts
            // min(2000, remaining budget). Example: with 1500 ms left it sleeps 1500 ms.
            if (recoveryInProgress)
            {
                long waitDurationMillis = Math.min(ACK_RECOVERY_POLL_INTERVAL_MS,
                        getRemainingAcknowledgementRecoveryBudgetMillis());
                if (!waitForAcknowledgementRecovery(waitDurationMillis))
                {
                    Logger.get().w(LOG_TAG, "performObcAck(): interrupted while waiting for acknowledgement recovery; "
                            + "stopping recovery.");
                    return noObcConnectionOutcome();
                }

                if (isAcknowledgementRecoveryCancelled())
                {
                    Logger.get().d(LOG_TAG, "performObcAck(): acknowledgement recovery cancelled before a new attempt.");
                    return noObcConnectionOutcome();
                }
            }

            // Rechecked after the sleep, since the wait itself may have used up the rest of the
            // budget.
            if (getRemainingAcknowledgementRecoveryBudgetMillis() <= 0)
            {
                Logger.get().w(LOG_TAG, "performObcAck(): acknowledgement recovery budget expired while waiting; "
                        + "events remain on OBC for driver retry.");
                return noObcConnectionOutcome();
            }

            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            IObc obc = mObcManager.get();
            // A null OBC is not treated as a device change; it falls through to the reachability
            // check below and is retried.
            if (obc != null && !Objects.equals(initialObcDeviceId, obc.getDeviceId()))
            {
                Logger.get().w(LOG_TAG, "performObcAck(): acknowledgement recovery aborted — the linked OBC "
                        + "changed to a different device while waiting for recovery; the staged acknowledgement "
                        + "cannot be sent to a different device.");
                return noObcConnectionOutcome();
            }
            // When the OBC is unreachable, the pass is marked as recovery and loops without
            // sending; the next pass waits before trying again.
            if (obc == null || !linkedObc.isConnected()
                    || isBtRapidResetBackoffActive(obc)
                    || !obc.isCommunicationAccessible())
            {
                if (!recoveryInProgress)
                {
                    Logger.get().w(LOG_TAG, "performObcAck(): Reviewed-UVA Acknowledgement recovery started; "
                            + "waiting for the OBC communication path to become available.");
                }
                else
                {
                    Logger.get().d(LOG_TAG, "performObcAck(): OBC communication path still unavailable during "
                            + "acknowledgement recovery; retrying.");
                }
                recoveryInProgress = true;
                continue;
            }

            // Check cancellation once more before the staged ACK can be transmitted.
            if (isAcknowledgementRecoveryCancelled())
            {
                Logger.get().d(LOG_TAG, "performObcAck(): acknowledgement recovery cancelled before a new attempt.");
                return noObcConnectionOutcome();
            }

            long remainingBudget = getRemainingAcknowledgementRecoveryBudgetMillis();
            if (remainingBudget <= 0)
            {
                Logger.get().w(LOG_TAG, "performObcAck(): acknowledgement recovery budget expired before lock "
                        + "acquisition; events remain on OBC for driver retry.");
                return noObcConnectionOutcome();
            }

            // Example: with 115000 ms elapsed, 5000 ms remain, so the lock wait is 5000 ms instead
            // of the 10000 ms slice.
            long lockWaitDurationMillis = Math.min(ACK_RECOVERY_LOCK_SLICE_MS, remainingBudget);
            AckAttemptResult attemptResult = attemptAcknowledgement(obc, lockWaitDurationMillis);
            if (attemptResult == AckAttemptResult.SUCCESS)
            {
                Logger.get().d(LOG_TAG, "performObcAck(): acknowledgement recovery succeeded; "
                        + "Reviewed-UVA Acknowledgement completed.");
                return null;
            }

            if (attemptResult == AckAttemptResult.CANCELLED)
            {
                Logger.get().d(LOG_TAG, "performObcAck(): acknowledgement recovery cancelled after "
                        + "obtaining the OBC lock; no acknowledgement sent.");
                return noObcConnectionOutcome();
            }

            // A missed lock is retried while budget remains; the wait comes on the next pass.
            if (attemptResult == AckAttemptResult.LOCK_UNAVAILABLE)
            {
                if (!recoveryInProgress)
                {
                    Logger.get().w(LOG_TAG, "performObcAck(): Reviewed-UVA Acknowledgement recovery started; "
                            + "waiting to obtain the OBC lock.");
                    recoveryInProgress = true;
                }
                else
                {
                    Logger.get().d(LOG_TAG, "performObcAck(): failed to obtain the OBC lock during "
                            + "acknowledgement recovery; retrying.");
                }
                continue;
            }

            // An OBC that went stale under the lock is treated like an unreachable one and
            // retried, so nothing was sent to it.
            if (attemptResult == AckAttemptResult.OBC_STALE)
            {
                if (!recoveryInProgress)
                {
                    Logger.get().w(LOG_TAG, "performObcAck(): Reviewed-UVA Acknowledgement recovery started; "
                            + "the OBC was replaced or became unreachable while waiting for the lock; no acknowledgement sent.");
                    recoveryInProgress = true;
                }
                else
                {
                    Logger.get().d(LOG_TAG, "performObcAck(): OBC was replaced or became unreachable after "
                            + "obtaining the lock during acknowledgement recovery; no acknowledgement sent; retrying.");
                }
                continue;
            }

            // The command failed: it is a processing failure only if the same OBC instance is
            // still live and reachable, otherwise the OBC is treated as disconnected.
            LinkedObc currentLinkedObc = VehicleApplication.getLinkedObc();
            // Identity comparison: a replaced OBC instance counts as disconnected, even for the
            // same device, so the staged acknowledgement is not resent.
            IObc currentObc = mObcManager.get();
            if (currentObc != obc || !currentLinkedObc.isConnected()
                    || isBtRapidResetBackoffActive(currentObc)
                    || !obc.isCommunicationAccessible())
            {
                Logger.get().w(LOG_TAG, "performObcAck(): OBC ACK failed during recovery and the "
                        + "communication path is no longer accessible; stopping recovery instead of "
                        + "resending the staged acknowledgement.");
                return noObcConnectionOutcome();
            }

            Logger.get().w(LOG_TAG, "performObcAck(): OBC ACK failed during recovery while OBC is still "
                    + "connected — returning processing failure.");
            return new UvaReviewSaveStatusMessage(Status.UVA_PROCESSING_FAILURE,
                    R.string.uva_review_unknown_failure_message);
        }

        // Reached when the while condition sees the cancellation signal; the events stay on the
        // OBC.
        Logger.get().d(LOG_TAG, "performObcAck(): acknowledgement recovery cancelled before a new attempt.");
        return noObcConnectionOutcome();
    }

    /**
     * Makes one acknowledgement attempt with a bounded wait for the OBC lock.
     */
    private AckAttemptResult attemptAcknowledgement(IObc currentObc, long lockWaitDurationMillis)
    {
        // The lock wait is bounded by the caller's slice, and the lock is released in finally on
        // every path after it is obtained.
        if (!currentObc.waitForLock(lockWaitDurationMillis))
        {
            // Lock unavailable within bounded window; caller will retry if budget remains.
            return AckAttemptResult.LOCK_UNAVAILABLE;
        }
        boolean ackSent;

        try
        {
            // Checked again under the lock, so a cancellation that arrived during the lock wait
            // sends nothing.
            if (isAcknowledgementRecoveryCancelled())
            {
                return AckAttemptResult.CANCELLED;
            }

            LinkedObc currentLinkedObc = VehicleApplication.getLinkedObc();
            // The OBC must still be the manager's current instance, connected, outside back-off
            // and accessible at the moment of sending; otherwise OBC_STALE is returned.
            if (mObcManager.get() != currentObc || !currentLinkedObc.isConnected()
                    || isBtRapidResetBackoffActive(currentObc)
                    || !currentObc.isCommunicationAccessible())
            {
                return AckAttemptResult.OBC_STALE;
            }
            ackSent = currentObc.sendSpecificUnassignedEventsAcknowledgement(
                    mUvaAckList, 1);
        }
        finally
        {
            currentObc.releaseLock();
        }
        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "performObcAck(): acknowledged %1$d unassigned mode UVA events, ack %2$s",
                mUvaAckList.size(), (ackSent) ? "was successful" : "FAILED"));
        return (ackSent) ? AckAttemptResult.SUCCESS : AckAttemptResult.COMMAND_FAILED;
    }

    /**
     * Returns the retryable connectivity outcome; the events remain on the OBC.
     */
    private UvaReviewSaveStatusMessage noObcConnectionOutcome()
    {
        return new UvaReviewSaveStatusMessage(Status.NO_OBC_CONNECTION,
                R.string.uva_review_obc_disconnected_message);
    }

    private boolean isAcknowledgementRecoveryCancelled()
    {
        // A null signal, or a signal returning false or null, counts as not cancelled.
        return mAcknowledgementRecoveryCancellationSignal != null
                && Boolean.TRUE.equals(mAcknowledgementRecoveryCancellationSignal.call());
    }

    private long getRemainingAcknowledgementRecoveryBudgetMillis()
    {
        // Can go negative once the elapsed time passes the budget; callers treat zero or less as
        // expired. Example: 121000 ms elapsed gives −1000.
        return ACK_RECOVERY_BUDGET_MS - getAcknowledgementRecoveryElapsedMillis();
    }

    long getAcknowledgementRecoveryElapsedMillis()
    {
        // The timer reports seconds as a double; multiplying by 1000 and casting truncates.
        // Example: 3.0017 s gives 3001 ms.
        return (long) (mAcknowledgementRecoveryTimer.getElapsedTimeAtThisPointFromStart() * 1000.0);
    }

    /**
     * @return false if the wait was interrupted
     */
    boolean waitForAcknowledgementRecovery(long waitDurationMillis)
    {
        // A zero or negative wait returns at once and counts as a completed wait.
        if (waitDurationMillis <= 0L)
        {
            return true;
        }
        try
        {
            Thread.sleep(waitDurationMillis);
            return true;
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag and returns false, which ends the recovery with
            // NO_OBC_CONNECTION.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    void executeDeferredDiagnosticClear(UdpDiagnosticRecordFile udpDiagnosticRecordFile)
    {
        // One timestamp serves both the clear entry and the record added to the diagnostic file.
        DTDateTime now = DTDateTime.now();
        IDiagnosticMalfunctionDriverLogEntry diagnosticClearEntry = DiagnosticMalfunctionMonitorThread.getInstance()
                .createUdpDiagnosticClear(now);
        // If the monitor thread returns no clear entry, nothing is added. Otherwise the record
        // copies position, state code, odometer, engine hours and record sequence from the clear
        // entry, with 0 as its second value.
        if (diagnosticClearEntry != null)
        {
            udpDiagnosticRecordFile.addNewUdpDiagnosticRecord(new UdpDiagnosticRecord(now, 0,
                    diagnosticClearEntry.getLat(), diagnosticClearEntry.getLon(),
                    diagnosticClearEntry.getStateCode(), diagnosticClearEntry.getOdometer(),
                    diagnosticClearEntry.getEngineHours(),
                    diagnosticClearEntry.getEldAttributes().getRecordSequence()));
        }
    }

    /**
     * Outcomes of one bounded attempt. SUCCESS and CANCELLED end the recovery, LOCK_UNAVAILABLE
     * and OBC_STALE are retried, and COMMAND_FAILED is classified by a fresh connectivity check.
     */
    private enum AckAttemptResult
    {
        SUCCESS,
        LOCK_UNAVAILABLE,
        COMMAND_FAILED,
        CANCELLED,
        OBC_STALE
    }

    /**
     * Recalculates HOS for the log period and reports the added and removed violations.
     * @return the status of the save for the UI
     */
    private UvaReviewSaveStatusMessage doHosViolationUpdate()
    {
        IDriverLog lastDriverLog = mDriverLog;

        DTDateTime now = DTDateTime.now();
        // Recalculates over the log period at the current time with 0 as the third argument; the
        // violations to add and to delete are taken from that result.
        IHosCalculationChangeResult hosCalculationChangeResult = mHos.hosCalculateForLogPeriod(now, lastDriverLog, 0);

        List<IViolationDriverLogEntry> violationsToAdd = hosCalculationChangeResult.getViolationsToAdd();
        List<IViolationDriverLogEntry> violationsToDelete = hosCalculationChangeResult.getViolationsToDelete();
        List<ViolationChangeInfo> violationsChangeInfoList = new ArrayList<ViolationChangeInfo>();

        // Convert violations to notification info:
        for (IViolationDriverLogEntry viol : violationsToAdd)
        {
            // Added violations become change entries flagged true and deleted ones false; all
            // additions are listed before all deletions.
            ViolationChangeInfo viInfo = new ViolationChangeInfo(viol.getTimestamp(), ((IDisplayInfo) viol).getTitleLabel(), true);
            violationsChangeInfoList.add(viInfo);
        }
        for (IViolationDriverLogEntry viol : violationsToDelete)
        {
            ViolationChangeInfo viInfo = new ViolationChangeInfo(viol.getTimestamp(), ((IDisplayInfo) viol).getTitleLabel(), false);
            violationsChangeInfoList.add(viInfo);
        }
        return new UvaReviewSaveStatusMessage(Status.SUCCESS, violationsChangeInfoList, violationsToAdd, violationsToDelete);
    }

    private void checkDutyStatusAffectOnPassengerSeatRemarks(IDutyStatusDriverLogEntry dutyStatusDriverLogEntry)
    {
        IDutyStatusDriverLogEntry previousDutyStatus = mDriverLog.getPreviousDutyStatus(dutyStatusDriverLogEntry.getTimestamp());
        // A missing previous duty status is read as 0. Passenger seat remarks are deleted only
        // when that value is 0.
        int dutyStatus = previousDutyStatus != null ? previousDutyStatus.getDutyStatus() : 0;
        if (dutyStatus != 0)
        {
            return;
        }

        mDriverLog.deletePassengerSeatRemarks(dutyStatusDriverLogEntry);
    }

    /**
     * Sets the big day or adverse weather remark on the start entry of an accepted UVA.
     * @param uvaStartLogEntryEdit start entry that receives the remark
     * @param uvaEndTime time for which the HOS rule results are calculated
     * @param drivingTimeSegmentList driving seconds of the UVA segments, latest first
     * @param index number of UVA segments later than this one
     */
    private void annotateUvaWithBigDayOrAdverseWeather(IDutyStatusDriverLogEntryEdit uvaStartLogEntryEdit,
            DTDateTime uvaEndTime, List<Integer> drivingTimeSegmentList, int index)
    {
        HOSApplication hosApplication = HOSApplication.getInstance();
        // Rules are evaluated at the segment's end time. A null result leaves the reason empty,
        // which still overwrites comment one with an empty string.
        HOSRulesResults hosRuleResults = hosApplication.calculateHosRulesResultForCertainTime(
                mDriverLog, uvaEndTime);

        String dutyStatusReason = "";
        if (hosRuleResults != null)
        {
            int actualShoDSecondsLeft = hosRuleResults.getDriveSecondsLeft();
            IHosRule hosRules = hosRuleResults.getHosRules();
            int totalDrivingTimeAfterThisUva = 0;
            // Reset and calculate the correct driving time if the current zone is inside US/Canada
            if (mDriverLog.isLastOperatingZoneUs())
            {
                // Compare driving time left with short on duty.
                int effectiveShortOnDuty = 0;
                // The split-berth state decides which short-on-duty figure is compared with the
                // drive time left.
                if (hosRuleResults.isInSplitBerth())
                {
                    effectiveShortOnDuty = hosRuleResults.getEffectiveShortOnDutySecondsLeft();
                }
                else
                {
                    effectiveShortOnDuty = hosRuleResults.getEffectiveShortOnDutySecondsLeftNoSplitBerth();
                }

                // Later UVA driving is subtracted only when drive time left is already at or below
                // the short-on-duty time. Example: 3600 s left, later segments [1200, 300] and
                // index 2 give 3600 − 1500 = 2100 s, which is then compared with the big-day or
                // adverse-weather seconds.
                if (actualShoDSecondsLeft <= effectiveShortOnDuty)
                {
                    for (int uvaIndex = 0; uvaIndex < Math.min(index, drivingTimeSegmentList.size()); uvaIndex++)
                    {
                        totalDrivingTimeAfterThisUva += drivingTimeSegmentList.get(uvaIndex);
                    }
                    // subtract the driving time of the later UVA segments
                    actualShoDSecondsLeft -= totalDrivingTimeAfterThisUva;
                }
                // Big day is checked before adverse weather, so at most one annotation is chosen.
                if (hosRuleResults.isBigDayToCalculate())
                {
                    if (effectiveShortOnDuty <= hosRules.getBigDaySeconds()
                            || actualShoDSecondsLeft <= hosRules.getBigDaySeconds())
                    {
                        dutyStatusReason = mApplicationContext.getString(R.string.big_day_annotation);
                    }
                }
                else if (hosRuleResults.isAdverseWeatherToCalculate())
                {
                    if (effectiveShortOnDuty <= hosRules.getAdverseConditionsSeconds()
                            || actualShoDSecondsLeft <= hosRules.getAdverseConditionsSeconds())
                    {
                        dutyStatusReason = mApplicationContext.getString(R.string.adverse_weather_annotation);
                    }
                }
            }
            else if (mDriverLog.isLastOperatingZoneCanadian())
            {
                // In the Canadian zone the later UVA driving is always subtracted when adverse
                // weather applies, and only the drive time left is compared.
                if (hosRuleResults.isAdverseWeatherToCalculate())
                {

                    for (int uvaIndex = 0; uvaIndex < Math.min(index, drivingTimeSegmentList.size()); uvaIndex++)
                    {
                        totalDrivingTimeAfterThisUva += drivingTimeSegmentList.get(uvaIndex);
                    }

                    actualShoDSecondsLeft -= totalDrivingTimeAfterThisUva;

                    if (actualShoDSecondsLeft <= hosRules.getAdverseConditionsSeconds())
                    {
                        dutyStatusReason = mApplicationContext.getString(R.string.adverse_weather_annotation);
                    }
                }
            }
        }

        // Always written, so a start entry with no annotation gets an empty comment one.
        uvaStartLogEntryEdit.setDutyStatusChangeCommentOne(dutyStatusReason);
    }

    /**
     * @param uvaServerSerialNumber serial number of the UVA OBC entries
     * @param uvaStartLogEntryEvent event which declares start of uva line
     * @param uvaStopLogEntryEvent event which declares end of uva line
     * @param dutyStatusEndTimeStamp end of the duty status range of the accepted segment
     * @param processedUvaEntries temporary caching list
     * @param uvaPairGUID pairing GUID of the start and stop entries
     * @param acceptedUvaList output accepted UVA segment information
     * @param rawUvaStartLogEntry start log entry of the accepted segment
     * @param rawUvaStopLogEntry stop log entry of the accepted segment
     */
    private void acceptUva(long uvaServerSerialNumber, HosEldObcEntry uvaStartLogEntryEvent,
            HosEldObcEntry uvaStopLogEntryEvent, DTDateTime dutyStatusEndTimeStamp,
            List<IDriverLogEntry> processedUvaEntries, UUID uvaPairGUID,
            List<AcceptedSegmentRange> acceptedUvaList,
            IDriverLogEntry rawUvaStartLogEntry, IDriverLogEntry rawUvaStopLogEntry)
    {
        // The segment range is recorded before the OBC query, so executeAcceptedSegmentDbWrites
        // and the boundary check see it even when no stored event matches.
        acceptedUvaList.add(new AcceptedSegmentRange(uvaServerSerialNumber, uvaStartLogEntryEvent,
                uvaStopLogEntryEvent, dutyStatusEndTimeStamp, rawUvaStartLogEntry, rawUvaStopLogEntry));

        IDriverLogEntryFactory driverLogEntryFactory = Container.getInstance().resolve(IDriverLogEntryFactory.class);
        DTDateTime uvaEventTime;
        IHosAcceptedUnassignedActivityLogEntry acceptedUvaEntry;
        // Stored OBC entries of type 25 for this serial between the start and stop OBC times,
        // filtered with argument 8.
        List<IObcLogEntry> uvaObcEntries = mDriverLogDatabaseManager.getObcEntryRecordsByType(
                new Integer[] { 25 }, uvaServerSerialNumber,
                uvaStartLogEntryEvent.getDateTime(),
                uvaStopLogEntryEvent.getDateTime(),
                8);

        // Iterating forward while inserting at index 0 reverses the order. Example: events [e1,
        // e2, e3] end up as [e3, e2, e1] ahead of the rows already in the list.
        for (IObcLogEntry obcLogEntry : uvaObcEntries)
        {
            uvaEventTime = new DTDateTime(obcLogEntry.getTimestamp());
            String driverId = mDriverLog.getDriverId();
            long eventNumber = obcLogEntry.getEventNumber();
            try
            {
                // If creating the row throws, the event gets neither a row nor a staged
                // acknowledgement, and the loop goes on with the next event.
                acceptedUvaEntry = driverLogEntryFactory.createAcceptedUvaDriverLogEntry(
                        uvaEventTime,
                        driverId,
                        eventNumber,
                        uvaPairGUID);
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "acceptUva(): acceptedUnassignedActivityLogEntry=%1$s", acceptedUvaEntry.toFullString()));
                processedUvaEntries.add(0, acceptedUvaEntry);

                // The assigned-mode flag read from the OBC entry travels with the acknowledgement,
                // with status byte 1 here versus 0 in rejectUva.
                boolean isAMode = (obcLogEntry instanceof HosEldObcEntry) &&
                        ((HosEldObcEntry) obcLogEntry).isAssignedModeUva();

                // events numbered Integer.MAX_VALUE are not acknowledged
                if (eventNumber != 2147483647L)
                {
                    // add UVA entries so they can be acknowledged later
                    mUvaAckList.add(new UnassignedEntryStatus((byte) 1, eventNumber, isAMode));
                }
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "acceptUva(): Exception", e);
            }
        }
    }

    /**
     * Soft-deletes the duty-status entries inside each accepted segment, except live automatic
     * Drive entries, and assigns the segment's UVA OBC entries to the driver.
     * @throws IllegalStateException when a delete or the reassignment fails
     */
    private void executeAcceptedSegmentDbWrites(List<AcceptedSegmentRange> acceptedSegments)
            throws IllegalStateException
    {
        for (AcceptedSegmentRange acceptedSegment : acceptedSegments)
        {
            // The range runs from the start OBC entry's time to the segment's duty-status end
            // time, with entry type 41.
            List<IDriverLogEntry> dutyStatusEntries = mDriverLog.getDriverLogEntriesBetweenTimes(
                    41,
                    acceptedSegment.startTime.getDateTime(),
                    acceptedSegment.dutyStatusEndTime);
            for (IDriverLogEntry dutyStatusEntry : dutyStatusEntries)
            {
                DTDateTime timestamp = dutyStatusEntry.getTimestamp();
                int dutyStatus = dutyStatusEntry instanceof IDutyStatusDriverLogEntry
                        ? ((IDutyStatusDriverLogEntry) dutyStatusEntry).getDutyStatus()
                        : -1;
                // automatic Drive entries inside the accepted range are kept
                if (isLiveAutomaticDrive(dutyStatusEntry))
                {
                    Logger.get().w(LOG_TAG, String.format(Locale.US,
                            "executeAcceptedSegmentDbWrites(): skipping delete of an automatic Drive duty-status entry "
                                    + "at %1$s inside accepted UVA segment [%2$s, %3$s)",
                            timestamp,
                            acceptedSegment.startTime.getDateTime(),
                            acceptedSegment.dutyStatusEndTime));
                    continue;
                }
                // A result of −1 from the soft delete aborts with an exception, which rolls the
                // whole post-acknowledgement call back.
                long deletedEntryStatus = deleteEntryBetweenUVASegmentAccepted(dutyStatusEntry);
                boolean statusDeleted = deletedEntryStatus != -1L;
                if (!statusDeleted)
                {
                    throw new IllegalStateException("executeAcceptedSegmentDbWrites(): "
                            + "failed to delete duty-status entry within accepted UVA segment.");
                }
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "executeAcceptedSegmentDbWrites(): Status deleted=true, timestamp=%1$s, dutyStatus=%2$d",
                        timestamp, dutyStatus));
            }

            // Runs once per segment, after that segment's deletes.
            mDriverLog.updateMobileEditedDriverLogEntries();

            // Reassigns the OBC entries stored under driver "-999" to this driver between the
            // start and end OBC times, with argument 8; a false result aborts the save.
            if (!mDriverLogDatabaseManager.updateObcEntries("-999",
                    mDriverLog.getDriverId(),
                    8,
                    acceptedSegment.startTime.getDateTime(),
                    acceptedSegment.endTime.getDateTime()))
            {
                throw new IllegalStateException("executeAcceptedSegmentDbWrites(): "
                        + "failed to reassign accepted UVA OBC entries.");
            }
        }
    }

    /**
     * Persists all reviewed-UVA changes after the OBC acknowledgement. Every failure throws, so the
     * enclosing transaction rolls back as a whole.
     */
    private void executePostAckDbWrites(List<AcceptedSegmentRange> acceptedSegments,
            List<DeferredVehicleAssociation> deferredVehicleAssociations,
            List<IDriverLogEntry> processedEntries,
            List<Long> obcEntriesRawIdList)
            throws Exception
    {
        // Deletes run first, so the live Drive lookup in the next step sees the log without the
        // removed entries.
        executeAcceptedSegmentDbWrites(acceptedSegments);

        // Resolve the live automatic-Drive boundaries after the accepted-segment deletes and before
        // persisting the processed UVA rows or the vehicle associations.
        Set<IDriverLogEntry> liveDriveStopBoundaries = resolveStopBoundariesBeforeLiveDrive(acceptedSegments);

        // The current vehicle association is read only when a closing write is staged.
        IVehicleAssociationDriverLogEntry lastCurrentVehicleAssociation = null;
        // Read once, before any association is written here, and only when a stop-side write is
        // staged. Every deferred write is therefore compared with the association persisted before
        // this save.
        for (DeferredVehicleAssociation dva : deferredVehicleAssociations)
        {
            if (dva.isClosingWrite)
            {
                lastCurrentVehicleAssociation = mDriverLog.getLastVehicleAssociationEvent();
                break;
            }
        }

        // Writes in staging order: latest run first, each stop-side write before its run's
        // start-side write.
        for (DeferredVehicleAssociation dva : deferredVehicleAssociations)
        {
            createUvaVehicleAssociationsOrThrow(
                    dva.uvaTimestampUtc,
                    dva.uvaSerialNumber,
                    dva.odometer,
                    dva.isClosingWrite,
                    dva.createPreviousVehicleAssociations,
                    dva.previousVehicleSerialNumber,
                    lastCurrentVehicleAssociation);
        }

        // Rows are inserted in processedEntries order. Rows found in the omit set are never
        // inserted, and every other row must insert or the save aborts.
        for (IDriverLogEntry processedEntry : processedEntries)
        {
            // the set compares by object identity
            if (liveDriveStopBoundaries.contains(processedEntry))
            {
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "executePostAckDbWrites(): omitting accepted UVA duty-status row at %1$s; "
                                + "the live automatic Drive already covers that instant",
                        processedEntry.getTimestamp()));
                continue;
            }

            // duty-status, rejected and accepted UVA rows use edit mode 6, all other rows mode 1
            boolean isAdvisoryDetachRow = processedEntry instanceof IDutyStatusDriverLogEntry
                    || processedEntry instanceof IRejectedUvaDriverLogEntry
                    || processedEntry instanceof IHosAcceptedUnassignedActivityLogEntry;
            // The edit mode depends only on the row's type, following the codes in the comment
            // above.
            long persistedRowId = isAdvisoryDetachRow
                    ? mDriverLog.addDriverLogEntry(processedEntry, 6)
                    : mDriverLog.addDriverLogEntry(processedEntry, 1);

            // an inserted duty-status row can affect the passenger seat remarks
            if (processedEntry.getEventType() == 41
                    && processedEntry instanceof IDutyStatusDriverLogEntry)
            {
                IDutyStatusDriverLogEntry dutyStatusLogEntry =
                        (IDutyStatusDriverLogEntry) processedEntry;
                checkDutyStatusAffectOnPassengerSeatRemarks(dutyStatusLogEntry);
                mDriverLog.checkDeletedDutyStatusAffectOnPassengerSeatRemarks(dutyStatusLogEntry);
            }

            // a refused insert aborts the whole transaction
            if (persistedRowId == -1L)
            {
                throw new IllegalStateException(String.format(Locale.US,
                        "executePostAckDbWrites(): failed to persist driver-log entry=%1$s", processedEntry));
            }
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "save(): added driver log entry. rawId=%1$d, entry=%2$s", persistedRowId, processedEntry));
        }

        // promotes the original UVA OBC rows to TO_SEND inside this post-ACK transaction
        if (!mDriverLogDatabaseManager.updateObcEntriesDisposition(obcEntriesRawIdList, 1))
        {
            throw new IllegalStateException("executePostAckDbWrites(): failed to promote UVA OBC rows to TO_SEND.");
        }
        Logger.get().d(LOG_TAG, "save(): OBC database update TO_SEND was successful");
    }

    /**
     * Moves each accepted stop boundary to one second before a live automatic Drive that starts
     * inside the segment. When there is no room left, the start and stop rows are returned so they
     * are not persisted.
     * @return the rows to omit, compared by object identity
     */
    private Set<IDriverLogEntry> resolveStopBoundariesBeforeLiveDrive(List<AcceptedSegmentRange> acceptedSegments)
    {
        // Identity-based, so two entries that are equal by equals but are different objects are
        // told apart.
        Set<IDriverLogEntry> liveDriveStopBoundaries = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AcceptedSegmentRange acceptedSegment : acceptedSegments)
        {
            // Skips segments whose stop is null or not an editable duty-status entry; nothing can
            // be moved or omitted for them.
            if (!(acceptedSegment.stopLogEntry instanceof IDutyStatusDriverLogEntryEdit))
            {
                continue;
            }

            IDutyStatusDriverLogEntry liveDrive = findLiveAutomaticDriveInEffectAfterStop(
                    mDriverLog, acceptedSegment.endTime, acceptedSegment.dutyStatusEndTime);
            if (liveDrive == null)
            {
                continue;
            }

            // Example: the segment starts at 10:00:00 and the live Drive begins at 10:05:00, so
            // the stop moves to 10:04:59. If the Drive began at 10:00:01, the adjusted 10:00:00 is
            // not after the start, and both rows are omitted.
            DTDateTime adjustedStopTimestamp = liveDrive.getTimestamp().getDateOffsetBySeconds(-1L);
            if (!adjustedStopTimestamp.isGreater(acceptedSegment.startTime.getDateTime()))
            {
                // No room between the segment start and the live Drive: both rows are omitted.
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "resolveStopBoundariesBeforeLiveDrive(): segment [%1$s, %2$s] has no room before "
                                + "the live Drive at %3$s; omitting both the start and stop duty-status rows",
                        acceptedSegment.startTime.getDateTime(),
                        acceptedSegment.stopLogEntry.getTimestamp(),
                        liveDrive.getTimestamp()));
                liveDriveStopBoundaries.add(acceptedSegment.stopLogEntry);
                if (acceptedSegment.startLogEntry != null)
                {
                    liveDriveStopBoundaries.add(acceptedSegment.startLogEntry);
                }
                continue;
            }

            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "resolveStopBoundariesBeforeLiveDrive(): moving the accepted UVA stop boundary from "
                            + "%1$s to %2$s so it does not truncate the live automatic Drive at %3$s",
                    acceptedSegment.stopLogEntry.getTimestamp(),
                    adjustedStopTimestamp,
                    liveDrive.getTimestamp()));
            IDutyStatusDriverLogEntryEdit stopEdit =
                    (IDutyStatusDriverLogEntryEdit) acceptedSegment.stopLogEntry;
            // This changes the same object held in processedEntries, so the moved time is what
            // gets persisted; the check data is recalculated after the change.
            stopEdit.setTimestamp(adjustedStopTimestamp);
            stopEdit.calculateEventCheckData();
        }
        return liveDriveStopBoundaries;
    }

    /**
     * Tells whether an automatic Drive is in effect at or after the UVA stop.
     */
    public static boolean isLiveAutomaticDriveInEffectAfterStop(
            IDriverLog driverLog,
            HosEldObcEntry stopObcEntry,
            DTDateTime dutyStatusEndTime)
    {
        return findLiveAutomaticDriveInEffectAfterStop(
                driverLog, stopObcEntry, dutyStatusEndTime) != null;
    }

    /**
     * Returns the last duty status at or before the duty-status end time when it is an automatic
     * Drive that starts at or after the stop (any time for a pairing stop), otherwise null.
     */
    private static IDutyStatusDriverLogEntry findLiveAutomaticDriveInEffectAfterStop(
            IDriverLog driverLog,
            HosEldObcEntry stopObcEntry,
            DTDateTime dutyStatusEndTime)
    {
        // Inclusive lookup of the last type-41 entry at or before the duty-status end time; only a
        // live automatic Drive qualifies.
        IDriverLogEntry lastDutyStatusBeforeOrAtStop = driverLog
                .getLastDriverLogEntryBeforeCertainTimeInclusive(
                        41, dutyStatusEndTime);
        if (!isLiveAutomaticDrive(lastDutyStatusBeforeOrAtStop))
        {
            return null;
        }

        IDutyStatusDriverLogEntry liveDrive =
                (IDutyStatusDriverLogEntry) lastDutyStatusBeforeOrAtStop;
        DTDateTime liveDriveTimestamp = liveDrive.getTimestamp();
        if (liveDriveTimestamp == null)
        {
            return null;
        }

        // For a pairing stop the Drive's start time is not compared with the stop; otherwise it
        // must start at or after the stop's OBC time.
        if (UvaReviewDataWorker.isPairingStop(stopObcEntry))
        {
            return liveDrive;
        }

        return liveDriveTimestamp.isGreaterEq(stopObcEntry.getDateTime()) ? liveDrive : null;
    }

    /**
     * @return true only for a Drive duty-status entry (2) with the automatic record origin (1)
     */
    private static boolean isLiveAutomaticDrive(IDriverLogEntry entry)
    {
        // A null entry fails the instanceof test and is not a live automatic Drive.
        return entry instanceof IDutyStatusDriverLogEntry
                && ((IDutyStatusDriverLogEntry) entry).getDutyStatus() == 2
                && ((IDutyStatusDriverLogEntry) entry).getRecordOrigin() == 1;
    }

    private IDriverLogEntry getLastDriveDutyStatusEntry(List<IDriverLogEntry> processedUvaEntries)
    {
        IDriverLogEntry lastDriveDutyStatus = null;
        // Returns the last Drive row in list order, or null when there is none.
        for (IDriverLogEntry entry : processedUvaEntries)
        {
            if (entry instanceof IDutyStatusDriverLogEntry &&
                    ((IDutyStatusDriverLogEntry) entry).getDutyStatus() == 2)
            {
                lastDriveDutyStatus = entry;
            }
        }
        return lastDriveDutyStatus;
    }

    /**
     * Writes the staged acknowledgement list to a recovery file after a post-ACK failure and logs
     * where it went.
     */
    private void writeReviewedUvaPostAckRecoveryFile(String reason)
    {
        // Falls back to sid 0 without a driver log; the sid appears both in the file name and in
        // the JSON.
        long driverSid = (mDriverLog != null) ? mDriverLog.getDriverSid() : 0L;
        File recoveryFile = writeUvaRecoveryFile(mUvaAckList, driverSid);
        Logger.get().e(LOG_TAG, String.format(Locale.US,
                "%1$s; UVA recovery dump file=%2$s",
                reason, recoveryFile != null ? recoveryFile.getAbsolutePath() : "unavailable"));
    }


    /**
     * Writes the acknowledged event numbers as JSON to the recovery folder in the public Documents directory.
     * @return the written file, or null when it could not be written
     */
    File writeUvaRecoveryFile(List<UnassignedEntryStatus> ackedEntries, long driverSid)
    {
        File recoveryFile = null;
        try
        {
            // The file goes under the public Documents directory. Failures to create the folder,
            // write the file or get permission are logged and yield null, so the caller's failure
            // path goes on.
            File documentsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS);
            File recoveryDir = new File(documentsDir, UVA_RECOVERY_RELATIVE_PATH);

            // Ensure directory tree exists before opening the file.
            if (!recoveryDir.exists() && !recoveryDir.mkdirs())
            {
                Logger.get().e(LOG_TAG, String.format(Locale.US,
                        "writeUvaRecoveryFile(): failed to create directory %1$s",
                        recoveryDir.getAbsolutePath()));
                return null;
            }

            // Colons in the timestamp are replaced with hyphens so they stay out of the file name.
            String timestampUtc = DTDateTime.now().toUniversalString().replace(':', '-');
            // The name is the adjusted timestamp, an underscore and the sid, for example
            // "<timestamp>_4321.json".
            String filename = String.format(Locale.US, "%1$s_%2$d.json", timestampUtc, driverSid);
            recoveryFile = new File(recoveryDir, filename);

            String driverId = (mDriverLog != null && mDriverLog.getDriverId() != null)
                    ? mDriverLog.getDriverId() : "";
            String json = buildUvaRecoveryJson(ackedEntries, driverId, driverSid, timestampUtc);

            // Try-with-resources closes the writer and the stream, and the text is encoded as
            // UTF-8.
            try (FileOutputStream fos = new FileOutputStream(recoveryFile);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8"))
            {
                osw.write(json);
                osw.flush();
            }
        }
        catch (IOException e)
        {
            Logger.get().e(LOG_TAG, "writeUvaRecoveryFile(): failed to write recovery file", e);
            return null;
        }
        catch (SecurityException e)
        {
            Logger.get().e(LOG_TAG, "writeUvaRecoveryFile(): security exception writing recovery file; "
                    + "file not written", e);
            return null;
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "writeUvaRecoveryFile(): unexpected exception writing recovery file; "
                    + "file not written", e);
            return null;
        }

        return recoveryFile;
    }

    //builds a JSON String for the UVA recovery file
    private String buildUvaRecoveryJson(List<UnassignedEntryStatus> ackedEntries,
            String driverId, long driverSid, String timestampUtc)
    {
        // Example output:
        // {"timestampUtc":"…","driverId":"D1","driverSid":4321,"uvaAckCount":2,"eventNumbers":[101,102]}.
        JsonObject root = new JsonObject();
        root.addProperty("timestampUtc",  timestampUtc);
        root.addProperty("driverId", driverId);
        root.addProperty("driverSid",     driverSid);
        root.addProperty("uvaAckCount",   ackedEntries.size());

        JsonArray arr = new JsonArray();
        for (UnassignedEntryStatus entry : ackedEntries)
        {
            arr.add(entry.getEventNumber());
        }
        root.add("eventNumbers", arr);

        return root.toString();
    }

    private DTDateTime getFirstUvaEventTimestamp()
    {
        // Scans in list order and returns the start time of the first START or START_STOP; STOP
        // items are skipped, and the result is null when there is neither.
        for (IUvaReview uvaReview : mUvaReviews)
        {
            if (uvaReview.getType() == UvaReviewType.START)
            {
                return ((IUvaReviewStart) uvaReview).getStartUvaLogEntry().getTimestamp();
            }
            else if (uvaReview.getType() == UvaReviewType.START_STOP)
            {
                return ((IUvaReviewStartStop) uvaReview).getStartUvaLogEntry().getTimestamp();
            }
        }

        return null;
    }

    /**
     * Marks the duty-status entry as removed for the accepted UVA and saves it in the owning log.
     * @return the result of addDriverLogEntry, -1 on failure
     */
    private long deleteEntryBetweenUVASegmentAccepted(IDriverLogEntry acceptedEntry)
    {
        IDutyStatusDriverLogEntryEdit dutyStatusEdit = (IDutyStatusDriverLogEntryEdit) acceptedEntry;
        // The entry is marked removed with record status 3, edit action 2 and the current edit
        // time, and its check data is recalculated after these changes.
        dutyStatusEdit.setRecordStatus(3);
        dutyStatusEdit.setEditedTime(DTDateTime.now());
        dutyStatusEdit.setEditAction(2);
        dutyStatusEdit.calculateEventCheckData();

        // The editor sid, the comment text and the log written to all follow mIsPrimaryDriver; the
        // save uses mode 4 and returns −1 on failure.
        if (mIsPrimaryDriver)
        {
            dutyStatusEdit.setEditedBySid(mDriverLog.getDriverSid());
            dutyStatusEdit.setLogEditComment(mApplicationContext.getString(R.string.remove_duty_status_driver_log_entry_driver_for_uva_accepted));
            return mDriverLog.addDriverLogEntry(acceptedEntry, 4);
        }
        else
        {
            dutyStatusEdit.setEditedBySid(mCoDriverLog.getDriverSid());
            dutyStatusEdit.setLogEditComment(mApplicationContext.getString(R.string.remove_duty_status_driver_log_entry_co_driver_for_uva_accepted));
            return mCoDriverLog.addDriverLogEntry(acceptedEntry, 4);
        }
    }

    private List<Integer> getDrivingTimeSegmentsList()
    {
        List<Integer> drivingTimeSegmentList = new ArrayList<Integer>();
        DTDateTime prevDateTime = null;
        // Walks from last to first. A STOP sets the stop time reused by the next START; a
        // START_STOP adds its own length. Example: [START 10:00, STOP 10:20, START_STOP
        // 11:00–11:05] gives [300, 1200]. A START uses the most recent STOP time seen, which is
        // never cleared.
        for (int i = mUvaReviews.size() - 1; i >= 0; i--)
        {
            IUvaReview tempUva = mUvaReviews.get(i);
            IDriverLogEntry currentEntry = null;
            switch (tempUva.getType())
            {
                case STOP:
                    IUvaReviewStop stopUva = (IUvaReviewStop) tempUva;
                    currentEntry = stopUva.getStopUvaLogEntry();
                    prevDateTime = currentEntry.getTimestamp();
                    break;
                case START_STOP:
                    IUvaReviewStartStop startStopUva = (IUvaReviewStartStop) tempUva;
                    IDriverLogEntry stopUvaEntry = startStopUva.getStopUvaLogEntry();
                    IDriverLogEntry startUvaEntry = startStopUva.getStartUvaLogEntry();
                    if (stopUvaEntry.getTimestamp() != null && startUvaEntry.getTimestamp() != null)
                    {
                        drivingTimeSegmentList.add(stopUvaEntry.getTimestamp().getDiffInSeconds(startUvaEntry.getTimestamp()));
                    }
                    break;
                case START:
                    IUvaReviewStart startUva = (IUvaReviewStart) tempUva;
                    currentEntry = startUva.getStartUvaLogEntry();
                    if (prevDateTime != null && currentEntry.getTimestamp() != null)
                    {
                        drivingTimeSegmentList.add(prevDateTime.getDiffInSeconds(currentEntry.getTimestamp()));
                    }
                    break;
                default:
                    break;
            }
        }
        return drivingTimeSegmentList;
    }

    public static void deactivateDutyStatusEventsWithinUvaBlock(DTDateTime startTimeCorrected,
                                                                DTDateTime endTimeCorrected,
                                                                boolean isPrimaryDriver,
                                                                IDriverLog driverLog)
    {
        // Entries of type 41 in the range are collected. Live automatic Drive entries are filtered
        // out, and the rest are handed to deactivateDutyStatusEvents.
        List<IDriverLogEntry> dutyStatusEntriesInThisRange = driverLog.getDriverLogEntriesBetweenTimes(
                41, startTimeCorrected, endTimeCorrected);
        List<IDriverLogEntry> removableEntriesInThisRange = new ArrayList<>();
        for (IDriverLogEntry dutyStatusEntry : dutyStatusEntriesInThisRange)
        {
            if (isLiveAutomaticDrive(dutyStatusEntry))
            {
                // automatic Drive entries are never deactivated here
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "deactivateDutyStatusEventsWithinUvaBlock(): preserving an automatic Drive "
                                + "duty-status entry at %1$s within range [%2$s, %3$s]",
                        dutyStatusEntry.getTimestamp(), startTimeCorrected, endTimeCorrected));
                continue;
            }
            removableEntriesInThisRange.add(dutyStatusEntry);
        }
        deactivateDutyStatusEvents(removableEntriesInThisRange, startTimeCorrected, endTimeCorrected, isPrimaryDriver, driverLog);
    }

    public static void deactivateDutyStatusEvents(List<IDriverLogEntry> dutyStatusEntries,
                                                  DTDateTime startTimeCorrected,
                                                  DTDateTime endTimeCorrected,
                                                  boolean isPrimaryDriver,
                                                  IDriverLog driverLog)
    {
        // Uses the session of the driver selected by isPrimaryDriver, which need not match the log
        // passed in.
        DriverSession driverSession = LoginApplication.getInstance().getDriverSession(isPrimaryDriver);
        for (IDriverLogEntry entry : dutyStatusEntries)
        {
            // Delete results are not checked here; deactivateDutyStatusEventsWithinUvaBlockOrThrow
            // is the variant that stops at a refused delete.
            driverLog.deleteDriverLogEntry(entry);
        }

        // grab the current duty status so we can check to see if we need to update the session
        IDutyStatusDriverLogEntry lastDutyStatus = driverLog.getCurrentDutyStatusDriverLogEntry();
        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "deactivateDutyStatusEventsWithinUvaBlock(): deactivating %1$s DS entries between %2$s and %3$s. " +
                "Current DS Entry status: %4$d at %5$s, current driver session status: %6$d",
                dutyStatusEntries.size(), startTimeCorrected, endTimeCorrected,
                (lastDutyStatus != null) ? lastDutyStatus.getDutyStatus() : null,
                (lastDutyStatus != null) ? lastDutyStatus.getTimestamp() : null,
                driverSession.getSelectedDutyStatus()));

        // The session changes only when its selected duty status differs from the log's current
        // one, and keeps that entry's time and auto flag.
        if (lastDutyStatus != null && driverSession.getSelectedDutyStatus() != lastDutyStatus.getDutyStatus())
        {
            driverSession.setSelectedDutyStatus(
                    lastDutyStatus.getDutyStatus(),
                    lastDutyStatus.getTimestamp(),
                    lastDutyStatus.isAutoChanged());
        }
    }

    /**
     * Deletes the duty-status entries in the range, except live automatic Drive entries.
     * @throws IllegalStateException when a delete is refused
     */
    public static void deactivateDutyStatusEventsWithinUvaBlockOrThrow(DTDateTime startTimeInclusive,
                                                                       DTDateTime endTimeInclusive,
                                                                       IDriverLog driverLog)
            throws IllegalStateException
    {
        int deactivatedCount = 0;
        int preservedCount = 0;

        // Live automatic Drive entries are counted and kept. The first refused delete throws, and
        // deletes already done in this loop are not undone here.
        for (IDriverLogEntry entry : driverLog.getDriverLogEntriesBetweenTimes(
                41, startTimeInclusive, endTimeInclusive))
        {
            if (isLiveAutomaticDrive(entry))
            {
                preservedCount++;
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "deactivateDutyStatusEventsWithinUvaBlockOrThrow(): skipping delete of an automatic Drive "
                                + "duty-status entry at %1$s within range [%2$s, %3$s]",
                        entry.getTimestamp(), startTimeInclusive, endTimeInclusive));
                continue;
            }

            if (!driverLog.deleteDriverLogEntry(entry))
            {
                throw new IllegalStateException("deactivateDutyStatusEventsWithinUvaBlockOrThrow(): "
                        + String.format(Locale.US,
                        "failed to delete duty-status entry at %1$s within range [%2$s, %3$s]",
                        entry.getTimestamp(), startTimeInclusive, endTimeInclusive));
            }

            deactivatedCount++;
        }
        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "deactivateDutyStatusEventsWithinUvaBlockOrThrow(): successfully deactivated %1$d DS entries " +
                "between %2$s and %3$s; %4$d live automatic Drive entries preserved.",
                deactivatedCount, startTimeInclusive, endTimeInclusive, preservedCount));
    }

    /**
     * @return true when the OBC communicates over Bluetooth and its rapid-reset back-off is active
     */
    static boolean isBtRapidResetBackoffActive(IObc currentObc)
    {
        // A null OBC, or one whose channel is not Bluetooth, has no active back-off.
        if (currentObc == null)
        {
            return false;
        }
        ICommunicationChannel channel = currentObc.getCommunicationChannel();
        return channel instanceof IBluetoothChannel
                && ((IBluetoothChannel) channel).isRapidResetBackoffActive();
    }

    /**
     * Updates the driver session's selected duty status to the current duty status when there
     * were deferred deactivations.
     */
    private void applyDeferredSessionStateUpdates(List<DeferredDeactivation> deferredDeactivations)
    {
        // With no accepted segment that staged a deactivation, the session is left as it is.
        if (deferredDeactivations.isEmpty())
        {
            return;
        }

        DriverSession driverSession = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);
        IDutyStatusDriverLogEntry lastDutyStatus = mDriverLog.getCurrentDutyStatusDriverLogEntry();

        // Syncs the session only when its selected status differs from the log's current duty
        // status, which already reflects the committed writes.
        if (lastDutyStatus != null && driverSession.getSelectedDutyStatus() != lastDutyStatus.getDutyStatus())
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "applyDeferredSessionStateUpdates(): updating session duty status from %1$d to %2$d",
                    driverSession.getSelectedDutyStatus(), lastDutyStatus.getDutyStatus()));
            driverSession.setSelectedDutyStatus(
                    lastDutyStatus.getDutyStatus(),
                    lastDutyStatus.getTimestamp(),
                    lastDutyStatus.isAutoChanged());
        }
    }

    /**
     * Writes the vehicle association for the UVA vehicle and, when requested, the one restoring the
     * previous vehicle, unless the current persisted association is newer.
     * @throws Exception when an association cannot be written, so the enclosing transaction rolls back
     */
    private void createUvaVehicleAssociationsOrThrow(DTDateTime uvaTimestampUtc,
                                                      long uvaSerialNumber,
                                                      float odometer,
                                                      boolean isNewUvaVehicleAssociationCreation,
                                                      boolean createPreviousVehicleAssociations,
                                                      long previousVehicleSerialNumber,
                                                      IVehicleAssociationDriverLogEntry lastCurrentVehicleAssociation)
            throws Exception
    {
        // vehicle association entries are offset by one second after (closing) or before the UVA timestamp
        long entryTimestampSecondsOffset = isNewUvaVehicleAssociationCreation == true ? 1 : -1;
        // Example for a UVA time of 12:00:00. A stop-side write puts the UVA serial at 12:00:01
        // and the previous vehicle at 12:00:02. A start-side write puts the UVA serial at 11:59:59
        // and the previous vehicle at 11:59:58. The last argument is 0 or 1, following
        // isOffNeeded.
        boolean isOffNeeded = !isNewUvaVehicleAssociationCreation;

        DTDateTime vehicleAssociationsDeferredTimestamp = uvaTimestampUtc.getDateOffsetBySeconds(entryTimestampSecondsOffset);
        // Only stop-side writes can be suppressed. The UVA serial write is skipped when the
        // persisted association is type 1 and not after the computed time.
        boolean shouldCreateClosingDisassociation = isNewUvaVehicleAssociationCreation
                && closesOverActivePersistedAssociation(
                uvaSerialNumber, vehicleAssociationsDeferredTimestamp, lastCurrentVehicleAssociation);
        boolean shouldCreateNewAssociation = !shouldCreateClosingDisassociation;

        IDriverLogUtils driverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
        if (shouldCreateNewAssociation)
        {
            driverLogUtils.createVehicleAssociationDriverLogEntryOrThrow(
                    mDriverLog,
                    vehicleAssociationsDeferredTimestamp,
                    uvaSerialNumber,
                    odometer,
                    0,
                    1,
                    isOffNeeded ? 1 : 0);
        }

        // the previous vehicle association is written one more second away from the UVA timestamp
        if (createPreviousVehicleAssociations)
        {
            // The restore sits two seconds from the UVA time. For a stop-side write it is skipped
            // when it would land at or after a persisted association for a different vehicle.
            DTDateTime previousDeferredTimestamp = uvaTimestampUtc.getDateOffsetBySeconds(entryTimestampSecondsOffset * 2);
            boolean shouldSkipPreviousVehicleAssociation = !isOffNeeded
                    && restoreOverwritesNewerAssociationForDifferentSerial(
                    previousVehicleSerialNumber, previousDeferredTimestamp, lastCurrentVehicleAssociation);

            if (!shouldSkipPreviousVehicleAssociation)
            {
                driverLogUtils.createVehicleAssociationDriverLogEntryOrThrow(
                        mDriverLog,
                        previousDeferredTimestamp,
                        previousVehicleSerialNumber,
                        odometer,
                        0,
                        1,
                        !isOffNeeded ? 1 : 0);
            }
        }
    }

    private boolean closesOverActivePersistedAssociation(long serialNumber,
                                                         DTDateTime computedTimestamp,
                                                         IVehicleAssociationDriverLogEntry lastCurrentVehicleAssociation)
    {
        // Only a persisted type-1 association with a time can suppress the write. Suppression
        // happens when the computed time is at or after it.
        if (lastCurrentVehicleAssociation == null ||
                lastCurrentVehicleAssociation.getVehicleAssociationType() != 1)
        {
            return false;
        }

        DTDateTime currentTimestamp = lastCurrentVehicleAssociation.getTimestamp();
        if (currentTimestamp == null)
        {
            return false;
        }

        boolean suppressClosingDisassociation = computedTimestamp.isGreaterEq(currentTimestamp);
        if (suppressClosingDisassociation)
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "createUvaVehicleAssociationsOrThrow(): suppressing closing disassociation for serial %1$d; " +
                            "computed disassociation time %2$s is at or after the current persisted association time %3$s for serial %4$d",
                    serialNumber,
                    computedTimestamp,
                    currentTimestamp,
                    lastCurrentVehicleAssociation.getSerialNumber()));
        }

        return suppressClosingDisassociation;
    }

    private boolean restoreOverwritesNewerAssociationForDifferentSerial(
            long serialNumber,
            DTDateTime computedTimestamp,
            IVehicleAssociationDriverLogEntry lastCurrentVehicleAssociation)
    {
        // Example: persisted type-1 association for serial 500 at 11:00, restore of serial 300 at
        // 12:00:02, so the restore is skipped. Had the persisted association been type 1 for
        // serial 300, the restore would be written.
        if (lastCurrentVehicleAssociation == null)
        {
            return false;
        }

        DTDateTime currentTimestamp = lastCurrentVehicleAssociation.getTimestamp();
        if (currentTimestamp == null)
        {
            return false;
        }

        boolean isComputedNewerOrEqual = computedTimestamp.isGreaterEq(currentTimestamp);
        if (!isComputedNewerOrEqual)
        {
            return false;
        }

        boolean isSameSerialAsCurrent = lastCurrentVehicleAssociation.getVehicleAssociationType() == 1
                && lastCurrentVehicleAssociation.getSerialNumber() == serialNumber;
        if (isSameSerialAsCurrent)
        {
            return false;
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "createUvaVehicleAssociationsOrThrow(): suppressing previous-vehicle restore association for serial %1$d; " +
                        "computed restore time %2$s is at or after the current persisted vehicle-association state at %3$s for serial %4$d",
                serialNumber,
                computedTimestamp,
                currentTimestamp,
                lastCurrentVehicleAssociation.getSerialNumber()));
        return true;
    }

    /**
     * Creates a rejected UVA entry for each UVA OBC entry in the range and stages its
     * acknowledgement. Failures of single entries are logged and skipped.
     */
    private void rejectUva(long uvaServerSerialNumber,
                           DTDateTime uvaStartEventTimestampUtc,
                           DTDateTime uvaStopEventTimestampUtc,
                           String uvaEventRejectReason,
                           List<IDriverLogEntry> processedUvaEntries)
    {
        DTDateTime uvaEventTime;
        IDriverLogEntry rejectedUvaEntry;
        // Uses the same stored-event query as acceptUva, over the rejected segment's start and
        // stop times.
        IDriverLogEntryFactory driverLogEntryFactory = Container.getInstance().resolve(IDriverLogEntryFactory.class);

        //get the UVA obc entries
        List<IObcLogEntry> uvaObcEntries = mDriverLogDatabaseManager.getObcEntryRecordsByType(
                new Integer[] { 25 }, uvaServerSerialNumber,
                uvaStartEventTimestampUtc, uvaStopEventTimestampUtc, 8);

        // process all of the matching UVA entries
        for (int i = uvaObcEntries.size() - 1; i >= 0; i--)
        {
            // Iterating backwards with inserts at index 0 keeps the query order. Example: [e1, e2,
            // e3] ends up as [e1, e2, e3] at the front of the list.
            IObcLogEntry obcLogEntry = uvaObcEntries.get(i);
            uvaEventTime = new DTDateTime(obcLogEntry.getTimestamp());
            String driverId = mDriverLog.getDriverId();
            long eventNumber = obcLogEntry.getEventNumber();
            // 1 for the entries at the start or stop time, 2 for those in between
            byte uvaEventType = (byte) (uvaEventTime.equals(uvaStartEventTimestampUtc) || uvaEventTime.equals(uvaStopEventTimestampUtc) ?
                    1 : 2);

            // the event details such as location and odometer come from the raw OBC event
            try
            {
                // Position, odometer, engine hours, HOS state and state code are read by parsing
                // the stored raw event again; a parse or creation failure skips that event
                // entirely.
                HosEldObcEntry hosEldObcEntry = new HosEldObcEntry(obcLogEntry.getRawEvent());
                byte crrHosState = hosEldObcEntry.getCrrHosState();
                double odometer = hosEldObcEntry.getOdometer();
                double engineHours = hosEldObcEntry.getEngineHours();
                short distanceSinceLastValidCoord = hosEldObcEntry.getDistanceSinceValidCoordinate();
                float lat = hosEldObcEntry.getLatitude();
                float lon = hosEldObcEntry.getLongitude();
                short positioningStatus = -1;
                byte recordStatus = 1;
                // Positioning status −1 and record status 1 are fixed for every rejected row built
                // here.
                int hereCountryCode = hosEldObcEntry.getStateCode();

                //then create the rejected UVA entry
                rejectedUvaEntry = driverLogEntryFactory.createRejectedUvaDriverLogEntry(
                        uvaEventTime,
                        driverId,
                        eventNumber,
                        uvaEventRejectReason,
                        crrHosState,
                        uvaEventType,
                        odometer,
                        engineHours,
                        distanceSinceLastValidCoord,
                        positioningStatus,
                        recordStatus,
                        lat,
                        lon,
                        hereCountryCode);

                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "rejectUva(): HosEldObcEntry=%1$s", hosEldObcEntry));
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "rejectUva(): rejectedUvaEntry=%1$s", rejectedUvaEntry));

                // add the fully populated rejected UVA entry to the processed UVA list
                processedUvaEntries.add(0, rejectedUvaEntry);

                // events numbered Integer.MAX_VALUE are not acknowledged
                if (eventNumber != 2147483647L)
                {
                    //added to the ACK list so they can be ACKed later
                    mUvaAckList.add(new UnassignedEntryStatus((byte) 0, eventNumber, hosEldObcEntry.isAssignedModeUva()));
                }
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "rejectUva(): Exception", e);
            }
        }
    }

    public static boolean isDrivingSegmentTimeOverUvaRejectionTime(DTDateTime startTimeUtc, DTDateTime stopTimeUtc,
        int uvaRejectTime)
    {
        // The limit is converted from minutes to seconds and the comparison is strict. Example: a
        // limit of 30 gives 1800, so a difference of 1800 is not over the limit and 1801 is.
        return startTimeUtc.getDiffInSeconds(stopTimeUtc) >  uvaRejectTime * 60;
    }

    /**
     * An accepted UVA segment: its OBC start/end entries, the end of its duty-status range and
     * its start/stop log entries.
     */
    private static final class AcceptedSegmentRange
    {
        /**
         * Serial number of the start OBC entry, used when the segment was staged.
         */
        final long serialNumber;
        /**
         * The start and end OBC entries supply the times for the duty-status deletes and the OBC
         * reassignment, while dutyStatusEndTime closes the delete range.
         */
        final HosEldObcEntry startTime;
        final HosEldObcEntry endTime;
        final DTDateTime dutyStatusEndTime;
        /**
         * Both log entries may be null. resolveStopBoundariesBeforeLiveDrive skips a segment whose
         * stop is null and omits a null start only when one is present.
         */
        final IDriverLogEntry startLogEntry;
        final IDriverLogEntry stopLogEntry;

        AcceptedSegmentRange(long serialNumber, HosEldObcEntry startTime, HosEldObcEntry endTime,
                DTDateTime dutyStatusEndTime)
        {
            // The shorter constructors leave the missing log entries null.
            this(serialNumber, startTime, endTime, dutyStatusEndTime, null, null);
        }

        AcceptedSegmentRange(long serialNumber, HosEldObcEntry startTime, HosEldObcEntry endTime,
                DTDateTime dutyStatusEndTime, IDriverLogEntry stopLogEntry)
        {
            this(serialNumber, startTime, endTime, dutyStatusEndTime, null, stopLogEntry);
        }

        AcceptedSegmentRange(long serialNumber, HosEldObcEntry startTime, HosEldObcEntry endTime,
                DTDateTime dutyStatusEndTime, IDriverLogEntry startLogEntry,
                IDriverLogEntry stopLogEntry)
        {
            this.serialNumber = serialNumber;
            this.startTime = startTime;
            this.endTime = endTime;
            this.dutyStatusEndTime = dutyStatusEndTime;
            this.startLogEntry = startLogEntry;
            this.stopLogEntry = stopLogEntry;
        }
    }

    private static final class DeferredDeactivation
    {
        /**
         * The times are carried but not read; applyDeferredSessionStateUpdates only tests whether
         * any deactivation was staged.
         */
        final DTDateTime startTime;
        final DTDateTime endTime;
        DeferredDeactivation(DTDateTime startTime, DTDateTime endTime)
        {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * A vehicle association write staged until after the OBC acknowledgement, carrying every value
     * needed by createUvaVehicleAssociationsOrThrow.
     */
    private static final class DeferredVehicleAssociation
    {
        final DTDateTime uvaTimestampUtc;
        final long uvaSerialNumber;
        final float odometer;
        /**
         * True for the write staged by the latest accepted segment of a run. It becomes
         * isNewUvaVehicleAssociationCreation, and any true value makes executePostAckDbWrites read
         * the current association first.
         */
        final boolean isClosingWrite;
        /**
         * Copied from whether a type-1 association was in effect before the first UVA. It asks for
         * the restore write with previousVehicleSerialNumber.
         */
        final boolean createPreviousVehicleAssociations;
        final long previousVehicleSerialNumber;

        DeferredVehicleAssociation(DTDateTime uvaTimestampUtc, long uvaSerialNumber,
                float odometer, boolean isClosingWrite,
                boolean createPreviousVehicleAssociations,
                long previousVehicleSerialNumber)
        {
            this.uvaTimestampUtc = uvaTimestampUtc;
            this.uvaSerialNumber = uvaSerialNumber;
            this.odometer = odometer;
            this.isClosingWrite = isClosingWrite;
            this.createPreviousVehicleAssociations = createPreviousVehicleAssociations;
            this.previousVehicleSerialNumber = previousVehicleSerialNumber;
        }

    }

}
