/*
 * Implements a Bluetooth RFCOMM transport to an OBC device for one remote address and one service
 * UUID. Every command goes through sendAndReceiveBytes: it calls connect, flushes, writes the
 * command bytes and runs a per-command callback that reads and parses the reply. It then calls
 * disconnect, which keeps the link only in continuous mode. mLockObject guards the socket, the
 * WaitableStream and most flags, while mConnectLock serializes whole connect attempts. The atomics
 * mDeviceOpen and mAbortReads let the ACL receiver and requestAuthenticationTransition stop I/O
 * without taking the lock. A connection epoch keeps queued ACL cleanups from closing a newer
 * socket, a RapidResetTracker throttles reconnects after repeated short-lived links, and counted
 * command failures yield a HEALTHY, MARGINAL or DEAD rating.
 */
package com.dorderix.obc.communication.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.obc.R;
import com.dorderix.obc.command.response.ObcDownloadFileResponse;
import com.dorderix.obc.command.response.ObcEventsResponse;
import com.dorderix.obc.command.response.ObcResponse;
import com.dorderix.obc.command.response.ObcSimpleResponse;
import com.dorderix.obc.command.response.ObcUploadFileResponse;
import com.dorderix.obc.communication.CommunicationChannel;
import com.dorderix.obc.contract.ObcConstants;
import com.dorderix.obc.contract.command.command.IObcDownloadFileCommand;
import com.dorderix.obc.contract.command.command.IObcEventsCommand;
import com.dorderix.obc.contract.command.command.IObcExtendedCommand;
import com.dorderix.obc.contract.command.command.IObcSimpleCommand;
import com.dorderix.obc.contract.command.command.IObcUploadFileCommand;
import com.dorderix.obc.contract.command.response.IObcDownloadFileResponse;
import com.dorderix.obc.contract.command.response.IObcEventsResponse;
import com.dorderix.obc.contract.command.response.IObcResponse;
import com.dorderix.obc.contract.command.response.IObcSimpleResponse;
import com.dorderix.obc.contract.command.response.IObcUploadFileResponse;
import com.dorderix.obc.contract.communication.IBluetoothChannel;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.ConnectStats;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.Histogram;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.common.module.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

/**
 * The channel owns at most one socket and one WaitableStream at a time; both are created in open()
 * and released by close() or by the ACL cleanup task, always while holding mLockObject.
 */
public class BluetoothChannel extends CommunicationChannel implements IBluetoothChannel
{
    private static final String LOG_TAG                     = BluetoothChannel.class.getSimpleName();
    /**
     * Length of the events acknowledgement built by buildDataAcknowledgement: one response-code
     * byte followed by a two-byte record count, so every ack written is exactly three bytes.
     */
    public static final int     ACK_PACKET_SIZE             = 3;
    /**
     * Read timeout in milliseconds applied for the whole upload exchange, replacing the normal
     * 1500 ms value; the upload callback restores the previous timeout in its finally block even
     * when it returns early.
     */
    public static final int     FILE_UPLOAD_READ_TIMEOUT    = 20000;

    /**
     * Default number of consecutive empty or failed reads that readBytes tolerates before
     * returning a short count; any read that delivers data resets the counter, so the limit is on
     * consecutive failures, not on total reads.
     */
    public static final int     MAX_READ_RETRY_COUNT        = 6;
    /**
     * Events reads get only three retries, so a stalled event stream gives up sooner and leaves
     * more of the acknowledgement budget for the drain and the ack itself.
     */
    public static final int     EVENTS_READ_RETRY_COUNT     = 3;

    /**
     * Seconds spent waiting to enter mLockObject above which disconnect and sendAndReceiveBytes
     * log the whole lock-wait histogram.
     */
    private static final double HISTOGRAM_LOG_TIME          = 3.0;
    private static final int MAX_CONNECTION_FAILURES        = 3;
    /**
     * flushAllEvents stops discarding events after this many consecutive failed event reads; a
     * successful read resets the count to zero.
     */
    private static final int MAX_EVENT_ERRORS               = 3;
    /** Time budget for reading the events of a batch before the acknowledgement has to be sent. */
    private static final long EVENTS_ACK_DEADLINE_MS        = 20_000L;
    /** Sentinel for reads without a deadline. */
    private static final long NO_READ_DEADLINE_MS           = -1L;

    /**
     * Parked once per real connect() after the initial forced close and before the retry loop,
     * outside mLockObject, so other threads can use the lock during the pause.
     */
    private static final long WAIT_TIMEOUT = 1_000_000_000L;         // 1s delay (in ns) between disconnect and open
    /**
     * Enforced by a daemon watchdog thread in open() that closes the socket if connect() is still
     * blocked, which makes connect() throw an IOException.
     */
    private static final long SOCKET_CONNECT_TIMEOUT_MS = 15_000L;   // per-attempt socket connect() timeout
    private static final long BOND_WAIT_TIMEOUT = 20_000L;           // bond approval wall-clock budget
    /**
     * open() pauses only for the part of this interval not yet elapsed since mCloseTime was
     * started; for example, an open 300 ms after a close sleeps the remaining 700 ms.
     */
    private static final long CLOSE_TO_OPEN_DELAY = 1_000L;          // minimum time between close and reopen
    private static final long DEFAULT_CONNECT_RETRY_TIMEOUT_MS = 5_000L; // ms between connect retries (tunable via setConnectRetryTimeoutMs)
    /**
     * Duration ({@code ms}) threshold distinguishing a "short-lived" connection from a real session.
     */
    private static final long SHORT_LIVED_CONNECTION_THRESHOLD_MS = 15_000L;
    /**
     * Cooldown window for the OBC rapid-reset tracker.
     */
    private static final long RAPID_RESET_COOLDOWN_MS = 30_000L;

    /**
     * Static, so shared by every channel instance: the time at which reEnableBluetooth first saw
     * the adapter disabled; null while the adapter is enabled or before the first disabled
     * observation.
     */
    private static volatile DTDateTime mBtDisableTime;

    private final Context mContext;
    /**
     * Never null, since the constructor passes the argument through notNullStr; it selects the
     * human-readable channel name and, on the normal socket path, the service record UUID.
     */
    private final String  mChannelUuid;
    private final String  mBtAddress;
    private final String  mChannelName;
    /**
     * Chooses between the secure and insecure socket factories in open(), and when true makes
     * open() require a successful bond() before creating the socket.
     */
    private final boolean mSecure;
    /**
     * Volatile because setConnectRetryTimeoutMs writes it without taking any lock while connect()
     * reads it for the sleep between attempts on another thread.
     */
    private volatile long mConnectRetryTimeoutMs = DEFAULT_CONNECT_RETRY_TIMEOUT_MS;
    /**
     * Guards the socket, the stream, the timeouts, the mode flags and the failure counters; it is
     * also returned by getLockObject, so code outside the channel can synchronize on the same
     * monitor.
     */
    private final Object  mLockObject = new Object();

    /** Serializes connection-attempt/backoff decisions across threads. */
    private final ReentrantLock mConnectLock = new ReentrantLock();

    /**
     * Records how long callers of disconnect and sendAndReceiveBytes waited to enter mLockObject,
     * in seconds as returned by PerformanceTimer; the buckets are added in the constructor.
     */
    private final Histogram mLockTimeHistogram;
    /**
     * Read timeout in milliseconds, pushed into the WaitableStream when it is created and on every
     * change; readBytes may lower it temporarily to fit a deadline and then restores it.
     */
    private int mReadTimeout = 1500;
    /**
     * Write timeout in milliseconds, applied to each new WaitableStream in open() and propagated
     * to an existing stream by setWriteTimeout.
     */
    private int mWriteTimeout = 1500;
    /**
     * True only between a successful open in connect() and the next close, ACL disconnect, hard
     * socket failure or authentication transition; readBytes and sendBytes fail fast while it is
     * false. It is atomic so the receiver thread can clear it without holding mLockObject.
     */
    private final AtomicBoolean mDeviceOpen = new AtomicBoolean(false);
    /**
     * Set by requestAuthenticationTransition and cleared at the start of every connect(); while
     * set, readBytes returns 0 without touching the stream and interrupts its retry loop at the
     * next check.
     */
    private final AtomicBoolean mAbortReads = new AtomicBoolean(false);

    /**
     * Connection epoch: incremented each time a fresh socket is created in {@link #open}.
     *
     * <p>The disconnect-cleanup background thread captures the epoch at disconnect time and skips
     * the cleanup if a new connection has been opened since, so it does not close the fresh socket.
     */
    private final AtomicLong mConnectionEpoch = new AtomicLong(0);

    // Setting this to not null means an exception had occurred upon the previous call to send bytes
    // or receive bytes.
    private Exception mLastException;
    /**
     * The socket created by the latest open(); replaced on each attempt and set to null by
     * close(), by open() on failure and by the ACL cleanup task, always under mLockObject.
     */
    private BluetoothSocket mSocket;
    private volatile WaitableStream mWaitableStream = null;  // Volatile - may be closed from another thread
    /**
     * Together with mIsInContinuousMode decides whether connect() may reuse an open link and
     * whether disconnectInternal keeps the link after an exchange; changed only through
     * setIsContinuousModeSupported.
     */
    private boolean mIsContinuousModeSupported;
    /**
     * Turned on by sendSimpleCommand when a connect command is sent; it only keeps the link open
     * when continuous mode is also supported.
     */
    private boolean mIsInContinuousMode;
    /**
     * Drives getChannelHealth. A real connect attempt first sets it to the maximum, a successful
     * open zeroes it, a complete response zeroes it, and each failed or incomplete exchange adds
     * one.
     */
    private int mCommandFailures;
    /**
     * Failure count at which getChannelHealth reports DEAD; counts from one up to one less than
     * this give MARGINAL.
     */
    private int mMaxCommandFailures = 3;
    /**
     * Number of open attempts made by one connect() call; a value of zero or less still gives
     * exactly one attempt.
     */
    private int mMaxConnectFailures = 3;
    /**
     * When true, an IOException recorded during an exchange turns the closing disconnect into a
     * forced one, so continuous mode no longer keeps the link open.
     */
    private boolean mForceDisconnectOnIOException = false;
    // Set when a read of the current exchange did not complete
    private boolean mResponseReadIncomplete;
    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogUtils mDriverLogUtils;
    /**
     * Single background thread running the deferred stream/socket cleanup triggered
     * by {@code ACL_DISCONNECTED} events. Shut down by {@link #cleanup()}.
     */
    private final ExecutorService mDisconnectCleanupExecutor = Executors.newSingleThreadExecutor();
    /**
     * Started whenever a socket is actually released, either by close(true) or by the ACL cleanup
     * task; open() reads it to enforce CLOSE_TO_OPEN_DELAY before creating a new socket.
     */
    private final PerformanceTimer mCloseTime;

    /**
     * OBC rapid-reset tracker: detects bond-storm conditions via consecutive short-lived connections.
     * While its backoff is active, {@link #connect} refuses to open the channel; when the
     * consecutive count gets close to the detection count, {@link #connect} caps its retries to one.
     */
    private volatile RapidResetTracker mRapidResetTracker = new RapidResetTracker();

    /**
     * Monotonic clock used for read deadlines; tests may replace it with a virtual clock.
     */
    private LongSupplier mElapsedRealtimeMillis = SystemClock::elapsedRealtime;

    /**
     * BroadcastReceiver that detects:
     * <ul>
     *   <li>{@code ACL_CONNECTED} — clears the backoff of {@link #mRapidResetTracker} for the OBC address.</li>
     *   <li>{@code ACL_DISCONNECTED} — marks the device closed, notifies {@link #mRapidResetTracker} and
     *       closes the stream and socket on a background thread.</li>
     * </ul>
     *
     * Registered at channel construction via {@code Context.registerReceiver()}.
     * Per-device filtering uses MAC address comparison with {@code equalsIgnoreCase()}.
     *
     * Unregistered by {@link #cleanup()}.
     */
    private final BroadcastReceiver mBluetoothDisconnectReceiver = new BroadcastReceiver()
    {
        // Both actions are filtered by comparing the device address case-insensitively with
        // mBtAddress, so ACL events for other devices are ignored; the handler never blocks,
        // because the socket close is handed to the executor.
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // A null intent is only logged and dropped; neither the backoff nor the open state
            // changes.
            if (intent == null)
            {
                Logger.get().w(LOG_TAG,
                        "mBluetoothDisconnectReceiver.onReceive(): null intent received for " + mChannelName);
                return;
            }

            // The action is compared with equals on the constants, so a null action matches
            // neither branch and the intent is ignored.
            final String action = intent.getAction();

            // ── ACL_CONNECTED: clear the rapid-reset backoff for the OBC ────
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            {
                // The device extra may be missing; in that case the address check below fails and
                // the event is ignored.
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null &&
                    mBtAddress != null &&
                    mBtAddress.equalsIgnoreCase(device.getAddress()))
                {
                    // A fresh ACL link to this OBC ends any rapid-reset backoff, so the next
                    // connect() is no longer refused by isBackoffNeeded.
                    mRapidResetTracker.clearBackoff();
                    Logger.get().d(LOG_TAG, String.format(
                        "mBluetoothDisconnectReceiver.onReceive(): ACL_CONNECTED for %1$s (%2$s) — tracker notified.",
                        mChannelName, device.getAddress()));
                }
            }

