/*
 * Manages a telematics device over three Bluetooth channels. One channel is used for
 * authentication; the data and monitor channels carry normal traffic. The object moves between an
 * AUTHENTICATION and a COMMUNICATION state, and every move happens under mStateLockObject.
 * authenticate() connects the device-linking channel and runs SCNEG (with retries), SCATH and
 * DRATH. It keeps any hotspot credentials returned, then opens the data and monitor channels,
 * enters COMMUNICATION, starts the heartbeat and fetches AVL data. Each overridden protocol call
 * runs through a gate helper that only calls the parent in COMMUNICATION with a non-DEAD data
 * channel, and drops back to AUTHENTICATION when a call fails on a dead channel. A background
 * thread retries the Wi-Fi hotspot every 10 seconds, or sooner when woken through a one-slot
 * queue.
 */
package com.dorderix.obc.type;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dorderix.busevents.contract.application.DriverAuthenticated;
import com.dorderix.busevents.contract.obc.ConnectionAttemptReceived;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.command.command.DeviceAuthenticationCommand;
import com.dorderix.obc.command.command.DiscontinueCommunicationsCommand;
import com.dorderix.obc.command.command.DriverAuthenticationCommand;
import com.dorderix.obc.command.command.HeartbeatCommand;
import com.dorderix.obc.command.command.SecureProtocolNegotiationCommand;
import com.dorderix.obc.command.response.DeviceAuthenticationResponse;
import com.dorderix.obc.command.response.DriverAuthenticationResponse;
import com.dorderix.obc.command.response.SecureProtocolNegotiationResponse;
import com.dorderix.obc.communication.bluetooth.BluetoothChannel;
import com.dorderix.obc.contract.ObcAuthenticationException;
import com.dorderix.obc.contract.ObcAuthenticationException.AuthenticationFailureReason;
import com.dorderix.obc.contract.command.response.IObcResponse;
import com.dorderix.obc.contract.command.response.IObcSimpleResponse;
import com.dorderix.obc.contract.communication.ICommunicationChannel;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.dorderix.obc.contract.manager.IDriverCredentialManager;
import com.dorderix.obc.contract.type.EventsRetrievalResult;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;
import com.pelrarel.ignition.application.wifi.data.access.WifiNetworkCredentialsStore;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentials;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentialsType;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.obc.LinkedObc;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * ObcAmgc is an Obc object that uses the AMGC protocol.
 */
