package com.dorderix.obc.contract.type;

import androidx.annotation.IntDef;

import com.dorderix.obc.contract.ObcAuthenticationException;
import com.dorderix.obc.contract.communication.ICommunicationChannel;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.entry.IntermediateLogObcEntry;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Contract for one OBC device; implementations are obtained through IObcFactory or IObcManager.
 */
public interface IObc
{
	/**
	 * Defines the TelematicsDeviceType enumeration.
	 */
	enum TelematicsDeviceType
	{
		/**
		 * convertTelematicsDeviceTypeToEnum matches these constant names exactly, so renaming a
		 * constant changes which strings parse.
		 */
		Unknown,
        XRSRelay,
		AMGC,   //TPGGC
		IVGA,   //TPGTE
		IVGB,   //TPGRT
		SR4,
		SR5;

		/**
		 * Case-sensitive match on the enum name; null, empty or unmatched input returns Unknown
		 * rather than throwing.
		 */
		public static TelematicsDeviceType convertTelematicsDeviceTypeToEnum(String telematicsDeviceType)
		{
            TelematicsDeviceType returnTelematicsDeviceType = TelematicsDeviceType.Unknown;

			for (TelematicsDeviceType type : TelematicsDeviceType.values())
			{
				if (type.toString().equals(telematicsDeviceType))
				{
                    returnTelematicsDeviceType = type;
                    break;
				}
			}

			return returnTelematicsDeviceType;
		}

        /**
         * Only AMGC, IVGB, SR4 and SR5 count as black boxes; Unknown, XRSRelay and IVGA, as well
         * as null, return false.
         */
        public static boolean isBlackBox(TelematicsDeviceType deviceType)
        {
            boolean bReturn = false;

            if (TelematicsDeviceType.AMGC == deviceType ||
                TelematicsDeviceType.IVGB == deviceType ||
                TelematicsDeviceType.SR4 == deviceType ||
                TelematicsDeviceType.SR5 == deviceType)
            {
                bReturn = true;
            }

            return bReturn;
        }
	}

	// =============================================================================================
	// Driver association result codes
	// =============================================================================================

    /**
     * Defines possible results of an AM driver association attempt.
     */
    @IntDef({DRIVER_ASSOCIATION_FAILED, DRIVER_ASSOCIATION_SUCCEEDED, DRIVER_ASSOCIATION_SUCCEEDED_UVA_PRESENT,
                DRIVER_ASSOCIATION_SUCCEEDED_UDP_PRESENT, DRIVER_ASSOCIATION_SUCCEEDED_UVA_AND_UDP_PRESENT})
    @Retention(RetentionPolicy.SOURCE)
    @interface DriverAssociationResult {}
	
	/** The driver association failed. */
	int DRIVER_ASSOCIATION_FAILED = -1;
	
	/** The driver association succeeded without unassigned voice association or unassigned data event present. */
	int DRIVER_ASSOCIATION_SUCCEEDED = 0;
	
	/** The driver association succeeded with unassigned voice association present. */
	int DRIVER_ASSOCIATION_SUCCEEDED_UVA_PRESENT = 1;
	
	/** The driver association succeeded with unassigned data event present. */
	int DRIVER_ASSOCIATION_SUCCEEDED_UDP_PRESENT = 2;
	
	/** The driver association succeeded with unassigned voice association and unassigned data event present. */
	int DRIVER_ASSOCIATION_SUCCEEDED_UVA_AND_UDP_PRESENT = 3;

	/**
	 * Disconnects from the OBC.
	 */
	void cleanup();
	
	/**
	 * Gets the driver association result.
	 * @return A result code.
	 */
	public @DriverAssociationResult int getCurrentDriverAssociationState();

	/**
	 * Marks the driver association on the OBC.
	 * @param isAssociated True if the association is set.
	 * @return 0 if the operation is successful, otherwise -1.
	 */
	int setDriverAssociation(boolean isAssociated);

	/**
	 * Returns whether the device reported internet connectivity at the last authentication.
	 *
	 * @return true if the device reported internet connectivity; true by default.
	 */
	default boolean lastAuthenticationReportedInternet()
	{
		// Implementations that do not track connectivity report true, so callers never see a false
		// negative from the default.
		return true;
	}
	
	/**
	 * Gets the connect count.
	 * @return A connect count.
	 */
	int getConnectCount();
	
	/**
	 * Gets the OBC device ID.
	 * @return The OBC device ID.
	 */
	String getDeviceId();
	