            // ── ACL_DISCONNECTED: mark closed and clean up the socket ───────────────
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                // The same null check and case-insensitive address filter as the connect branch
                // decide whether this disconnect belongs to this channel.
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null &&
                    mBtAddress != null &&
                    mBtAddress.equalsIgnoreCase(device.getAddress()))
                {
                    Logger.get().w(LOG_TAG, String.format(
                        "mBluetoothDisconnectReceiver.onReceive(): Bluetooth device disconnected for %1$s: (%2$s). This may be due to device reboot, power loss, or manual disconnection.",
                        mChannelName, device.getAddress()));

                    // Only the first disconnect for an open channel flips the flag and logs;
                    // clearing it makes readBytes and sendBytes return immediately and ends any
                    // running read retry loop at its next check.
                    if (mDeviceOpen.get())
                    {
                        mDeviceOpen.set(false);
                        logLifecycle("ACL_DISCONNECTED", "device=" + device.getAddress());
                    }

                    // Track short-lived connections for OBC rapid-reset backoff, whether or not the channel was open.
                    mRapidResetTracker.onAclDisconnect(mChannelName);

                    // The stream/socket close runs on the single-thread executor, not inside onReceive().
                    enqueueDisconnectCleanup(device.getAddress());
                }
            }
        }
    };

    /**
     * Enqueues a deferred stream/socket cleanup onto {@link #mDisconnectCleanupExecutor}.
     * The cleanup is skipped if the channel was re-opened in the meantime.
     *
     * @param deviceAddress MAC address of the device that sent the ACL disconnect (for log correlation)
     */
    private void enqueueDisconnectCleanup(final String deviceAddress)
    {
        // The epoch is captured before queuing. If open() creates a socket before the task runs,
        // the epoch moves on and the task skips itself; for example, epoch 4 at disconnect, a
        // reconnect raises it to 5, and the task sees 5 != 4 and returns.
        final long epochAtDisconnect = mConnectionEpoch.get();
        try
        {
            // The single-thread executor runs cleanups one at a time in arrival order, so two
            // quick disconnects never close the stream concurrently.
            mDisconnectCleanupExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    closeForAclDisconnect(deviceAddress, epochAtDisconnect);
                }
            });
        }
        catch (RejectedExecutionException e)
        {
            // The executor rejects work after cleanup() called shutdownNow; the disconnect is then
            // only reflected in mDeviceOpen and the tracker, with no socket close.
            Logger.get().v(LOG_TAG,
                "enqueueDisconnectCleanup(): executor unavailable for " + mChannelName
                + ", device=" + deviceAddress + ": " + e.getMessage());
        }
    }

    /**
     * Performs the deferred stream and socket cleanup on the background thread, unless a new
     * connection was opened since the disconnect.
     */
    private void closeForAclDisconnect(final String deviceAddress, final long epochAtDisconnect)
    {
        // Waiting on mLockObject means this task cannot close the stream in the middle of a read,
        // send or open that holds the lock. The epoch is compared inside the lock because open()
        // increments it while holding the same lock.
        synchronized(mLockObject)
        {
            final long currentEpoch = mConnectionEpoch.get();
            if (currentEpoch != epochAtDisconnect)
            {
                // A new connection was opened while we were queued behind mLockObject.
                Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "closeForAclDisconnect(): Skipping stale cleanup for %1$s"
                    + " (epochAtDisconnect=%2$d, currentEpoch=%3$d);"
                    + " channel was re-opened after ACL disconnect.",
                    mChannelName, epochAtDisconnect, currentEpoch));
                return;
            }
            if (mWaitableStream != null)
            {
                try
                {
                    // The stream is closed before the socket, mirroring close(); a failure here is
                    // only logged so the socket is still closed below.
                    mWaitableStream.close();
                }
                catch (Exception e)
                {
                    Logger.get().v(LOG_TAG,
                        "closeForAclDisconnect(): Error closing waitable stream for " + mChannelName
                        + ": " + e.getMessage());
                }
                finally
                {
                    // Nulled even when close threw, so later read or write calls fail with the
                    // not-initialized IOException instead of using a dead stream.
                    mWaitableStream = null;
                }
            }
            if (mSocket != null)
            {
                try
                {
                    // Closing the socket here does not touch mDeviceOpen, which the receiver
                    // already cleared before queuing this task.
                    mSocket.close();
                }
                catch (IOException e)
                {
                    Logger.get().v(LOG_TAG,
                        "closeForAclDisconnect(): Error closing socket for " + mChannelName
                        + ": " + e.getMessage());
                }
                finally
                {
                    // Nulled in finally so a failing close cannot leave a stale socket for
                    // disconnectInternal or the next open().
                    mSocket = null;
                    mCloseTime.start(); // measure from actual release so CLOSE_TO_OPEN_DELAY is accurate
                }
            }
            // Logged even when there was nothing left to close, so the log shows every cleanup
            // that passed the epoch check.
            logLifecycle("ACL_DISCONNECTED_CLEANUP", "device=" + deviceAddress);
        }
    }

    /**
     * Builds the channel state, resolves the driver-log services from the container, fills the
     * lock-wait histogram, names the channel and registers the ACL receiver. The receiver stays
     * registered until cleanup() is called.
     */
    public BluetoothChannel(final Context context, final String uuid, final String btAddress, final boolean secure)
    {
        mContext = context;
        // A null UUID becomes the value notNullStr returns, so the switch below and the name never
        // see null.
        mChannelUuid = StringUtils.notNullStr(uuid);
        mBtAddress = btAddress;
        mIsContinuousModeSupported = false;
        mIsInContinuousMode = false;
        mSecure = secure;
        mLastException = null;
        mSocket = null;
        mCommandFailures = 0;

        // The container must already hold IDriverLogManager and IDriverLogUtils when a channel is
        // constructed, since both are resolved here.
        final IPortableIoC container = Container.getInstance();
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mDriverLogUtils = container.resolve(IDriverLogUtils.class);

        // Bucket boundaries in seconds; the additions give 0, 0.00002, 0.00003, 0.00004, 0.00005,
        // 0.0001, 0.001, 0.01, 0.1, 1, 2, 5, 10 and 100 (0.00002 + 0.99998 + 99 = 100).
        mLockTimeHistogram = new Histogram();
        final double histNum = 0.00002;
        mLockTimeHistogram.addHistogramElement(0);
        mLockTimeHistogram.addHistogramElement(histNum);
        mLockTimeHistogram.addHistogramElement(histNum + .00001);
        mLockTimeHistogram.addHistogramElement(histNum + .00002);
        mLockTimeHistogram.addHistogramElement(histNum + .00003);
        mLockTimeHistogram.addHistogramElement(histNum + .00008);
        mLockTimeHistogram.addHistogramElement(histNum + .00098);
        mLockTimeHistogram.addHistogramElement(histNum + .00998);
        mLockTimeHistogram.addHistogramElement(histNum + .09998);
        mLockTimeHistogram.addHistogramElement(histNum + .99998);
        mLockTimeHistogram.addHistogramElement(histNum + .99998 + 1);
        mLockTimeHistogram.addHistogramElement(histNum + .99998 + 4);
        mLockTimeHistogram.addHistogramElement(histNum + .99998 + 9);
        mLockTimeHistogram.addHistogramElement(histNum + .99998 + 99);
        // Created unstarted; the first start happens when a socket is released, and open() reads
        // the elapsed time to decide how long to pause.
        mCloseTime = new PerformanceTimer();

        // Determine human-readable channel name from UUID
        switch (mChannelUuid)
        {
            case "10001101-0000-1000-8000-00805f9b34fb":
                mChannelName = "Device Linking Channel";
                break;
            case "20001101-0000-1000-8000-00805f9b34fb":
                mChannelName = "Monitor Channel";
                break;
            case "00001101-0000-1000-8000-00805f9b34fb":
                mChannelName = "Data Channel";
                break;
            // Any other UUID keeps its text in the name so logs still identify the channel; a
            // malformed UUID only surfaces when open() parses it with UUID.fromString, which
            // throws and makes that connect attempt fail.
            default:
                mChannelName = "Unknown Channel (" + mChannelUuid + ")";
                break;
        }

        // Going through the setter rather than the field makes the initial mode appear in the log
        // together with the calling method.
        setIsInContinuousMode(false);

        // Register the ACL connect/disconnect receiver; filtering by device happens in onReceive().
        try
        {
            // One filter covers both ACL actions; per-device matching happens inside onReceive
            // because the filter cannot match on an address.
            final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED); // detect successful recovery

            // A failed registration is only logged. The channel still works, but ACL disconnects
            // are then not noticed and the rapid-reset backoff is never cleared by ACL_CONNECTED.
            mContext.registerReceiver(
                mBluetoothDisconnectReceiver,
                filter,
                Context.RECEIVER_EXPORTED
            );
            Logger.get().d(LOG_TAG,
                "BluetoothChannel(): Registered BroadcastReceiver for " + mChannelName);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG,
                "BluetoothChannel(): Failed to register BroadcastReceiver for " + mChannelName, e);
        }
    }

    /** Returns the lock object used to synchronize Bluetooth operations for this channel. */
    @Override
    public Object getLockObject()
    {
        // Code that synchronizes on the returned object blocks every read, send, open and close of
        // this channel until it releases the lock.
        return mLockObject;
    }

    /** Sends an extended command with the given read timeout and returns its response. */
    @Override
    public IObcResponse sendExtendedCommand(final IObcExtendedCommand obcExtendedCommand, final int defaultTimeout )
    {
        // The previous timeout is saved and restored in finally, so the override lasts for exactly
        // one command even if the exchange throws.
        final int oldReadTimeout = getReadTimeout();
        try
        {
            // The new value also reaches an existing WaitableStream immediately through
            // setReadTimeout.
            setReadTimeout(defaultTimeout);
            return sendExtendedCommand(obcExtendedCommand);
        }
        finally
        {
            setReadTimeout(oldReadTimeout);
        }
    }

    /** Sends an extended command and returns its response. */
    @Override
    public IObcResponse sendExtendedCommand(final IObcExtendedCommand obcExtendedCommand)
    {
        // The exchange runs through sendAndReceiveBytes without forcing a close, so continuous
        // mode may keep the link after the reply.
        Logger.get().v(LOG_TAG, String.format("sendExtendedCommand(): Sending extended command over %1$s", mChannelName));

        // Reads a three-byte header of response code and a two-byte length, then the payload, and
        // hands both to processResponse; every failure becomes a response code instead of an
        // exception.
        IFunction0<IObcResponse> onSuccessCallback = new IFunction0<IObcResponse>()
        {
            @Override
            public IObcResponse call()
            {
                byte[] responseHeader = new byte[3];
                IObcResponse response;

                Logger.get().v(LOG_TAG, "sendExtendedCommand.onSuccessCallback(): Reading response header on " + mChannelName);
                // Uses the default MAX_READ_RETRY_COUNT; a short read also sets
                // mResponseReadIncomplete, so the exchange counts as a command failure.
                int numHeaderBytesRead = readBytes(responseHeader, responseHeader.length);
                if (numHeaderBytesRead == responseHeader.length)
                {
                    byte responseCode = responseHeader[0];
                    // Any nonzero code is passed straight to processResponse with null data; the
                    // length field and any payload are not read.
                    if (responseCode != 0) // success
                    {
                        Logger.get().e(LOG_TAG, "onSuccessCallback(): Received error code: " + responseCode + " on " + mChannelName);
                        response = obcExtendedCommand.processResponse(responseCode, null);
                        return response;
                    }

                    byte[] data = null;
                    // The length includes the header itself; for example, a length of 10 leaves 7
                    // payload bytes, and a length of 3 or less leaves none, so data stays null.
                    int numberOfBytesInResponse = BitConverter.toUnsignedInt(responseHeader, 1); // This number includes the 3-byte header.
                    int remainingResponseDataNumBytes = numberOfBytesInResponse - responseHeader.length; // remaining payload size
                    if (remainingResponseDataNumBytes > 0)
                    {
                        Logger.get().v(LOG_TAG, String.format(Locale.US, "sendExtendedCommand.onSuccessCallback(): numberOfBytesInResponse=%1$d, payloadSize=%2$d on %3$s", numberOfBytesInResponse, remainingResponseDataNumBytes, mChannelName));
                        data = new byte[remainingResponseDataNumBytes];

                        // Read the remaining bytes for this response
                        int numBytesRead = readBytes(data, remainingResponseDataNumBytes);
                        // A short payload becomes RESPONSE_PAYLOAD_TOO_SHORT with null data; the
                        // partial bytes already read are dropped.
                        if (numBytesRead != remainingResponseDataNumBytes)
                        {
                            Logger.get().d(LOG_TAG, String.format(Locale.US, "sendExtendedCommand.onSuccessCallback(): error: numBytesRead(%1$d) != payloadSize(%2$d) on %3$s", numBytesRead, remainingResponseDataNumBytes, mChannelName));
                            response = obcExtendedCommand.processResponse(IObcSimpleResponse.RESPONSE_PAYLOAD_TOO_SHORT, null);
                            return response;
                        }
                    }
                    response = obcExtendedCommand.processResponse(responseCode, data);
                    return response;
                }
                else
                {
                    Logger.get().e(LOG_TAG, "onSuccessCallback(): Response header too short on " + mChannelName);
                    // A short header becomes HEADER_TOO_SHORT; readBytes has already flagged the
                    // read as incomplete.
                    response = obcExtendedCommand.processResponse(IObcSimpleResponse.HEADER_TOO_SHORT, null);
                }
                return response;
            }
        };

        // Used by sendAndReceiveBytes when the success callback did not run, threw, or returned
        // null.
        IFunction0<IObcResponse> onErrorCallback = new IFunction0<IObcResponse>()
        {
            @Override
            public IObcResponse call()
            {
                return new ObcResponse(IObcSimpleResponse.ERROR_BLUETOOTH_EXCEPTION, new byte[0]);
            }
        };

        // Serialization happens before connecting, so a command that fails to serialize never
        // opens the channel.
        byte[] bytes = obcExtendedCommand.toByteArray();

        return sendAndReceiveBytes(bytes, onSuccessCallback, onErrorCallback, true, false);
    }

    /** Sends an events command with the given read timeout and returns the batch of received OBC events. */
    @Override
    public IObcEventsResponse sendEventsCommand(final IObcEventsCommand obcEventsCommand, final int defaultTimeout)
    {
        // Same save-and-restore pattern as the extended command: the override covers one events
        // exchange only.
        final int oldReadTimeout = getReadTimeout();
        try
        {
            setReadTimeout(defaultTimeout);

            return sendEventsCommand(obcEventsCommand);
        }
        finally
        {
            setReadTimeout(oldReadTimeout);
        }
    }

    /** Sends an events command and returns the batch of received OBC events. */
    @Override
    public IObcEventsResponse sendEventsCommand(final IObcEventsCommand obcEventsCommand)
    {
        // Reads the header, the declared events one by one under an acknowledgement time budget,
        // and finally writes a three-byte acknowledgement whose code and count depend on how the
        // batch ended.
        Logger.get().z(LOG_TAG, String.format("sendEventsCommand(): Sending events command over %1$s", mChannelName));

        IFunction0<IObcEventsResponse> onSuccessCallback = new IFunction0<IObcEventsResponse>()
        {
            @Override
            public IObcEventsResponse call()
            {
                // Header layout: response code, then a two-byte count of events rather than a byte
                // length.
                byte[] responseHeader = new byte[3];
                IObcEventsResponse response;
                Logger.get().z(LOG_TAG, "sendEventsCommand.onSuccessCallback(): Reading response header on " + mChannelName);

                // Events reads use EVENTS_READ_RETRY_COUNT, so a silent device gives up after
                // three empty reads.
                int numHeaderBytesRead = readBytes(responseHeader, responseHeader.length, EVENTS_READ_RETRY_COUNT);
                if (numHeaderBytesRead == responseHeader.length)
                {
                    byte responseCode = responseHeader[0];
                    if (responseCode != 0) // success
                    {
                        Logger.get().e(LOG_TAG, "sendEventsCommand.onSuccessCallback(): Received error code: " + responseCode + " on " + mChannelName);
                        // An error code returns at once: no events are read, no acknowledgement is
                        // sent and setEvents is never called.
                        response = obcEventsCommand.processResponse(responseCode, mBtAddress);
                        return response;
                    }

                    // The response is created before any event is read because processEvent on it
                    // parses each event and the result setters are called on it below.
                    response = obcEventsCommand.processResponse(responseCode, mBtAddress);
                    int numberOfEvents = BitConverter.toUnsignedInt(responseHeader, 1);
                    Logger.get().z(LOG_TAG, String.format(Locale.US, "sendEventsCommand.onSuccessCallback(): %1$s: numberOfEvents=%2$d", mChannelName, numberOfEvents));

                    List<BaseObcEntry> eventList = new ArrayList<>();

                    // Time budget for the acknowledgement; restarted after every successfully read event.
                    PerformanceTimer eventReadTimer = new PerformanceTimer();
                    eventReadTimer.start();
                    // Determine if we should continue processing events
                    boolean continue_processing = true;
                    int eventsProcessed = 0;
                    int partialEventIndex = 0;
                    // Runs once per declared event until a bad or corrupt event stops processing;
                    // a count of 0 skips straight to the acknowledgement.
                    for(int i=0; i < numberOfEvents && continue_processing; i++)
                    {
                        // 0xFF is only a placeholder for the log in the generic catch;
                        // readAndProcessEvent replaces it as soon as an event has been read.
                        int[] currEventId = new int[] { 0xFF };
                        // Try to read the event bytes and process them
                        try
                        {
                            // The budget passed is what remains of EVENTS_ACK_DEADLINE_MS since
                            // the timer was last started; for example, 5 s after the previous
                            // event, this event may use 15 s.
                            BaseObcEntry event = readAndProcessEvent(response, currEventId, remainingAckBudgetMs(eventReadTimer));
                            eventList.add(event);
                            eventsProcessed++;
                            // Restarted after each successful event, so the budget limits the gap
                            // between events rather than the whole batch.
                            eventReadTimer.start();
                        }
                        catch(IObcEventsResponse.BadEventException bee)
                        {
                            // Index of the event that failed to read; it becomes the failed index
                            // recorded on the response.
                            partialEventIndex = i;
                            Logger.get().d(LOG_TAG, String.format(Locale.US,
                                "sendEventsCommand.onSuccessCallback(): partial/missing event at index %1$d (draining remaining): command=%2$s, declaredCount=%3$d, successfulReadCount=%4$d",
                                partialEventIndex, obcEventsCommand.getClass().getSimpleName(), numberOfEvents, eventsProcessed));

                            // Drain the remaining declared events. partialReadSeen is set when a drained
                            // event failed other than on a clean record boundary.
                            boolean partialReadSeen = false;
                            int drained = 0;
                            // Consumes the remaining declared events from the stream without
                            // committing them, stopping early when the acknowledgement budget has
                            // run out.
                            for(int j = partialEventIndex + 1; j < numberOfEvents; j++)
                            {
                                // The timer is not restarted on failure, so the drain is measured
                                // from the last successful event.
                                if(isAckDeadlineApproaching(eventReadTimer))
                                {
                                    Logger.get().d(LOG_TAG, "sendEventsCommand.onSuccessCallback(): ack deadline approaching, stopping drain at index " + j);
                                    break;
                                }
                                int[] evtId = new int[] { 0xFF };
                                try
                                {
                                    // The parsed event is discarded; only the drained count
                                    // changes.
                                    readAndProcessEvent(response, evtId, remainingAckBudgetMs(eventReadTimer));
                                    drained++;
                                    eventReadTimer.start();
                                }
                                catch(IObcEventsResponse.BadEventException | ObcEntryLengthException | IObcEventsResponse.CorruptEventException de)
                                {
                                    drained++; // counted but not committed
                                    // Any failure other than a bad event that ended on a clean
                                    // record boundary marks the drain as partial, which forbids
                                    // committing the prefix.
                                    if(!(de instanceof IObcEventsResponse.BadEventException)
                                            || !((IObcEventsResponse.BadEventException) de).isCleanRecordBoundary())
                                    {
                                        partialReadSeen = true;
                                    }
                                    Logger.get().d(LOG_TAG, "sendEventsCommand.onSuccessCallback(): exception draining event at index " + j);
                                }
                            }
                            // The prefix of read events may be committed only when the command allows it,
                            // the failure fell on a clean record boundary and the drain saw no partial event.
                            final boolean committable =
                                obcEventsCommand.isPartialPrefixResultAllowed()
                                    && bee.isCleanRecordBoundary()
                                    && eventsProcessed > 0
                                    && !partialReadSeen;
                            // Example: 10 declared, 4 read and the fifth failing on a clean
                            // boundary with no partial drain and prefixes allowed gives code 0
                            // with count 4. If anything was partial, code 3 with count 0 is sent
                            // instead.
                            final int acknowledgeCount;
                            final boolean sentPartialAck;
                            // When nothing was read, a success ack with count 0 is sent even
                            // without a committable prefix.
                            if (committable || eventsProcessed == 0)
                            {
                                acknowledgeCount = eventsProcessed;
                                // The ack result is kept, because an unsent ack must not make the
                                // prefix usable.
                                sentPartialAck = sendAcknowledgement((byte) 0, acknowledgeCount); // RTERR_SUCCESS
                            }
                            else
                            {
                                acknowledgeCount = 0;
                                // Do not acknowledge a prefix that will not be committed.
                                sentPartialAck = sendAcknowledgement((byte) 3, 0); // RTERR_PARTIAL_CRC
                            }
                            // Flagged as a transport failure on every path through this catch,
                            // whichever acknowledgement was chosen.
                            response.setTransportFailure(true);
                            response.setDeclaredCount(numberOfEvents);
                            response.setReadCount(eventsProcessed);
                            response.setFailedEventIndex(partialEventIndex);
                            response.setAcknowledgedCount(acknowledgeCount);
                            response.setAcknowledgementSent(sentPartialAck);
                            // The prefix is usable only when it was committable and the
                            // acknowledgement was actually written.
                            response.setPartialPrefixUsable(committable && sentPartialAck);

                            Logger.get().w(LOG_TAG, String.format(Locale.US,
                                "sendEventsCommand.onSuccessCallback(): transport failure (partial event at index %1$d): command=%2$s, declaredCount=%3$d, readCount=%4$d, drainedCount=%5$d, acknowledgeCount=%6$d, ackSent=%7$b, partialPrefixUsable=%8$b",
                                partialEventIndex, obcEventsCommand.getClass().getSimpleName(), numberOfEvents, eventsProcessed, drained, acknowledgeCount, sentPartialAck, committable && sentPartialAck));
                            // Ends the outer loop. eventList still holds the events read before
                            // the failure and is attached below, while the normal final
                            // acknowledgement is skipped.
                            continue_processing = false;
                        }
                        catch(IObcEventsResponse.CorruptEventException cee)
                        {
                            // The count includes the corrupt event and only sizes the flush; for
                            // example, 10 declared, 3 read and the 4th corrupt gives 4, so
                            // flushAllEvents discards 6.
                            int acknowledgeCount = eventsProcessed + 1; // +1 for the current corrupt event
                            final boolean sentDrainCrc;
                            // A corrupt first event is acknowledged with code 2 and any later one
                            // with code 3; both send a record count of 0.
                            if (eventsProcessed == 0)
                            {
                                sentDrainCrc = sendAcknowledgement((byte) 2, 0); // RTERR_CRC
                            }
                            else
                            {
                                sentDrainCrc = sendAcknowledgement((byte) 3, 0); // RTERR_PARTIAL_CRC
                            }
                            response.setDeclaredCount(numberOfEvents);
                            response.setReadCount(eventsProcessed);
                            response.setFailedEventIndex(eventsProcessed);
                            response.setAcknowledgedCount(0);
                            response.setAcknowledgementSent(sentDrainCrc);
                            // Remaining events are flushed only after the acknowledgement went
                            // out; otherwise they stay unread in the stream.
                            if (sentDrainCrc)
                            {
                                flushAllEvents(numberOfEvents - acknowledgeCount);
                            }
                            // Set to null so setEvents below delivers no events at all for a batch
                            // containing a corrupt event.
                            eventList = null;
                            continue_processing = false;
                        }
                        catch(Exception e)
                        {
                            // Log the error and continue with the next event
                            Logger.get().e(LOG_TAG, "sendEventsCommand.onSuccessCallback(): Exception parsing event " + response.getEventName(currEventId[0]) + " on " + mChannelName, e);
                        }
                    }

                    // acknowledge the events
                    if (continue_processing)
                    {
                        // The acknowledged count is the number of events parsed, which is lower
                        // than the declared count when events were skipped by the generic catch.
                        final boolean sentEventsAck = sendAcknowledgement((byte) 0, eventsProcessed); // RTERR_SUCCESS
                        response.setDeclaredCount(numberOfEvents);
                        response.setReadCount(eventsProcessed);
                        response.setAcknowledgedCount(eventsProcessed);
                        response.setAcknowledgementSent(sentEventsAck);
                        // A failed final acknowledgement is turned into a transport failure and
                        // flags the read as incomplete, so sendAndReceiveBytes counts the exchange
                        // as a command failure.
                        if (!sentEventsAck)
                        {
                            response.setTransportFailure(true);
                            response.setPartialPrefixUsable(false);
                            mResponseReadIncomplete = true;
                            Logger.get().w(LOG_TAG, "sendEventsCommand.onSuccessCallback(): final acknowledgement was not sent on "
                                    + mChannelName + "; treating the exchange as a transport failure");
                        }

                        Logger.get().z(LOG_TAG, String.format(Locale.US, "sendEventsCommand.onSuccessCallback(): expected to receive %1$d event(s), actually received %2$d event(s) on %3$s",
                                numberOfEvents,
                                eventList.size(),
                                mChannelName));
                    }
                    // Receives the read events, the committed-so-far list after a bad event, or
                    // null after a corrupt one.
                    response.setEvents(eventList);
                }
                else
                {
                    Logger.get().e(LOG_TAG, "sendEventsCommand.onSuccessCallback(): Response header too short on " + mChannelName);
                    // A short header yields HEADER_TOO_SHORT with no events and no
                    // acknowledgement.
                    response = obcEventsCommand.processResponse(IObcSimpleResponse.HEADER_TOO_SHORT, mBtAddress);
                }
                return response;
            }
        };

        IFunction0<IObcEventsResponse> onErrorCallback = new IFunction0<IObcEventsResponse>()
        {
            @Override
            public IObcEventsResponse call()
            {
                // The error response carries an empty address string instead of mBtAddress.
                return new ObcEventsResponse(IObcSimpleResponse.ERROR_BLUETOOTH_EXCEPTION, "");
            }
        };

        byte[] bytes = obcEventsCommand.toByteArray();

        // Like other commands, the events exchange is not force-closed, so continuous mode can
        // keep the link.
        return sendAndReceiveBytes(bytes, onSuccessCallback, onErrorCallback, true, false);
    }

    /** Sends a simple command (e.g. Connect, Disconnect) and returns the response. */
    @Override
    public IObcSimpleResponse sendSimpleCommand(final IObcSimpleCommand obcSimpleCommand)
    {
        // Simple commands read at most one response-code byte; the connect and disconnect commands
        // also change how the channel opens and closes around the exchange.
        Logger.get().z(LOG_TAG, String.format("sendSimpleCommand(): Sending simple command over %1$s", mChannelName));

        IFunction0<IObcSimpleResponse> onSuccessCallback = new IFunction0<IObcSimpleResponse>()
        {
            @Override
            public IObcSimpleResponse call()
            {
                IObcSimpleResponse response;

                // Commands without a response read nothing and are processed as code 0.
                if(obcSimpleCommand.doesHaveResponse())
                {
                    // The reply is a single response-code byte.
                    byte[] responseHeader = new byte[1];

                    Logger.get().v(LOG_TAG, "sendSimpleCommand.onSuccessCallback(): Reading response header on " + mChannelName);
                    int numHeaderBytesRead = readBytes(responseHeader, responseHeader.length);
                    if (numHeaderBytesRead == responseHeader.length)
                    {
                        byte responseCode = responseHeader[0];
                        response = obcSimpleCommand.processResponse(responseCode);
                    }
                    else
                    {
                        Logger.get().e(LOG_TAG, "sendSimpleCommand.onSuccessCallback(): Response header too short on " + mChannelName);
                        response = obcSimpleCommand.processResponse(IObcSimpleResponse.HEADER_TOO_SHORT);
                    }
                }
                else
                {
                    // No bytes are read, so this path can never set mResponseReadIncomplete.
                    response = obcSimpleCommand.processResponse(0);
                }
                return response;
            }
        };

        IFunction0<IObcSimpleResponse> onErrorCallback = new IFunction0<IObcSimpleResponse>()
        {
            @Override
            public IObcSimpleResponse call()
            {
                return new ObcSimpleResponse(IObcSimpleResponse.ERROR_BLUETOOTH_EXCEPTION);
            }
        };

        // Serialized before the mode switch and before connecting.
        byte[] bytes = obcSimpleCommand.toByteArray();

        // A connect command switches the channel into continuous mode and forces a fresh open.
        final boolean llcp = obcSimpleCommand.isConnectCommand();

        // Entering continuous mode clears mDeviceOpen, so the connect() inside sendAndReceiveBytes
        // does a full close and reopen instead of reusing the current socket.
        if(llcp && !isInContinuousMode())
        {
            mDeviceOpen.set(false);
            setIsInContinuousMode(true);
        }

        Logger.get().z(LOG_TAG, "sendSimpleCommand(): Sending command: " + obcSimpleCommand.getClass().getSimpleName());

        // A disconnect command forces the close after its exchange, overriding continuous mode.
        final boolean ldcp = obcSimpleCommand.isDisconnectCommand();

        // connect() is called inside sendAndReceiveBytes, so the mode change above already applies
        // to this exchange.
        return sendAndReceiveBytes(
                bytes,
                onSuccessCallback,
                onErrorCallback,
                true,
                ldcp);
    }

    /** Sends a file-download command and returns the file data. */
    @Override
    public IObcDownloadFileResponse sendDownloadFileCommand(final IObcDownloadFileCommand obcDownloadFileCommand)
    {
        // Runs a multi-step transfer inside the success callback: greeting byte, request with path
        // and chunk size, READY reply, checksummed file header, then 20000-byte chunks each
        // answered with a 4-byte value, and finally a checksum comparison over the whole file.
        Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand(): Sending get file command over %1$s", mChannelName));

        IFunction0<IObcDownloadFileResponse> onSuccessCallback = new IFunction0<IObcDownloadFileResponse>()
        {
            @Override
            public IObcDownloadFileResponse call()
            {
                IObcDownloadFileResponse response;

                Logger.get().d(LOG_TAG, "sendDownloadFileCommand.onSuccessCallback(): reading response on " + mChannelName);

                // A single greeting byte from the device answers the serialized command.
                byte[] buffer = new byte[1];
                // stays -1 if no response is received
                byte responseCode = -1;

                // A short read leaves responseCode at -1, which fails the greeting check below.
                int numBytesRead = readBytes(buffer, buffer.length);
                if (numBytesRead == buffer.length)
                {
                    responseCode = buffer[0];
                    Logger.get().d(LOG_TAG, String.format(Locale.US, "sendDownloadFileCommand.onSuccessCallback(): %1$s: responseCode=%2$s", mChannelName, responseCode));
                }
                else
                {
                    Logger.get().e(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: No response received", mChannelName));
                }
                // -----------------------------------
                Logger.get().i(LOG_TAG, String.format(Locale.US, "sendDownloadFileCommand.onSuccessCallback(): %1$s: greeting resp=%2$d", mChannelName, responseCode));

                // Both a nonzero greeting and the -1 no-response case end here.
                if (responseCode != 0)
                {
                    Logger.get().i(LOG_TAG, String.format(Locale.US, "sendDownloadFileCommand.onSuccessCallback(): %1$s: greeting failed: %2$d", mChannelName, responseCode));
                    // Every download failure is reported to processResponse as -3 with an empty
                    // array.
                    response = obcDownloadFileCommand.processResponse(-3, new byte[0]);
                }
                else{
                    Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step 1: successfully sent the file read command header", mChannelName));
                    // The path length is written as a two-byte value, so the path's length must
                    // fit in that field.
                    String filepath = obcDownloadFileCommand.getObcFilePath();
                    //send file path length
                    byte[] commandPayload = new byte[2 + filepath.length() + 4 + 2];
                    Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step 2: send file content request message", mChannelName));
                    // Payload layout: two-byte path length, path characters, four-byte chunk size,
                    // two-byte checksum; a 10-character path gives 2 + 10 + 4 + 2 = 18 bytes.
                    BitConverter.getBytes2(filepath.length()).copyTo(commandPayload, 0);
                    for(int i = 0;i < filepath.length();i++)
                    {
                        // Each char is cast to byte, keeping only its low 8 bits.
                        commandPayload[2 + i] = (byte)filepath.charAt(i);
                    }
                    int payloadIndex = 2 + filepath.length();

                    // chunk size
                    BitConverter.getBytes(20000L).copyTo(commandPayload,payloadIndex);
                    // payloadIndex now points at the checksum slot, and the checksum is computed
                    // over the bytes before it.
                    payloadIndex += 4;

                    //checksum
                    BitConverter.getBytes2(obcDownloadFileCommand.calculateChecksum(commandPayload,payloadIndex)).copyTo(commandPayload,payloadIndex);

                    // The send result is not checked; a failed send shows up as a short read of
                    // the four-byte reply that follows.
                    sendBytes(commandPayload);

                    // The four-byte reply is decoded with bytes2UInt and compared with
                    // FILE_CONTENT_RECEIVE_READY.
                    byte[] commandAck = new byte[4];
                    numBytesRead = readBytes(commandAck, commandAck.length);

                    if(numBytesRead < commandAck.length)
                    {
                        Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step2 failed: READY not received", mChannelName));
                        response = obcDownloadFileCommand.processResponse(-3, new byte[0]);
                    }
                    else
                    {
                        // Any value other than FILE_CONTENT_RECEIVE_READY is logged and fails the
                        // download.
                        int err = BitConverter.bytes2UInt(commandAck, 0);
                        if(err == IObcDownloadFileCommand.FILE_CONTENT_RECEIVE_READY) // READY
                        {
                            // Twelve-byte header: file length, remote file checksum, and a
                            // checksum of the first eight bytes.
                            byte[] fileAttributes = new byte[12];
                            numBytesRead = readBytes(fileAttributes, fileAttributes.length);

                            if(numBytesRead < fileAttributes.length)
                            {
                                Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step3 failed: File Content Header not received", mChannelName));
                                response = obcDownloadFileCommand.processResponse(-3, new byte[0]);
                            }
                            else
                            {
                                Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step3: Read File Content Header", mChannelName));
                                int fileLength = BitConverter.bytes2UInt(fileAttributes, 0);
                                int pendingRemoteFileChecksum = BitConverter.bytes2UInt(fileAttributes, 4);
                                int packetChecksum = BitConverter.bytes2UInt(fileAttributes, 8);
                                // Checksum over the first 8 bytes, which must match the third
                                // field or the download fails.
                                int checckSumOutput  = obcDownloadFileCommand.calculateChecksum(fileAttributes,8);

                                if(packetChecksum == checckSumOutput)
                                {
                                    // The four-byte value 100003 is sent once the header checksum
                                    // matches and again after every chunk.
                                    sendBytes(BitConverter.getBytes(100003L).getBytes());
                                    Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step3: ERR=READY sent", mChannelName));

                                    // A zero or negative length fails the transfer after sending
                                    // the four-byte value 1000099.
                                    if(fileLength <= 0)
                                    {
                                        sendBytes(BitConverter.getBytes(1000099L).getBytes());  //end 0 read
                                        Logger.get().e(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: File Transfer Failed: read bytes more than remaining", mChannelName));
                                        response = obcDownloadFileCommand.processResponse(-3, new byte[0]);

                                    }
                                    else{
                                        //receive file content
                                        int bytesRemaining = fileLength;
                                        // The chunk size matches the 20000 requested in the
                                        // request payload.
                                        int payloadSize = 20000;
                                        int payloadCount = 0;
                                        byte[] buffers = new byte[payloadSize];
                                        byte[] data = new byte[fileLength];
                                        while(bytesRemaining > 0)
                                        {
                                            PerformanceTimer timer = new PerformanceTimer();
                                            timer.start();
                                            byte[] payload = buffers;
                                            // Each read asks for at most the smaller of the bytes
                                            // remaining and 20000; a 45000-byte file is read as
                                            // 20000, 20000 and 5000.
                                            numBytesRead = readBytes(payload, Math.min(bytesRemaining, payloadSize));

                                            Logger.get().v(LOG_TAG, "sendDownloadFileCommand.onSuccessCallback(): " + mChannelName + ": received packet size: " + numBytesRead + " timer: " + timer.getElapsedTimeAtThisPointFromStart());
                                            if(numBytesRead < 0 || numBytesRead > bytesRemaining)
                                            {
                                                sendBytes(BitConverter.getBytes(1000000L).getBytes());  //end 0 read
                                                Logger.get().e(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: File Transfer Failed: read bytes more than remaining", mChannelName));
                                                response = obcDownloadFileCommand.processResponse(-3, new byte[0]);
                                                return response;
                                            }
                                            // Each chunk is copied at chunk index times 20000 in
                                            // the output array.
                                            System.arraycopy(payload,0,data,payloadSize*payloadCount,numBytesRead);
                                            payloadCount++;
                                            // The remaining count drops by a full chunk size each
                                            // round, so the last chunk takes it to zero or below
                                            // and ends the loop.
                                            bytesRemaining -= payloadSize;
                                            sendBytes(BitConverter.getBytes(100003L).getBytes());
                                            Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: Packet finished", mChannelName));
                                        }
                                        // The checksum runs over the whole assembled file and must
                                        // equal the value from the file header.
                                        int localFileChecksum = obcDownloadFileCommand.calculateChecksum(data,data.length);

                                        if(localFileChecksum == pendingRemoteFileChecksum)
                                        {
                                            Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: File Transfer Complete (SUCCESS)", mChannelName));
                                            // A matching checksum sends the four-byte value
                                            // 1000099 and hands the file data to processResponse
                                            // with code 0.
                                            sendBytes(BitConverter.getBytes(1000099L).getBytes());
                                            response = obcDownloadFileCommand.processResponse(0,data);
                                        }
                                        else
                                        {
                                            sendBytes(BitConverter.getBytes(1000000L).getBytes());
                                            Logger.get().i(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: File Transfer Failed: file checksum failed", mChannelName));
                                            response = obcDownloadFileCommand.processResponse(-3, new byte[0]);
                                        }
                                    }
                                }
                                else
                                {
                                    // A header checksum mismatch sends the four-byte value 1000000
                                    // and fails without reading any file content.
                                    sendBytes(BitConverter.getBytes(1000000L).getBytes());
                                    Logger.get().i(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step3: ERR=SEND_FILE_FAILED sent", mChannelName));
                                    response = obcDownloadFileCommand.processResponse(-3, new byte[0]);
                                }
                            }
                        }
                        else
                        {
                            // The error value logged here is the decoded four-byte reply.
                            Logger.get().i(LOG_TAG, String.format(Locale.US, "sendDownloadFileCommand.onSuccessCallback(): %1$s: File Transfer failed: Error Message: %2$d", mChannelName, err));
                            response = obcDownloadFileCommand.processResponse(-3, new byte[0]);
                        }
                    }
                }

                // Every path yields a non-null response, so the error callback only runs when this
                // callback throws.
                return response;
            }
        };

        IFunction0<IObcDownloadFileResponse> onErrorCallback = new IFunction0<IObcDownloadFileResponse>()
        {
            @Override
            public IObcDownloadFileResponse call()
            {
                // Used only when the success callback threw or never ran.
                return new ObcDownloadFileResponse(IObcSimpleResponse.ERROR_BLUETOOTH_EXCEPTION, new byte[0]);
            }
        };

        byte[] bytes = obcDownloadFileCommand.toByteArray();

        return sendAndReceiveBytes(bytes, onSuccessCallback, onErrorCallback, true, false);
    }

    /** Sends a file-upload command and returns the file-transfer result. */
    @Override
    public IObcUploadFileResponse sendUploadFileCommand(final IObcUploadFileCommand obcUploadFileCommand)
    {
        // Runs a multi-step upload inside the success callback: greeting byte, 28-byte header, two
        // READY exchanges around the remote path, then 20000-byte packets each confirmed by a
        // four-byte reply, and a final status decides the result.
        Logger.get().v(LOG_TAG, String.format("sendUploadFileCommand(): Sending put file command over %1$s", mChannelName));

        IFunction0<IObcUploadFileResponse> onSuccessCallback = new IFunction0<IObcUploadFileResponse>()
        {
            @Override
            public IObcUploadFileResponse call()
            {
                IObcUploadFileResponse response;
                // Captured before the long upload timeout is set and restored in finally on every
                // return path.
                int origReadTimeout = getReadTimeout();
                try
                {
                    int bytesSentActual;
                    byte[] ackState;
                    byte[] buffer;
                    int read;
                    int blderrCode;

                    // -----------------------------------------
                    // Setup details
                    int maxPayloadSize = 20000;
                    // Applied below for the whole exchange, including the greeting read.
                    int readTimeout = FILE_UPLOAD_READ_TIMEOUT;

                    int postObcUploadInstruction = obcUploadFileCommand.getPostUploadInstructions();
                    int obcFileMode = obcUploadFileCommand.getObcFileMode();

                    // Use a longer read timeout for the duration of the file transfer
                    setReadTimeout(readTimeout);

                    // The greeting is one byte, read under the 20 s upload timeout.
                    Logger.get().d(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): reading response on " + mChannelName);

                    buffer = new byte[1];
                    // stays -1 if no response is received
                    blderrCode = -1;

                    // A short read leaves blderrCode at -1, which fails the greeting check.
                    read = readBytes(buffer, buffer.length);
                    if (read == buffer.length)
                    {
                        blderrCode = buffer[0];
                        Logger.get().d(LOG_TAG, String.format(Locale.US, "sendUploadFileCommand.onSuccessCallback(): %1$s: responseCode: %2$d", mChannelName, blderrCode));
                    }
                    else
                    {
                        Logger.get().e(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: No response received", mChannelName));
                    }

                    Logger.get().i(LOG_TAG, String.format(Locale.US, "sendUploadFileCommand.onSuccessCallback(): %1$s: greeting resp=%2$d", mChannelName, blderrCode));

                    // Every upload failure is reported to processResponse as -3.
                    if (blderrCode != 0)
                    {
                        Logger.get().i(LOG_TAG, String.format(Locale.US, "sendUploadFileCommand.onSuccessCallback(): %1$s: greeting failed: %2$d", mChannelName, blderrCode));
                        response = obcUploadFileCommand.processResponse(-3);
                        return response;
                    }

                    Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: successfully sent the file upload command header", mChannelName));

                    // -----------------------------------------
                    //  Get Buffer ready to forward

                    byte[] fileImageStream = obcUploadFileCommand.getFileImage();
                    // The remote path is sent separately after the first READY; only its length
                    // goes into the header.
                    String remoteFilePath = obcUploadFileCommand.getObcFilePath();
                    int fileLen = fileImageStream.length;
                    // The checksum over the whole image goes into the header so the device can
                    // verify the file.
                    int fileCheckSum = obcUploadFileCommand.calculateChecksum(fileImageStream, fileImageStream.length);

                    Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": file length: " + fileLen + ", file checksum: " + fileCheckSum);

                    // compute file transmission header
                    byte[] cmdPayload = new byte[28];
                    // Header layout: seven 4-byte fields for path length, packet size, file
                    // length, file checksum, file mode, post-upload instruction, and finally the
                    // header checksum from calculateHeaderChecksum over the filled buffer.
                    BitConverter.setByteValue(cmdPayload, 0, remoteFilePath.length());    // file path length
                    BitConverter.setByteValue(cmdPayload, 4, 20000);        // packet size
                    BitConverter.setByteValue(cmdPayload, 8, fileLen);          // file length
                    BitConverter.setByteValue(cmdPayload, 12, fileCheckSum);    // file byte checksum

                    BitConverter.setByteValue(cmdPayload, 16, obcFileMode);                     // OBC file attributes
                    BitConverter.setByteValue(cmdPayload, 20, postObcUploadInstruction);        // Post Upload instruction
                    BitConverter.setByteValue(cmdPayload, 24, obcUploadFileCommand.calculateHeaderChecksum(cmdPayload)); //header check

                    //send file transmission header
                    Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: sending transmission header", mChannelName));
                    Logger.get().d(LOG_TAG, StringUtils.bytes2HexString(cmdPayload, " "));
                    // The send result is not checked; a failed write shows up as a short read of
                    // the READY reply.
                    sendBytes(cmdPayload);

                    // step 1: wait for READY
                    Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 1: waiting for 'READY' message", mChannelName));
                    ackState = new byte[4];
                    // A short read of any four-byte reply ends the upload with -3.
                    read = readBytes(ackState, 4);
                    if (read < ackState.length)
                    {
                        Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 1: ERR=READY not received", mChannelName));
                        response = obcUploadFileCommand.processResponse(-3);
                        return response;
                    }

                    // The reply is compared with RECV_READY; replyToText only labels it for the
                    // log.
                    int retVal = BitConverter.bytes2UInt(ackState, 0);
                    Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": step 1: received message: " + obcUploadFileCommand.replyToText(retVal));

                    // send the path of the file on the OBC
                    if (retVal == IObcUploadFileCommand.RECV_READY) // READY
                    {
                        // The path is encoded by BitConverter and sent raw after the first READY.
                        byte[] fileRemTxt = BitConverter.getBytes(remoteFilePath).getBytes();
                        Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: sending remote file path", mChannelName));
                        sendBytes(fileRemTxt);
                    }
                    else
                    {
                        Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 1: ERR=READY not received", mChannelName));
                        response = obcUploadFileCommand.processResponse(-3);
                        return response;
                    }

                    // step 2: receive READY response
                    Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 2: waiting for 'READY' message", mChannelName));
                    ackState = new byte[4];
                    // A second READY confirms the device accepted the path before any file bytes
                    // are sent.
                    read = readBytes(ackState, 4);
                    if (read < ackState.length)
                    {
                        Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 2: ERR=READY not received", mChannelName));
                        response = obcUploadFileCommand.processResponse(-3);
                        return response;
                    }
                    retVal = BitConverter.bytes2UInt(ackState, 0);
                    Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": step 2: received message: " + obcUploadFileCommand.replyToText(retVal));

                    // send the file
                    if (retVal == IObcUploadFileCommand.RECV_READY) // READY
                    {
                        boolean didFail = false;
                        // The image is sent in packets of at most 20000 bytes, and the loop stops
                        // after the first packet not answered with RECV_READY; for example, 50000
                        // bytes go as 20000, 20000 and 10000.
                        for(int packetOffset = 0; packetOffset < fileImageStream.length && !didFail; packetOffset += maxPayloadSize)
                        {
                            int payloadLength = Math.min(maxPayloadSize, fileImageStream.length - packetOffset);
                            byte[] data = new byte[payloadLength];
                            Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: copying image to transmit buffer", mChannelName));
                            System.arraycopy(fileImageStream, packetOffset, data, 0, payloadLength);

                            Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": sending packet at index: " + packetOffset + ", of size " + data.length);

                            // send the buffer
                            bytesSentActual = sendBytes(data) ? data.length :  -1;
                            if (bytesSentActual == data.length)
                            {
                                Logger.get().d(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: packet sent", mChannelName));

                                // step 3: confirm result code with OBC
                                ackState = new byte[4];
                                // Each packet waits for its own four-byte reply before the next
                                // one is sent.
                                read = readBytes(ackState, 4);
                                if (read  < ackState.length)
                                {
                                    Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 3: ERR=READY not received", mChannelName));
                                    response = obcUploadFileCommand.processResponse(-3);
                                    return response;
                                }
                                retVal = BitConverter.bytes2UInt(ackState, 0);
                                Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": step 3: received message: " + obcUploadFileCommand.replyToText(retVal));
                                if (retVal != IObcUploadFileCommand.RECV_READY)
                                {
                                    Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: packet upload failure", mChannelName));
                                    didFail = true;
                                }
                            }
                        }

                        // step 4: wait for finished code
                        ackState = new byte[4];
                        // The final status is read even after a packet failure, so the device's
                        // final code decides the result.
                        read = readBytes(ackState, 4);
                        if (read < ackState.length)
                        {
                            Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: ERR=FILE_COMPLETED not received", mChannelName));
                            response = obcUploadFileCommand.processResponse(-3);
                            return response;
                        }
                        retVal = BitConverter.bytes2UInt(ackState, 0);
                        Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": step 4: received message: " + obcUploadFileCommand.replyToText(retVal));

                        // parse for success / failure
                        switch (retVal)
                        {
                            // Only RECV_FILE_COMPLETED counts as success and yields
                            // processResponse(0).
                            case IObcUploadFileCommand.RECV_FILE_COMPLETED: // file complete
                            {
                                Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: upload SUCCESS", mChannelName));
                                response = obcUploadFileCommand.processResponse(0);
                                break;
                            }
                            // A checksum rejection and any other final code both map to -3; they
                            // differ only in the log.
                            case IObcUploadFileCommand.RECV_FILE_ERROR_INVALID_CHECKSUM: // file checksum error
                            {
                                Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: upload file checksum failure", mChannelName));
                                response = obcUploadFileCommand.processResponse(-3);
                                break;
                            }
                            default:
                            {
                                Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": RES=possible upload failure code " + obcUploadFileCommand.replyToText(retVal));
                                response = obcUploadFileCommand.processResponse(-3);
                                break;
                            }
                        }
                    }
                    else
                    {
                        Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: ERR=failed to transmit file image bytes", mChannelName));
                        response = obcUploadFileCommand.processResponse(-3);
                    }
                }
                // ----------------------------------------------------
                // Clean up and restore the read timeout
                finally
                {
                    Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: end", mChannelName));
                    // The original timeout is restored here, whether the upload succeeded, failed
                    // early or threw.
                    setReadTimeout(origReadTimeout);
                }

                // Reached only after the try block assigned a response, since any exception
                // propagates out of the callback.
                return response;
            }
        };

        IFunction0<IObcUploadFileResponse> onErrorCallback = new IFunction0<IObcUploadFileResponse>()
        {
            @Override
            public IObcUploadFileResponse call()
            {
                return new ObcUploadFileResponse(IObcSimpleResponse.ERROR_BLUETOOTH_EXCEPTION);
            }
        };

        byte[] bytes = obcUploadFileCommand.toByteArray();

        // Uploads are not force-closed, so continuous mode may keep the link afterwards.
        return sendAndReceiveBytes(bytes, onSuccessCallback, onErrorCallback, true, false);
    }

    /** Returns true if the Bluetooth device is open and connected. */
    @Override
    public boolean isOpen()
    {
        // Reports only the flag; it does not probe the socket, so a silently dropped link stays
        // open here until an ACL event, a hard failure or a close.
        return mDeviceOpen.get();
    }

    /**
     * Opens a connection and keeps it open. Returns the connection state.
     * If the connection is already open, returns the current connection state.
     */
    @Override
    public boolean connect(boolean incrementUsageCount)
    {
        // Serialize concurrent callers so two threads cannot both run a connection attempt.
        mConnectLock.lock();
        // The whole body runs under mConnectLock, including the one-second park, every open
        // attempt and the retry sleeps, so a second caller waits until the first has finished.
        try
        {
        // Clear a stale abort flag set by requestAuthenticationTransition() so reads are allowed again.
        mAbortReads.set(false);

        // True when the channel is already open and no new attempt is started
        boolean ignoreSettings = false;

        // Decides whether the current link is reusable: continuous mode supported, active and
        // open, or no continuous support and open.
        synchronized (mLockObject)
        {
            if (mIsContinuousModeSupported && mIsInContinuousMode && mDeviceOpen.get() ||
                    !mIsContinuousModeSupported && mDeviceOpen.get())
            {
                // A reusable link is not counted as a new attempt by the tracker.
                ignoreSettings = true;
            }
        }
        // Only real attempts are reported, so repeated connect() calls on an already open link do
        // not advance the rapid-reset tracker.
        if (!ignoreSettings)
        {
            mRapidResetTracker.onConnectionAttemptStarted();
        }
        // The backoff check also runs when the link is already open, so an active backoff makes
        // connect() return false in that case too.
        if (mRapidResetTracker.isBackoffNeeded())
        {
            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "connect(): %s - OBC rapid-reset backoff active (%d consecutive short-lived connections < %d s)." +
                    " Returning false — caller should have skipped this cycle via isRapidResetBackoffActive().",
                    mChannelName,
                    mRapidResetTracker.getConsecutiveCount(),
                    mRapidResetTracker.getShortLivedThresholdMs() / 1000));
            // Returns before any close or open, so the current socket is left untouched.
            return false;
        }

        int maxTries;

        // The already-open checks are repeated under mLockObject because another thread may have
        // changed the state since the first check.
        synchronized(mLockObject)
        {
            // With continuous mode supported and active, an open link is reused without closing.
            if(mIsContinuousModeSupported && mIsInContinuousMode && mDeviceOpen.get())
            {
                Logger.get().z(LOG_TAG, String.format("connect(): %1$s comm is already open and connected", mChannelName));
                return true; // Already connected, so nothing needs to be updated.
            }

            Logger.get().d(LOG_TAG, String.format("connect(): Connecting to %1$s, btAddress: %2$s", mChannelName, mBtAddress));

            // Without continuous support an open link is reused; with support but the mode off,
            // the code falls through to close and reopen.
            if(!mIsContinuousModeSupported && mDeviceOpen.get())
            {
                Logger.get().d(LOG_TAG, String.format("connect(): %1$s is already open", mChannelName));
                return true;
            }

            Logger.get().z(LOG_TAG, String.format("connect(): opening channel - %1$s", mChannelName));
            logLifecycle("OPEN_REQUEST", "updateStatus=" + incrementUsageCount);

            // Attempts per call come from mMaxConnectFailures, with a floor of one.
            if(getMaxConnectFailures() <= 0)
            {
                maxTries = 1;
            }
            else
            {
                maxTries = getMaxConnectFailures();
            }

            // Counted as failed until a connection succeeds
            mCommandFailures = getMaxCommandFailures();

            // Counted for every real attempt, whereas incObcConnections below is counted only when
            // incrementUsageCount is set.
            ConnectStats.incObcTotal();
            // Forces out any old socket and starts mCloseTime, so the first open pauses until
            // CLOSE_TO_OPEN_DELAY has passed; it does nothing when there is no connected socket.
            disconnectInternal(true, true);
        }

        // Pause between the close above and the first open attempt.
        LockSupport.parkNanos(WAIT_TIMEOUT);

        // When one more short-lived connection would trip the backoff, allow only a single attempt.
        int maxTriesThisCycle = (mRapidResetTracker.getConsecutiveCount() >=
                mRapidResetTracker.getDetectionCount() - 1)
                ? 1
                : maxTries;

        // With a detection count of 3, a consecutive count of 2 or more caps this call to a single
        // attempt.
        if (maxTriesThisCycle != maxTries)
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "connect(): %s — storm building (consecutiveCount=%d, detectionCount=%d);" +
                    " capping retries to 1 (was %d).",
                    mChannelName,
                    mRapidResetTracker.getConsecutiveCount(),
                    mRapidResetTracker.getDetectionCount(),
                    maxTries));
        }

        boolean hasConnected = false;
        // Each failed attempt below consumes one try; success sets the count to zero to end the
        // loop.
        int remainingTries = maxTriesThisCycle;

        // Loops until an open succeeds or the tries run out; the interrupted sleep is the only
        // early exit.
        while (!hasConnected && remainingTries > 0)
        {
                // Each attempt holds mLockObject for the whole open, including a bond wait of up
                // to 20 s and a socket connect of up to 15 s, so reads and sends from other
                // threads wait meanwhile.
                synchronized(mLockObject)
                {
                    // Clears any leftover socket from a previous attempt without restarting
                    // mCloseTime.
                    disconnectInternal(true, false);
                    resetLastException();

                    try
                    {
                        PerformanceTimer spentTime = new PerformanceTimer();
                        spentTime.start();
                        // open() returns false for permission, adapter or address problems and
                        // throws for bonding, socket creation and connect failures.
                        hasConnected = open(mBtAddress);
                        // The flag always mirrors the result of the latest attempt.
                        mDeviceOpen.set(hasConnected);
                        logLifecycle(hasConnected ? "OPEN_SUCCESS" : "OPEN_FAILED", String.format(Locale.US, "elapsed=%.3f sec", spentTime.getElapsedTimeAtThisPointFromStart()));
                    }
                    catch(Exception e)
                    {
                        Logger.get().e(LOG_TAG, String.format("connect(): %1$s Exception: %2$s", mChannelName, e.getMessage()), e);
                        // Kept so getLastException and sendAndReceiveBytes can see why the last
                        // attempt failed.
                        mLastException = e;
                        logLifecycle("OPEN_EXCEPTION", StringUtils.notNullStr(e.getMessage()));
                        // Releases anything the failed attempt left connected; a socket already
                        // nulled by open() makes this a no-op.
                        disconnectInternal(true, false);
                    }

                    if(!hasConnected)
                    {
                        // Only failures consume tries; with three tries and a 5000 ms retry wait,
                        // a fully failing call sleeps twice, about 10 s, besides the attempts
                        // themselves.
                        remainingTries--;
                    }
                    else
                    {
                        // Success zeroes the failure count and tells the tracker the connection
                        // began.
                        remainingTries = 0;
                        mCommandFailures = 0;
                        mRapidResetTracker.onConnectionEstablished();
                        Logger.get().d(LOG_TAG, String.format("connect(): Connection to %1$s, btAddress: %2$s success.", mChannelName, mBtAddress));
                    }
                }
                // Wait a fixed interval before the next retry, outside the lock.
                if(!hasConnected && remainingTries > 0)
                {
                    try
                    {
                        // Sleeps outside mLockObject but still holding mConnectLock, so other
                        // connect() callers keep waiting.
                        Thread.sleep(mConnectRetryTimeoutMs);
                    }
                    catch(InterruptedException e)
                    {
                        // The interrupt flag is restored, and the call returns false without
                        // telling the tracker or ConnectStats.
                        Thread.currentThread().interrupt();
                        Logger.get().e(LOG_TAG, "connect(): Interrupted during WAIT_BEFORE_COMMUNICATION_STATE delay", e);
                        return false;
                    }
                }
        }

        // Reported only after every allowed attempt failed, including a capped single attempt.
        if (!hasConnected)
        {
            // All retries exhausted (including the capped storm attempt).
            mRapidResetTracker.onOpenFailed(mChannelName);
        }
        // The usage counter is updated with the outcome, whether or not it succeeded.
        if(incrementUsageCount)
        {
            ConnectStats.incObcConnections(hasConnected);
        }

        return hasConnected;
        }
        finally
        {
            // Released on every path, including the early returns inside the try.
            mConnectLock.unlock();
        }
    }

    /**
     * Closes the connection which will cause the connection state to be set to closed.
     */
    @Override
    public void disconnect(boolean forceClose)
    {
        // Measures how long this caller waited for mLockObject and feeds the lock-wait histogram.
        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        synchronized(mLockObject)
        {
            Logger.get().z(LOG_TAG, String.format("disconnect(): %1$s: forceClose=%2$b, mIsInContinuousMode=%3$b, by: %4$s", mChannelName, forceClose, mIsInContinuousMode, formatCallingClassAndMethodString(Thread.currentThread().getStackTrace())));
            final double time = timer.getElapsedTimeAtThisPointFromStart();
            mLockTimeHistogram.addValue(time);
            // The full histogram is logged only when this wait exceeded HISTOGRAM_LOG_TIME
            // seconds.
            if(time > HISTOGRAM_LOG_TIME)
            {
                Logger.get().d(LOG_TAG, String.format(Locale.US,"disconnect(): %1$s: mLockTimeHistogram: %2$s",
                        mChannelName, mLockTimeHistogram));
            }
            // The public disconnect always starts mCloseTime when a socket is actually closed.
            disconnectInternal(forceClose);
        }
    }

    /**
     * Tears down the socket and waitable stream, starting the close timer.
     * @param forceClose  whether to close even in continuous mode
     */
    private void disconnectInternal(boolean forceClose)
    {
        // Starts mCloseTime when a close happens, so open() respects CLOSE_TO_OPEN_DELAY
        // afterwards.
        disconnectInternal(forceClose, true);
    }

    /**
     * Tears down the socket and waitable stream, unless the channel is kept open in continuous mode.
     *
     * @param forceClose           whether to force the close
     * @param startCloseTimer      whether to start the close timer
     */
    private void disconnectInternal(boolean forceClose, boolean startCloseTimer)
    {
        // Nothing happens unless a socket exists and reports connected; in that case mDeviceOpen
        // and mLastException are left as they are.
        if(mSocket != null && mSocket.isConnected())
        {
            Logger.get().z(LOG_TAG, String.format("disconnectInternal(): %1$s: forceClose=%2$b, mIsInContinuousMode=%3$b, by: %4$s", mChannelName, forceClose, mIsInContinuousMode, formatCallingClassAndMethodString(Thread.currentThread().getStackTrace())));

            //
            // Reset this each time we disconnect.
            //

            resetLastException();

            // Closes when continuous mode is unsupported, inactive, forced, or the device is
            // already marked closed; the link survives only when continuous mode is supported and
            // active, the device is open and the close is not forced.
            if(!mIsContinuousModeSupported || !mIsInContinuousMode || forceClose || !mDeviceOpen.get())
            {
                try
                {
                    logLifecycle("CLOSE_REQUEST", "forceClose=" + forceClose);
                    PerformanceTimer timer = new PerformanceTimer();

                    timer.start();

                    Logger.get().v(LOG_TAG, String.format("disconnect(): Disconnecting from %1$s, btAddress: %2$s, isContinuousModeSupported: %3$b, IsInContinuousMode: %4$b, forceClose: %5$b, by: %6$s", mChannelName, mBtAddress, mIsContinuousModeSupported, mIsInContinuousMode, forceClose, formatCallingClassAndMethodString(Thread.currentThread().getStackTrace())));
                    // Cleared before closing, so threads checking the flag without the lock stop
                    // using the link at once.
                    mDeviceOpen.set(false);

                    // Closes the stream first and then the socket.
                    close(startCloseTimer);

                    Object[] args = { timer.getElapsedTimeAtThisPointFromStart() };
                    logLifecycle("CLOSE_DONE", String.format(Locale.US, "elapsed=%.3f sec", args));
                }
                catch(Exception e)
                {
                    Logger.get().e(LOG_TAG, String.format("disconnect(): disconnect(): Exception on %1$s, btAddress: %2$s", mChannelName, mBtAddress), e);
                    // A close failure is stored as the last exception and does not propagate.
                    mLastException = e;
                    logLifecycle("CLOSE_EXCEPTION", StringUtils.notNullStr(e.getMessage()));
                }
            }
            else
            {
                // Keep the channel open in continuous mode.
                logLifecycle("CLOSE_SKIPPED", "forceClose=" + forceClose + " (continuous mode)");
                // In continuous mode the socket and mDeviceOpen are left as they are, so the next
                // connect() can reuse the link.
                Logger.get().z(LOG_TAG, String.format("disconnectInternal(): %1$s is in continuous mode, will not disconnect.", mChannelName));
            }
        }
    }


    /** Returns the most recent exception from the send or receive operation, or null if successful. */
    @Override
    public Exception getLastException()
    {
        // Read under the lock, so it sees the value stored by whichever thread last recorded an
        // exception.
        synchronized (mLockObject)
        {
            return mLastException;
        }
    }

    // //////////////////////////////////////////////////////////////////
    // Config Modification Overrides


    /** Sets whether continuous mode can be maintained open. */
    @Override
    public void setIsContinuousModeSupported(boolean value)
    {
        // A change takes effect at the next connect() or disconnect, not on the current socket.
        synchronized (mLockObject)
        {
            mIsContinuousModeSupported = value;
            Logger.get().d(LOG_TAG, String.format("setIsContinuousModeSupported(): %1$s: mIsContinuousModeSupported=%2$b", mChannelName, mIsContinuousModeSupported));
        }
    }

    /** Returns whether the Bluetooth communication supports continuous mode. */
    @Override
    public boolean isContinuousModeSupported()
    {
        synchronized (mLockObject)
        {
            return mIsContinuousModeSupported;
        }
    }

    /**
     * Cleans up resources, particularly the {@link BroadcastReceiver} registered for
     * ACL events. Should be called when the channel is no longer needed.
     */
    public void cleanup()
    {
        // Stop the disconnect-cleanup executor; queued cleanups are discarded.
        mDisconnectCleanupExecutor.shutdownNow();
        // shutdownNow runs first, so a disconnect arriving during unregistration can no longer
        // queue new cleanups.
        try
        {
            // Unregistering stops both ACL actions; no later disconnect will clear mDeviceOpen or
            // the backoff.
            mContext.unregisterReceiver(mBluetoothDisconnectReceiver);
            Logger.get().d(LOG_TAG,
                "cleanup(): Unregistered BroadcastReceiver for " + mChannelName);
        }
        catch (IllegalArgumentException e)
        {
            // Receiver was not registered (or already unregistered) — safe to ignore
            Logger.get().v(LOG_TAG,
                "cleanup(): BroadcastReceiver was not registered for " + mChannelName);
        }
        catch (Exception e)
        {
            // Any other failure is only logged; cleanup() never throws.
            Logger.get().w(LOG_TAG,
                "cleanup(): Error unregistering BroadcastReceiver for " + mChannelName, e);
        }
    }

    /** Sets whether the channel is in continuous mode. */
    @Override
    public void setIsInContinuousMode(boolean value)
    {
        // Only the flag changes; whether the link stays open is decided at the next connect() or
        // disconnect.
        synchronized (mLockObject)
        {
            mIsInContinuousMode = value;
            Logger.get().v(LOG_TAG,
                    String.format("setIsInContinuousMode(): %1$s: mIsInContinuousMode=%2$b, by: %3$s", mChannelName, mIsInContinuousMode, formatCallingClassAndMethodString(Thread.currentThread().getStackTrace())));
        }
    }

    /** Returns whether the channel is in continuous mode. */
    @Override
    public boolean isInContinuousMode()
    {
        // Read under mLockObject, so it sees changes made by any thread holding the lock.
        synchronized (mLockObject)
        {
            return mIsInContinuousMode;
        }
    }

    /** Reads the specified number of bytes from the Bluetooth socket. */
    @Override
    public int readBytes(byte[] bytes, int maxNum)
    {
        // Uses MAX_READ_RETRY_COUNT and no deadline.
        return readBytes(bytes, maxNum, MAX_READ_RETRY_COUNT);
    }

    /**
     * Reads the specified number of bytes from the socket with the specified number of read retries.
     *
     * @param bytes         The bytes to read onto.
     * @param maxNum        The maximum number of bytes to be stored, starting at index 0.
     * @param maxRetryCount The maximum number of retries attempted, when a read fails.
     * @return              The number of bytes read.
     */
    private int readBytes(byte[] bytes, int maxNum, int maxRetryCount)
    {
        // NO_READ_DEADLINE_MS leaves every read bounded only by mReadTimeout.
        return readBytes(bytes, maxNum, maxRetryCount, NO_READ_DEADLINE_MS);
    }

    /**
     * Reads exactly {@code maxNum} bytes within an optional total wall-clock {@code maxDurationMs}.
     * Every blocking underlying read is capped with the remaining portion of the deadline. If the
     * deadline is exhausted or a read times out, the partial byte count is returned.
     */
    private int readBytes(byte[] bytes, int maxNum, int maxRetryCount, long maxDurationMs)
    {
        // The whole read, including retries and pauses, runs inside mLockObject. A short result
        // marks the response incomplete unless the read was aborted by mAbortReads; exceptions are
        // stored in mLastException and never thrown.
        int totalBytesRead = 0;
        boolean connectionAborted = false;
        int origReadTimeout;

        int bytesRead;
        int errorCount;
        int bytesRemaining;

        synchronized (mLockObject)
        {
            Logger.get().z(LOG_TAG, "readBytes(): reading bytes from " + mChannelName);

            // Set by requestAuthenticationTransition(), cleared by connect().
            if (mAbortReads.get())
            {
                // An abort returns 0 without flagging the response as incomplete.
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "readBytes(): %1$s — abortReads active, skipping read (maxNum=%2$d)", mChannelName, maxNum));
                return 0;
            }

            // Device is no longer open: fail the read immediately instead of waiting for timeouts.
            if (!mDeviceOpen.get())
            {
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "readBytes(): %1$s — device not open, skipping read (maxNum=%2$d)", mChannelName, maxNum));
                // Mark the response read as incomplete so the caller treats the command
                // outcome as a failure.
                mResponseReadIncomplete = true;
                // A closed device returns 0 and flags the response incomplete, so the command
                // counts as a failure.
                return 0;
            }

            // Converts the duration to an absolute deadline on the monotonic clock; for example,
            // 5000 ms at clock 100000 gives 105000.
            long deadlineMs = maxDurationMs == NO_READ_DEADLINE_MS
                    ? Long.MAX_VALUE
                    : mElapsedRealtimeMillis.getAsLong() + maxDurationMs;
            // requestedReadTimeout is the value restored after deadline capping lowered the stream
            // timeout.
            origReadTimeout = getReadTimeout();
            final int requestedReadTimeout = origReadTimeout;

            try // must change the read timeout back afterwards
            {
                bytesRead = 0; // amount of bytes read during this try
                // A null buffer reads nothing, so any positive maxNum is reported as a short read.
                if(bytes != null)
                {
                    try
                    {
                        // A deadline already exhausted skips both the first read and the retry
                        // loop.
                        boolean skipLoop = !applyDeadlineCappedReadTimeout(deadlineMs, requestedReadTimeout);
                        if (skipLoop)
                        {
                            Logger.get().d(LOG_TAG, String.format(Locale.US,
                                    "readBytes(): %1$s — deadline already exhausted, skipping initial read (maxNum=%2$d)",
                                    mChannelName, maxNum));
                        }
                        else
                        {
                            // The first read is issued without rechecking the abort and open flags
                            // beyond the checks above.
                            bytesRead = read(bytes, 0, maxNum);
                        }
                        Logger.get().z(LOG_TAG, String.format(Locale.US, "readBytes(): %1$s: got %2$d bytes, want %3$d", mChannelName, bytesRead, maxNum));

                        errorCount = 0;
                        // errorCount counts consecutive empty reads; the loop also ends on abort,
                        // device close, an exhausted deadline or an exception.
                        while(bytesRead < maxNum && errorCount < maxRetryCount && !skipLoop)
                        {
                            if (mAbortReads.get())
                            {
                                Logger.get().d(LOG_TAG, String.format(Locale.US,
                                        "readBytes(): %1$s — abortReads active, aborting retry loop early (errCnt=%2$d, read=%3$d/%4$d)",
                                        mChannelName, errorCount, bytesRead, maxNum));
                                // Marks the read as aborted so a short result is not flagged as
                                // incomplete.
                                connectionAborted = true;
                                break;
                            }
                            bytesRemaining = (maxNum - bytesRead);

                            // Stop retrying as soon as the device is closed.
                            if (!mDeviceOpen.get())
                            {
                                Logger.get().d(LOG_TAG, String.format(Locale.US,
                                        "readBytes(): %1$s — ACL link already down, aborting read retry loop early (errCnt=%2$d, read=%3$d/%4$d)",
                                        mChannelName, errorCount, bytesRead, maxNum));
                                // Leaving here without setting connectionAborted means the short
                                // result is still flagged incomplete.
                                break;
                            }

                            // Each retry recomputes the timeout from the time left before the
                            // deadline.
                            if (!applyDeadlineCappedReadTimeout(deadlineMs, requestedReadTimeout))
                            {
                                Logger.get().d(LOG_TAG, String.format(Locale.US,
                                        "readBytes(): %1$s — deadline exhausted, aborting retry loop early (errCnt=%2$d, read=%3$d/%4$d)",
                                        mChannelName, errorCount, bytesRead, maxNum));
                                break;
                            }

                            // Reads only into the unfilled tail, starting at the current count, so
                            // earlier bytes are kept.
                            int delta = read(bytes, bytesRead, bytesRemaining);
                            if(delta > 0) // Successful read
                            {
                                bytesRead += delta;
                                Logger.get().z(LOG_TAG, String.format(Locale.US, "readBytes(): %1$s: got %2$d bytes, want %3$d, total so far %4$d", mChannelName,delta, maxNum, bytesRead));
                                // Progress resets the error count, so a slow but steady stream can
                                // take many rounds.
                                errorCount = 0;
                            }
                            else // Unsuccessful read
                            {
                                if(bytesRead == 0) // No data has been read successfully, increase pause
                                {
                                    Logger.get().d(LOG_TAG, String.format(Locale.US, "readBytes(): %1$s, read=0, errorCount=%2$d, pause 200ms", mChannelName, errorCount));
                                    // Pauses 200 ms while nothing has arrived and 20 ms once data
                                    // has started; with six retries and no data, that adds six 200
                                    // ms pauses to six read timeouts.
                                    GenUtils.pause(200); // Sleep, and try reading again
                                }
                                else // Data has been read successfully, but there was an error
                                {
                                    Logger.get().d(LOG_TAG, String.format(Locale.US, "readBytes(): %1$s: read=%2$d, errorCount=%3$d, pause 20ms", mChannelName, bytesRead, errorCount));
                                    GenUtils.pause(20);
                                }
                                errorCount++;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.get().w(LOG_TAG, "readBytes(): Exception on " + mChannelName, e);
                        // The exception is stored; the bytes read before it still count in the
                        // result.
                        mLastException = e;
                    }
                }

                totalBytesRead = bytesRead;
            }
            finally
            {
                // Restores the timeout only if deadline capping changed it.
                if (getReadTimeout() != requestedReadTimeout)
                {
                    setReadTimeout(requestedReadTimeout);
                }
            }

            // Any shortfall, including zero bytes, is logged.
            if(totalBytesRead != maxNum)
            {
                Logger.get().d(LOG_TAG, String.format(Locale.US, "readBytes(): %1$s: read fail: read(%2$d), expected(%3$d)", mChannelName, totalBytesRead, maxNum));
                if (!connectionAborted)
                {
                    // Mark the response read as incomplete so the caller knows the
                    // command outcome must be treated as a failure. Cleared at the start of each
                    // sendAndReceiveBytes() call.
                    mResponseReadIncomplete = true;
                }
            }
            // Callers compare this count with what they asked for; nothing in this method throws
            // for a short read.
            return totalBytesRead;
        }
    }

    /**
     * Caps {@code mReadTimeout} to the remaining wall-clock deadline before a blocking read.
     * Restoration remains the caller's responsibility.
     */
    private boolean applyDeadlineCappedReadTimeout(long deadlineMs, int requestedReadTimeout)
    {
        // Without a deadline the current timeout is left untouched.
        if (deadlineMs == Long.MAX_VALUE)
        {
            return true;
        }
        // Elapsed-realtime keeps the deadline correct across wall-clock changes.
        long elapsedRemainingMs = deadlineMs - mElapsedRealtimeMillis.getAsLong();
        if (elapsedRemainingMs <= 0L)
        {
            return false;
        }
        // The timeout is the smaller of the requested value and the time left, at least 1 ms; for
        // example, 1500 requested with 400 ms left gives 400.
        int effectiveTimeoutMs = (int) Math.max(1L, Math.min(requestedReadTimeout, elapsedRemainingMs));
        // setReadTimeout is called only on a change, avoiding redundant updates to the stream.
        if (effectiveTimeoutMs != mReadTimeout)
        {
            setReadTimeout(effectiveTimeoutMs);
        }
        return true;
    }

    /**
     * Quiesces the Bluetooth transport: aborts reads, marks the device closed and wakes any
     * blocked read. The read abort is cleared by the next connect() attempt.
     */
    public void requestAuthenticationTransition(final String reason)
    {
        // The abort is set before the open flag is cleared, and neither needs mLockObject, so this
        // can run while another thread is blocked inside readBytes holding the lock.
        mAbortReads.set(true);
        mDeviceOpen.set(false);
        Logger.get().i(
                LOG_TAG,
                String.format(
                        Locale.US,
                        "requestAuthenticationTransition(): quiescing %1$s (reason=%2$s)",
                        mChannelName,
                        StringUtils.notNullStr(reason)));

        // Cause any thread parked in waitableStream.read() to return promptly.
        WaitableStream stream = mWaitableStream;
        if (stream != null)
        {
            // The stream is read once into a local because another thread may set the volatile
            // field to null concurrently.
            stream.requestStop();
        }
    }

    /**
     * Sends a byte buffer.
     *
     * @param bytes The bytes to send.
     * @return True if the write was successful, false otherwise
     */
    @Override
    public boolean sendBytes(byte[] bytes)
    {
        boolean writeSuccessful = false;

        // Null is rejected before locking and reported as a failed write.
        if (bytes == null)
        {
            Logger.get().w(LOG_TAG, "sendBytes(): " + mChannelName + " — bytes is null, skipping write");
            return writeSuccessful;
        }

        synchronized (mLockObject)
        {
            // Device is no longer open: skip the write.
            if (!mDeviceOpen.get())
            {
                // A closed device fails the write without touching the stream or mLastException.
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "sendBytes(): %1$s — device not open, skipping write (%2$d bytes)", mChannelName, bytes.length));
                return writeSuccessful;
            }

            try
            {
                // Writes through the WaitableStream, which throws IOException if no stream exists.
                write(bytes, 0, bytes.length);
                Logger.get().z(LOG_TAG, String.format(Locale.US, "sendBytes(): wrote %1$d bytes over %2$s", bytes.length, mChannelName));
                writeSuccessful = true;
            }
            catch(Exception e)
            {
                Logger.get().w(LOG_TAG, "sendBytes(): Exception on " + mChannelName, e);
                mLastException = e;
                // Only broken-pipe or connection-reset IOExceptions mark the device closed; other
                // write errors leave it open.
                if (isHardSocketFailure(e))
                {
                    mDeviceOpen.set(false);
                    logLifecycle("SEND_HARD_IO_FAILURE", "exception=" + e.getMessage());
                }
            }
        }

        return writeSuccessful;
    }

    /**
     * Sends bytes and lets one of the callbacks produce the result. The call flow is as follows:
     * 1. open connection
     * 2. send bytes
     * 3. call onSuccessCallback if sent, and onErrorCallback if no result was produced
     * 4. disconnect (closes unless the channel is kept open in continuous mode)
     * @param bytes                 The bytes to send
     * @param onSuccessCallback     The callback that reads and processes the response
     * @param onErrorCallback       The callback that produces the result when no response was processed
     * @param incrementUsageCount   Increment connection count which is used to determine if BT should be disabled.
     * @param forceClose            Whether to force the close after the exchange
     * @return The return value of one of the callbacks.
     */
    @Override
    public <R> R sendAndReceiveBytes(byte[] bytes, IFunction0<R> onSuccessCallback, IFunction0<R> onErrorCallback, boolean incrementUsageCount, boolean forceClose)
    {
        // Both callbacks are required because the exchange always produces its result from one of
        // them.
        if(onSuccessCallback == null || onErrorCallback == null)
        {
            throw new IllegalArgumentException("sendAndReceiveBytes(): " + mChannelName + " - onSuccessCallback and onErrorCallback must not be null");
        }

        Logger.get().z(LOG_TAG, "sendAndReceiveBytes(): sending/receiving on " + mChannelName);

        R returnValue = null;
        boolean bytesSent = false;
        // Cleared so only exceptions from this exchange influence the force-close and hard-failure
        // handling below.
        resetLastException();
        // connect() takes mConnectLock and mLockObject itself, so it is called before entering
        // mLockObject here.
        boolean connectSuccess = connect(incrementUsageCount);

        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        // The time to enter the lock is measured for the lock-wait histogram.
        synchronized(mLockObject)
        {
            // Reset before each command so we only flag failures from this exchange.
            mResponseReadIncomplete = false;
            // The histogram value is the wait for mLockObject only; connect() ran before the timer
            // started.
            final double time = timer.getElapsedTimeAtThisPointFromStart();
            mLockTimeHistogram.addValue(time);
            if(time > HISTOGRAM_LOG_TIME)
            {
                Logger.get().d(LOG_TAG, String.format(Locale.US,"sendAndReceiveBytes(): %1$s: mLockTimeHistogram: %2$s",
                        mChannelName, mLockTimeHistogram));
            }
            try
            {
                if(connectSuccess)
                {
                    // A flush error is stored in mLastException but does not stop the send.
                    flush();
                    // A failed send leaves bytesSent false, which routes the exchange to the error
                    // callback.
                    bytesSent = sendBytes(bytes);
                }

                if(connectSuccess && bytesSent)
                {
                    // Rechecked because an ACL disconnect can clear the flag between the send and
                    // this point.
                    if (!mDeviceOpen.get())
                    {
                        Logger.get().d(LOG_TAG, "sendAndReceiveBytes(): device went offline between send and read on "
                                + mChannelName + "; skipping success callback");
                    }
                    else
                    {
                        Logger.get().z(LOG_TAG, "sendAndReceiveBytes(): calling onSuccessCallback.call() on " + mChannelName);
                        // The callback runs inside mLockObject, so the whole request and reply
                        // sequence is atomic with respect to other channel users.
                        returnValue = onSuccessCallback.call();
                        // readBytes sets this flag on short reads; it turns a produced response
                        // into a counted failure.
                        if (mResponseReadIncomplete)
                        {
                            // An incomplete read counts as a command failure even when a result was produced.
                            if (returnValue != null)
                                recordIncompleteResponseFailure();
                        }
                        else
                        {
                            // Only a complete response resets the failure count.
                            mCommandFailures = 0;
                        }
                    }
                }
                else
                {
                    Logger.get().v(LOG_TAG, "sendAndReceiveBytes(): FAILED IN openConnection() or sendBytes() on " + mChannelName);
                }
            }
            catch(Exception e)
            {
                // An earlier exception is kept rather than replaced.
                if (mLastException == null)
                {
                    mLastException = e;
                }
            }
            finally
            {
                // getLastException reenters mLockObject, which this thread already holds.
                Exception lastException = getLastException();
                if(lastException != null)
                {
                    if(lastException instanceof IOException)
                    {
                        if(isForceDisconnectOnIOExceptions())
                        {
                            Logger.get().w(LOG_TAG, "sendAndReceiveBytes(): Force close due to Exception: " + lastException + " on " + mChannelName);
                            // Only the local argument changes, so only this exchange's closing
                            // disconnect is forced.
                            forceClose = true;
                        }

                        // A broken pipe or connection reset also marks the device closed, so the
                        // next connect() reopens it.
                        if (isHardSocketFailure(lastException))
                        {
                            mDeviceOpen.set(false);
                            logLifecycle("SEND_AND_RECEIVE_HARD_IO_FAILURE", "exception=" + lastException.getMessage());
                        }
                    }

                    Logger.get().w(LOG_TAG, "sendAndReceiveBytes(): Exception: " + lastException + " on " + mChannelName, lastException);
                }
                // A null result means the send failed, the device dropped, the success callback
                // threw, or it returned null.
                if(returnValue == null)
                {
                    Logger.get().v(LOG_TAG, "sendAndReceiveBytes(): calling onErrorCallback.call() on " + mChannelName);
                    returnValue = onErrorCallback.call();
                    // Each failed exchange adds exactly one failure, whether or not a read was
                    // incomplete.
                    if (mResponseReadIncomplete)
                    {
                        recordIncompleteResponseFailure();
                    }
                    else
                    {
                        mCommandFailures++;
                    }
                }
                // Called inside mLockObject on every path; without forcing and in continuous mode
                // it keeps the link open.
                disconnect(forceClose);
            }
        }

        // Returns whichever callback's value was produced; it can be null only if the error
        // callback returned null.
        return returnValue;
    }

    /**
     * Adds one to the failure count and logs it; callers decide when an incomplete read counts.
     */
    private void recordIncompleteResponseFailure()
    {
        mCommandFailures++;
        Logger.get().w(LOG_TAG, "sendAndReceiveBytes(): response read did not complete on " + mChannelName
                + "; counting as a command failure (mCommandFailures=" + mCommandFailures + ")");
    }

    /** Returns the port read timeout value. */
    @Override
    public int getReadTimeout()
    {
        return mReadTimeout; // read without locking mLockObject to avoid unneeded delays.
    }

    /** Sets the port read timeout value. */
    @Override
    public void setReadTimeout(int readTimeout)
    {
        // The update is done under the lock so the field and the stream's timeout change together.
        synchronized(mLockObject)
        {
            mReadTimeout = readTimeout;
            // Propagate the new timeout to any existing waitable stream.
            if (mWaitableStream != null)
            {
                // An existing stream gets the new value at once; a new stream receives it in
                // open().
                mWaitableStream.setReadTimeout(readTimeout);
            }
        }
    }

    /** Returns the port write timeout value. */
    @Override
    public int getWriteTimeout()
    {
        // Read under the lock, unlike getReadTimeout.
        synchronized(mLockObject)
        {
            return mWriteTimeout;
        }
    }

    /** Sets the port write timeout value. */
    @Override
    public void setWriteTimeout(int writeTimeout)
    {
        synchronized(mLockObject)
        {
            // A change also reaches the current stream at once.
            mWriteTimeout = writeTimeout;
            // Propagate the new timeout to any existing waitable stream.
            if(mWaitableStream != null)
            {
                mWaitableStream.setWriteTimeout(writeTimeout);
            }
        }
    }

    /**
     * Returns {@code true} if the OBC rapid-reset backoff is currently active for this channel.
     *
     * <p>The backoff is active after several consecutive short-lived OBC connections. During the
     * backoff, the caller should not attempt to reconnect to this channel.
     *
     * <p>The backoff is cleared by the {@link #mBluetoothDisconnectReceiver} when
     * {@code ACL_CONNECTED} fires for the matching OBC address.
     * @return {@code true} if backoff is active, {@code false} if normal retry is permitted.
     */
    @Override
    public boolean isRapidResetBackoffActive()
    {
        // Reads the tracker's current state without changing it.
        return mRapidResetTracker.isBackoffNeeded();
    }

    /**
     * Resets the OBC rapid-reset backoff tracker, immediately unblocking {@link #connect}.
     */
    @Override
    public void btRapidResetBackoffReset()
    {
        // Resets the current tracker instance, so the next connect() is not refused by backoff.
        mRapidResetTracker.reset();
    }

    /** Returns the health of this channel based on the command failure count. */
    public ChannelHealth getChannelHealth()
    {
        // With a maximum of 3: 0 failures is HEALTHY, 1 or 2 is MARGINAL, 3 or more is DEAD.
        // connect() sets the count to the maximum before opening, so the channel reads DEAD until
        // an open succeeds.
        ChannelHealth health;

        if (mCommandFailures > 0)
        {
            if (mCommandFailures < getMaxCommandFailures())
            {
                Logger.get().v(LOG_TAG, String.format(Locale.US, "getChannelHealth(): %1$s is marginal; number of failures: %2$d", mChannelName, mCommandFailures));
                health = ChannelHealth.MARGINAL;
            }
            else
            {
                Logger.get().v(LOG_TAG, String.format(Locale.US, "getChannelHealth(): %1$s is dead; number of failures: %2$d", mChannelName, mCommandFailures));
                health = ChannelHealth.DEAD;
            }
        }
        else
        {
            Logger.get().z(LOG_TAG, String.format(Locale.US, "getChannelHealth(): %1$s is healthy; number of failures: %2$d", mChannelName, mCommandFailures));
            health = ChannelHealth.HEALTHY;
        }

        return health;
    }

    /** Returns the human-readable name of this channel (e.g. "Data Channel"). */
    public String getChannelName()
    {
        return mChannelName;
    }

    /**
     * Synchronously bonds this device.
     *
     * <p>Below API 31 explicit bonding is skipped; bonding happens during socket connection.
     * From API 31 on, a BOND_STATE_CHANGED receiver is registered, createBond() is called if needed,
     * and the bond is awaited up to {@link #BOND_WAIT_TIMEOUT}.
     *
     * @param btDevice the remote BluetoothDevice to bond
     * @return true if bonded or explicit bonding is skipped; false on missing permission, failure or timeout
     */
    private boolean bond(final BluetoothDevice btDevice)
    {
        // Below API 31 no bonding is attempted, and the socket connect in open() proceeds without
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            Logger.get().z(LOG_TAG, String.format(Locale.US,
                    "bond(): Skipping explicit bonding on Android 7-11 " +
                    "(automatic bonding during socket connection), btAddress: %1$s",
                    btDevice.getAddress()));
            return true;
        }

        // Without BLUETOOTH_CONNECT, bonding is refused, so open() throws for a secure channel.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
        {
            Logger.get().w(LOG_TAG, "bond(): Missing BLUETOOTH_CONNECT permission");
            return false;
        }
        // An already bonded device returns at once without registering a receiver.
        if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            Logger.get().z(LOG_TAG,
                    String.format("bond(): Device already bonded, btAddress: %1$s",
                            btDevice.getAddress()));
            return true;
        }

        // Capacity one: the first BONDED event fills it, and later events are rejected by offer
        // and only logged.
        final BlockingQueue<Boolean> bondResultBlockingQueue = new ArrayBlockingQueue<>(1);

        // Only a transition to BOND_BONDED for this address is signalled; any other bond state
        // change leaves the poll below waiting.
        BroadcastReceiver received = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()))
                {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The address comparison here is case-sensitive, unlike the ACL receiver's.
                    if (device != null && device.getAddress().equals(btDevice.getAddress()))
                    {
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                        {
                            if (!bondResultBlockingQueue.offer(true))
                            {
                                Logger.get().v(LOG_TAG, "bond(): Bond result queue already populated");
                            }
                        }
                    }
                }
            }
        };

        try
        {
            // The starting state decides whether createBond() is needed.
            int startingBondState = btDevice.getBondState();

            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "bond(): START - btName: %1$s, btAddress: %2$s, status: %3$s",
                    btDevice.getName(), btDevice.getAddress(),
                    startingBondState == BluetoothDevice.BOND_BONDED ? "Bonded" :
                    startingBondState == BluetoothDevice.BOND_BONDING ? "Bonding" : "None"
            ));

            IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Registered before createBond() so a quick bond event is not missed.
            mContext.registerReceiver(received, bondFilter,
                    Context.RECEIVER_EXPORTED);

            if (startingBondState == BluetoothDevice.BOND_NONE)
            {
                // If createBond() cannot start, the method returns false and the finally block
                // unregisters the receiver.
                if (!btDevice.createBond())
                {
                    Logger.get().w(LOG_TAG,
                            String.format(Locale.US,
                                    "bond(): createBond() failed to start, btAddress: %1$s",
                                    btDevice.getAddress()));
                    return false;
                }
            }
            else if (startingBondState == BluetoothDevice.BOND_BONDING)
            {
                Logger.get().d(LOG_TAG,
                        String.format(Locale.US,
                                "bond(): Bonding already in progress, waiting for completion, " +
                                "btAddress: %1$s", btDevice.getAddress()));
            }

            // Blocks the calling thread for up to 20 s; when called from open() this happens while
            // holding mLockObject.
            Boolean result = bondResultBlockingQueue.poll(BOND_WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
            // The live bond state is rechecked as a fallback, since the result is treated as
            // bonded if either says so.
            boolean bonded = Boolean.TRUE.equals(result) || btDevice.getBondState() == BluetoothDevice.BOND_BONDED; // poll result OR live state

            Logger.get().d(LOG_TAG,
                    String.format(Locale.US, "bond(): COMPLETED - btName: %1$s, btAddress: %2$s, result: %3$s",
                            btDevice.getName(), btDevice.getAddress(),
                            bonded ? "Success" : "Timed Out"));

            return bonded;
        }
        catch (Exception e)
        {
            // Any exception, including interruption of the poll, counts as a failed bond.
            Logger.get().d(LOG_TAG, "bond(): failed to bond", e);
            return false;
        }
        finally
        {
            // Always unregisters the local receiver, even on early returns.
            try { mContext.unregisterReceiver(received); }
            catch (Exception e) { Logger.get().d(LOG_TAG, "bond(): failed to unregister receiver", e); }
        }
    }

    /**
     * Runs under mLockObject. Returns false with mLastException set for permission, adapter or
     * address problems; throws IOException for bonding, socket creation and connect failures; and
     * returns true only when the socket is connected and its streams are wrapped.
     */
    private boolean open(String btAddress) throws IOException
    {
        boolean result = false;
        synchronized(mLockObject)
        {
            logLifecycle("OPEN_BEGIN", "btAddressNormalized=" + btAddress);
            // The permission is checked only on API 31 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            {
                mLastException = new SecurityException("Missing BLUETOOTH_CONNECT permission for " + mChannelName);
                Logger.get().e(LOG_TAG, "open(): " + mChannelName + ": missing BLUETOOTH_CONNECT permission", mLastException);
                logLifecycle("OPEN_ABORT", "missing BLUETOOTH_CONNECT permission");
                return false;
            }

            // A missing or disabled adapter fails the attempt before any socket is created.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null)
            {
                mLastException = new IllegalStateException("Bluetooth adapter is null for " + mChannelName);
                Logger.get().e(LOG_TAG, "open(): " + mChannelName + ": Bluetooth adapter is null", mLastException);
                logLifecycle("OPEN_ABORT", "adapter=null");
                return false;
            }

            if (!adapter.isEnabled())
            {
                mLastException = new IllegalStateException("Bluetooth adapter is disabled for " + mChannelName);
                Logger.get().w(LOG_TAG, "open(): " + mChannelName + ": Bluetooth adapter is disabled", mLastException);
                logLifecycle("OPEN_ABORT", "adapter=disabled");
                return false;
            }

            BluetoothDevice btDevice;
            try
            {
                // getRemoteDevice rejects an invalid address with IllegalArgumentException, which
                // is stored and turned into false.
                btDevice = adapter.getRemoteDevice(btAddress);
            }
            catch (IllegalArgumentException e)
            {
                mLastException = e;
                Logger.get().e(LOG_TAG, "open(): " + mChannelName + ": invalid remote Bluetooth address " + btAddress, mLastException);
                logLifecycle("OPEN_ABORT", "invalid remote device address");
                return false;
            }

            // Device models listed in this resource use the reflection socket path instead of the
            // UUID-based API.
            String[] ignoreNewSocketWayDeviceModes = mContext.getResources().getStringArray(R.array.ignore_new_socket_way_device_mode);
            boolean ignoreNewSocketWay = false;

            // Converts the timer's seconds to milliseconds; for example, 0.3 s gives 300 ms, and
            // the pause below is then 700 ms.
            double closeTimeSinceWaitTime = mCloseTime.getElapsedTimeAtThisPointFromStart() * 1000.0;
            Logger.get().d(LOG_TAG, String.format(Locale.US, "open(): %1$s, btAddress: %2$s, time since close: %3$.3f ms", mChannelName, mBtAddress, closeTimeSinceWaitTime));

            // Discovery is cancelled before the socket is created and connected.
            adapter.cancelDiscovery();

            // ensure that it is closed long enough so the device is ready to be opened again
            if (closeTimeSinceWaitTime < CLOSE_TO_OPEN_DELAY)
            {
                // Sleeps only for the remainder of CLOSE_TO_OPEN_DELAY since the last actual
                // release.
                GenUtils.pause(CLOSE_TO_OPEN_DELAY - ((long) closeTimeSinceWaitTime));
            }

            // The model must match an entry exactly; a null model is compared as the value
            // notNullStr returns.
            for (String deviceMode : ignoreNewSocketWayDeviceModes)
            {
                if (deviceMode.equals(StringUtils.notNullStr(Build.MODEL)))
                {
                    ignoreNewSocketWay = true;
                    break;
                }
            }

            // A secure channel must be bonded before the socket is opened.
            if (mSecure && !bond(btDevice))
            {
                // A bonding failure aborts the attempt with an IOException, which connect()
                // catches and counts as a failed try.
                throw new IOException("Secure channel bonding precondition failed for btAddress: " + btAddress);
            }

            if (ignoreNewSocketWay)
            {
                try
                {
                    // using reflection for old createRfcommSocket/createInsecureRfcommSocket
                    if (mSecure)
                    {
                        Logger.get().d(LOG_TAG, String.format("open(): %1$s: using reflection for createRfcommSocket", mChannelName));
                        // The reflection path always uses channel 1 and ignores mChannelUuid.
                        mSocket = (BluetoothSocket) btDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(btDevice, 1);
                    }
                    else
                    {
                        Logger.get().d(LOG_TAG, String.format("open(): %1$s: using reflection for createInsecureRfcommSocket", mChannelName));
                        mSocket = (BluetoothSocket) btDevice.getClass().getMethod("createInsecureRfcommSocket", int.class).invoke(btDevice, 1);
                    }
                }
                catch (Exception e)
                {
                    if (mSecure)
                    {
                        // Reflection failures are wrapped in IOException so connect() handles them
                        // like any open failure.
                        throw new IOException("Older createRfcommSocket failed.", e);
                    }
                    else
                    {
                        throw new IOException("Older createInsecureRfcommSocket failed.", e);
                    }
                }
            }
            else
            {
                // Established normal way to use standard API
                UUID uuid = UUID.fromString(mChannelUuid);
                if (mSecure)
                {
                    // The standard path selects the service by mChannelUuid, with secure or
                    // insecure sockets by mSecure.
                    mSocket = btDevice.createRfcommSocketToServiceRecord(uuid);
                }
                else
                {
                    mSocket = btDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                }
            }

            // A null socket is turned into an IOException.
            if (mSocket == null)
            {
                Logger.get().e(LOG_TAG, String.format("open(): create socket failed for %1$s. btAddress: %2$s", mChannelName, btAddress));
                throw new IOException("Bluetooth socket not created.");
            }

            // Stamp this epoch so any still-queued disconnect-cleanup task knows
            // a new connection exists and must not close the fresh socket.
            mConnectionEpoch.incrementAndGet();

            // The epoch was raised just before this log, so any queued ACL cleanup will now skip
            // itself.
            Logger.get().d(LOG_TAG, String.format(Locale.ROOT, "open(): %1$s Bluetooth %2$s open, btAddress: %3$s, scanMode: %4$d", mSecure ? "secure" : "insecure", mChannelName, btAddress, adapter.getScanMode()));

            // Watchdog: if socket.connect() is still blocked after SOCKET_CONNECT_TIMEOUT_MS,
            // close the socket so connect() fails with an IOException.
            final AtomicBoolean connectCompleted = new AtomicBoolean(false);
            // The watchdog keeps its own reference, so it closes this socket even if mSocket is
            // replaced later.
            final BluetoothSocket socketForTimeout = mSocket;
            // The watchdog sleeps 15 s and then closes the socket unless connect() has completed;
            // open() interrupts it when connect returns or fails.
            Thread timeoutThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(SOCKET_CONNECT_TIMEOUT_MS);
                        // connectCompleted is set only after connect() returns, so a slow success
                        // is never closed by the watchdog.
                        if (connectCompleted.get()) return; // already done, no-op
                        Logger.get().w(LOG_TAG,
                            "open(): connect() on " + mChannelName
                                + " timed out after " + SOCKET_CONNECT_TIMEOUT_MS + " ms — closing socket to unblock FSM thread");
                        // Closing the socket makes the blocked connect() throw an IOException,
                        // which the catch below handles.
                        socketForTimeout.close();
                    }
                    catch (InterruptedException ignored)
                    {
                        // interrupted once open() finished with connect() — no-op
                    }
                    catch (IOException e)
                    {
                        Logger.get().v(LOG_TAG,
                            "open(): timeout-triggered socket close threw: " + e.getMessage());
                    }
                }
            }, "BtConnectTimeout-" + mChannelName);
            // A daemon thread does not keep the process alive if it is still sleeping.
            timeoutThread.setDaemon(true);
            timeoutThread.start();

            try
            {
                // Blocks until the link is up or fails, up to the watchdog limit.
                mSocket.connect();
                // Marked done before the isConnected check so the watchdog ignores this socket
                // from now on.
                connectCompleted.set(true); // mark done before checking isConnected()
                if (!mSocket.isConnected())
                {
                    Logger.get().v(LOG_TAG, "open(): socket failed to connect on " + mChannelName);
                    throw new IOException("Socket not connected after connect() call");
                }

                // Now that socket is connected, wrap streams with WaitableStream
                mWaitableStream = new WaitableStream(mSocket.getInputStream(), mSocket.getOutputStream(), mChannelName);
                // The stream starts with the channel's current timeouts.
                mWaitableStream.setReadTimeout(mReadTimeout);
                mWaitableStream.setWriteTimeout(mWriteTimeout);

                Logger.get().d(LOG_TAG, "open(): waitable stream created on " + mChannelName);
            }
            catch (IOException e)
            {
                Logger.get().w(LOG_TAG, String.format("open(): %1$s connection or stream creation failed: %2$s", mChannelName, e.getMessage()));

                // Clean up on failure
                try
                {
                    // A failed socket is closed and nulled so disconnectInternal and the next
                    // attempt start clean; mCloseTime is not started here.
                    if (mSocket != null) {
                        mSocket.close();
                        mSocket = null;
                    }
                }
                catch (IOException closeEx)
                {
                    Logger.get().v(LOG_TAG, "open(): error closing socket after failure: " + closeEx.getMessage());
                }

                // The original IOException is rethrown after cleanup, so connect() records it as
                // the last exception.
                throw e; // Re-throw the original exception
            } finally {
                // Always interrupt the timeout thread — completed or failed.
                timeoutThread.interrupt();
            }

            // Reached only after connect() succeeded and the stream was created.
            result = true;
            logLifecycle("OPEN_END_SUCCESS", "btAddressNormalized=" + btAddress);
        }
        // Always true on this path; every failure either returned false earlier or threw.
        return result;
    }

    /**
     * Sets the maximum number of command failures permitted before commands will fail based
     * on the Channel Health
     *
     * @param maxFailures   The maximum number of command failures permitted before commands will fail based
     *                      on the Channel Health
     */
    public void setMaxCommandFailures(int maxFailures)
    {
        // Changes the DEAD threshold for the next health check and for the failure count set at
        // the start of each connect().
        synchronized (mLockObject)
        {
            mMaxCommandFailures = maxFailures;
        }
    }

    /**
     * Sets the maximum number of consecutive connect failures permitted before giving up on connecting.
     *
     * @param maxFailures   The maximum number of connect failures permitted before giving up on connecting.
     */
    public void setMaxConnectFailures(int maxFailures)
    {
        // Read at the next connect() to decide how many attempts to make.
        synchronized (mLockObject)
        {
            mMaxConnectFailures = maxFailures;
        }
    }

    /**
     * Sets if an IO Exception should force the connection to close or not.
     *
     * @param value   The value to set
     */
    public void setForceDisconnectOnIOExceptions(boolean value)
    {
        // Read by sendAndReceiveBytes when an IOException was recorded.
        synchronized (mLockObject) 
        {
            mForceDisconnectOnIOException = value;
        }
    }

    /**
     * Sets the wait time ({@code ms}) between connect retry attempts.
     *
     * @param ms wait time in milliseconds; must be positive
     */
    public void setConnectRetryTimeoutMs(long ms)
    {
        // Zero or negative values are rejected, so connect() always sleeps a positive time between
        // attempts.
        if (ms <= 0)
            throw new IllegalArgumentException("ms must be > 0");
        mConnectRetryTimeoutMs = ms;
    }

    /** Returns the wait time ({@code ms}) between connect retry attempts. */
    long getConnectRetryTimeoutMs()
    {
        return mConnectRetryTimeoutMs;
    }

    /**
     * Replaces the whole tracker, so its consecutive count and any active backoff start over; the
     * new tracker reads SystemClock directly.
     */
    public void setRapidResetDetectionCount(int count)
    {
        if (count < 1)
            throw new IllegalArgumentException("count must be >= 1");
        mRapidResetTracker = new RapidResetTracker(
            SHORT_LIVED_CONNECTION_THRESHOLD_MS,
            count,
            RAPID_RESET_COOLDOWN_MS,
            () -> SystemClock.elapsedRealtime()
        );
    }
    /**
     * Reads from the current tracker, which setRapidResetDetectionCount may have replaced.
     */
    int getRapidResetDetectionCount()
    {
        return mRapidResetTracker.getDetectionCount();
    }

    /**
     * Closes the socket.
     */
    private void close() throws IOException
    {
        close(true);
    }

    /**
     * Closes the waitable stream and the socket.
     * @param startCloseTimer   whether to start the close timer
     */
    private void close(boolean startCloseTimer) throws IOException
    {
        // The stream is closed in try and the socket in finally, so the socket is closed even if
        // the stream close throws; that exception then propagates after the socket close.
        synchronized (mLockObject)
        {
            logLifecycle("CLOSE_BEGIN", "");
            try
            {
                if (mWaitableStream != null)
                {
                    Logger.get().z(LOG_TAG, String.format("close(): %1$s: closing waitable stream", mChannelName));
                    mWaitableStream.close();
                    mWaitableStream = null;
                }
            }
            finally
            {
                if(mSocket != null)
                {
                    Logger.get().z(LOG_TAG, "close(): closing socket for " + mChannelName);

                    mSocket.close();
                    mSocket = null;

                    // mCloseTime starts only when a socket was actually closed and the caller
                    // asked for it.
                    if(startCloseTimer)
                    {
                        mCloseTime.start();
                        Logger.get().z(LOG_TAG, String.format("close(): %1$s: close time started.", mChannelName));
                    }
                }
            }

            logLifecycle("CLOSE_END", "");
        }
    }

    /**
     * Underlying read operation on the WaitableStream.
     * @param buffer    The data buffer
     * @param offset    The position in this {@code buffer} at which to start storing bytes
     * @param length    The maximum number of bytes to read from the InputStream into this {@code buffer}
     * @return          The number of bytes that were read into the {@code buffer} or -1 if the end of the stream was reached.
     * @throws IOException  If the stream is not initialized or a read error occurs.
     */
    private int read(byte[] buffer, int offset, int length) throws IOException
    {
        // Reads no lock itself; callers reach it from readBytes, which already holds mLockObject.
        if (mWaitableStream == null)
        {
            throw new IOException(mChannelName + ": Waitable stream not initialized.");
        }

        // Returns whatever the stream returns, within the stream's current read timeout.
        return mWaitableStream.read(buffer, offset, length);
    }

    /**
     * Underlying write operation on the WaitableStream.
     * @param buffer    The data buffer
     * @param offset    The start offset in the {@code buffer} of the data to write.
     * @param length    The number of bytes to write.
     * @throws IOException  If the stream is not initialized or a write error occurs.
     */
    private void write(byte[] buffer, int offset, int length) throws IOException
    {
        // A missing stream becomes an IOException, which sendBytes stores as the last exception.
        if (mWaitableStream == null)
        {
            throw new IOException(mChannelName + ": Waitable stream not initialized.");
        }

        mWaitableStream.write(buffer, offset, length);
    }

    /**
     * Underlying flush operation. Errors are logged and stored as the last exception.
     */
    private void flush()
    {
        // Flush errors, including a missing stream, are stored in mLastException and never thrown.
        synchronized (mLockObject)
        {
            try
            {
                if (mWaitableStream == null)
                {
                    throw new IOException(mChannelName + ": Waitable stream not initialized.");
                }

                mWaitableStream.flush();
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "flush(): Exception on " + mChannelName, e);
                mLastException = e;
            }
        }
    }

    private void resetLastException()
    {
        // Clears the exception under the lock so readers see the reset.
        synchronized (mLockObject)
        {
            this.mLastException = null;
        }
    }

    /**
     * Re-enables the Bluetooth adapter once it has been disabled for the configured time.
     */
    public static void reEnableBluetooth()
    {
        // A btEnableTime of 0 disables the feature. Otherwise the first call with the adapter off
        // records the time, and a call at least btEnableTime seconds later enables it unless it is
        // already turning on; for example, 30 means 30000 ms.
        final int btEnableTime = Config.getInstance().getSettingModule().getBtEnableTime();

        if(btEnableTime != 0)
        {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if(adapter != null)
            {
                final boolean isAdapterEnabled = adapter.isEnabled();

                // An enabled adapter clears the recorded time so the next disable starts a fresh
                // wait.
                if(isAdapterEnabled && mBtDisableTime != null)
                {
                    mBtDisableTime = null;
                }
                else if(!isAdapterEnabled)
                {
                    if(mBtDisableTime == null)
                    {
                        mBtDisableTime = DTDateTime.now();
                    }
                    else if(DTDateTime.now().getTime() - mBtDisableTime.getTime() >= btEnableTime * 1000L
                            && adapter.getState() != BluetoothAdapter.STATE_TURNING_ON)
                    {
                        // The recorded time is cleared after enable(), so a further disable starts
                        // a new wait.
                        adapter.enable();
                        mBtDisableTime = null;
                    }
                }
            }
        }
    }

    /**
     * Reads and discards up to numberOfEvents events with no deadline; it stops early after
     * MAX_EVENT_ERRORS consecutive failures, and a zero or negative count reads nothing.
     */
    private void flushAllEvents(int numberOfEvents)
    {
        int totalEventParseErrors = 0;
        int i = 0;
        while(i < numberOfEvents && totalEventParseErrors < MAX_EVENT_ERRORS)
        {
            try
            {
                // Each successful read resets the error count, so only consecutive failures stop
                // the flush.
                readEventBytes();
                totalEventParseErrors = 0;
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "flushAllEvents: failed at position: " + i + " on " + mChannelName);
                totalEventParseErrors++;
            }
            i++;
        }
        Logger.get().v(LOG_TAG, "flushAllEvents(): completed on " + mChannelName);
    }

    private BaseObcEntry readAndProcessEvent(IObcEventsResponse response, int[] eventIdBox, long deadlineMs) throws IObcEventsResponse.BadEventException, ObcEntryLengthException, IObcEventsResponse.CorruptEventException
    {
        // The parameter is a duration, which readEventBytes converts to an absolute deadline.
        byte[] eventBytes = readEventBytes(deadlineMs);
        // The id decoded at offset 0 is stored before processing, so a failure in processEvent
        // still leaves the id for the caller's log.
        eventIdBox[0] = BitConverter.toUnsignedInt(eventBytes, 0);
        return response.processEvent(eventBytes);
    }

    private byte[] readEventBytes() throws IObcEventsResponse.BadEventException
    {
        // Without a deadline, reads are bounded only by mReadTimeout and the retry count.
        return readEventBytes(NO_READ_DEADLINE_MS);
    }

    /** Reads the complete OBC event, header and payload, within the given duration. */
    private byte[] readEventBytes(long deadlineMs) throws IObcEventsResponse.BadEventException
    {
        // The parameter is a duration; for example, 12000 at clock 50000 gives 62000, and the
        // header and payload reads share that one deadline.
        long eventReadDeadlineMs = deadlineMs == NO_READ_DEADLINE_MS
                ? Long.MAX_VALUE
                : deadlineMs + mElapsedRealtimeMillis.getAsLong();
        Logger.get().z(LOG_TAG, "readEventBytes(): reading header start on " + mChannelName);
        // 8-byte event header; the total event length is at index 6
        byte[] startBuffer = new byte[8];
        // The header read gets whatever time is left before the deadline.
        int startBytesRead = readBytes(startBuffer, startBuffer.length, EVENTS_READ_RETRY_COUNT,
                remainingDurationUntil(eventReadDeadlineMs));
        if (startBytesRead != startBuffer.length)
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "readEventBytes(): event header is too short: received %1$d of %2$d expected bytes, read timeout=%3$d ms, on %4$s",
                    startBytesRead, startBuffer.length, getReadTimeout(), mChannelName));
            // The third argument tells the exception whether nothing at all was read.
            throw new IObcEventsResponse.BadEventException(startBytesRead, startBuffer, startBytesRead == 0);
        }

        // The length at offset 6 includes the 8-byte header; for example, 20 means 12 more bytes
        // follow.
        int totalEventLength = BitConverter.toUnsignedInt(startBuffer, 6);
        // A length shorter than the header is rejected before any payload read.
        if (totalEventLength < startBuffer.length)
        {
            Logger.get().e(LOG_TAG, String.format(Locale.US,
                    "readEventBytes(): invalid event length %1$d (header is %2$d bytes) on %3$s",
                    totalEventLength, startBuffer.length, mChannelName));
            throw new IObcEventsResponse.BadEventException(startBytesRead, startBuffer);
        }
        int remainingLength = totalEventLength - startBuffer.length;
        // A total of exactly 8 gives an empty payload, and the read below asks for zero bytes.
        byte[] remainingBuffer = new byte[remainingLength];
        Logger.get().z(LOG_TAG, String.format(Locale.US, "readEventBytes(): reading remaining data length: %1$d on %2$s",
                remainingLength,
                mChannelName));
        // The payload read uses the time left after the header read.
        int eventBytesRead = readBytes(remainingBuffer, remainingBuffer.length, EVENTS_READ_RETRY_COUNT,
                remainingDurationUntil(eventReadDeadlineMs));

        // we build the complete event data
        byte[] eventData = new byte[totalEventLength];
        // The event array is assembled before the length check so the exception below carries the
        // bytes actually received; the unread tail stays zero.
        System.arraycopy(startBuffer, 0, eventData, 0, startBuffer.length);

        // if we have additional bytes, then we need to copy them
        if (remainingLength > 0)
            System.arraycopy(remainingBuffer, 0, eventData, startBuffer.length, remainingLength);

        if (eventBytesRead != remainingLength)
        {
            Logger.get().e(LOG_TAG, String.format(Locale.US,
                    "readEventBytes(): corrupt event CRC failed. Not enough bytes read: %1$d, on %2$s",
                    eventBytesRead, mChannelName));
            // A short payload is reported as a bad event carrying the full length and the partial
            // data.
            throw new IObcEventsResponse.BadEventException(totalEventLength, eventData);
        }

        return eventData;
    }

    /**
     * Converts an absolute monotonic deadline into the remaining {@code readBytes} duration. Zero
     * means the deadline is exhausted; the sentinel means the read remains unbounded.
     */
    private long remainingDurationUntil(long deadlineMs)
    {
        // Example: a deadline of 62000 at clock 61500 leaves 500; past the deadline it gives 0.
        return deadlineMs == Long.MAX_VALUE
                ? NO_READ_DEADLINE_MS
                : Math.max(0L, deadlineMs - mElapsedRealtimeMillis.getAsLong());
    }

    private boolean isAckDeadlineApproaching(final PerformanceTimer timer)
    {
        // Compares the elapsed time in milliseconds with the 20 s budget; an elapsed time of
        // exactly 20.0 s already counts as approaching.
        return (long) (timer.getElapsedTimeAtThisPointFromStart() * 1000.0)
               >= EVENTS_ACK_DEADLINE_MS;
    }

    private long remainingAckBudgetMs(final PerformanceTimer timer)
    {
        // Example: 7.5 s elapsed leaves 12500 ms; after 20 s it returns 0.
        final long elapsedMs = (long) (timer.getElapsedTimeAtThisPointFromStart() * 1000.0);
        return Math.max(0L, EVENTS_ACK_DEADLINE_MS - elapsedMs);
    }

    /**
     * Returns whether the three-byte ack was written; callers store this on the response.
     */
    private boolean sendAcknowledgement(byte responseCode, int recordCount)
    {
        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        Logger.get().z(LOG_TAG, String.format(Locale.US, "sendAcknowledgement(): responseCode=%1$s, numOfRecords=%2$d (%3$d/%2$d) on %4$s", getResponseCodeAsString(responseCode), recordCount, responseCode, mChannelName));
        // The record count is encoded in two bytes by buildDataAcknowledgement.
        byte[] ack = buildDataAcknowledgement(responseCode, recordCount);
        boolean ackSent = sendBytes(ack);
        Logger.get().z(LOG_TAG, String.format(Locale.US, "sendAcknowledgement(): %1$s: Total processing time: %2$.6f seconds", mChannelName, timer.getElapsedTimeAtThisPointFromStart()));
        return ackSent;
    }

    private String getResponseCodeAsString(byte responseCode)
    {
        // Only the four known constants have names; any other code logs as UNKNOWN.
        switch (responseCode)
        {
            case ObcConstants.RTERR_SUCCESS:
                return "RTERR_SUCCESS";
            case ObcConstants.RTERR_OTHER:
                return "RTERR_OTHER";
            case ObcConstants.RTERR_CRC:
                return "RTERR_CRC";
            case ObcConstants.RTERR_PARTIAL_CRC:
                return "RTERR_PARTIAL_CRC";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Layout: error code at index 0 and the two-byte record count at indices 1 and 2.
     */
    private static byte[] buildDataAcknowledgement(byte errCode, int numRecords)
    {
        byte[] ack = new byte[ACK_PACKET_SIZE];
        ack[0] = errCode;
        BitConverter.getBytes2(numRecords).copyTo(ack, 1);
        return ack;
    }

    /** Returns the number of command failures at which the channel is dead. */
    private int getMaxCommandFailures()
    {
        synchronized (mLockObject)
        {
            return mMaxCommandFailures;
        }
    }

    private int getMaxConnectFailures()
    {
        synchronized (mLockObject)
        {
            return mMaxConnectFailures;
        }
    }

    private boolean isForceDisconnectOnIOExceptions()
    {
        synchronized (mLockObject)
        {
            return mForceDisconnectOnIOException;
        }
    }

    // Simple helper method to print only the calling class and method
    private String formatCallingClassAndMethodString(StackTraceElement[] stack)
    {
        // Picks a fixed depth in the supplied stack trace; a trace with fewer than four frames
        // gives UNKNOWN#UNKNOWN.
        if (stack.length >= 4)
        {
            return stack[3].getClassName() + "#" + stack[3].getMethodName();
        }
        return "UNKNOWN#UNKNOWN";
    }

    private static boolean isHardSocketFailure(Exception exception)
    {
        // Only IOExceptions can count as hard socket failures.
        if (!(exception instanceof IOException))
        {
            return false;
        }

        String message = exception.getMessage();
        if (message == null)
        {
            // An IOException without a message is never treated as a hard failure.
            return false;
        }

        String normalizedMessage = message.toLowerCase(Locale.US);
        // The message is lowercased with Locale.US, so "Broken pipe" and "Connection reset by
        // peer" both match.
        return normalizedMessage.contains("broken pipe") || normalizedMessage.contains("connection reset");
    }

    private void logLifecycle(String event, String detail)
    {
        // Every lifecycle line carries the channel identity, the mode flags and the open flag read
        // at logging time, plus the caller found at a fixed stack depth.
        Logger.get().i(LOG_TAG, String.format(Locale.US,
                "BT_CHANNEL_%1$s: %2$s (%3$s) btAddress=%4$s continuousSupported=%5$b inContinuous=%6$b deviceOpen=%7$b; %8$s; by=%9$s",
            event,
            mChannelName,
            mChannelUuid,
                mBtAddress,
                mIsContinuousModeSupported,
                mIsInContinuousMode,
                mDeviceOpen.get(),
                detail,
                formatCallingClassAndMethodString(Thread.currentThread().getStackTrace())));
    }

    // Type Def
    public enum ChannelHealth
    {
        /**
         * HEALTHY means no failures, MARGINAL means some failures below the maximum, and DEAD
         * means the maximum has been reached, as computed by getChannelHealth.
         */
        HEALTHY,
        MARGINAL,
        DEAD
    }

}
