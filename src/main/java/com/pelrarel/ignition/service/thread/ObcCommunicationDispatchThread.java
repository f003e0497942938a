package com.pelrarel.ignition.service.thread;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.contract.util.IDutyStatusLocator;
import com.dorderix.geo.contract.IGeoTag;
import com.dorderix.obc.contract.entry.OperationalProfileObcEntry;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.StatusCorrectionMonitor;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.VehicleConnectionStatus;
import com.pelrarel.ignition.common.AppDebug;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.service.task.ObcCommunicationTask;

import java.util.List;

/**
 * This class is a thread that dispatches the ObcCommunicationTask
 */
public class ObcCommunicationDispatchThread extends ServiceThread
        implements IFeedbackSink {
    public static final String COM_HOS_PROCESS_AVL_QUEUE = "HOS Process AVL Queue";
    private static final String LOG_TAG = ObcCommunicationDispatchThread.class.getSimpleName();
    private static final int OBC_COMMUNICATION_THREAD_UNRESPONSIVE_TIME_MINUTES = 10;
    private ObcCommunicationTask mObcCommunicationTask;
    private static ObcCommunicationDispatchThread mInstance;
    /**
     * Static and not volatile, so other threads may see a stale value; it is true only between the
     * start and end of run.
     */
    private static boolean mIsRunning;
    private final IDriverLogManager mDriverLogManager;
    private final IDutyStatusLocator mDutyStatusLocator;
    private final IDriverLogUtils mDriverLogUtils;
    /**
     * Monitor used to let callers block until run has created mObcCommunicationTask.
     */
    private final Object mWaitForTask = new Object();
    private long mWaitInterval = 2000L;

    // prevent others from making instances
    private ObcCommunicationDispatchThread() {
        super(true, OBC_COMMUNICATION_THREAD_UNRESPONSIVE_TIME_MINUTES);
        IPortableIoC container = Container.getInstance();
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mDutyStatusLocator = container.resolve(IDutyStatusLocator.class);
        mDriverLogUtils = container.resolve(IDriverLogUtils.class);

        setTag(LOG_TAG);
    }

    /**
     * obtains an instance of the thread
     *
     * @return the singleton instance of the thread
     */
    public static synchronized ObcCommunicationDispatchThread getInstance() {
        if (mInstance == null) {
            mInstance = new ObcCommunicationDispatchThread();
        }

        return mInstance;
    }

    @Override
    public void run() {
        Logger.get().d(LOG_TAG, "Thread ID: " + getThreadID() + ", start");
        mIsRunning = true;
        mObcCommunicationTask = new ObcCommunicationTask(this);

        // Notify happens after the task is assigned, so a waiter re-checking under this lock sees
        // it as non-null; notifyAll wakes every waiter.
        synchronized (mWaitForTask) {
            mWaitForTask.notifyAll();
        }

        while (canRun()) {
            try {
                mObcCommunicationTask.execute();

                setLastUpdated(DTDateTime.now());

                // mWaitInterval can be changed at runtime through setWaitInterval; the default
                // pause is 2000 ms.
                waitForStop(mWaitInterval);
            } catch (Exception e) {
                Logger.get().e(LOG_TAG, "run(): exception", e);
                try {
                    // Wait out the interval before retrying after a failure
                    waitForStop(mWaitInterval);
                } catch (Exception waitException) {
                    Logger.get().e(LOG_TAG, "run(): exception while waiting", waitException);
                }
            }
        }

        mIsRunning = false;
        Logger.get().d(LOG_TAG, "Thread ID: " + getThreadID() + ", end");
    }

    @Override
    public int processFeedback(int feedbackType, String itemID, boolean successfull, Object data) {
        switch (feedbackType) {
            case 6:
                // A null itemID with feedback type 6 throws NullPointerException from this string
                // switch.
                switch (itemID) {
                    case "COM_DATA_CREATE_START_OF_DAY_EVENT":
                        // Start-of-day remarks are created only for OBCs that are not ELD capable;
                        // assumes getLinkedObc never returns null.
                        LinkedObc linkedObc = VehicleApplication.getLinkedObc();

                        if ((data instanceof OperationalProfileObcEntry) && !linkedObc.isEldCapable()) {
                            createStartOfDayRemark((OperationalProfileObcEntry) data);
                        }
                        break;

                    case "COM_DATA_UPDATE_DUTY_STATUS_EVENT_LOCATION":
                        if (data instanceof AvlData) {
                            updateDutyStatusDriverLogEntryLocationWhenAvlGpsResumed((AvlData)data);
                        }

                        break;

                    case "COM_DATA_CORRECT_DUTY_STATUS":
                        // Correction status is updated only once HOS exists and the pre-inspection
                        // is done; otherwise the result is dropped.
                        if ((HOSApplication.getInstance() != null) && InspectionState.getInstance().isPreInspectionDone()) {
                            StatusCorrectionMonitor statusCorrectionMonitor = StatusCorrectionMonitor.getInstance();
                            statusCorrectionMonitor.updateMonitorStatus(successfull);
                        }
                    	break;

                }
                break;
            // Feedback type 3 with an item ID is logged as an OBC communication error.
            case 3:
                if (itemID != null) {
                    Logger.get().e(LOG_TAG, "processFeedback(): talk to OBC: " + itemID);
                }
                break;
        }

        if (AppDebug.isDebugOn(16L)) {
            Logger.get().v(LOG_TAG, StringUtils.notNullStr(itemID));
        }

        return 0;
    }

    /**
     * Passes the pause request on to the OBC communication task.
     */
    public void pauseCommunication(int communication) {
        try {
            if (mObcCommunicationTask != null) {
                mObcCommunicationTask.pauseCommunication(communication);
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "pauseCommunication(): exception", e);
        }
    }

    /**
     * Download the AVL data as soon as possible
     */
    public void downloadAVLDataASAP() {
        if (mObcCommunicationTask != null) {
            mObcCommunicationTask.downloadAVLDataASAP();
        }
    }

    /**
     * Publishes the vehicle connection event through the OBC communication task, if it exists.
     */

    public void publishVehicleConnectedEvent(VehicleConnectionStatus.StatusCode statusCode, VehicleConnectionStatus.ErrorCode errorCode) {
        if (mObcCommunicationTask != null) {
            mObcCommunicationTask.publishVehicleConnectedEvent(statusCode, errorCode);
        }
    }

    //TODO Use translator
    private void updateDutyStatusDriverLogEntryLocationWhenAvlGpsResumed(AvlData avlData) {
        HOSApplication hosApp = HOSApplication.getInstance();
        IDriverLog driverLog = mDriverLogManager.getDriverLog();

        // Entries are filled in only with valid GPS, an active HOS application and a current
        // driver log, and only once the geo tag lookup is initialized.
        if ((hosApp != null) && (driverLog != null) && (avlData.hasValidGps())) {
            GpsLocation gpsLocation = new GpsLocation(avlData.getLatitude(), avlData.getLongitude(), avlData.getStateCode());
            IGeoTag geoTag = Container.getInstance().resolve(IGeoTag.class);

            if (geoTag.isInitialized()) {
                String locationName = geoTag.getNearestCityAndDistanceByLocation(gpsLocation.getLatitude(),
                        gpsLocation.getLongitude(), gpsLocation.getStateCode()).getLocation(IgnitionGlobals.isLenUnitKm());

                mDutyStatusLocator.autoFillInLocationForDutyStatusDriverLogEntries(avlData.getOdometer(), gpsLocation, locationName, driverLog);
            }
        }
    }

    /**
     * Create a start of day remark driver log entry
     *
     * @param opRecord
     */
    private void createStartOfDayRemark(OperationalProfileObcEntry opRecord) {
        HOSApplication hosApp = HOSApplication.getInstance();
        IDriverLog driverLog = mDriverLogManager.getDriverLog();

        if ((hosApp != null) && (driverLog != null)) {
            // The final argument is passed as a fixed 0.0F.
            mDriverLogUtils.createStartOfDayRemarkDriverLogEntry(driverLog, opRecord.getDateTime(), opRecord.getOfepOdometerAtEnd(), 0.0F);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //Retrieve unassigned events start
    /////////////////////////////////////////////////////////////////////////////////////////////
    public void getAllDiagnosticMalfunctionEvents() {
        // Blocks with no timeout until run creates the task; if the thread never starts, this
        // caller waits forever, and an interrupt silently skips the request.
        try {
            if (mObcCommunicationTask == null) {
                waitForTask(0);     // wait for mObcCommunicationTask to start, but don't define timeout
            }

            mObcCommunicationTask.getAllDiagnosticMalfunctionEvents();
        } catch (InterruptedException e) {}   // just bail
    }

    public void getUnhandledUvaEvents() {
        try {
            if (mObcCommunicationTask == null) {
                waitForTask(0);     // wait for mObcCommunicationTask to start, but don't define timeout
            }

            mObcCommunicationTask.getUnhandledUvaEvents();
        } catch (InterruptedException e) {}   // just bail
    }

    public void getUnhandledUdpEvents() {
        try {
            if (mObcCommunicationTask == null) {
                waitForTask(0);     // wait for mObcCommunicationTask to start, but don't define timeout
            }

            mObcCommunicationTask.getUnhandledUdpEvents();
        } catch (InterruptedException e) {}   // just bail
    }

    public void getAllUdpEvents() {
        try {
            if (mObcCommunicationTask == null) {
                waitForTask(0);     // wait for mObcCommunicationTask to start, but don't define timeout
            }

            mObcCommunicationTask.getAllUdpEvents();
        } catch (InterruptedException e) {}   // just bail
    }

    public void getHistoricUvaEvents() {
        try {
            if (mObcCommunicationTask == null) {
                waitForTask(0);     // wait for mObcCommunicationTask to start, but don't define timeout
            }

            mObcCommunicationTask.getHistoricUvaEvents();
        } catch (InterruptedException e) {}   // just bail
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //  Retrieve unassigned events end
    /////////////////////////////////////////////////////////////////////////////////////////////

    public void acknowledgeUdpEvents(List<UnassignedEntryStatus>udpEventList) {
        try {
            if (mObcCommunicationTask == null) {
                waitForTask(0);     // wait for mObcCommunicationTask to start, but don't define timeout
            }

            mObcCommunicationTask.acknowledgeUdpEvents(udpEventList);
        } catch (InterruptedException e) {}   // just bail
    }

    /**
     * Wait for mObcCommunicationTask to start.  Not to be called from main thread.
     *
     * @param timeoutInMilli
     * @throws InterruptedException
     */
    private void waitForTask(long timeoutInMilli) throws InterruptedException {
        synchronized (mWaitForTask) {
            // re-check under the lock so a notify sent before this wait is not missed
            while (mObcCommunicationTask == null) {
                // A timeout of 0 means wait indefinitely; the loop also guards against spurious
                // wakeups.
                mWaitForTask.wait(timeoutInMilli);
            }
        }
    }

    //this is used to temporarily control the wait period to retrieve the data from OBC.
    // Use this only if  we do not have JbusService Event raised.
    public void setWaitInterval(long waitInterval) {
        mWaitInterval=waitInterval;
    }


    public static boolean isRunning() {
        return mIsRunning;
    }
}