	/**
	 * Gets the OBC device type.
	 * @return The OBC device type.
	 * @see TelematicsDeviceType.
	 */
	TelematicsDeviceType getDeviceType();
	
	/**
	 * Gets the OBC initial info.
	 * @return The OBC initial info.
	 * @see InfoObcEntry.
	 */
	InfoObcEntry getInfo();
	
	/**
	 * Gets the number of OBC connect retry attempts.
	 * @return The number of OBC connect retry attempts.
	 */
	int getRetryCount();
	
	/**
	 * Gets a value indicating whether communication with the OBC is accessible.
     * @return True if communication with the OBC is accessible.
	 */
	boolean isCommunicationAccessible();
	
	/**
	 * Gets a value indicating whether the OBC can retrieve AVL data.
	 * @return True if the OBC can retrieve AVL data.
	 */
	boolean isReady();
	
	/**
	 * Connects and authenticates to the OBC.
	 * @return True if authentication succeeded, false otherwise.
	 */
	boolean connect();
	
	/**
	 * Re-enables communication with the OBC.
	 */
	void reEnableCommunication();
	
	/**
	 * Sets whether the OBC supports continuous mode.
	 */
	void setIsContinuousModeSupported(boolean isContinuousModeSupported);

    /**
	 * Sets the OBC ready time for unassigned voice associations and unassigned data events.
	 */
	void setObcReadyTimeForUvaUdp(int eventsToSend);

	/**
	 * Gets a value indicating whether the OBC is in continuous mode.
     * @return True if the OBC is in continuous mode.
	 */
	boolean isInContinuousMode();
	
	/**
	 * Gets a value indicating whether the OBC supports continuous mode.
     * @return True if the OBC supports continuous mode.
	 */
	boolean isContinuousModeSupported();
	
	/**
	 * Stops the OBC generated event.
     * @return True if the OBC generated event has stopped successfully.
	 */
	boolean stopObcEvent();
	
	/**
	 * Creates a manual black box exception event.
     * @return True if the manual black box exception event was created successfully.
	 */
	boolean createManualBlackBoxExceptionObcEvent();
	
	/**
	 * Creates a panic black box exception event.
     * @return True if the panic black box exception event was created successfully.
	 */
	boolean createPanicBlackBoxExceptionObcEvent();
	
	/**
	 * Creates a work alone black box exception event.
     * @return True if the work alone black box exception event was created successfully.
	 */
	boolean createWorkAloneBlackBoxExceptionObcEvent();
	
	/**
	 * Creates an OBC generated event.
	 * @param triggerId The trigger Id.
     * @return True if the OBC generated event was created successfully.
	 */
	boolean createObcEvent(int triggerId);
	
	/**
	 * Creates an OBC generated event with retry.
	 * @param triggerId The trigger Id of the event.
     * @return True if the OBC generated event was created successfully.
	 */
	boolean createObcEventWithRetry(int triggerId);
	
	/**
	 * Downloads the specified file from the object.
	 * @param remoteFileName Name of the remote file.
     * @return The downloaded file contents.
	 */
	byte[] downloadFile(String remoteFileName);
	
	/**
	 * Uploads the specified file to the object contains the file contents.
	 * @param fileType Type of the file.
	 * @param postUploadInstructions The post-upload instructions sent with the file.
	 * @param bFileData The file data contents.
     * @return True if the file was uploaded successfully.
	 */
	boolean uploadFile(int fileType, int postUploadInstructions, byte[] bFileData);
	
	/**
	 * Uploads the specified configuration file
	 * @param fileData The file data contents.
     * @return True if the file was uploaded successfully.
	 */
	boolean uploadConfig(String fileData);
	
	/**
	 * Authenticates to the OBC.
	 */
	void authenticate() throws ObcAuthenticationException;
	
	/**
	 * Retrieves the current AVL data.
     * @return The current AVL data.
	 */
	AvlData retrieveCurrentAvl();
	
	/**
	 * Retrieves a list of the current AVL entry and a list of unassigned voice entries.
     * @return A list of the current AVL entry and a list of unassigned voice entries.
	 */
	List<BaseObcEntry> retrieveCurrentAvlAndEvents();

    /**
     * Retrieves AVL diagnostic data.
	 *
     * @return The AVL diagnostic data.
     */
	AvlDiagnosticData getAvlDiagnosticData();

	/**
	 * Retrieves a list of all unread event entries.
     * @param maxEventsToRetrieve The maximum number of entries to retrieve.
     * @return List of all unread event entries.
	 */
	List<BaseObcEntry> retrieveAllEvents(int maxEventsToRetrieve);
	
