/*
 * Sends a driver's pending driver log and OBC entries to the host and applies what the host sends
 * back. sendPendingEntries fetches up to 100 stored records, moves oversized ones to sent, packs
 * as many as fit a 44032-byte budget, and passes them to sendOneTime. sendOneTime serializes them
 * into one payload and exchanges it with the host. On success or a rejectable error it marks the
 * records sent and hands the response's downlink data to the video, pub/sub, carrier sync, driver
 * log, messaging and trip components. A sending flag and synchronized methods keep sends for one
 * singleton from overlapping.
 */
package com.pelrarel.ignition.common.http;

import com.dorderix.busevents.contract.application.ArchiveExport;
import com.dorderix.busevents.contract.application.DriverSettingsEvent;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.ILogEditedInfo;
import com.dorderix.driverlog.contract.storage.EntryStorageRecord;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.sync.SynchronizeDriverUseCase;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.VideoApplication;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.collector.DownlinkDriverSettingsResult;
import com.pelrarel.ignition.http.collector.DownlinkLogExportResult;
import com.pelrarel.ignition.http.request.DriverLogAndObcEntriesSendRequest;
import com.pelrarel.ignition.http.response.DriverLogAndObcEntriesSendResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DriverLogAndObcEntriesHttpUtils {
    private final static String LOG_TAG = DriverLogAndObcEntriesHttpUtils.class.getSimpleName();

    // Maximum number of driver log entries to query for sending
    private final static int QUERY_SENDING_ENTRIES_MAX_NUMBER = 100;

    /**
     * Created lazily by getInstance. It is volatile so the double-checked creation publishes a
     * fully built object to other threads.
     */
    private volatile static DriverLogAndObcEntriesHttpUtils mInstance = null;

    /**
     * These collaborators are resolved once in the constructor and reused for every send.
     */
    private final IPortableIoC mContainer;
    private final IPubSub mPubSub;
    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    private final IDriverLogManager mDriverLogManager;

    /**
     * True only while sendPendingEntries is inside its try block, because its finally clears it.
     * resetSending lets outside code clear it too.
     */
    private volatile boolean mIsSending;
    public synchronized boolean isSending() { return mIsSending; }
    public synchronized void resetSending() { mIsSending = false; }
    private synchronized void setIsSending(boolean isSending) { mIsSending = isSending; }

    private DriverLogAndObcEntriesHttpUtils() {
        mContainer = Container.getInstance();
        mPubSub = mContainer.resolve(IPubSub.class);
        mDriverLogDatabaseManager = mContainer.resolve(IDriverLogDatabaseManager.class);
        mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
        setIsSending(false);
    }

    /**
     * Being static synchronized, the method already holds the class lock, so only one thread can
     * reach the constructor. The first call builds the instance.
     */
    public static synchronized DriverLogAndObcEntriesHttpUtils getInstance() {
        if (mInstance == null) {
           // If instance is not available then get lock and try again
           synchronized(DriverLogAndObcEntriesHttpUtils.class) {
              if (mInstance == null) {
                 mInstance = new DriverLogAndObcEntriesHttpUtils();
              }
           }
        }
        return mInstance;
    }

    /**
     * Send the pending driver log and OBC entries of the specified driver to host
     *
     * @param driverId ID of the driver
     * @return true if sending successful or the driver is a demo account, false if sending failed
     *         or a send is already in progress
     */
    public synchronized boolean sendPendingEntries(String driverId) {
        // Demo drivers get success without any query, network exchange or storage change.
        if (IgnitionGlobals.isDemo(driverId)) {
            // ignore for demo account
            return true;
        }

        // Stays false when a send is flagged as running, driverId has no content, or an exception
        // is thrown before sendOneTime returns.
        boolean rs = false;
        boolean isCurrentlySending = isSending();
        if (!isCurrentlySending && StringUtils.hasContent(driverId)) {
            try {
                // The flag is set before the database query, so the finally clears it even if that
                // query throws.
                setIsSending(true);

                // Query and send pending driver log entries, limited by maximum data size
                List<EntryStorageRecord> entryStorageRecords = mDriverLogDatabaseManager.getDriverLogAndObcEntryRecordsByDriver(driverId, 1, QUERY_SENDING_ENTRIES_MAX_NUMBER);
               Logger.get().i(LOG_TAG, String.format(Locale.US, "sendPendingEntries(): driver: %1$s, ToSend event count: %2$d", driverId, entryStorageRecords.size()));

                // Running byte total of packed records. Example: records of 30000 and 20000 bytes
                // count as 30004 and 20004. The first fits, but the second raises the total to
                // 50008, which is over 44032, so only the first is sent.
                int logTotalsize = 0;
                List<EntryStorageRecord> packedEntryStorageRecords = new ArrayList<EntryStorageRecord>();
                for(EntryStorageRecord recordETS : entryStorageRecords) {
                    //event be length of byte[] + 4 byte header
                    int eventsize = recordETS.getValue().length + 4;
                    // A record that alone exceeds the budget can never be packed. It is logged and
                    // moved to sent on its own, so it is not queried and logged again on every
                    // later call.
                    if(eventsize > 44032)
                    {
                       Logger.get().e(LOG_TAG, "sendPendingEntries(): error: " + recordETS.toString(), new Exception("Entry is larger than 43KB, can't be sent to Host."));
                       List<EntryStorageRecord> tempRecordList = new ArrayList<EntryStorageRecord>();
                       tempRecordList.add(recordETS);
                       mDriverLogDatabaseManager.moveEntryRecordsToSent(tempRecordList);
                    }
                    else
                    {
                        logTotalsize += eventsize;
                        if(logTotalsize <= 44032)
                        {
                            packedEntryStorageRecords.add(recordETS);
                        }
                        else
                        {
                            // Packing stops at the first record that overflows instead of looking
                            // for smaller records further on, so records go out in query order.
                            // The rest wait for a later call.
                            break;
                        }
                    }
                }

                // Save the number of total entry records sent
                int entryRecordsSentCount = packedEntryStorageRecords.size();

                // Also called when the packed list is empty, for example when nothing is pending
                // or every record was oversized. In that case an empty entry payload is sent.
                rs = sendOneTime(packedEntryStorageRecords, driverId);

               Logger.get().i(LOG_TAG, String.format(Locale.US, "sendPendingEntries(): %1$s %2$d events for driver %3$s", rs ? "Successfully sent" : "Failed to send",entryRecordsSentCount, driverId));
                
            } catch (Exception ex) {
               Logger.get().e(LOG_TAG, String.format("sendPendingEntries(): Exception, driver ID: \"%1$s\"", driverId), ex);
            } finally {
                // Clears the flag after success, failure and exception alike.
                setIsSending(false);
            }
            
        }
        return rs;
    }

    /**
     * Perform one time sending for the specified entries of a driver
     *
     * @param entryStorageRecords A list of EntryStorageRecord instances to send
     * @param driverId ID of the driver
     * @return true if sending successful, false if sending failed
     */
    private boolean sendOneTime(List<EntryStorageRecord> entryStorageRecords, String driverId) {
        // Starts true. Only a non-zero status that HttpIgnitionErrors does not treat as rejectable
        // turns it false, so a rejected send still counts as success and its records are moved to
        // sent.
        boolean sendStatus = true;
        DriverLogAndObcEntriesSendResponse response = new DriverLogAndObcEntriesSendResponse();

        // Pack driver log entries into a byte array to send
        final StreamByteBuffer carbEventList = new StreamByteBuffer();
        final StreamByteBuffer driverLogEntryArray = new StreamByteBuffer();

        // Category 1 records are collected raw, with no per-entry prefix, into carbEventList.
        // Every other record goes into driverLogEntryArray, each preceded by its 4-byte length.
        for (EntryStorageRecord entryStorageRecord : entryStorageRecords) {
            byte[] entry = entryStorageRecord.getValue();
            if (entryStorageRecord.getEntryCategory() == 1) {
                carbEventList.appendBytes(entry);
            } else {
                driverLogEntryArray.appendInt(entry.length);
                driverLogEntryArray.appendBytes(entry);
            }
        }

        // Category 1 records are appended once, as a single block after all other entries.
        // Example: entries of 10 and 20 bytes give a 30-byte list, a length prefix of 32, the
        // bytes 10 and 1, then the 30 bytes.
        if (carbEventList.length() > 0){
            // Length prefix covers the two header bytes plus the CARB event data
            int carbEventListLength = 2 + carbEventList.length();
            driverLogEntryArray.appendInt(carbEventListLength);
            // Two header bytes precede the CARB event entries
            driverLogEntryArray.appendByte(10);
            driverLogEntryArray.appendByte(1);
            // Append CARB event entries
            driverLogEntryArray.appendBytes(carbEventList.toByteArray());
        }

        // Do host message exchange to send driver log entries
        byte[] driverLogEntries = driverLogEntryArray.toByteArray();
        // Each request gets a new random UUID string. Company and device IDs come from
        // DeviceSession, and the vehicle from the currently linked vehicle.
        DriverLogAndObcEntriesSendRequest msg = new DriverLogAndObcEntriesSendRequest(
                0, UUID.randomUUID().toString(),
                DeviceSession.getInstance().getCompanyId(), DeviceSession.getInstance().getDeviceId(), driverId,
                VehicleApplication.getLinkedVehicleSid(), driverLogEntries);

        // send fills the passed response object, and every later branch reads from it.
        msg.send(response);

        int httpHostResponseCode = response.getResponseStatus();
        // Status 0, or a rejectable status, takes the else branch. Any other status leaves the
        // records unmoved and skips all downlink handling.
        if (httpHostResponseCode != 0 && !HttpIgnitionErrors.isErrorRejectable(httpHostResponseCode)) {
            sendStatus = false;
           Logger.get().i(LOG_TAG, "sendOneTime(): send failed, host response: " + httpHostResponseCode);
        } else {
            // Only the records actually packed are moved. Records left behind by the size budget
            // stay where they were.
            int movedCount = mDriverLogDatabaseManager.moveEntryRecordsToSent(entryStorageRecords);
           Logger.get().i(LOG_TAG,
                                      String.format(Locale.US, "sendOneTime(): sent %1$d events for driver %2$s, %3$d total bytes, %4$d records moved to sent status",
                                              entryStorageRecords.size(), driverId, driverLogEntries.length, movedCount));

            Config config = Config.getInstance();
            // Errors from result printing or video processing are caught and logged here, so the
            // downlink handling below still runs.
            try {
                response.printLogForAllResult();

                if (config.getSettingModule().isEnableVideoApp()) {
                    // Process the video data
                    VideoApplication videoApplication = VideoApplication.getInstance();
                    videoApplication.processDownlinkVideoRequest(response.getVideoData());
                }
            } catch (Exception e) {
                CommonUtils.printLog("Parse user request error: ");
                CommonUtils.printStackTrace(e);
            }

            response.debugLogForAllResult();
            // If LoginApplication.getInstance returns null, the records stay moved to sent. Log
            // export, settings, carrier, log-edit, message and route handling are then all
            // skipped.
            LoginApplication loginApplication = LoginApplication.getInstance();
            if (null != loginApplication) {
                DownlinkLogExportResult logsExportResultData = response.getLogsExportResultData();
                if (null != logsExportResultData) {
                   Logger.get().i(LOG_TAG, "sendOneTime log export processed");
                    // Posted on the pub/sub bus with the host's start and end dates. Nothing here
                    // waits for subscribers.
                    mPubSub.post(new ArchiveExport(3, null, logsExportResultData.getStartDate(), logsExportResultData.getEndDate()));
                } else {
                   Logger.get().i(LOG_TAG, "sendOneTime log export result not available");
                }

                DownlinkDriverSettingsResult driverSettingsResultData = response.getDriverSettingsResultData();
                if (null != driverSettingsResultData) {
                   Logger.get().i(LOG_TAG, "sendOneTime DriverSettingsResult processed");
                    // Each host driver setting is copied field by field into one
                    // DriverSettingsEvent for subscribers.
                    mPubSub.post(new DriverSettingsEvent(driverSettingsResultData.getDriverSID(),
                                driverSettingsResultData.getDriverID(),
                                driverSettingsResultData.isELDExempt(),
                                driverSettingsResultData.getEnableHOSRule(),
                                driverSettingsResultData.getDefaultHOSRuleUs(),
                                driverSettingsResultData.getDefaultHOSRuleCa(),
                                driverSettingsResultData.isEnablePersonalConveyance(),
                                driverSettingsResultData.getMaxConveyanceDistance(),
                                driverSettingsResultData.isEnableYardMove(),
                                driverSettingsResultData.getYardMoveTerminationOption(),
                                driverSettingsResultData.isEnableBigDay(),
                                driverSettingsResultData.isEnableShortHaulExemption(),
                                driverSettingsResultData.isEnableAdverseWeather(),
                                driverSettingsResultData.isEnableSplitBerth(),
                                driverSettingsResultData.isWillPair(),
                                driverSettingsResultData.isYardMoveTerminationBySpeed(),
                                driverSettingsResultData.isYardMoveTerminationByGeoFence(),
                                driverSettingsResultData.isYardMoveTerminationByPowerCycle(),
                                driverSettingsResultData.isRestrictYardMoveToGeoFencedYards(),
                                driverSettingsResultData.isPromptForYardMoveInGeoFencedYards(),
                                driverSettingsResultData.isEnableCarrierChange())
                    );
                } else {
                   Logger.get().i(LOG_TAG, "sendOneTime DriverSettingsResult not available");
                }

                // Matches, ignoring case, against the logged-in primary driver. The result selects
                // the primary or co-driver log and session and is passed to messaging.
                boolean isDriverForCurrentPacket = driverId.equalsIgnoreCase(loginApplication.getDriverId());
                boolean isCarrierUpdatedInHost = response.isCarrierUpdated();
                boolean isMultiAuthorityEnabled = config.getHosModule(driverId).isMultiAuthorityEnabled();
                // Carrier sync needs both the host flag and multi-authority enabled in this
                // driver's HOS config. It runs for any driverId, not only the primary or
                // co-driver.
                if (isCarrierUpdatedInHost && isMultiAuthorityEnabled) {
                   Logger.get().i(LOG_TAG, String.format("sendOneTime(): Driver: %1$s(%2$s) carrierUpdatedInHost ", driverId, isDriverForCurrentPacket?"primary driver":"co-driver"));
                    SynchronizeDriverUseCase.getInstance().synchronizeCarriers(driverId);
                }

                // Log-edit, message and route handling run only when driverId is the current
                // primary or co-driver. Responses for any other driver stop after carrier sync.
                if (isDriverForCurrentPacket
                        || driverId.equalsIgnoreCase(loginApplication.getCoDriverId())) {
                    IDriverLog driverLog = mDriverLogManager.getDriverLog(isDriverForCurrentPacket);
                    DriverSession driverSession = loginApplication.getDriverSession(isDriverForCurrentPacket);
                    if (null != driverLog) {
                        ILogEditedInfo logEditedInfo = driverLog.getLogEditedInfo();
                        boolean isLogEditedInHost = false;
                        // When detection is off, this send ignores the host's log-edited flag and
                        // turns detection on. Only later sends can then mark host edits on the
                        // session.
                        if (logEditedInfo.isDetectLogEdited()) {
                            isLogEditedInHost = response.isLogEditedInHost();
                            Logger.get().i(LOG_TAG, String.format("sendOneTime(): Driver: %1$s(%2$s) isLogEditedInHost(%3$b)", driverId, isDriverForCurrentPacket?"primary driver":"co-driver", isLogEditedInHost));
                        } else {
                            logEditedInfo.setDetectLogEdited(true);
                            Logger.get().i(LOG_TAG, String.format("sendOneTime(): Driver: %1$s(%2$s) isLogEditedInHost(%3$b) being ignored", driverId, isDriverForCurrentPacket?"primary driver":"co-driver", response.isLogEditedInHost()));
                        }

                        if (isLogEditedInHost) {
                            // Only ever sets the session flag to true. This method never clears
                            // it.
                            driverSession.setHostDriverLogEdits(true);
                        }
                    }

                    IMessaging messaging = mContainer.resolve(IMessaging.class);
                    // Hands the host's message data and last sync time to messaging, with the
                    // primary or co-driver choice made above.
                    messaging.doDownlinkMessageResult(response.getMessageData(), response.getLastSyncTime(), driverId, isDriverForCurrentPacket);

                    // Routes are processed only when the trip app is enabled in the setting
                    // module, using the same last sync time as messaging.
                    if (config.getSettingModule().isTripAppEnabled())
                        TripApplication.getInstance().processDownlinkRoutesResults(driverId, response.getRoutesData(), response.getLastSyncTime());
                }
            }
        }
        
        // False only for the non-rejectable failure status above. Exceptions thrown here propagate
        // to sendPendingEntries, which then returns false.
        return sendStatus;
    }
}