@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public class ObcAmgc extends Obc
{
    /**
     * Amount of time to try communication before giving up.
     */
    private static final long LOCK_WAIT_TIME = 1 * (60 * 1000);
    /**
     * Define state of ObcAmgc for communication channel
     *
     */
    enum State
    {
        /**
         * In this state only the device-linking channel is in continuous mode, the data and
         * monitor channels are disconnected, the heartbeat is stopped and isReady() reports true.
         */
        AUTHENTICATION,
        /**
         * In this state the data and monitor channels are in continuous mode, the device-linking
         * channel is disconnected, and the command gates let parent protocol calls through.
         */
        COMMUNICATION
    }

    /**
     * Interval between hotspot reconnect attempts.
     */
    //@formatter:off
    private static final long HOTSPOT_INTERVAL_SECONDS        = 10;
    /**
     * 10 × 1000 = 10,000 ms, used as the poll timeout of the reconnect loop, so reconnectHotspot()
     * runs at least once every 10 seconds unless a signal on the queue wakes it sooner.
     */
    private static final long HOTSPOT_INTERVAL_MILLISECONDS   = HOTSPOT_INTERVAL_SECONDS * 1000;
    //@formatter:on

    /**
     * Logging tag.
     */
    private static final String LOG_TAG = ObcAmgc.class.getSimpleName();

    // Returned by getRetryCount() and getConnectCount().
    private static final int MAX_RETRY_COUNT = 1;
    private static final int MAX_CONNECT_COUNT = 2;
    /**
     * Maximum number of SCNEG attempts on the device linking channel.
     */
    private static final int DEFAULT_DEVICE_LINKING_CHANNEL_MAX_PROTOCOL_NEGOTIATION_FAILURES = 4;

    /**
     * These three defaults are applied to each of the three channels in the constructor: one
     * command failure, three connect failures, and a forced disconnect on an IOException; how the
     * limits are enforced is up to BluetoothChannel.
     */
    private static final int DEFAULT_CHANNEL_MAX_COMMAND_FAILURES = 1;
    private static final int DEFAULT_CHANNEL_MAX_CONNECT_FAILURES = 3;
    private static final boolean DEFAULT_CHANNEL_FORCE_DISCONNECT_ON_IOEXCEPTION = true;
    /**
     * Delay before each SCNEG retry (ms).
     */
    private static final long SCNEG_RETRY_WAIT_MILLIS  = 2_000;

    /**
     * Delay between AVL retrieval attempts (ms).
     */
    private static final int AVL_RETRY_INTERVAL = 3000;
    /**
     * Maximum number of AVL retrieval attempts.
     */
    private static final int MAX_AVL_RETRIES = 3;

    /**
     * WifiNetworkCredentialsStore for managing credentials retrieved from DRATH responses received from the OBC
     */
    private static final WifiNetworkCredentialsStore mWifiNetworkCredentialsStore = WifiNetworkCredentialsStore.getInstance();

    /**
     * Guards the hand-off of hotspot credentials between the persistent store and the network
     * manager, so restore and reset can't interleave; reconnectHotspot() also reads the SSID under
     * it.
     */
    private final Object mWifiNetworkCredentialsSyncObject = new Object();

    /**
     * Used only while authenticating (SCNEG, SCATH, DRATH) and for the Wi-Fi DISCT when the state
     * is AUTHENTICATION; setState(COMMUNICATION) disconnects it.
     */
    private final BluetoothChannel mDeviceLinkingChannel;
    /**
     * Exposed through getCommunicationChannel() for the parent's protocol commands; its health
     * alone decides whether the gate helpers run a command and whether they reset the state.
     */
    private final BluetoothChannel mDataChannel;
    /**
     * Carries the periodic heartbeat and the Bluetooth DISCT while in COMMUNICATION, keeping that
     * traffic off the data channel.
     */
    private final BluetoothChannel mMonitorChannel;

    /**
     * Serializes state changes with the command gates, disconnect() and connect(). authenticate()
     * also waits on it between SCNEG attempts, which releases only this lock and not the object's
     * own monitor.
     */
    private final Object mStateLockObject = new Object();

    /**
     * Read and written only through getState() and setState(); it is null until the constructor
     * calls setState(AUTHENTICATION).
     */
    private State mState;

    /**
     * Passed to each BluetoothChannel and used for the runtime permission checks in
     * reconnectHotspot().
     */
    private Context mContext;
    private final String mBluetoothAddress;
    private final IObc.TelematicsDeviceType mTelematicsDeviceType;
    private final IWiFiNetworkManager mWifiNetworkManager;
    private final IPubSub mPubSub;

    /**
     * Set after any successful gated command and at the end of authentication, and cleared
     * whenever setState(AUTHENTICATION) runs; isReady() only consults it while in COMMUNICATION.
     */
    private boolean mReadyToCommunicate;

    /**
     * Resolved from the container at field initialisation, separately from mPubSub;
     * reconnectHotspot() posts the hotspot warning event through this one.
     */
    private final IPubSub pubSub = Container.getInstance().resolve(IPubSub.class);

    /**
     * Volatile because lastAuthenticationReportedInternet() reads it without any lock. It starts
     * true and is reset to true at the start of each authenticate(). It becomes false only when
     * DRATH returns result 6 or credentials that fail validation.
     */
    private volatile boolean mLastAuthenticationReportedInternet = true;


    /**
     * Heart beat timer.
     */
    private final HeartbeatTimer mHeartbeatTimer = new HeartbeatTimer();

    /**
     * Check hotspot reconnect thread.
     */
    private Thread mHotspotReconnectThread = null;

    /**
     * Signals for the hotspot reconnect thread.
     */
    private final BlockingQueue<Boolean> mHotspotReconnectQueue = new ArrayBlockingQueue<>(1);

    //region Static Nested Classes
    /**
     * Sends a heartbeat with a default Wi-Fi MAC address.
     */
    @SuppressWarnings({"CPD-START", "PMD.LoggerIsNotStaticFinal"})
    class HeartbeatTimer
    {
        //@formatter:off
        private static final String DEFAULT_WIFI_MAC_ADDRESS = "02:00:00:00:00:00";
        // 10 × 1000 = 10,000 ms, used both as the delay before the first heartbeat and as the
        // period between later ones.
        private static final long HEARTBEAT_INTERVAL_SECONDS =  10;
        private static final long HEARTBEAT_INTERVAL_MILLISECONDS =  HEARTBEAT_INTERVAL_SECONDS * 1000;
        //@formatter:on

        private Timer mObcHeartbeatTimer;

        /**
         * Starts the heartbeat timer.
         */
        public void schedule()
        {
            // A timer is only created when none exists, so repeated authentications don't stack
            // heartbeats; stop() nulls it because a cancelled java.util.Timer can't take new
            // tasks.
            if (mObcHeartbeatTimer == null)
            {
                TimerTask task = new HeartbeatTimer.HeartbeatTask();
                mObcHeartbeatTimer = new Timer();
                // With a period, Timer.schedule runs with fixed delay on the timer's own thread:
                // the first tick comes 10 s after COMMUNICATION is entered, then about every 10 s.
                mObcHeartbeatTimer.schedule(task, HEARTBEAT_INTERVAL_MILLISECONDS, HEARTBEAT_INTERVAL_MILLISECONDS);
            }
        }

        /**
         * Stops the heartbeat timer.
         */
        public void stop()
        {
            if (mObcHeartbeatTimer != null)
            {
                // Cancel discards pending ticks; a tick already running finishes, and its state
                // check then decides whether it still sends.
                mObcHeartbeatTimer.cancel();
                mObcHeartbeatTimer = null;
            }
        }

        /**
         * Runs the heart beat task synchronously on the calling thread.
         */
        void simulateTickForTest()
        {
            // Runs the same state-gated send on the calling thread, so a test sees exactly what
            // one scheduled tick would do.
            new HeartbeatTimer.HeartbeatTask().run();
        }

        //region Nested type: HeartbeatTask
        private class HeartbeatTask extends TimerTask
        {
            /**
             * Shadows the outer LOG_TAG so heartbeat log lines carry the nested task's name.
             */
            private final String LOG_TAG = HeartbeatTask.class.getSimpleName();

            @Override
            public void run()
            {
                sendHeartbeat();
            }

            /**
             * Sends heart beat message to the obc.
             */
            private void sendHeartbeat()
            {
                // setState(AUTHENTICATION) stops the timer, but a tick that has already started
                // can still arrive; this check makes such a tick send nothing outside
                // COMMUNICATION.
                if (getState() != State.COMMUNICATION) {
                    Logger.get().d(LOG_TAG, "sendHeartbeat(): skipping — not in COMMUNICATION state (current=" + getState() + ")");
                    return;
                }

                // The SSID is only read for the log line; the heartbeat payload does not depend on
                // it.
                String wifiVehicleNetwork = mWifiNetworkManager.getHotspotSsid();
                Logger.get().i(LOG_TAG, "sendHeartbeat(): deviceRequiresWifiHotspot: " + DeviceUtils.deviceRequiresWifiHotspot() + " current SSID: " + StringUtils.notNullStr(wifiVehicleNetwork));
                // Every heartbeat carries the fixed default MAC string rather than the phone's
                // address.
                HeartbeatCommand command = new HeartbeatCommand(DEFAULT_WIFI_MAC_ADDRESS);
                IObcResponse response;

                // Sent on the monitor channel. Channel health is read right after the send and
                // only feeds the error log; no state change follows a failure.
                response = mMonitorChannel.sendExtendedCommand(command);
                // A failed heartbeat is only logged; it does not disconnect.
                BluetoothChannel.ChannelHealth channelHealth = mMonitorChannel.getChannelHealth();
                // An error means a null response or a non-zero response code, as defined by
                // isErrorResponse().
                if (isErrorResponse(response))
                {
                    //@formatter:off
                    Logger.get().e(LOG_TAG, "sendHeartbeat(): FAILED sending HEART over the Monitor Channel (channelHealth=" + channelHealth + ")", mMonitorChannel.getLastException());
                    //@formatter:on
                }
            }

            //endregion
        }
    }
    //endregion

    /**
     * Construct a new ObcAmgc object.
     *
     * @param context the application Context
     * @param deviceId  Bluetooth MAC address of the OBC
     * @param telematicsDeviceType  Describes the type of telematics device
     */
    public ObcAmgc(Context context, final String deviceId, IObc.TelematicsDeviceType telematicsDeviceType)
    {
        mContext = context;
        IPortableIoC container = Container.getInstance();
        mBluetoothAddress = deviceId;
        mTelematicsDeviceType = telematicsDeviceType;
        mWifiNetworkManager = container.resolve(IWiFiNetworkManager.class);
        mPubSub = container.resolve(IPubSub.class);

        // Only the SR4 device type gets a non-secure connection; the one flag is then passed to
        // all three channels.
        boolean isSecureConnectionRequired = true;
        if (telematicsDeviceType == IObc.TelematicsDeviceType.SR4)
        {
            Logger.get().d(LOG_TAG, "ObcAmgc: SR4 device detected, using non-secure connection");
            isSecureConnectionRequired = false;
        }

        // The three channels share the address, the secure flag, continuous-mode support and
        // failure limits; they differ only in the service UUID string and their role.
        mDeviceLinkingChannel = new BluetoothChannel(mContext, "10001101-0000-1000-8000-00805f9b34fb", deviceId, isSecureConnectionRequired);
        mDeviceLinkingChannel.setIsContinuousModeSupported(true);
        mDeviceLinkingChannel.setMaxCommandFailures(DEFAULT_CHANNEL_MAX_COMMAND_FAILURES);
        mDeviceLinkingChannel.setMaxConnectFailures(DEFAULT_CHANNEL_MAX_CONNECT_FAILURES);
        mDeviceLinkingChannel.setForceDisconnectOnIOExceptions(DEFAULT_CHANNEL_FORCE_DISCONNECT_ON_IOEXCEPTION);

        mDataChannel = new BluetoothChannel(mContext, "00001101-0000-1000-8000-00805f9b34fb", deviceId, isSecureConnectionRequired);
        mDataChannel.setIsContinuousModeSupported(true);
        mDataChannel.setMaxCommandFailures(DEFAULT_CHANNEL_MAX_COMMAND_FAILURES);
        mDataChannel.setMaxConnectFailures(DEFAULT_CHANNEL_MAX_CONNECT_FAILURES);
        mDataChannel.setForceDisconnectOnIOExceptions(DEFAULT_CHANNEL_FORCE_DISCONNECT_ON_IOEXCEPTION);

        mMonitorChannel = new BluetoothChannel(mContext, "20001101-0000-1000-8000-00805f9b34fb", deviceId, isSecureConnectionRequired);
        mMonitorChannel.setIsContinuousModeSupported(true);
        mMonitorChannel.setMaxCommandFailures(DEFAULT_CHANNEL_MAX_COMMAND_FAILURES);
        mMonitorChannel.setMaxConnectFailures(DEFAULT_CHANNEL_MAX_CONNECT_FAILURES);
        mMonitorChannel.setForceDisconnectOnIOExceptions(DEFAULT_CHANNEL_FORCE_DISCONNECT_ON_IOEXCEPTION);

        // Loads the stored hotspot credentials into the network manager before any authentication,
        // so the reconnect thread started below already has an SSID to work with.
        restoreWifiNetworkCredentials();
        // Entering AUTHENTICATION here disconnects the data and monitor channels, puts the
        // device-linking channel in continuous mode and stops the heartbeat, which has not started
        // yet.
        setState(State.AUTHENTICATION);
        setReadyToCommunicate(false);
        // Starts the reconnect thread at once; connect() and authenticate() call this again, but a
        // second thread is only created after hotspotReconnectStop() has cleared the first.
        hotspotReconnectStart();
    }

    @Override
    public ICommunicationChannel getCommunicationChannel()
    {
        // The data channel is the one the parent class sends protocol commands over and the one
        // whose health the gates check.
        return mDataChannel;
    }

    @Override
    public boolean isCommunicationAccessible()
    {
        // Reports only whether the data channel is open; this holds regardless of the current
        // state.
        return getCommunicationChannel().isOpen();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acknowledgeAssignedUvaEvents(final int numberOfEvents)
    {
        // Pattern used by every override below: the parent's implementation runs inside a gate
        // helper, under the state lock, and only in COMMUNICATION with a non-DEAD data channel;
        // otherwise the caller gets false without any traffic.
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.acknowledgeAssignedUvaEvents(numberOfEvents);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sendSpecificUnassignedEventsAcknowledgement(final List<UnassignedEntryStatus> uvaStatusList, final int uvaType)
    {
        // Gated like acknowledgeAssignedUvaEvents: false both when the parent call fails and when
        // the gate refuses to run it.
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.sendSpecificUnassignedEventsAcknowledgement(uvaStatusList, uvaType);
            }
        });
    }


    @Override
    @SuppressWarnings("CPD-START")
    public synchronized boolean connect()
    {
        // Becomes true only if the state is COMMUNICATION once authentication has been tried,
        // which is the method's only success signal.
        boolean entered = false;

        // The whole check-authenticate-enter sequence holds the state lock, so no gated command
        // can slip in between authentication and continuous mode. The method is also synchronized
        // on the object, like authenticate().
        synchronized (mStateLockObject)
        {
            Logger.get().d(LOG_TAG, "connect(): called.");

            // Makes sure the reconnect thread is running before any Bluetooth work, including
            // after a disconnectAndReleaseWifiHotspot() stopped it.
            hotspotReconnectStart();

            // Authenticate first when not yet in COMMUNICATION state.
            if (getState() == State.AUTHENTICATION)
            {
                // A failed authentication is only logged. The state then stays AUTHENTICATION and
                // the check below returns false, so callers can't read the failure reason from
                // here.
                try
                {
                    Logger.get().z(LOG_TAG, "connect(): Authenticating...");
                    authenticate();
                    Logger.get().i(LOG_TAG, "connect(): Authenticated");
                }
                catch (ObcAuthenticationException e)
                {
                    Logger.get().e(LOG_TAG, "connect(): Failed to authenticate", e);
                }
            }

            // Trace: authenticate() reaches onBtAuthenticationCompleted(), which sets
            // COMMUNICATION and calls connect() again. That nested call skips authentication,
            // enters continuous mode and returns true; control then returns here and continuous
            // mode is set a second time.
            if (getState() == State.COMMUNICATION)
            {
                // Each channel's continuous-mode flag is changed while holding that channel's own
                // lock object.
                synchronized (mDataChannel.getLockObject())
                {
                    // Enter continuous mode with the data channel.
                    mDataChannel.setIsInContinuousMode(true);
                }

                synchronized (mMonitorChannel.getLockObject())
                {
                    mMonitorChannel.setIsInContinuousMode(true);
                }

                entered = true;

                Logger.get().d(LOG_TAG, "connect() Entered continuous mode");
            }
            else
            {
                Logger.get().w(LOG_TAG, "connect() Unable to enter continuous mode " + "due to incorrect state. State: " + getState());
            }
        }

        return entered;
    }

    /**
     * Gated command; it returns false when the state is AUTHENTICATION or the data channel is
     * DEAD.
     */
    @SuppressWarnings("CPD-END")
    @Override
    public boolean createObcEvent(final int eventId)
    {
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.createObcEvent(eventId);
            }
        });
    }

    @Override
    public boolean createObcEventWithRetry(final int eventId)
    {
        // The parent's retry logic runs entirely inside the gate while the state lock is held, so
        // other gated commands wait until all its retries finish.
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.createObcEventWithRetry(eventId);
            }
        });
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean createPanicBlackBoxExceptionObcEvent()
    {
        // Gated like the other event-creation calls; false means either not attempted or failed.
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.createPanicBlackBoxExceptionObcEvent();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean createManualBlackBoxExceptionObcEvent()
    {
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.createManualBlackBoxExceptionObcEvent();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean createWorkAloneBlackBoxExceptionObcEvent()
    {
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.createWorkAloneBlackBoxExceptionObcEvent();
            }
        });
    }

    /**
     * Disconnect the bluetooth channel from the obc.
     * When in COMMUNICATION state, sends a Bluetooth DISCT over the monitor channel if it is usable,
     * leaves continuous mode and switches back to AUTHENTICATION state.
     * @return always true
     */
    @Override
    public boolean disconnect()
    {
        // Holds the state lock for the whole sequence; in AUTHENTICATION nothing is sent and
        // nothing changes.
        synchronized (mStateLockObject)
        {
            Logger.get().z(LOG_TAG, "disconnect() called.");
            if (getState() == State.COMMUNICATION)
            {
                // Times the DISCT exchange for the log lines only.
                PerformanceTimer elapsedTimer = new PerformanceTimer();
                elapsedTimer.start();

                // Only send DISCT over Monitor if it is usable (open and not DEAD).
                BluetoothChannel.ChannelHealth monitorHealth = mMonitorChannel.getChannelHealth();
                // Usable means open and not DEAD; a DEGRADED-style health other than DEAD still
                // allows the send.
                boolean monitorUsable = mMonitorChannel.isOpen() && monitorHealth != BluetoothChannel.ChannelHealth.DEAD;

                if (monitorUsable)
                {
                    // formatter:off
                    // Disconnect bluetooth
                    DiscontinueCommunicationsCommand command = new DiscontinueCommunicationsCommand(
                        NumberUtils.setBit(0, 1)
                    );
                    // formatter:on
                    Logger.get().v(LOG_TAG, String.format(Locale.US, "disconnect(): Sending DISCT over the %1$s with type %2$s", mMonitorChannel.getChannelName(), command.getDisconnectTypeAsString()));
                    // The response is only logged; a failed DISCT still leads to the state change
                    // below.
                    IObcResponse response = mMonitorChannel.sendExtendedCommand(command);
                    boolean isError = isErrorResponse(response);
                    Logger.get().d(LOG_TAG, String.format(Locale.US, "disconnect(): DISCT command %1$s (elapsed time %2$.6f sec)", ((!isError) ? "sent successfully" : "failed to send"), elapsedTimer.getElapsedTimeAtThisPointFromStart()));
                }
                else
                {
                    Logger.get().i(LOG_TAG, String.format(Locale.US, "disconnect(): Skipping DISCT because %1$s is not usable (open=%2$b, health=%3$s); switching to AUTHENTICATION (elapsed time %4$.6f sec)",
                        mMonitorChannel.getChannelName(), mMonitorChannel.isOpen(), monitorHealth, elapsedTimer.getElapsedTimeAtThisPointFromStart()));
                }

                // Leave continuous mode on the data channel.
                ICommunicationChannel communicationChannel = getCommunicationChannel();
                // Continuous mode is switched off under the data channel's own lock before the
                // state change disconnects it.
                synchronized (communicationChannel.getLockObject())
                {
                    communicationChannel.setIsInContinuousMode(false);
                }

                // setState(AUTHENTICATION) then stops the heartbeat, disconnects the data and
                // monitor channels and clears the ready flag, whatever happened to the DISCT.
                setState(State.AUTHENTICATION);
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int setDriverAssociation(final boolean enabled)
    {
        // -1 is the "not sent" value: a genuine -1 from the device looks the same. On a DEAD
        // channel it causes a reset, and it never marks the object ready.
        return sendAmgcCommandForInteger(new IFunction0<Integer>()
        {
            @Override
            public Integer call()
            {
                return ObcAmgc.super.setDriverAssociation(enabled);
            }
        }, -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoObcEntry getInfo()
    {
        // Null means the gate refused the call or the parent returned nothing; both look the same
        // to callers.
        return sendAmgcCommandForObject(new IFunction0<InfoObcEntry>()
        {
            @Override
            public InfoObcEntry call()
            {
                return ObcAmgc.super.getInfo();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentDriverAssociationState()
    {
        // Uses -1 as the fallback value, with the same ambiguity as setDriverAssociation().
        return sendAmgcCommandForInteger(new IFunction0<Integer>()
        {
            @Override
            public Integer call()
            {
                return ObcAmgc.super.getCurrentDriverAssociationState();
            }
        }, -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean obcSwap()
    {
        // Gated; false when not in COMMUNICATION or the data channel is DEAD.
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.obcSwap();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EventsRetrievalResult retrieveAllDiagnosticMalfunctionEventsResult(final int maxEvents)
    {
        // Events retrievals use gateEventsResult() so the caller always gets a result object
        // tagged with the request mode, even when nothing was sent.
        return gateEventsResult(EventsRetrievalResult.RequestMode.DIAGNOSTIC_MALFUNCTION_ALL, new IFunction0<EventsRetrievalResult>()
        {
            @Override
            public EventsRetrievalResult call()
            {
                return ObcAmgc.super.retrieveAllDiagnosticMalfunctionEventsResult(maxEvents);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EventsRetrievalResult retrieveAllEventsResult(final int maxEvents)
    {
        // Gated with the UNSENT_ALL mode recorded in the result.
        return gateEventsResult(EventsRetrievalResult.RequestMode.UNSENT_ALL, new IFunction0<EventsRetrievalResult>()
        {
            @Override
            public EventsRetrievalResult call()
            {
                return ObcAmgc.super.retrieveAllEventsResult(maxEvents);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AvlData retrieveCurrentAvl()
    {
        // Also used by retrieveCurrentAvlWithRetry() during authentication, which works because
        // the state is already COMMUNICATION by then.
        return sendAmgcCommandForObject(new IFunction0<AvlData>()
        {
            @Override
            public AvlData call()
            {
                return ObcAmgc.super.retrieveCurrentAvl();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("CPD-END")
    public List<BaseObcEntry> retrieveCurrentAvlAndEvents()
    {
        // Null when the gate refused the call or the parent returned null.
        return sendAmgcCommandForObject(new IFunction0<List<BaseObcEntry>>()
        {
            @Override
            public List<BaseObcEntry> call()
            {
                return ObcAmgc.super.retrieveCurrentAvlAndEvents();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EventsRetrievalResult retrieveUvaEventsResult(final boolean unhandledUva, final int maxEvents)
    {
        // The flag picks the request mode recorded in the result: UVA_UNHANDLED for true,
        // UVA_HISTORIC for false.
        return gateEventsResult(
            unhandledUva ? EventsRetrievalResult.RequestMode.UVA_UNHANDLED : EventsRetrievalResult.RequestMode.UVA_HISTORIC,
            new IFunction0<EventsRetrievalResult>()
            {
                @Override
                public EventsRetrievalResult call()
                {
                    return ObcAmgc.super.retrieveUvaEventsResult(unhandledUva, maxEvents);
                }
            });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EventsRetrievalResult retrieveUdpEventsResult(final boolean retrieveUnhandledUdpEvents, final int maxEvents)
    {
        // The flag picks UDP_UNHANDLED for true and UDP_ALL for false as the recorded request
        // mode.
        return gateEventsResult(
            retrieveUnhandledUdpEvents ? EventsRetrievalResult.RequestMode.UDP_UNHANDLED : EventsRetrievalResult.RequestMode.UDP_ALL,
            new IFunction0<EventsRetrievalResult>()
            {
                @Override
                public EventsRetrievalResult call()
                {
                    return ObcAmgc.super.retrieveUdpEventsResult(retrieveUnhandledUdpEvents, maxEvents);
                }
            });
    }

    /**
     * Runs an events retrieval command when the data channel is usable and resets to
     * AUTHENTICATION state when it failed on a dead channel.
     *
     * @param requestMode the events retrieval command type being attempted
     * @param command     factory that performs the protocol command when the channel is ready
     * @return the result to hand back to callers
     */
    private EventsRetrievalResult gateEventsResult(EventsRetrievalResult.RequestMode requestMode, IFunction0<EventsRetrievalResult> command)
    {

        // Returned unchanged when the gate refuses, so callers can tell "not attempted" apart from
        // a failed attempt.
        EventsRetrievalResult eventsRetrievalResult = EventsRetrievalResult.notAttempted(requestMode);

        synchronized (mStateLockObject)
        {
            if (getState() == State.COMMUNICATION && mDataChannel.getChannelHealth() != BluetoothChannel.ChannelHealth.DEAD) {
                eventsRetrievalResult = command.call();
            }
            BluetoothChannel.ChannelHealth channelHealth = mDataChannel.getChannelHealth();
            // COMPLETE and RELAY_BUSY both count as talking to the device. Any other outcome,
            // including the not-attempted placeholder, triggers a reset to AUTHENTICATION when the
            // data channel is DEAD afterwards.
            boolean communicationSuccess = eventsRetrievalResult.getOutcome() == EventsRetrievalResult.Outcome.COMPLETE || eventsRetrievalResult.getOutcome() == EventsRetrievalResult.Outcome.RELAY_BUSY;

            if (!communicationSuccess && channelHealth == BluetoothChannel.ChannelHealth.DEAD)
            {
                Logger.get().w(LOG_TAG, "gateEventsResult(): " + getStateErrorString(channelHealth) + "resetting to AUTHENTICATION; reconnect via ObcCommunicationTask.");
                setState(State.AUTHENTICATION);
            }
        }
        // The ready flag is updated after the lock is released, using the same two outcomes that
        // count as success above.
        if (eventsRetrievalResult.getOutcome() == EventsRetrievalResult.Outcome.COMPLETE || eventsRetrievalResult.getOutcome() == EventsRetrievalResult.Outcome.RELAY_BUSY)
        {
            setReadyToCommunicate(true);
        }
        return eventsRetrievalResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean stopObcEvent()
    {
        // Gated stop command; false when not attempted or failed.
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.stopObcEvent();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean uploadConfig(final String csvInfo)
    {
        // The CSV payload is passed to the parent unchanged inside the gate.
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.uploadConfig(csvInfo);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] downloadFile(final String fileInformation)
    {
        // Null when not attempted or when the parent returns no file bytes.
        return sendAmgcCommandForObject(new IFunction0<byte[]>()
        {
            @Override
            public byte[] call()
            {
                return ObcAmgc.super.downloadFile(fileInformation);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean uploadFile(final int fileType, final int postUploadInstructions, final byte[] fileImage)
    {
        // Gated; large uploads keep the state lock for their whole duration.
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.uploadFile(fileType, postUploadInstructions, fileImage);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sendMobileGps(final GpsLocation gpsLocation)
    {
        // Gated; nothing is sent while in AUTHENTICATION.
        return sendAmgcCommandForBoolean(new IFunction0<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return ObcAmgc.super.sendMobileGps(gpsLocation);
            }
        });
    }

    @Override
    public void reEnableCommunication() {
        // A static BluetoothChannel call, so it acts on Bluetooth as a whole rather than on this
        // instance's three channels.
        BluetoothChannel.reEnableBluetooth();
    }

    @Override
    public boolean isInContinuousMode()
    {
        // Continuous mode is read from the data channel only, although COMMUNICATION also sets it
        // on the monitor channel.
        return mDataChannel.isInContinuousMode();
    }

    /**
     * Authenticate the OBC and driver.
     */
    @Override
    @SuppressWarnings("CPD-START")
    public synchronized void authenticate() throws ObcAuthenticationException
    {
        // Records step and total durations for the log lines, including the time spent waiting for
        // the state lock.
        PerformanceTimer elapsedTimer = new PerformanceTimer();
        elapsedTimer.start();

        // Re-query the cellular capability before authenticating.
        DeviceUtils.determineCellularCapability();

        // Ensures the reconnect thread exists before authentication, since a successful DRATH may
        // signal it.
        hotspotReconnectStart();

        // The finally block logs the total time whether authentication succeeds or throws.
        try
        {
            synchronized (mStateLockObject)
            {
                Logger.get().v(LOG_TAG,
                    String.format(Locale.US, "authenticate(): waited for state sync object for %1$.6f seconds - total %2$.6f seconds", elapsedTimer.getElapsedTimeSinceLastPoint(), elapsedTimer.getElapsedTimeAtThisPointFromStart()));

                // Assume internet access until a fresh verdict is received below.
                mLastAuthenticationReportedInternet = true;

                // disconnect() sends the Bluetooth DISCT and returns to AUTHENTICATION, so each
                // authentication starts from a fresh device-linking session.
                if (getState() == State.COMMUNICATION)
                {
                    Logger.get().i(LOG_TAG, "authenticate(): OBC in COMMUNICATION; disconnecting for fresh re-authentication");
                    disconnect();
                }

                // Reloads stored credentials only when the network manager's current ones are
                // invalid, so a valid in-memory set is not replaced.
                if (!mWifiNetworkManager.isHotspotCredentialsValid())
                {
                    restoreWifiNetworkCredentials();
                }

                Logger.get().v(LOG_TAG, "authenticate(): calling mDeviceLinkingChannel.connect(true)");
                // connect(true) failing ends authentication at once with
                // BLUETOOTH_AUTHENTICATION_CONNECTION_FAILED.
                if (!mDeviceLinkingChannel.connect(true))
                {
                    throw new ObcAuthenticationException(ObcAuthenticationException.AuthenticationFailureReason.BLUETOOTH_AUTHENTICATION_CONNECTION_FAILED);
                }
                Logger.get().v(LOG_TAG, String.format(Locale.US, "authenticate(): connected to device linking in %1$.6f seconds", elapsedTimer.getElapsedTimeSinceLastPoint()));

                Logger.get().v(LOG_TAG, "authenticate(): sending SCNEG");
                SecureProtocolNegotiationCommand obcCmd1 = new SecureProtocolNegotiationCommand();

                IObcResponse obcRes1 = null;
                // At most 4 SCNEG sends. After each failed one the channel is disconnected and the
                // thread waits 2 s, including after the fourth. Worst case: 4 failures plus 8 s of
                // waiting, then SECURE_PROTOCOL_NEGOTIATION_FAILED from the check after the loop.
                for (int scAttempt = 1; scAttempt <= DEFAULT_DEVICE_LINKING_CHANNEL_MAX_PROTOCOL_NEGOTIATION_FAILURES; scAttempt++)
                {
                    obcRes1 = mDeviceLinkingChannel.sendExtendedCommand(obcCmd1);

                    // When the channel reports its rapid-reset back-off, the remaining attempts
                    // are skipped and the failure is reported as a connection failure, not a
                    // negotiation failure.
                    if (isErrorResponse(obcRes1) && mDeviceLinkingChannel.isRapidResetBackoffActive())
                    {
                        Logger.get().w(LOG_TAG,
                            String.format(Locale.US, "authenticate(): SCNEG retry: device linking channel rapid-reset back-off active; aborting attempt %1$d of %2$d", scAttempt, DEFAULT_DEVICE_LINKING_CHANNEL_MAX_PROTOCOL_NEGOTIATION_FAILURES));
                        throw new ObcAuthenticationException(ObcAuthenticationException.AuthenticationFailureReason.BLUETOOTH_AUTHENTICATION_CONNECTION_FAILED);
                    }

                    Logger.get().v(LOG_TAG, String.format(Locale.US, "authenticate(): Attempt: %1$d SCNEG response received in %2$.6f seconds - total %3$.6f seconds", scAttempt, elapsedTimer.getElapsedTimeSinceLastPoint(), elapsedTimer.getElapsedTimeAtThisPointFromStart()));

                    // A non-error response ends the loop with obcRes1 holding that response.
                    if (!isErrorResponse(obcRes1))
                    {
                        break;
                    }

                    Logger.get().i(LOG_TAG, "authenticate(): protocol negotiation command attempt failed.");

                    // Disconnect the channel and wait before trying again.
                    Logger.get().i(LOG_TAG,
                        String.format("authenticate(): SCNEG retry: disconnecting DeviceLinking (isOpen=%1$b), attempt %2$d of %3$d",
                            mDeviceLinkingChannel.isOpen(), scAttempt, DEFAULT_DEVICE_LINKING_CHANNEL_MAX_PROTOCOL_NEGOTIATION_FAILURES));
                    mDeviceLinkingChannel.disconnect(true);
                    Logger.get().i(LOG_TAG,
                        String.format("authenticate(): SCNEG retry: DeviceLinking disconnected (isOpen=%1$b). Waiting 2s before retry...",
                            mDeviceLinkingChannel.isOpen()));
                    try
                    {
                        // wait() releases the state lock for up to 2 s, letting other threads
                        // reach the gates, which refuse to run in AUTHENTICATION. An interrupt
                        // restores the flag and aborts as a negotiation failure.
                        mStateLockObject.wait(SCNEG_RETRY_WAIT_MILLIS);
                    }
                    catch (InterruptedException ex)
                    {
                        Thread.currentThread().interrupt();
                        Logger.get().w(LOG_TAG, "authenticate(): SCNEG retry wait interrupted", ex);
                        throw new ObcAuthenticationException(ObcAuthenticationException.AuthenticationFailureReason.SECURE_PROTOCOL_NEGOTIATION_FAILED);
                    }
                }
                // Note: Error logging is done by the channel when it finds the error.
                if (isErrorResponse(obcRes1))
                {
                    Logger.get().i(LOG_TAG, "authenticate(): protocol negotiation command failed");
                    throw new ObcAuthenticationException(ObcAuthenticationException.AuthenticationFailureReason.SECURE_PROTOCOL_NEGOTIATION_FAILED);
                }

                SecureProtocolNegotiationResponse obcResponse1 = (SecureProtocolNegotiationResponse)obcRes1;
                // Authentication protocol error
                int authProtocol;

                // A protocol level of -1 is the negotiation-error case; any other value is passed
                // on unchanged to SCATH as authProtocol.
                if (obcResponse1.getSupportedProtocolLevel() == -1)
                {
                    Logger.get().d(LOG_TAG, "authenticate(): authentication protocol error");
                    mDeviceLinkingChannel.disconnect(true);
                    throw new ObcAuthenticationException(ObcAuthenticationException.AuthenticationFailureReason.SECURE_PROTOCOL_AUTH_NEGOTIATION_FAILED);
                }
                authProtocol = obcResponse1.getSupportedProtocolLevel();

                // Abort before SCATH if the channel closed while SCNEG was in progress.
                if (!mDeviceLinkingChannel.isOpen())
                {
                    Logger.get().i(LOG_TAG, "authenticate(): Device Linking Channel closed after SCNEG success (cause unconfirmed: ACL disconnect or local cleanup); aborting before SCATH");
                    throw new ObcAuthenticationException(ObcAuthenticationException.AuthenticationFailureReason.BLUETOOTH_AUTHENTICATION_CONNECTION_FAILED);
                }

                Object[] args;
                // The credential manager is resolved on each call; notNullStr turns a missing
                // company ID into a non-null string before it goes into SCATH and DRATH.
                IDriverCredentialManager driverCredentialManager = Container.getInstance().resolve(IDriverCredentialManager.class);
                final String companyId = StringUtils.notNullStr(driverCredentialManager.getCompanyId());
                Logger.get().v(LOG_TAG, String.format(Locale.US, "authenticate(): authProtocol=%1$d, companyId=%2$s, sending SCATH", authProtocol, companyId));
                DeviceAuthenticationCommand obcCmd2 = new DeviceAuthenticationCommand(authProtocol, companyId);
                // Uses the channel's default response timeout, unlike DRATH below.
                IObcResponse obcRes2 = mDeviceLinkingChannel.sendExtendedCommand(obcCmd2);
                Logger.get().v(LOG_TAG, String.format(Locale.US, "authenticate(): SCATH response received in %1$.6f seconds - total %2$.6f seconds", elapsedTimer.getElapsedTimeSinceLastPoint(), elapsedTimer.getElapsedTimeAtThisPointFromStart()));
                // Note: Error logging is done by the channel when it finds the error.

                if (isErrorResponse(obcRes2))
                {
                    // Device authentication error
                    String result = (obcRes2 == null) ? "no response" : String.valueOf(obcRes2.getResponseCode());
                    Logger.get().i(LOG_TAG, "authenticate(): device authentication command failed Code: " + result);
                    mDeviceLinkingChannel.disconnect(true);
                    throw new ObcAuthenticationException(ObcAuthenticationException.AuthenticationFailureReason.DEVICE_AUTHENTICATION_FAILED);
                }

                // The cast relies on the channel returning the response type that matches the
                // SCATH command.
                DeviceAuthenticationResponse obcResponse2 = (DeviceAuthenticationResponse)obcRes2;
                // A response with code 0 can still report the device as not authenticated; that
                // case also fails with DEVICE_AUTHENTICATION_FAILED.
                boolean deviceAuthenticated = obcResponse2.isAuthenticated();
                // The one-element array is reused for logging: first it holds the authentication
                // flag, then the driver ID.
                args = new Object[1];
                args[0] = deviceAuthenticated;
                Logger.get().v(LOG_TAG, String.format(Locale.US, "authenticate(): deviceAuthenticated=%1$b", args));

                if (!deviceAuthenticated)
                {
                    // Device authentication error
                    Logger.get().i(LOG_TAG, "authenticate(): device authentication error");
                    mDeviceLinkingChannel.disconnect(true);
                    throw new ObcAuthenticationException(ObcAuthenticationException.AuthenticationFailureReason.DEVICE_AUTHENTICATION_FAILED);
                }

                String driverId = StringUtils.notNullStr(driverCredentialManager.getDriverId());
                args[0] = driverId;

                // The password goes only into the DRATH command and is not written to any log
                // line.
                String password = StringUtils.notNullStr(driverCredentialManager.getPassword());
                Logger.get().v(LOG_TAG, String.format("authenticate(): sending DRATH, mDriverId=%1$s", args));

                // Driver authentication uses a longer (15 s) response timeout.
                DriverAuthenticationCommand obcCmd3 = new DriverAuthenticationCommand(driverId, password, companyId);
                // 15000 ms is passed as the response timeout for DRATH.
                IObcResponse obcRes3 = mDeviceLinkingChannel.sendExtendedCommand(obcCmd3, 15000);
                Logger.get().v(LOG_TAG, String.format(Locale.US, "authenticate(): DRATH response received in %1$.6f seconds - total %2$.6f seconds", elapsedTimer.getElapsedTimeSinceLastPoint(), elapsedTimer.getElapsedTimeAtThisPointFromStart()));
                // Note: Error logging is done by the channel when it finds the error.

                if (isErrorResponse(obcRes3))
                {
                    // Driver authentication error
                    Logger.get().i(LOG_TAG, "authenticate(): driver authentication command failed");
                    mDeviceLinkingChannel.disconnect(true);
                    throw new ObcAuthenticationException(ObcAuthenticationException.AuthenticationFailureReason.DRIVER_AUTHENTICATION_FAILED);
                }

                DriverAuthenticationResponse obcResponse3 = (DriverAuthenticationResponse)obcRes3;
                // Any result other than 0 or 6 is mapped to a reason and thrown. For example,
                // result 3 ends authentication with DRIVER_INVALID_CREDENTIALS after the
                // device-linking channel is disconnected.
                int driverResult = obcResponse3.getResult();
                // 0 is OK, 6 is authenticated with a failed Wi-Fi connection.
                if ((driverResult != 0) && (driverResult != 6))
                {
                    // Driver authentication error
                    Logger.get().i(LOG_TAG, "authenticate(): invalid driver information Result: " + driverResult);
                    mDeviceLinkingChannel.disconnect(true);
                    throw new ObcAuthenticationException(getDriverInformationErrorReason(driverResult));
                }
                // The SSID and password come from the DRATH response; their validity alone decides
                // whether the driver may proceed.
                WifiNetworkCredentials credentials = new WifiNetworkCredentials(obcResponse3.getSsid(), obcResponse3.getPassword(), WifiNetworkCredentialsType.OBC_HOTSPOT);
                boolean isDriverAbleToProceed = credentials.isValid();

                // Internet access is only reported for valid credentials and an OK result.
                mLastAuthenticationReportedInternet = isDriverAbleToProceed && (driverResult == 0);

                Logger.get().v(LOG_TAG, String.format(Locale.US, "authenticate(): driverAuthenticationResult=%1$d, isDriverAbleToProceed=%2$b, credentials=%3$s", driverResult, isDriverAbleToProceed, credentials));

                DriverAuthenticated driverAuthenticatedEvent = new DriverAuthenticated(isDriverAbleToProceed);

                // The event is posted before the branch, so subscribers see
                // DriverAuthenticated(false) just before the exception is thrown.
                Container.getInstance().resolve(IPubSub.class).post(driverAuthenticatedEvent);

                if (isDriverAbleToProceed)
                {
                    // True only when the credentials were valid, the network manager accepted them
                    // and they were written to the store.
                    boolean resetRequired = resetWifiNetworkCredentials(credentials, false);

                    if (resetRequired)
                    {
                        // Check for corrupted credentials.
                        if (mWifiNetworkManager.isHotspotCredentialsValid())
                        {
                            Logger.get().d(LOG_TAG, String.format(Locale.US, "authenticate(): credentials changed " +
                                "removed old SSID and adding new credentials SSID:%1$s from TD.", mWifiNetworkManager.getHotspotSsid()));
                            mHotspotReconnectQueue.clear();
                            mHotspotReconnectQueue.offer(true);
                        }
                        else
                        {
                            Logger.get().e(LOG_TAG, "authenticate(): corrupted credentials.");
                            // clear store credentials
                            resetWifiNetworkCredentials(null, true);
                        }
                    }
                    else
                    {
                        Logger.get().d(LOG_TAG, "authenticate(): credentials unchanged, skipping reset and update.");
                    }

                    Logger.get().i(LOG_TAG, String.format(Locale.US, "authenticate(): authenticated in %1$.6f seconds - total %2$.6f seconds", elapsedTimer.getElapsedTimeSinceLastPoint(), elapsedTimer.getElapsedTimeAtThisPointFromStart()));
                    Logger.get().d(LOG_TAG, "authenticate(): success.");

                    // Re-query cellular capability now that DRATH succeeded.
                    DeviceUtils.determineCellularCapability();

                    // Opens the data and monitor channels and finishes setup; its
                    // ObcAuthenticationException passes straight out of authenticate().
                    onBtAuthenticationCompleted(elapsedTimer, "Driver authenticated connect");
                }
                else
                {
                    // Reached for result 6, or any accepted result, with invalid credentials. For
                    // example, 6 maps to WIFI_CONNECTION_FAILED and 0 maps to
                    // DRIVER_AUTHENTICATION_FAILED; the raw result goes into the exception.
                    mDeviceLinkingChannel.disconnect(true);
                    AuthenticationFailureReason cause = getDriverInformationErrorReason(driverResult);
                    ObcAuthenticationException ex = new ObcAuthenticationException(cause, driverResult);
                    Logger.get().e(LOG_TAG, "authenticate(): driver authentication failed Result: " + driverResult, ex);
                    throw ex;
                }
                Logger.get().i(LOG_TAG, String.format(Locale.US, "authenticate(): full authentication in  %1$.6f seconds - total %2$.6f seconds", elapsedTimer.getElapsedTimeSinceLastPoint(), elapsedTimer.getElapsedTimeAtThisPointFromStart()));
            }
        }
        finally
        {
            Logger.get().i(LOG_TAG, String.format(Locale.US, "authenticate(): authentication finished %1$.6f seconds - total %2$.6f seconds", elapsedTimer.getElapsedTimeSinceLastPoint(), elapsedTimer.getElapsedTimeAtThisPointFromStart()));
        }
    }

    @Override
    public boolean lastAuthenticationReportedInternet()
    {
        // Reflects the most recent authenticate(), or true if authentication never reached the
        // DRATH verdict.
        return mLastAuthenticationReportedInternet;
    }

    /**
     * Runs inside authenticate() with the state lock and the object's monitor held, so all the
     * sleeps below block other gated commands. It opens the data and monitor channels, switches to
     * COMMUNICATION, starts the heartbeat, enters continuous mode, handles the hotspot and stores
     * AVL data, throwing on each failure.
     */
    @SuppressWarnings({"CPD-START", "CPD-END"})
    private void onBtAuthenticationCompleted(PerformanceTimer elapsedTimer, String tag) throws ObcAuthenticationException
    {
        // Give the obc a chance to handle the last command before connecting the other channels.
        try
        {
            // An interrupt during this 2 s pause only restores the flag; setup continues.
            Thread.sleep(2_000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        // Connect the data and monitor channels and wait for both to open.
        int retryCount = 0;
        // connect is issued once and then polled. If a connect call throws before connectAttempt
        // is incremented, the next pass issues it again. At most 10 passes of 500 ms give the
        // channels about 5 s to open.
        int connectAttempt = 0;
        int maxRetries = 10;
        while ((!mDataChannel.isOpen() || !mMonitorChannel.isOpen()) && retryCount < maxRetries)
        {
            try
            {
                if (connectAttempt == 0)
                {
                    mDataChannel.connect(true);
                    mMonitorChannel.connect(true);
                    connectAttempt++;
                }
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "onBtAuthenticationCompleted(), " + tag + ": failed to connect to communication channels after authentication", e);
            }
            retryCount++;
            Logger.get().d(LOG_TAG, "onBtAuthenticationCompleted(), " + tag + ": Waiting for BT connect.");
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                Logger.get().d(LOG_TAG, "onBtAuthenticationCompleted(), " + tag + ": interrupted during post-remove delay");
                Thread.currentThread().interrupt();
                // An interrupt ends the polling early; the open check below then decides the
                // outcome.
                break;
            }
        }

        // Both channels must be open; either one closed fails with
        // BLUETOOTH_DATA_CONNECTION_FAILED.
        if (!mDataChannel.isOpen() || !mMonitorChannel.isOpen())
        {
            ObcAuthenticationException ex = new ObcAuthenticationException(AuthenticationFailureReason.BLUETOOTH_DATA_CONNECTION_FAILED);
            Logger.get().e(LOG_TAG, "onBtAuthenticationCompleted(), " + tag + ": communication channel failed to open after authentication", ex);
            disconnect();
            // Throw the error condition and let the upper layers properly respond.
            throw ex;
        }
        // Puts the data and monitor channels in continuous mode and disconnects the device-linking
        // channel, which is no longer needed.
        setState(State.COMMUNICATION);

        // The heartbeat starts only once COMMUNICATION is set, since each tick checks that state.
        mHeartbeatTimer.schedule();

        Logger.get().i(LOG_TAG, String.format("onBtAuthenticationCompleted(), %4$s: DRATH SUCCESS: Channel states AFTER setState(COMMUNICATION): DeviceLinking(open=%1$b), " +
                "Data(open=%2$b), Monitor(open=%3$b)", mDeviceLinkingChannel.isOpen(), mDataChannel.isOpen(), mMonitorChannel.isOpen(), tag));

        // Start DATA communication.
        if (!connect())
        {
            ObcAuthenticationException ex = new ObcAuthenticationException(AuthenticationFailureReason.SET_CONTINUOUS_MODE_FAILED);
            Logger.get().e(LOG_TAG, "onBtAuthenticationCompleted(), " + tag + ": failed to enter continuous mode", ex);
            disconnect();
            // Throw the error condition and let the upper layers properly respond.
            throw ex;
        }

        // Pre-populate the LinkedObc with the Bluetooth address and the Telematics Device type.
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        // The shared LinkedObc gets the address and device type now; the serial number is added
        // once AVL data arrives.
        linkedObc.setBlackBoxAddress(mBluetoothAddress);
        linkedObc.setTelematicsDeviceType(mTelematicsDeviceType);

        // Marked ready before the hotspot and AVL steps, so isReady() is true during them.
        setReadyToCommunicate(true);

        // Connect to the Black Box Wifi hotspot, if required.
        if (DeviceUtils.deviceRequiresWifiHotspot())
        {
            // If the hotspot connection warning has not been confirmed yet, show the warning.
            if (IgnitionGlobals.isConnectWiFiHotspotPermissionWarningConfirmed())
            {
                // Wake the hotspot reconnect thread.
                mHotspotReconnectQueue.offer(true);
            }
            else
            {
                mPubSub.post(new ConnectionAttemptReceived(1));
            }
        }
        else
        {
            Logger.get().d(LOG_TAG, "onBtAuthenticationCompleted() " + tag + ": already connected to hotspot or hotspot not required, skipping connect().");
        }
        Logger.get().v(LOG_TAG, String.format(Locale.US, "onBtAuthenticationCompleted(), %1$s: " + " Black Box successful authentication %2$.6f seconds - total %3$.6f seconds", tag, elapsedTimer.getElapsedTimeSinceLastPoint(), elapsedTimer.getElapsedTimeAtThisPointFromStart()));

        // Retrieve AVL data and store the serial number in the LinkedObc.
        AvlData avlData = retrieveCurrentAvlWithRetry();
        if (avlData == null)
        {
            // Without AVL data, authentication fails as OBC_COMMAND_FAILED, and disconnect() sends
            // DISCT and resets to AUTHENTICATION.
            ObcAuthenticationException ex = new ObcAuthenticationException(AuthenticationFailureReason.OBC_COMMAND_FAILED);
            Logger.get().e(LOG_TAG, "onBtAuthenticationCompleted() " + tag + ": failed to retrieve AVL data", ex);
            disconnect();
            // Throw the error condition and let the upper layers properly respond.
            throw ex;
        }
        // The AVL data is stored globally and its serial number is copied into the LinkedObc
        // before both are persisted by save().
        IgnitionGlobals.setLastAvlData(avlData);
        linkedObc.setSerialNumber(avlData.getSerialNo());
        IgnitionGlobals.save();
        Logger.get().i(LOG_TAG, String.format(Locale.US, "onBtAuthenticationCompleted(), %1$s: " + " Retrieve AVL data finished in %2$.6f seconds - total %3$.6f seconds", tag, elapsedTimer.getElapsedTimeSinceLastPoint(), elapsedTimer.getElapsedTimeAtThisPointFromStart()));
    }

    /**
     * Retrieve AVL data, making multiple attempts if required.
     *
     * @return AvlData if the call succeeds, null otherwise.
     */
    private AvlData retrieveCurrentAvlWithRetry()
    {
        // Worst case with all three attempts returning null: 0 + 100 ms, 3000 + 100 ms, 3000 + 100
        // ms, about 6.3 s of sleeping plus command time. It returns as soon as one attempt yields
        // data.
        AvlData avlData = null;
        int attempts = 0;
        int sleep = 0;
        do
        {
            try
            {
                // No delay before the first attempt, AVL_RETRY_INTERVAL before each later one.
                Thread.sleep(sleep);
                avlData = retrieveCurrentAvl();
                if (avlData == null)
                {
                    Logger.get().d(LOG_TAG, String.format(Locale.US, "retrieveCurrentAvlWithRetry(): Attempt %1$d to retrieve AVL data failed.", attempts + 1));
                    try
                    {
                        // Short pause after a failed attempt; an interrupt here restores the flag
                        // and the loop continues.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        Logger.get().d(LOG_TAG, "retrieveCurrentAvlWithRetry(): interrupted during post-remove delay");
                        Thread.currentThread().interrupt();
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception, including an interrupted sleep, is logged and counts as a failed
                // attempt.
                Logger.get().e(LOG_TAG, e.getLocalizedMessage(), e);
            }
            attempts += 1;
            // Only the first pass skips the 3000 ms delay; every later pass waits that long first.
            sleep = AVL_RETRY_INTERVAL;
        } while ((attempts < MAX_AVL_RETRIES) && (avlData == null));
        return avlData;
    }

    /**
     * Used in the "more general" error handling of the driver authentication.
     *
     * @param result the result returned from the obc.
     * @return the failure reason mapped from the result.
     */
    private AuthenticationFailureReason getDriverInformationErrorReason(int result)
    {
        AuthenticationFailureReason errorReason;
        // Results 1 to 5 map to specific driver errors and 6 maps to the Wi-Fi failure. 0 and any
        // unknown code fall back to DRIVER_AUTHENTICATION_FAILED, which is why the else branch in
        // authenticate() can pass 0.
        switch (result)
        {
            case 1:
                errorReason = AuthenticationFailureReason.DRIVER_INVALID_DRIVER_ID;
                break;
            case 2:
                errorReason = AuthenticationFailureReason.DRIVER_INVALID_COMPANY;
                break;
            case 3:
                errorReason = AuthenticationFailureReason.DRIVER_INVALID_CREDENTIALS;
                break;
            case 4:
                errorReason = AuthenticationFailureReason.DRIVER_VEHICLE_NOT_AUTHORIZED;
                break;
            case 5:
                errorReason = AuthenticationFailureReason.DRIVER_INACTIVE_DRIVER;
                break;
            case 6:
                errorReason = AuthenticationFailureReason.WIFI_CONNECTION_FAILED;
                break;
            case 0:
            default:
                errorReason = AuthenticationFailureReason.DRIVER_AUTHENTICATION_FAILED;
                break;
        }
        return errorReason;
    }

    /**
     * Sends the Wi-Fi DISCT command.
     * If the current state is COMMUNICATION, then we use the monitor channel to send the Wifi-disconnect DISCT.
     * If the current state is AUTHENTICATION, then we use the device linking channel to send the Wifi-disconnect DISCT.
     * It is only sent if that channel is open.
     */
    private void sendWifiDisconnectUnlocked()
    {
        // We always disconnect the Wifi connection here.
        DiscontinueCommunicationsCommand command = new DiscontinueCommunicationsCommand(
            NumberUtils.setBit(0, 0));
        // The caller must hold the state lock (see disconnectAndReleaseWifiHotspotUnlocked), so
        // the state can't change between choosing the channel and sending.
        BluetoothChannel channel;
        State state = getState();

        // AUTHENTICATION uses the device-linking channel; COMMUNICATION, and any other value, uses
        // the monitor channel.
        switch (state)
        {
            case AUTHENTICATION:
                channel = mDeviceLinkingChannel;
                break;
            case COMMUNICATION:
            default:
                channel = mMonitorChannel;
                break;
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US, "sendWifiDisconnect(): Sending DISCT over the %1$s with type %2$s", channel.getChannelName(), command.getDisconnectTypeAsString()));
        PerformanceTimer elapsedTimer = new PerformanceTimer();
        elapsedTimer.start();

        // Only an open channel is used. Unlike disconnect(), a DEAD health value does not skip the
        // send.
        if (channel.isOpen())
        {
            IObcResponse obcResponse = channel.sendExtendedCommand(command);
            boolean isError = isErrorResponse(obcResponse);
            Logger.get().v(LOG_TAG, String.format(Locale.US, "sendWifiDisconnect(): DISCT command :  %1$s (elapsed time %2$.6f sec)", ((!isError) ? "sent successfully" : "failed to send"), elapsedTimer.getElapsedTimeAtThisPointFromStart()));
        }
        else
        {
            Logger.get().v(LOG_TAG, "The bluetooth channel is already closed, don't send Wifi disconnect.");
        }
    }

    @Override
    public void cleanup()
    {
        Logger.get().d(LOG_TAG, "cleanup(): releasing resources for all channels");
        // The reconnect thread is stopped and joined first, and the heartbeat cancelled, so
        // neither touches a channel while it is being torn down.
        hotspotReconnectStop();
        mHeartbeatTimer.stop();
        // Disconnect the channels before leaving continuous mode.
        mDeviceLinkingChannel.disconnect(true);
        mDataChannel.disconnect(true);
        mMonitorChannel.disconnect(true);
        // Continuous mode is cleared on all three channels after they are disconnected; mState
        // itself is left unchanged.
        mDeviceLinkingChannel.setIsInContinuousMode(false);
        mDataChannel.setIsInContinuousMode(false);
        mMonitorChannel.setIsInContinuousMode(false);

        // Each channel's own cleanup runs last, after disconnects and mode changes.
        mDeviceLinkingChannel.cleanup();
        mDataChannel.cleanup();
        mMonitorChannel.cleanup();
    }

    /**
     * Test-only accessor for the heartbeat timer, used to trigger
     * {@link HeartbeatTimer#simulateTickForTest()} without waiting for the
     * scheduled cadence.
     *
     * @return the instance's internal {@link HeartbeatTimer}
     */
    HeartbeatTimer getHeartbeatTimerForTest()
    {
        // Lets tests call simulateTickForTest() directly instead of waiting on the 10-second
        // timer.
        return mHeartbeatTimer;
    }

    /**
     * Test-only state setter that avoids running the full {@link #authenticate()} flow.
     * Routes through the existing {@link #setState(State)} helper.
     *
     * @param state the new state to apply
     */
    void setStateForTest(State state)
    {
        // Goes through setState(), so tests get the same channel disconnects and mode changes as
        // real transitions.
        setState(state);
    }


    @Override
    public void disconnectAndReleaseWifiHotspot(boolean clearNetworkCredentials)
    {
        // The reconnect thread is stopped and joined before the state lock is taken, and it is not
        // restarted here; the next connect() or authenticate() starts it again. Stopping also
        // waits for any running authenticate(), which shares the object's monitor.
        hotspotReconnectStop();

        synchronized (mStateLockObject)
        {
            // The state lock is held so the Wi-Fi DISCT goes over the channel that matches the
            // state it was chosen for.
            disconnectAndReleaseWifiHotspotUnlocked(clearNetworkCredentials);
        }
    }

    /**
     * Disconnect / release Wi-Fi hotspot while already holding mStateLockObject.
     */
    private void disconnectAndReleaseWifiHotspotUnlocked(boolean clearNetworkCredentials)
    {
        // Enforces the precondition at run time: calling without the state lock throws
        // IllegalStateException.
        if (!Thread.holdsLock(mStateLockObject))
        {
            throw new IllegalStateException("disconnectAndReleaseWifiHotspotUnlocked() requires holding mStateLockObject");
        }

        if (mWifiNetworkManager.isHotspotCredentialsValid())
        {
            Logger.get().v(LOG_TAG, "disconnectAndReleaseWifiHotspot(): disconnect WiFi network");
            // The SSID is captured first because resetWifiNetworkCredentials() replaces the
            // manager's credentials with empty ones before the disconnect call needs the name.
            String currentSsid = mWifiNetworkManager.getHotspotSsid();
            // Reset the credentials before disconnecting from the network.
            resetWifiNetworkCredentials(null, clearNetworkCredentials);
            mWifiNetworkManager.disconnect(currentSsid);
        }

        // The Wi-Fi DISCT is sent even when no valid hotspot credentials were present.
        sendWifiDisconnectUnlocked();
    }

    @Override
    public IObc.TelematicsDeviceType getDeviceType()
    {
        return mTelematicsDeviceType;
    }


    @Override
    public String getDeviceId()
    {
        return mBluetoothAddress;
    }

    @Override
    public boolean isReady()
    {
        synchronized (mStateLockObject)
        {
            // AUTHENTICATION counts as ready so callers may start authentication; COMMUNICATION
            // counts only after a success has set mReadyToCommunicate.
            return getState() == State.AUTHENTICATION || mReadyToCommunicate;
        }
    }

    @Override
    public boolean waitForLock()
    {
        // LOCK_WAIT_TIME is 1 × 60 × 1000 = 60,000 ms, handed to the parent's timed waitForLock.
        return waitForLock(LOCK_WAIT_TIME);
    }

    @Override
    public void clearWifiHotspotCredentials()
    {
        Logger.get().v(LOG_TAG, "clearWifiHotspotCredentials(): Clearing stored Wi-Fi hotspot credentials.");
        // Clears both the network manager's copy and the stored copy.
        resetWifiNetworkCredentials(null, true);
    }

    /**
     * Set the ready to communicate status of the obc.
     *
     * @param readyToCommunicate true if ready to communicate with the obc, otherwise false.
     */
    private void setReadyToCommunicate(boolean readyToCommunicate)
    {
        mReadyToCommunicate = readyToCommunicate;
        // The flag has no lock of its own; some callers set it under the state lock and others,
        // such as the gates, after releasing it.
        Logger.get().z(LOG_TAG, String.format("setReadyToCommunicate(): setting mReadyToCommunicate=%1$b", mReadyToCommunicate));
    }

    /**
     * Determines if the response was unsuccessful (null or a non-zero response code).
     * Note: Error logging is done by the channel.
     *
     * @param response response to check for response code
     * @return true if response was unsuccessful.
     */
    private boolean isErrorResponse(IObcSimpleResponse response)
    {
        // A null response counts as an error, so a timed-out or lost reply is treated the same as
        // a non-zero code.
        return ((response == null) || (response.getResponseCode() != 0));
    }

    /**
     * Builds error string for generic state.
     *
     * @param channelHealth state of bluetooth channel
     * @return state string
     */
    private String getStateErrorString(BluetoothChannel.ChannelHealth channelHealth)
    {
        String localLogTag;
        // Returns a fragment ending in ", " that callers prefix to their own message, so it must
        // keep that trailing separator.
        if(getState() == State.COMMUNICATION)
        {
            if (channelHealth == BluetoothChannel.ChannelHealth.DEAD)
            {
                localLogTag = "Communication state with dead channel, ";

            }
            else
            {
                localLogTag = "Communication state. Command failed, ";
            }
        }
        else
        {
            localLogTag = "Authentication state, ";
        }
        return localLogTag;
    }

    /**
     * This function attempt to send a command if we are connected via bluetooth. If not, an error is returned.
     *
     * @param command the command to send
     * @return True if the command was sent. If there is no Bluetooth connection, false is returned.
     */
    private boolean sendAmgcCommandForBoolean(IFunction0<Boolean> command)
    {
        Logger.get().z(LOG_TAG, "sendAmgcCommandForBoolean(): sending command for boolean");

        // Worked cases: COMMUNICATION with a healthy channel and a false result returns false with
        // no state change. A call that leaves the channel DEAD resets to AUTHENTICATION. A refused
        // call on a DEAD channel still runs setState(AUTHENTICATION), disconnecting the channels
        // again.
        boolean isSuccess = false;

        synchronized (mStateLockObject)
        {
            if (getState() == State.COMMUNICATION && mDataChannel.getChannelHealth() != BluetoothChannel.ChannelHealth.DEAD) {
                isSuccess = command.call();
            }
            BluetoothChannel.ChannelHealth channelHealth = mDataChannel.getChannelHealth();
            if (!isSuccess && channelHealth == BluetoothChannel.ChannelHealth.DEAD)
            {
                Logger.get().w(LOG_TAG, "sendAmgcCommandForBoolean(): " + getStateErrorString(channelHealth) + "resetting to AUTHENTICATION; reconnect via ObcCommunicationTask.");
                setState(State.AUTHENTICATION);
            }
        }

        // The ready flag is set outside the lock and only on success.
        Logger.get().z(LOG_TAG, String.format("sendAmgcCommandForBoolean(): Command %1$s ", (isSuccess) ? "sent successfully" : "not sent"));
        if (isSuccess)
        {
            setReadyToCommunicate(true);
        }
        return isSuccess;
    }

    /**
     * This function attempt to send a command if we are connected via bluetooth. If not, an error is returned.
     *
     * @param command the command to send
     * @return the integer returned from the Obc or the defaultValue.
     */
    private int sendAmgcCommandForInteger(IFunction0<Integer> command, int defaultValue)
    {
        Logger.get().v(LOG_TAG, "sendAmgcCommandForInteger(): sending command for int");

        // defaultValue doubles as the "not sent" sentinel: a real reply equal to it is treated as
        // failure for both the reset check and the ready flag.
        int returnValue = defaultValue;

        synchronized (mStateLockObject)
        {
            if (getState() == State.COMMUNICATION && mDataChannel.getChannelHealth() != BluetoothChannel.ChannelHealth.DEAD) {
                returnValue = command.call();
            }
            BluetoothChannel.ChannelHealth channelHealth = mDataChannel.getChannelHealth();
            // For example, with defaultValue -1 and a DEAD channel after the call, a reply of -1
            // resets to AUTHENTICATION while a reply of 5 does not.
            if (returnValue == defaultValue && channelHealth == BluetoothChannel.ChannelHealth.DEAD)
            {
                Logger.get().w(LOG_TAG, "sendAmgcCommandForInteger(): " + getStateErrorString(channelHealth) + "resetting to AUTHENTICATION; reconnect via ObcCommunicationTask.");
                setState(State.AUTHENTICATION);
            }
        }

        Logger.get().d(LOG_TAG, String.format("sendAmgcCommandForInteger(): Command %1$s ", (returnValue != defaultValue) ? "sent successfully" : "not sent"));
        if (returnValue != defaultValue)
        {
            setReadyToCommunicate(true);
        }
        return returnValue;
    }

    /**
     * This function attempt to send a command if we are connected via bluetooth. If not, an error is returned.
     *
     * @param command the command to send
     * @return the result from the Obc.
     */
    private <R1> R1 sendAmgcCommandForObject(IFunction0<R1> command)
    {
        // Null is the sentinel, so a parent call that legitimately returns null looks like a
        // failed send.
        R1 returnValue = null;

        synchronized (mStateLockObject)
        {
            if (getState() == State.COMMUNICATION && mDataChannel.getChannelHealth() != BluetoothChannel.ChannelHealth.DEAD) {
                returnValue = command.call();
            }
            BluetoothChannel.ChannelHealth channelHealth = mDataChannel.getChannelHealth();
            // Null plus a DEAD data channel resets to AUTHENTICATION, mirroring the boolean and
            // integer gates.
            if (returnValue == null && channelHealth == BluetoothChannel.ChannelHealth.DEAD) {
                Logger.get().w(LOG_TAG, "sendAmgcCommandForObject(): " + getStateErrorString(channelHealth) + "resetting to AUTHENTICATION; reconnect via ObcCommunicationTask.");
                setState(State.AUTHENTICATION);
            }
        }

        Logger.get().z(LOG_TAG, String.format("sendAmgcCommandForObject(): Command %1$s ", (returnValue != null) ? "sent successfully" : "not sent"));
        if (returnValue != null)
        {
            setReadyToCommunicate(true);
        }
        return returnValue;
    }

    /**
     * Get the current state of the channel.
     *
     * @return current State.
     */
    private State getState()
    {
        // Takes the state lock (reentrant for callers already holding it), so readers see a value
        // written by setState().
        synchronized (mStateLockObject)
        {
            return mState;
        }
    }

    /**
     * Set the current state of the obc communication channel.
     */
    private void setState(State state)
    {
        synchronized (mStateLockObject)
        {
            // Every transition happens under the state lock, and mState is assigned only after the
            // channel work, so a lock-holding reader never sees the new state before its channels
            // are arranged.
            switch (state)
            {
                case AUTHENTICATION:
                    // The heartbeat is stopped first so no tick sends on the monitor channel while
                    // it is being disconnected.
                    mHeartbeatTimer.stop();
                    // Puts the device-linking channel in continuous mode ready for the next
                    // authenticate().
                    mDeviceLinkingChannel.setIsInContinuousMode(true);

                    // Request the non-device-linking channels to transition for authentication.
                    mDataChannel.requestAuthenticationTransition("setState(AUTHENTICATION)");
                    mMonitorChannel.requestAuthenticationTransition("setState(AUTHENTICATION)");

                    // Disconnect Data channel with NOT continuous mode
                    synchronized (mDataChannel.getLockObject())
                    {
                        Logger.get().i(LOG_TAG, "setState(AUTHENTICATION): force-disconnecting DATA channel (mDataChannel.disconnect(true)) by state transition");
                        mDataChannel.disconnect(true);
                        mDataChannel.setIsInContinuousMode(false);
                    }

                    synchronized (mMonitorChannel.getLockObject())
                    {
                        Logger.get().i(LOG_TAG, "setState(AUTHENTICATION): force-disconnecting MONITOR channel (mMonitorChannel.disconnect(true)) by state transition");
                        mMonitorChannel.disconnect(true);
                        mMonitorChannel.setIsInContinuousMode(false);
                    }

                    // Leaving COMMUNICATION always clears the ready flag, so isReady() only turns
                    // true again through AUTHENTICATION itself.
                    setReadyToCommunicate(false);

                    Logger.get().d(LOG_TAG, "setState() Entered AUTHENTICATION state");
                    break;

                // Any state other than AUTHENTICATION is handled as COMMUNICATION.
                case COMMUNICATION:
                default:
                    // Continuous mode is set here without the channels' lock objects, unlike in
                    // connect() and disconnect().
                    mDataChannel.setIsInContinuousMode(true);
                    mMonitorChannel.setIsInContinuousMode(true);

                    // Disconnect Device Linking channel and leave continuous mode on it
                    synchronized (mDeviceLinkingChannel.getLockObject())
                    {
                        Logger.get().i(LOG_TAG, "setState(COMMUNICATION): force-disconnecting DEVICE LINKING channel (mDeviceLinkingChannel.disconnect(true)) by state transition");
                        mDeviceLinkingChannel.disconnect(true);
                        mDeviceLinkingChannel.setIsInContinuousMode(false);
                    }

                    Logger.get().d(LOG_TAG, "setState() Entered COMMUNICATION state");
                    break;
            }
            mState = state;
        }
    }

    @Override
    public boolean connectToWiFiHotspot()
    {
        // The signal is dropped if one is already pending in the one-slot queue. If no thread is
        // running, it waits in the queue until one starts.
        mHotspotReconnectQueue.offer(true);
        return true;
    }

    /**
     * Get the credentials from the WiFi Network Credentials store and add them to the WiFi Network Manager.
     */
    private void restoreWifiNetworkCredentials()
    {
        synchronized (mWifiNetworkCredentialsSyncObject)
        {
            // The stored OBC_HOTSPOT entry is handed to the manager as is; what add() does with an
            // empty or missing entry is up to the manager.
            WifiNetworkCredentials credentials = mWifiNetworkCredentialsStore.getNetworkCredentials(WifiNetworkCredentialsType.OBC_HOTSPOT);
            mWifiNetworkManager.add(credentials);
        }
    }

    /**
     * Reset the WiFi network name and password for the Black Box.
     *
     * @param credentials        WifiNetworkCredentials representing the network credentials (may be null to clear)
     * @param clearStoredNetwork Boolean to determine if this call should remove the store network.
     * @return true if new valid credentials were added and stored.
     */
    private boolean resetWifiNetworkCredentials(WifiNetworkCredentials credentials, boolean clearStoredNetwork)
    {
        boolean result = false;

        synchronized (mWifiNetworkCredentialsSyncObject)
        {
            WifiNetworkCredentials networkCredentials;

            // Two paths: valid credentials are added and stored, returning true only if add()
            // accepted them. Null or invalid ones load empty OBC_HOTSPOT credentials into the
            // manager, with the store cleared only when clearStoredNetwork is true.
            if (credentials != null && credentials.isValid())
            {
                if (mWifiNetworkManager.add(credentials) )
                {
                    // The store is updated only after the manager accepted the set, so a rejected
                    // set is never persisted.
                    mWifiNetworkCredentialsStore.updateNetworkCredentials(credentials);

                    Logger.get().d(LOG_TAG, "resetWifiNetworkCredentials(): Updated credentials to:" + credentials.getSSID());

                    result = true;
                }
            }
            else
            {
                // Empty SSID and password replace whatever the manager held, taking the old
                // network out of use without affecting the store unless requested.
                networkCredentials = new WifiNetworkCredentials("", "", WifiNetworkCredentialsType.OBC_HOTSPOT);
                if(clearStoredNetwork)
                {
                    mWifiNetworkCredentialsStore.resetNetworkCredentials(WifiNetworkCredentialsType.OBC_HOTSPOT);
                }
                mWifiNetworkManager.add(networkCredentials);

                Logger.get().d(LOG_TAG, "resetWifiNetworkCredentials(): Cleared credentials.");
            }
        }

        return result;
    }

    /**
     * Check hotspot reconnect and reconnect to hotspot.
     */
    private void reconnectHotspot()
    {
        // Require a location permission (API < 33) or NEARBY_WIFI_DEVICES (API >= 33),
        // and CHANGE_WIFI_STATE, before connecting to the hotspot.
        int changePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CHANGE_WIFI_STATE);
        // On API 33 (TIRAMISU) and above, NEARBY_WIFI_DEVICES is required. Below it, either fine
        // or coarse location is enough, and CHANGE_WIFI_STATE is needed in every case.
        boolean changeWifiGranted = (changePermission == PackageManager.PERMISSION_GRANTED);

        boolean locationOrNearbyWifiGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            locationOrNearbyWifiGranted = (ContextCompat.checkSelfPermission(mContext, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED);
        }
        else
        {
            boolean fineGranted = (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean coarseGranted = (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            locationOrNearbyWifiGranted = (fineGranted || coarseGranted);
        }

        // A missing permission skips only this pass; the loop retries after the next 10-second
        // poll or signal.
        if (!locationOrNearbyWifiGranted || !changeWifiGranted)
        {
            Logger.get().d(LOG_TAG, "reconnectHotspot(): missing required permission(s) — skipping. locationOrNearbyWifi=" + locationOrNearbyWifiGranted + " wifiChange=" + changeWifiGranted);
            return;
        }

        // Cellular capability is recomputed on each pass before the hotspot check.
        DeviceUtils.determineCellularCapability();

        String wifiVehicleNetwork;
        synchronized (mWifiNetworkCredentialsSyncObject)
        {
            // Read under the credentials lock so it can't observe a reset halfway; it is used only
            // in the log line below.
            wifiVehicleNetwork = mWifiNetworkManager.getHotspotSsid();
        }

        if (DeviceUtils.deviceRequiresWifiHotspot())
        {
            // If we get here without ever getting an acceptance, show warning.
            if (IgnitionGlobals.isConnectWiFiHotspotPermissionWarningConfirmed())
            {
                // hotspotConnect() is called on each pass while the hotspot is required and the
                // warning confirmed; whether an existing connection is reused is up to the
                // manager.
                mWifiNetworkManager.hotspotConnect();
            }
            else
            {
                Logger.get().z(LOG_TAG, "reconnectHotspot(): show warning");
                // Until the warning is confirmed, this event is posted on each pass, so about
                // every 10 seconds.
                pubSub.post(new ConnectionAttemptReceived(1));
            }
        }
        else
        {
            Logger.get().i(LOG_TAG, "reconnectHotspot(): deviceRequiresWifiHotspot: " + DeviceUtils.deviceRequiresWifiHotspot() + " SSID: " + StringUtils.notNullStr(wifiVehicleNetwork));
        }
    }


    /**
     * Tell callback thread to stop.
     */
    public synchronized void hotspotReconnectStop()
    {
        Logger.get().d(LOG_TAG, "hotspotReconnectStop(): Stop the hotspot reconnect task.");

        // The callback is removed first so the network manager can't push a true into the queue
        // after the stop signal.
        mWifiNetworkManager.setOnRetryReadyCallback(null);

        if (mHotspotReconnectThread != null)
        {
            // Clearing the queue and offering false makes the thread's poll return
            // the stop signal right away.
            mHotspotReconnectQueue.clear();
            // Clearing first makes room for the stop signal in the one-slot queue, so the loop's
            // next poll returns false.
            mHotspotReconnectQueue.offer(false);

            try
            {
                // The join has no timeout: it waits until the loop finishes its current
                // reconnectHotspot() pass and reads the stop signal. This method shares the
                // object's monitor with authenticate() and connect().
                mHotspotReconnectThread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                Logger.get().e(LOG_TAG, "hotspotReconnectStop(): Interrupted while waiting for thread to stop", e);
            }
            // Nulled so a later hotspotReconnectStart() creates a fresh thread.
            mHotspotReconnectThread = null;
        }
    }

    /**
     * Start callback thread.
     */
    public synchronized void hotspotReconnectStart()
    {
        // At most one reconnect thread exists per instance; the null check makes repeated calls
        // from connect() and authenticate() cheap.
        if (mHotspotReconnectThread == null)
        {
            Logger.get().d(LOG_TAG, "hotspotReconnectStart(): Start the hotspot reconnect task.");

            // Wake the reconnect loop early when the network manager is ready to retry.
            mWifiNetworkManager.setOnRetryReadyCallback(() ->
            {
                Logger.get().d(LOG_TAG, "hotspotReconnectStart(): onRetryReady — waking reconnect loop early.");
                mHotspotReconnectQueue.offer(true);
            });

            mHotspotReconnectThread = new Thread(
                () ->
                {
                    // Each pass runs reconnectHotspot(), then polls for up to 10 s. A timeout
                    // (null) or true starts the next pass; false or an interrupt falls through to
                    // the break and ends the thread.
                    while(true) {
                        try {
                            // Exceptions from a pass are logged and don't end the loop.
                            reconnectHotspot();
                        } catch(Exception e){
                            Logger.get().e(LOG_TAG, "Unexpected error in hotspot reconnect loop", e);
                        }

                        try {
                            Boolean reply = mHotspotReconnectQueue.poll(HOTSPOT_INTERVAL_MILLISECONDS, TimeUnit.MILLISECONDS);
                            // Only an explicit FALSE stops the loop; both null and TRUE continue.
                            if (!Boolean.FALSE.equals(reply))
                                continue;
                            Logger.get().d(LOG_TAG, "hotspotReconnectStart(): stop signal received, exiting loop.");
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            Logger.get().e(LOG_TAG, "hotspotReconnectStart(): Interrupted", e);
                        }

                        break;
                    }
                },
                "HotspotReconnect-" + mBluetoothAddress);

            mHotspotReconnectThread.start();
        }
    }

    @Override
    public int getConnectCount()
    {
        // Returns the constant 2.
        return MAX_CONNECT_COUNT;
    }

    @Override
    public int getRetryCount()
    {
        // Returns the constant 1.
        return MAX_RETRY_COUNT;
    }

    @Override
    public boolean providesWifiHotspot()
    {
        // This device type always offers a Wi-Fi hotspot, which the reconnect thread manages.
        return true;
    }

    @Override
    public boolean sendKeepAlive() {
        // Returns true without sending anything; liveness is handled by the heartbeat timer on the
        // monitor channel instead.
        return true;
    }
}