	/**
	 * Retrieves a list of all unread diagnostic and malfunction event entries.
	 * @param maxUdpEventsToRetrieve The maximum number of UDP events to retrieve.
	 * @return List of all unread diagnostic and malfunction event entries.
	 */
	List<BaseObcEntry> retrieveAllDiagnosticMalfunctionEvents(int maxUdpEventsToRetrieve);

	/**
	 * Retrieves a typed result for all unread event entries.
	 *
	 * @param maxEventsToRetrieve The maximum number of entries to retrieve.
	 * @return Typed result for all unread event entries.
	 */
	default EventsRetrievalResult retrieveAllEventsResult(int maxEventsToRetrieve) {
		// Default typed wrapper over the legacy list call: a null list becomes FAILED, anything
		// else becomes COMPLETE with a full acknowledgement assumed.
		return EventsRetrievalResult.fromLegacyList(
				retrieveAllEvents(maxEventsToRetrieve),
				EventsRetrievalResult.RequestMode.UNSENT_ALL);
	}

	/**
	 * Retrieves a typed result for all unread diagnostic and malfunction event entries.
	 *
	 * @param maxUdpEventsToRetrieve The maximum number of UDP events to retrieve.
	 * @return Typed result for diagnostic and malfunction events.
	 */
	default EventsRetrievalResult retrieveAllDiagnosticMalfunctionEventsResult(int maxUdpEventsToRetrieve) {
		return EventsRetrievalResult.fromLegacyList(
				retrieveAllDiagnosticMalfunctionEvents(maxUdpEventsToRetrieve),
				EventsRetrievalResult.RequestMode.DIAGNOSTIC_MALFUNCTION_ALL);
	}

	/**
	 * Retrieves a list of unassigned voice association entries.
	 * @param onlyUnhandledEvents A value indicating whether only unhandled events should be retrieved.
     * @param maxUvaEventsToRetrieve The maximum number of UVA events to retrieve.
     * @return List of unassigned voice association entries.
	 */
	List<BaseObcEntry> retrieveUvaEvents(boolean onlyUnhandledEvents, int maxUvaEventsToRetrieve);

	/**
	 * Retrieves a typed result for historic or unhandled UVA event entries.
	 *
	 * @param onlyUnhandledEvents A value indicating whether only unhandled events should be retrieved.
	 * @param maxUvaEventsToRetrieve The maximum number of UVA events to retrieve.
	 * @return Typed result for UVA events.
	 */
	default EventsRetrievalResult retrieveUvaEventsResult(boolean onlyUnhandledEvents, int maxUvaEventsToRetrieve) {
		// The request mode follows the flag: unhandled only maps to UVA_UNHANDLED, otherwise
		// UVA_HISTORIC.
		return EventsRetrievalResult.fromLegacyList(
				retrieveUvaEvents(onlyUnhandledEvents, maxUvaEventsToRetrieve),
				onlyUnhandledEvents
						? EventsRetrievalResult.RequestMode.UVA_UNHANDLED
						: EventsRetrievalResult.RequestMode.UVA_HISTORIC);
	}
	
	/**
	 * Retrieves a list of unassigned data event entries.
	 * @param onlyUnhandledEvents A value indicating whether only unhandled events should be retrieved.
     * @param maxUdpEventsToRetrieve The maximum number of UDP events to retrieve.
     * @return List of unassigned data event entries.
	 */
	List<BaseObcEntry> retrieveUdpEvents(boolean onlyUnhandledEvents, int maxUdpEventsToRetrieve);

	/**
	 * Retrieves a typed result for all or unhandled UDP event entries.
	 *
	 * @param onlyUnhandledEvents A value indicating whether only unhandled events should be retrieved.
	 * @param maxUdpEventsToRetrieve The maximum number of UDP events to retrieve.
	 * @return Typed result for UDP events.
	 */
	default EventsRetrievalResult retrieveUdpEventsResult(boolean onlyUnhandledEvents, int maxUdpEventsToRetrieve) {
		// The request mode follows the flag: unhandled only maps to UDP_UNHANDLED, otherwise
		// UDP_ALL.
		return EventsRetrievalResult.fromLegacyList(
				retrieveUdpEvents(onlyUnhandledEvents, maxUdpEventsToRetrieve),
				onlyUnhandledEvents
						? EventsRetrievalResult.RequestMode.UDP_UNHANDLED
						: EventsRetrievalResult.RequestMode.UDP_ALL);
	}
	
	/**
	 * Retrieves the basic RT2 device information (includes device ID, device hardware and software version information).
	 * @return The RT Device Information.
	 */
	String[] retrieveRT2DeviceInfo();
	
	/**
	 * Send a keep alive message to TE.
     * @return True if the message was sent successfully, false otherwise.
	 */
	boolean sendKeepAlive();
	
	/**
	 * Determines whether a keep alive signal should be sent (based on OBC interface signal activity).
	 * @param keepAliveIntervalMilliseconds The keep alive interval in milliseconds.
     * @return True if a keep alive signal should be sent.
	 */
	boolean isKeepAliveNeeded(long keepAliveIntervalMilliseconds);
	
	/**
	 * Acknowledge that the acked event should not be displayed.
     * @param numberOfEvents Number of events being acknowledged.
     * @return True if the unassigned event was acknowledged.
	 */
	boolean acknowledgeAssignedUvaEvents(int numberOfEvents);
	
	/**
	 * Acknowledge the specified unassigned events.
	 * @param unassignedEntryStatusList The unassigned event status list.
     * @return True if the unassigned event was acknowledged.
	 */
	boolean acknowledgeUdpEvents(List<UnassignedEntryStatus> unassignedEntryStatusList);
	
	/**
	 * Acknowledge the specified unassigned events.
	 * @param unassignedEntryStatusList The unassigned event status list.
	 * @param uvaType The UVA type passed with this ack.
     * @return True if the unassigned event was acknowledged.
	 */
	boolean sendSpecificUnassignedEventsAcknowledgement(List<UnassignedEntryStatus> unassignedEntryStatusList, int uvaType);
	
	/**
	 * Sends a GPS location to the OBC.
	 * @param gpsLocation The GPS Location.
     * @return True if the GPS location was sent successfully.
	 */
	boolean sendMobileGps(GpsLocation gpsLocation);
	
	/**
	 * Disconnects from the OBC.
     * @return True if the disconnection was successful.
	 */
	boolean disconnect();
	
	/**
	 * Gets the communication channel for the OBC.
     * @return The communication channel for the OBC.
	 */
	ICommunicationChannel getCommunicationChannel();
	
	/**
	 * Gets a value indicating whether the OBC supports a WiFi hotspot.
     * @return True if the OBC supports a WiFi hotspot.
	 */
	boolean providesWifiHotspot();
	
	/**
	 * Gets a diagnostic log for the current intermediate log cycle.
     * @param lastAuthenticationTimeLocal The last authentication time (local).
     * @return An IntermediateLogObcEntry that represents a diagnostic log for the current intermediate log cycle.
	 */
	IntermediateLogObcEntry getIntermediateLog(DTDateTime lastAuthenticationTimeLocal);
	
	/**
	 * Pauses OBC communication processing.
	 */
	void pauseProcessingIfNeeded();
	
	/**
	 * Sends a signal to the OBC to initiate a swap of OBC devices.
     *
     * @return True if the OBC signal was successful, false otherwise.
	 */
	boolean obcSwap();
	
	/**
	 * Connects and authenticates to the PAN WiFi hotspot.
     * @return True if WiFi authentication succeeded.
	 */
	boolean connectToWiFiHotspot();


	/**
	 * Clears the OBC WiFi hotspot credentials.
	 */
	default void clearWifiHotspotCredentials()
	{
		// No-op by default for devices that keep no hotspot credentials.
		return;
	}
	
	/**
	 * Disconnects from and releases the WiFi hotspot.
	 */
	void disconnectAndReleaseWifiHotspot(boolean clearNetworkCredentials);
	
	/**
	 * Attempts to get an exclusive lock for communication with the OBC with a timeout.
	 * @param timeoutMilliseconds The amount of time that the calling thread blocks, in milliseconds.
	 * @return true if the OBC Wait for Lock was successful; otherwise, false.
	 */
	default boolean waitForLock(long timeoutMilliseconds)
	{
		// The default ignores the timeout and delegates to the untimed waitForLock, so it can
		// block longer than timeoutMilliseconds unless an implementation overrides it.
		return waitForLock();
	}
	
	/**
	 * Try to get an exclusive lock for communication with the OBC.
     * @return true if the OBC Wait for Lock was successful; otherwise, false.
	 */
	boolean waitForLock();
	
	/**
	 * Release the OBC communication lock.
	 */
	void releaseLock();
}
