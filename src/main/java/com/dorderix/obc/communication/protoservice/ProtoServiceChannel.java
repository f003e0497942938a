/*
 * Exchanges OBC commands and replies over one ProtoCodec destination app and channel id, and turns
 * each reply into a response object. Every send method builds a success callback that reads and
 * parses the reply and an error callback that yields a -2 response. It passes both, with the
 * command bytes, to sendAndReceiveBytes. That method holds mLockObject while it connects (up to
 * three open attempts), flushes pending input, writes the command, runs the success callback and
 * finally calls disconnect. readBytes and sendBytes wrap ProtoCodec's ReadBytesEx and WriteBytesEx
 * and record exceptions in mLastException instead of throwing. Once continuous mode is supported
 * and entered, which a connect command does, non-forced disconnects leave the device open between
 * commands, and getChannelHealth combines the peer state reported to open's callback with the
 * count of failed commands.
 */
package com.dorderix.obc.communication.protoservice;

import android.content.Context;

import com.dorderix.ProtoCodec.ProtoCallback;
import com.dorderix.ProtoCodec.ProtoCodec;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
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
import com.dorderix.obc.contract.communication.IProtoServiceChannel;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.ConnectStats;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.performance.Histogram;
import com.dorderix.utility.performance.PerformanceTimer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ProtoServiceChannel is a {@link CommunicationChannel} that exchanges commands and responses with the OBC
 * through {@link ProtoCodec}.
 */
public class ProtoServiceChannel extends CommunicationChannel implements IProtoServiceChannel {
    /**
     * Result of getChannelHealth: HEALTHY needs the peer up and no failed commands, MARGINAL the
     * peer up and 1 or 2 failures, and DEAD covers everything else.
     */
    public enum ChannelHealth {
        HEALTHY,
        MARGINAL,
        DEAD;
    }

    /**
     * Monitor held by sendAndReceiveBytes and disconnect for their whole body, so the bytes of two
     * commands never interleave on the channel; getLockObject hands it out so callers can hold it
     * across several calls, and Java monitors are reentrant, so the nested disconnect inside
     * sendAndReceiveBytes does not block.
     */
    private final Object mLockObject = new Object();
    /**
     * Collects how many seconds callers waited to enter mLockObject; the whole histogram is logged
     * when one wait exceeds HISTOGRAM_LOG_TIME.
     */
    private final Histogram mLockTimeHistogram = new Histogram();

    /**
     * When false, connect and disconnect ignore mIsInContinuousMode and treat the channel as an
     * ordinary open/close link.
     */
    private boolean mIsContinuousModeSupported = false;
    /**
     * Set by setIsInContinuousMode, and set to true by sendSimpleCommand for a connect command;
     * with support on, it makes disconnect(false) a no-op and is required by connect to skip
     * reopening.
     */
    private boolean mIsInContinuousMode;

    /**
     * Passed to ProtoCodec.Connect in open.
     */
    private final int mSourceAppId;
    /**
     * Addresses every read, write, flush and available-bytes query, and filters the peer-state
     * callbacks in open.
     */
    private final int mDestinationAppId;
    /**
     * Passed with every ReadBytesEx, WriteBytesEx and AvailableBytesEx call, so this object only
     * sees traffic for this channel id.
     */
    private final byte mChannelId;
    /**
     * Used only in log messages.
     */
    private final String mChannelName;
    /**
     * Handed to the events command's processResponse so events responses carry it.
     */
    private final String mBtAddress;

    /**
     * Created once in the constructor; open throws an IOException if it is null.
     */
    private final ProtoCodec mProtoCodec;
    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogUtils mDriverLogUtils;

    private static final String LOG_TAG = ProtoServiceChannel.class.getSimpleName();

    /**
     * True after a successful open; disconnect's close path and sendSimpleCommand's switch into
     * continuous mode set it to false, which makes the next connect call open again.
     */
    private boolean mDeviceOpen;

    /**
     * Started in the constructor; open measures the time since this start and pauses until
     * CLOSE_TO_OPEN_DELAY milliseconds have passed.
     */
    private final PerformanceTimer mCloseTime;
    private static final long CLOSE_TO_OPEN_DELAY = 2000; // Amount of time just before opening connection, compared to time when connection was closed

    /**
     * Last exception caught by connect, disconnect, sendBytes, readBytes or sendAndReceiveBytes;
     * cleared at the start of each exchange and each open attempt, and logged in
     * sendAndReceiveBytes' finally block.
     */
    private Exception mLastException;

    /**
     * Timeout passed unchanged to every ReadBytesEx call; the timeout overloads and the upload
     * callback replace it temporarily and restore it in finally blocks.
     */
    private int mReadTimeout = READ_TIMEOUT;

    /**
     * Whether the peer is up. If peer is up (true) then a channel is healthy, or at worst marginal
     * unless the number of failures indicate otherwise. If peer is down (false) then a channel is
     * presumed dead.
     */
    private boolean mPeerIsUp;

    /**
     * open builds a new ProtoCallback on every call, and this flag makes sure only the first one
     * is added as a listener, so repeated reconnects do not stack listeners.
     */
    private boolean mPeerListenerAdded = false;

    /**
     * Counts failed exchanges: sendAndReceiveBytes resets it to 0 after a successful send and
     * callback and adds 1 whenever the error callback runs. connect sets it to 3 before reopening,
     * so health reads DEAD until a command succeeds.
     */
    private int mCommandFailures;
    /**
     * Also the limit of consecutive read failures at which flushAllEvents stops draining.
     */
    private static final int MAX_ERROR_COUNT = 3; // Number of command errors before channel is deemed unhealthy

    /**
     * In seconds: a lock wait longer than 3.0 seconds causes the full lock-time histogram to be
     * logged.
     */
    private static final double HISTOGRAM_LOG_TIME = 3.0;

    /**
     * ProtoCodec.Connect returning this value is the only outcome open treats as connected.
     */
    private static final int PROTOCODEC_CONNECT_SUCCESS = 0;
    /**
     * WriteBytesEx returning -1 marks a failed write in sendBytes; the file transfer callbacks
     * also reuse it as the response code when no greeting byte arrives.
     */
    private static final int SEND_MESSAGE_FAILURE = -1;

    /**
     * Initial value of mReadTimeout, in whatever unit ReadBytesEx expects.
     */
    private static final int READ_TIMEOUT=5000;

    /**
     * Number of open attempts one connect call makes before it gives up and returns false.
     */
    private static final int MAX_CONNECTION_ATTEMPTS=3;

    /**
     * Initializes the object.
     *
     * @param context Application context object
     * @param sourceAppId The source application ID.
     * @param destinationAppId The destination application ID.
     * @param channelId The Channel ID.
     * @param channelName The name given to the channel.
     * @param btAddress The Bluetooth address passed on to events responses.
     */
    public ProtoServiceChannel(Context context, int sourceAppId, int destinationAppId, byte channelId, String channelName, String btAddress) {

        mSourceAppId=sourceAppId;
        mDestinationAppId=destinationAppId;
        mChannelId=channelId;
        mChannelName=channelName;
        mBtAddress=btAddress;
        // Nothing here checks the result; a null codec is detected later, when open throws an
        // IOException.
        mProtoCodec = ProtoCodec.CreateAPI(context);

        // The driver-log services come from the process-wide container rather than from
        // constructor arguments.
        IPortableIoC portableIoC = Container.getInstance();
        mDriverLogManager = portableIoC.resolve(IDriverLogManager.class);
        mDriverLogUtils = portableIoC.resolve(IDriverLogUtils.class);

        // Initialize histogram
        mLockTimeHistogram.addHistogramElement(0);
        // Adds the histogram elements against which lock waits are counted; the waits are recorded
        // in seconds by PerformanceTimer, from well under a millisecond up to 100.
        mLockTimeHistogram.addHistogramElement(0.00002);
        mLockTimeHistogram.addHistogramElement(0.00003);
        mLockTimeHistogram.addHistogramElement(0.00004);
        mLockTimeHistogram.addHistogramElement(0.00005);
        mLockTimeHistogram.addHistogramElement(0.0001);
        mLockTimeHistogram.addHistogramElement(0.001);
        mLockTimeHistogram.addHistogramElement(0.01);
        mLockTimeHistogram.addHistogramElement(0.1);
        mLockTimeHistogram.addHistogramElement(1);
        mLockTimeHistogram.addHistogramElement(2);
        mLockTimeHistogram.addHistogramElement(5);
        mLockTimeHistogram.addHistogramElement(10);
        mLockTimeHistogram.addHistogramElement(100);

        // The close timer starts at construction, so an open within CLOSE_TO_OPEN_DELAY of
        // creating the channel pauses for the rest of that delay.
        mCloseTime = new PerformanceTimer();
        mCloseTime.start();

        // Goes through the setter rather than assigning the field, so the initial state is logged
        // with a stack trace like every later change.
        setIsInContinuousMode(false);
    }

    @Override
    public Object getLockObject() {
        // While a caller holds this monitor, sendAndReceiveBytes and disconnect on this channel
        // block in other threads.
        return mLockObject;
    }

    @Override
    public boolean connect(boolean captureOBCDiagnostics) {
        Logger.get().v(LOG_TAG, String.format("connect(): Connecting to: %1$s", mChannelName));

        boolean isReallyConnected = false;

        // With continuous mode supported, the channel only counts as connected when it is both in
        // continuous mode and open; without support, being open is enough.
        if (mIsContinuousModeSupported) {
            if (!mIsInContinuousMode || !mDeviceOpen) {
                isReallyConnected = false;
            } else {
                isReallyConnected = true;
            }
        } else if (mDeviceOpen) {
            isReallyConnected = true;
        }

        // An already-open channel returns true at once, without touching mCommandFailures or
        // ConnectStats.
        if (isReallyConnected) {
            Logger.get().v(LOG_TAG, String.format("connect(): %1$s is already open", mChannelName));
            return isReallyConnected;
        }

        Logger.get().v(LOG_TAG, String.format("connect(): need to open the %1$s", mChannelName));

        // Uses the same value as MAX_ERROR_COUNT, so getChannelHealth reports DEAD during the
        // reopen until sendAndReceiveBytes completes a command and resets the count to 0.
        mCommandFailures = 3;
        // Counted for every real reopen, even when captureOBCDiagnostics is false.
        ConnectStats.incObcTotal();
        int attemptCount = MAX_CONNECTION_ATTEMPTS;

        boolean isConnected = false;

        // Tries up to MAX_CONNECTION_ATTEMPTS times; for example, if open returns false twice and
        // true on the third try, the loop ends with attemptCount 0 and connect returns true.
        while (!isConnected && (attemptCount > 0)) {
            // A forced disconnect first, which bypasses the continuous-mode guard, so each attempt
            // starts from a closed state with mDeviceOpen false.
            disconnect(true);
            resetLastException();

            try {
                isConnected = open();
                // If open throws, this assignment is skipped, but the forced disconnect before the
                // try has already set mDeviceOpen to false.
                mDeviceOpen = isConnected;
            } catch (Exception ex) {
                Logger.get().e(LOG_TAG, String.format("connect(): %1$s Exception: %2$s", mChannelName, ex.getMessage()), ex);
                mLastException = ex;
                // Forces the channel closed again after a failed attempt, so no half-opened state
                // carries into the next try.
                disconnect(true);
            }

            attemptCount--;
            if (isConnected) {
                Logger.get().d(LOG_TAG, String.format("connect(): Connection to %1$s, channel: %2$s success.", mDestinationAppId, mChannelName));
            }
        }

        // The success or failure outcome goes into ConnectStats only when the caller asks for it;
        // all send methods here pass true through sendAndReceiveBytes.
        if (captureOBCDiagnostics) {
            ConnectStats.incObcConnections(isConnected);
        }

        return isConnected;
    }

    @Override
    public void disconnect(boolean force) {
        // The timer starts before the synchronized block, so the elapsed time measured inside it
        // is the time spent waiting for mLockObject.
        PerformanceTimer lockTime =new PerformanceTimer();
        lockTime.start();

        synchronized (mLockObject) {
            // Takes a fixed frame of the current stack to name a method above disconnect in the
            // log line; the frame is used for nothing else.
            StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
            StackTraceElement e = stacktrace[3];
            String callingMethod = e.getClassName() + "#" + e.getMethodName();
            Logger.get().v(LOG_TAG, String.format("disconnect(): %1$s: forceClose=%2$b, mIsInContinuousMode=%3$b, by: %4$s", mChannelName, force, mIsInContinuousMode, callingMethod));

            // Seconds spent waiting for the lock, added to the shared histogram.
            double lockTimeSeconds = lockTime.getElapsedTimeAtThisPointFromStart();
            mLockTimeHistogram.addValue(lockTimeSeconds);
            if (lockTimeSeconds > HISTOGRAM_LOG_TIME) {
                Logger.get().d(LOG_TAG, String.format(Locale.US, "disconnect(): %1$s: mLockTimeHistogram: %2$s", mChannelName, mLockTimeHistogram));
            }
            // In continuous mode, a non-forced disconnect, such as the one at the end of every
            // sendAndReceiveBytes, returns here and leaves the device open and mLastException
            // untouched.
            if (mIsContinuousModeSupported && mIsInContinuousMode && !force) {
                Logger.get().v(LOG_TAG, String.format("disconnect(): %1$s: is in continuous mode, will not disconnect.", mChannelName));
                return;
            }

            // sendAndReceiveBytes logs mLastException before it calls disconnect, so clearing it
            // here does not hide that exchange's error from the log.
            resetLastException();

            try {
                Logger.get().v(LOG_TAG, String.format("disconnect(): Disconnecting from %1$s", mChannelName));

                // close itself only logs; clearing mDeviceOpen afterwards is what makes the next
                // connect go through open again.
                close();
                mDeviceOpen = false;
            } catch (Exception ex) {
                Logger.get().e(LOG_TAG, String.format("disconnect(): disconnect(): Exception on %1$s", mChannelName), ex);
                mLastException = ex;
            }
        }
    }

    @Override
    public void setIsInContinuousMode(boolean isInContinuousMode) {
        mIsInContinuousMode = isInContinuousMode;

        // A new Exception is created only to capture the current call stack as text for the debug
        // log; nothing is thrown.
        StringWriter sw = new StringWriter();
        new Exception().printStackTrace(new PrintWriter(sw));
        String exceptionAsString = sw.toString();

        Logger.get().d(LOG_TAG, String.format("setIsContinuousModeSupported(): %1$s: mIsContinuousModeSupported=%2$b\n%3$s", mChannelName, mIsContinuousModeSupported, exceptionAsString));

    }

    @Override
    public IObcResponse sendExtendedCommand(final IObcExtendedCommand obcExtendedCommand, int readTimeout) {
        // The caller's timeout applies only to this one command; the finally block restores the
        // previous value even when the send throws.
        int previousReadTimeout = mReadTimeout;

        try {
            setReadTimeout(readTimeout);
            return sendExtendedCommand(obcExtendedCommand);
        } finally {
            setReadTimeout(previousReadTimeout);
        }
    }

    @Override
    public IObcResponse sendExtendedCommand(final IObcExtendedCommand obcExtendedCommand) {
        Logger.get().v(LOG_TAG, String.format("sendExtendedCommand(): Sending extended command over %1$s", mChannelName));

        // Runs only after sendAndReceiveBytes has connected and written the command. It reads a
        // 3-byte header: byte 0 is the response code and the next bytes hold a total length that
        // includes those 3 header bytes.
        IFunction0<IObcResponse> onSuccessCallback = new IFunction0<IObcResponse>() {
            @Override
            public IObcResponse call() {
                byte[] responseBytes = new byte[3];

                Logger.get().v(LOG_TAG, String.format("sendExtendedCommand.onSuccessCallback(): Reading response header on %1$s", mChannelName));
                int numBytesRead = readBytes(responseBytes, 3);
                byte[] extendedCommand = null;
                if (numBytesRead == 3) {
                    byte responseCode = responseBytes[0];
                    if (responseCode == 0) {
                        int numberOfBytesInResponse = BitConverter.toUnsignedInt(responseBytes, 1);
                        // For example, a total of 10 leaves a payload of 7 bytes to read; a total
                        // of 3 or less leaves no payload, and processResponse gets the code with a
                        // null array.
                        int payloadSize = numberOfBytesInResponse - 3;

                        if (payloadSize > 0) {
                            Logger.get().v(LOG_TAG, String.format(Locale.US, "sendExtendedCommand.onSuccessCallback(): numberOfBytesInResponse=%1$d, payloadSize=%2$d on %3$s", numberOfBytesInResponse, payloadSize, mChannelName));
                            extendedCommand = new byte[payloadSize];
                            numBytesRead = readBytes(extendedCommand, payloadSize);
                            // A short payload read is reported as code -1 rather than as partial
                            // data.
                            if (numBytesRead != payloadSize) {
                                Logger.get().d(LOG_TAG, String.format(Locale.US, "sendExtendedCommand.onSuccessCallback(): error: numBytesRead(%1$d) != payloadSize(%2$d) on %3$s", numBytesRead, payloadSize, mChannelName));
                                return obcExtendedCommand.processResponse(-1, null);
                            }
                        }

                        return obcExtendedCommand.processResponse(responseCode, extendedCommand);
                    } else {
                        // A non-zero code means no length or payload is read; the code goes to
                        // processResponse with null data.
                        Logger.get().e(LOG_TAG, "onSuccessCallback(): Received error code: " + responseCode + " on " + mChannelName);

                        return obcExtendedCommand.processResponse(responseCode, null);
                    }
                } else {
                    Logger.get().e(LOG_TAG, "onSuccessCallback(): Response header too short on " + mChannelName);
                    // Fewer than 3 header bytes, including a timeout where readBytes returns 0,
                    // becomes code -1.
                    return obcExtendedCommand.processResponse(-1, null);
                }

            }
        };

        // sendAndReceiveBytes calls this when connect or the write fails, when the success
        // callback throws, or when it returns null; -2 marks that no reply was parsed.
        IFunction0<IObcResponse> onErrorCallback = new IFunction0<IObcResponse>() {
            @Override
            public IObcResponse call() {
                return new ObcResponse(-2, new byte[0]);
            }
        };

        // Diagnostics are captured and the closing disconnect is not forced, so a channel in
        // continuous mode stays open afterwards.
        return sendAndReceiveBytes(obcExtendedCommand.toByteArray(), onSuccessCallback, onErrorCallback, true, false);
    }

    @Override
    public IObcEventsResponse sendEventsCommand(final IObcEventsCommand obcEventsCommand, int readTimeout) {
        // Same save, set and restore pattern as the extended command overload; the previous
        // timeout comes back in the finally block.
        int previousReadTimeout = mReadTimeout;

        try {
            setReadTimeout(readTimeout);
            return sendEventsCommand(obcEventsCommand);
        } finally {
            setReadTimeout(previousReadTimeout);
        }
    }

    @Override
    public IObcEventsResponse sendEventsCommand(final IObcEventsCommand obcEventsCommand) {
        Logger.get().v(LOG_TAG, String.format("sendEventsCommand(): Sending events command over %1$s", mChannelName));

        // Reads a 3-byte header whose byte 0 is the response code and whose next bytes hold the
        // declared number of events, then reads each event and finally acknowledges how many were
        // taken.
        IFunction0<IObcEventsResponse> onSuccessCallback = new IFunction0<IObcEventsResponse>() {
            @Override
            public IObcEventsResponse call() {
                List<BaseObcEntry> events = new ArrayList<>();
                boolean incompleteEvents = false;

                byte[] responseBytes = new byte[3];
                Logger.get().v(LOG_TAG, "sendEventsCommand.onSuccessCallback(): Reading response header on " + mChannelName);
                int numBytesRead = readBytes(responseBytes, 3);
                if (numBytesRead == 3) {
                    byte responseCode = responseBytes[0];
                    if (responseCode == 0) {
                        // The response object is created before any event is read, because
                        // processEvent on it parses each event's bytes.
                        IObcEventsResponse obcEventsResponse = obcEventsCommand.processResponse(responseCode, mBtAddress);

                        int numberOfEvents = BitConverter.toUnsignedInt(responseBytes, 1);
                        Logger.get().v(LOG_TAG, String.format(Locale.US, "sendEventsCommand.onSuccessCallback(): %1$s: numberOfEvents=%2$d", mChannelName, numberOfEvents));

                        int eventCounter = 0;

                        // Each pass reads one event through readEventBytes, which takes an 8-byte
                        // header and then the rest of the event's declared length.
                        for (int i = 0; i < numberOfEvents; i++) {
                            byte[] eventBytes = null;

                            // Default used in the generic catch's log call if readEventBytes
                            // throws before the event code is parsed.
                            int eventCode = 255;

                            try {
                                eventBytes = readEventBytes();
                                // The leading bytes of the event give its code, which is used only
                                // to name the event in a later error log.
                                eventCode = BitConverter.toUnsignedInt(eventBytes, 0);
                                BaseObcEntry event = obcEventsResponse.processEvent(eventBytes);
                                events.add(event);
                                eventCounter++;
                            } catch (IObcEventsResponse.BadEventException ex) {
                                // Fewer event bytes arrived than declared: drain the remaining declared
                                // events so the stream is cleared for the next event query.
                                Logger.get().d(LOG_TAG,
                                        String.format(Locale.US,
                                                "sendEventsCommand.onSuccessCallback(): partial/missing event at index %1$d"
                                                        + " (draining remaining): declaredCount=%2$d, successfulReadCount=%3$d on %4$s",
                                                i, numberOfEvents, eventCounter, mChannelName));
                                // Skips the events after the failing one; for example, with 5
                                // declared and a failure at i=2, it drains 5-(2+1)=2 more.
                                flushAllEvents(numberOfEvents - (i + 1));
                                // Acknowledge the events that were read successfully
                                boolean ackSent = sendAcknowledgement((byte) 0, eventCounter);
                                // Events read before the failure are kept and still set on the
                                // response; this flag tells callers the batch ended early.
                                obcEventsResponse.setTransportFailure(true);
                                Logger.get().w(LOG_TAG,
                                        String.format(Locale.US,
                                                "sendEventsCommand.onSuccessCallback(): transport failure (partial event at index %1$d): "
                                                        + "declaredCount=%2$d, readCount=%3$d, ackSent=%4$b on %5$s",
                                                i, numberOfEvents, eventCounter, ackSent, mChannelName));
                                incompleteEvents = true;
                                break;
                            } catch (IObcEventsResponse.CorruptEventException ex) {
                                boolean sentAdditionalacknowledgement = false;
                                eventCounter++;
                                if (eventCounter == 1) {
                                    sentAdditionalacknowledgement = sendAcknowledgement((byte) 2, 0);
                                } else {
                                    sentAdditionalacknowledgement = sendAcknowledgement((byte) 3, 0);
                                }
                                if (sentAdditionalacknowledgement) {
                                    // For example, with 5 declared and the third event corrupt,
                                    // eventCounter is 3 and 2 events are drained, but only if the
                                    // acknowledgement was written.
                                    flushAllEvents(numberOfEvents - eventCounter);
                                }

                                // After a corrupt event, setEvents receives null rather than the
                                // partial list.
                                events = null; //remove all previous events.
                                incompleteEvents = true;
                                break;
                            } catch (Exception ex) {
                                Logger.get().e(LOG_TAG,
                                        String.format(Locale.US, "sendEventsCommand.onSuccessCallback(): Exception parsing event %1$s on %2$s", obcEventsResponse.getEventName(eventCode), mChannelName), ex);
                            }
                        }

                        // With incomplete events the acknowledgement was already sent while processing the events
                        if (!incompleteEvents) {
                            // Acknowledges code 0 with the count of events parsed; on this path
                            // events.size() equals eventCounter.
                            sendAcknowledgement((byte) 0, eventCounter);
                            Logger.get().i(LOG_TAG, String.format(Locale.US, "sendEventsCommand.onSuccessCallback(): expected to receive %1$d event(s), actually received %2$d event(s) on %3$s", numberOfEvents, events.size(), mChannelName));
                        }

                        obcEventsResponse.setEvents(events);
                        return obcEventsResponse;
                    } else {
                        Logger.get().e(LOG_TAG, String.format(Locale.US, "sendEventsCommand.onSuccessCallback(): Received error code: %1$s on %2$s", responseCode, mChannelName));
                        // A non-zero code reads no events and sends no acknowledgement.
                        return obcEventsCommand.processResponse(responseCode, mBtAddress);
                    }
                } else {
                    Logger.get().e(LOG_TAG, String.format(Locale.US, "sendEventsCommand.onSuccessCallback(): Response header too short on %1$s", mChannelName));
                    // A short or missing header becomes code -1.
                    return obcEventsCommand.processResponse(-1, mBtAddress);
                }
            }
        };

        IFunction0<IObcEventsResponse> onErrorCallback = new IFunction0<IObcEventsResponse>() {
            @Override
            public IObcEventsResponse call() {
                // Error response with code -2 and an empty Bluetooth address instead of
                // mBtAddress.
                return new ObcEventsResponse(-2, "");
            }
        };

        return sendAndReceiveBytes(obcEventsCommand.toByteArray(), onSuccessCallback, onErrorCallback, true, false);

    }

    @Override
    public IObcSimpleResponse sendSimpleCommand(final IObcSimpleCommand command) {
        Logger.get().v(LOG_TAG, String.format("sendSimpleCommand(): Sending simple command over %1$s", mChannelName));

        IFunction0<IObcSimpleResponse> onSuccessCallback = new IFunction0<IObcSimpleResponse>() {
            @Override
            public IObcSimpleResponse call() {
                // Commands without a response return code 0 as soon as the write succeeds, without
                // reading anything.
                if (command.doesHaveResponse()) {
                    byte[] responseBytes = new byte[1];

                    Logger.get().v(LOG_TAG, "sendSimpleCommand.onSuccessCallback(): Reading response header on " + mChannelName);

                    // Only a single response-code byte is read; a timeout or short read becomes
                    // -1.
                    int numBytesRead = readBytes(responseBytes, 1);
                    if (numBytesRead == 1) {
                        byte responseCode = responseBytes[0];
                        return command.processResponse(responseCode);
                    } else {
                        Logger.get().e(LOG_TAG, "sendSimpleCommand.onSuccessCallback(): Response header too short on " + mChannelName);
                        return command.processResponse(-1);
                    }
                } else {
                    return command.processResponse(0);
                }
            }
        };

        IFunction0<IObcSimpleResponse> onErrorCallback = new IFunction0<IObcSimpleResponse>() {
            @Override
            public IObcSimpleResponse call() {
                return new ObcSimpleResponse(-2);
            }
        };

        byte[] simpleCommand = command.toByteArray();

        // A connect command switches the channel into continuous mode and clears mDeviceOpen, so
        // the connect inside sendAndReceiveBytes reopens it. With support on, that state then
        // keeps later exchanges from closing it.
        if (command.isConnectCommand()) {
            if (!isInContinuousMode()) {
                mDeviceOpen = false;
                setIsInContinuousMode(true);
            }
        }

        Logger.get().v(LOG_TAG, "sendSimpleCommand(): Sending command: " + command.getClass().getSimpleName());
        // A disconnect command forces the closing disconnect, so the device is closed even in
        // continuous mode.
        return sendAndReceiveBytes(simpleCommand, onSuccessCallback, onErrorCallback, true, command.isDisconnectCommand());
    }

    @Override
    public IObcDownloadFileResponse sendDownloadFileCommand(final IObcDownloadFileCommand command) {
        Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand(): Sending get file command over %1$s", mChannelName));

        // Send read file command ----------------- //
        IFunction0<IObcDownloadFileResponse> onSuccessCallback = new IFunction0<IObcDownloadFileResponse>() {
            @Override
            public IObcDownloadFileResponse call() {
                // Reads a 1-byte greeting code first; a missing byte becomes SEND_MESSAGE_FAILURE
                // and ends in the -3 return at the bottom.
                Logger.get().d(LOG_TAG, "sendDownloadFileCommand.onSuccessCallback(): reading response on " + mChannelName);
                byte[] responseBytes = new byte[1];
                byte responseCode;
                int numBytesRead = readBytes(responseBytes, 1);
                if (numBytesRead == 1) {
                    responseCode = responseBytes[0];
                    Logger.get().d(LOG_TAG, String.format(Locale.US, "sendDownloadFileCommand.onSuccessCallback(): %1$s: responseCode=%2$s", mChannelName, responseCode));

                    if (responseCode == 0) {
                        Logger.get().d(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: Success", mChannelName));
                    }
                } else {
                    Logger.get().e(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: No response received", mChannelName));
                    responseCode = SEND_MESSAGE_FAILURE;
                }

                Logger.get().i(LOG_TAG, String.format(Locale.US, "sendDownloadFileCommand.onSuccessCallback(): %1$s: greeting resp=%2$d", mChannelName, responseCode));
                if (responseCode == 0) {

                    Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step 1: successfully sent the file read command header", mChannelName));

                    String obfuscatedFileName = command.getObcFilePath();
                    int fileNameLength = obfuscatedFileName.length();
                    // Message: filename length, filename, read timeout and checksum
                    int messageByteLength = fileNameLength + 8;

                    byte[] sendBytes = new byte[messageByteLength];

                    // Bytes 1-2: filename length
                    BitConverter.getBytes2(fileNameLength).copyTo(sendBytes, 0);

                    // Bytes 3-N: filename
                    for (int i = 0; i < fileNameLength; i++) {
                        // Each char is cast to a byte, so only the low 8 bits of each character
                        // are sent, and the length field counts characters.
                        sendBytes[i + 2] = (byte) obfuscatedFileName.charAt(i);
                    }

                    // Read timeout, 20000
                    BitConverter.getBytes(20000L).copyTo(sendBytes, 2 + fileNameLength);

                    // Checksum over the preceding bytes
                    int checksum = command.calculateChecksum(sendBytes, fileNameLength + 4);
                    BitConverter.getBytes4(checksum).copyTo(sendBytes, fileNameLength + 4);

                    Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step 2: send file content request message", mChannelName));

                    // The write's success flag is not checked; a failed write shows up as the
                    // following 4-byte read falling short.
                    sendBytes(sendBytes);

                    byte[] messageHeader = new byte[4];
                    int messageId;

                    // Read message header for file content data
                    numBytesRead = readBytes(messageHeader, 4);

                    // If we have a READY message, then we can attempt to read the file contents
                    if (numBytesRead >= 4) {
                        messageId = BitConverter.bytes2UInt(messageHeader, 0);
                        if (messageId == IObcDownloadFileCommand.FILE_CONTENT_RECEIVE_READY) {

                            messageHeader = new byte[12];
                            // 12-byte file header: file length at offset 0, file checksum at 4,
                            // and a checksum over the first 8 header bytes at 8.
                            numBytesRead = readBytes(messageHeader, 12);

                            // Read the file content header
                            if (numBytesRead >= 12) {
                                Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step3: Read File Content Header", mChannelName));

                                // Message header: file length
                                int obcFileLength = BitConverter.bytes2UInt(messageHeader, 0);

                                // Message header: file checksum
                                int obcFileChecksum = BitConverter.bytes2UInt(messageHeader, 4);

                                // Message header: file header checksum
                                int obcFileHeaderChecksum = BitConverter.bytes2UInt(messageHeader, 8);

                                // Compare calculated checksum with retrieved checksum
                                if (command.calculateChecksum(messageHeader, 8) == obcFileHeaderChecksum) {
                                    // Send message header: file content transfer ready response
                                    byte[] fileTransferResponse = BitConverter.getBytes(100003L).getBytes();
                                    sendBytes(fileTransferResponse);

                                    Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step3: ERR=READY sent", mChannelName));

                                    // The length is parsed into a signed int, so a value with the
                                    // top bit set is negative; it is refused with 1000000 and code
                                    // -3.
                                    if (obcFileLength < 0) {
                                        byte[] fileTransferFailedResponse = BitConverter.getBytes(1000000L).getBytes();
                                        sendBytes(fileTransferFailedResponse);

                                        Logger.get().i(LOG_TAG, String.format(Locale.US, "sendDownloadFileCommand.onSuccessCallback(): %1$s: File Transfer Failed: invalid file length %2$d", mChannelName, obcFileLength));

                                        return command.processResponse(-3, new byte[0]);
                                    } else if (obcFileLength == 0) {
                                        // This is a specialty file with 0 length, so don't wait any longer for anything else to happen.
                                        byte[] fileDownloadCompleteResponse = BitConverter.getBytes(1000099L).getBytes();
                                        sendBytes(fileDownloadCompleteResponse);

                                        return command.processResponse((byte) 0, new byte[0]);

                                    } else {

                                        // Read from OBC in blocks of 20000 bytes
                                        byte[] fileBytes = new byte[obcFileLength];
                                        byte[] packetBytes = new byte[20000];

                                        int bytesRemaining = obcFileLength;
                                        int bytePosition = 0;

                                        while (bytesRemaining > 0) {
                                            final PerformanceTimer innerTimer = new PerformanceTimer();
                                            innerTimer.start();
                                            int packetSize = Math.min(bytesRemaining, 20000);
                                            numBytesRead = readBytes(packetBytes, packetSize);
                                            Logger.get().v(LOG_TAG, "sendDownloadFileCommand.onSuccessCallback(): " + mChannelName + ": received packet size: " + numBytesRead + " timer: " + innerTimer.getElapsedTimeAtThisPointFromStart());

                                            // readBytes returns the length ReadBytesEx delivered,
                                            // or 0 on a timeout or exception, and copies data only
                                            // when it got exactly packetSize; anything above
                                            // packetSize ends the transfer with code -3.
                                            if (numBytesRead >= 0 && numBytesRead <= packetSize) {

                                                System.arraycopy(packetBytes, 0, fileBytes, bytePosition, numBytesRead);
                                                bytePosition += packetSize;

                                                // Send message header: packet successfully received and can now proceed to transfer additional packets
                                                byte[] morePackets = BitConverter.getBytes(100003L).getBytes();
                                                sendBytes(morePackets);

                                                Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: Packet finished", mChannelName));

                                                bytesRemaining -= packetSize;

                                                // The file checksum is checked after all packets have been downloaded

                                            } else {
                                                // More bytes were read than remaining
                                                byte[] fileTransferFailedResponse = BitConverter.getBytes(1000000L).getBytes();
                                                sendBytes(fileTransferFailedResponse);

                                                Logger.get().i(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: File Transfer Failed: read bytes more than remaining", mChannelName));

                                                return command.processResponse(-3, new byte[0]);
                                            }
                                        }

                                        // Compare file checksums
                                        if (command.calculateChecksum(fileBytes, obcFileLength) == obcFileChecksum) {

                                            Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: File Transfer Complete (SUCCESS)", mChannelName));

                                            // Download complete, received file bytes
                                            byte[] fileDownloadCompleteResponse = BitConverter.getBytes(1000099L).getBytes();
                                            sendBytes(fileDownloadCompleteResponse);

                                            return command.processResponse((byte) 0, fileBytes);

                                        } else {
                                            byte[] sendFileFailedResponse = BitConverter.getBytes(1000000L).getBytes();
                                            sendBytes(sendFileFailedResponse);

                                            Logger.get().i(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: File Transfer Failed: file checksum failed", mChannelName));
                                        }
                                    }

                                } else {
                                    // A file header whose checksum does not match is refused with
                                    // 1000000 and ends in -3 without reading content.
                                    byte[] fileTransferFailedResponse = BitConverter.getBytes(1000000L).getBytes();
                                    sendBytes(fileTransferFailedResponse);

                                    Logger.get().i(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step3: ERR=SEND_FILE_FAILED sent", mChannelName));

                                }

                            } else {
                                Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step3 failed: File Content Header not received", mChannelName));

                            }

                        } else {
                            Logger.get().i(LOG_TAG, String.format(Locale.US, "sendDownloadFileCommand.onSuccessCallback(): %1$s: File Transfer failed: Error Message: %2$d", mChannelName, messageId));
                        }
                    } else {
                        Logger.get().v(LOG_TAG, String.format("sendDownloadFileCommand.onSuccessCallback(): %1$s: step2 failed: READY not received", mChannelName));
                    }

                } else {
                    Logger.get().i(LOG_TAG, String.format(Locale.US, "sendDownloadFileCommand.onSuccessCallback(): %1$s: greeting failed: %2$d", mChannelName, responseCode));
                }

                // Every failure branch that does not return earlier ends here with code -3 and no
                // data.
                return command.processResponse(-3, new byte[0]);

            }
        };

        IFunction0<IObcDownloadFileResponse> onErrorCallback = new IFunction0<IObcDownloadFileResponse>() {
            @Override
            public IObcDownloadFileResponse call() {
                // Error response with code -2 and an empty byte array.
                return new ObcDownloadFileResponse(-2, new byte[0]);
            }
        };

        return sendAndReceiveBytes(command.toByteArray(), onSuccessCallback, onErrorCallback, true, false);

    }

    /**
     * Uploads a file to the OBC.
     */
    @Override
    public IObcUploadFileResponse sendUploadFileCommand(final IObcUploadFileCommand command) {
        Logger.get().v(LOG_TAG, String.format("sendUploadFileCommand(): Sending put file command over %1$s", mChannelName));

        // Send upload file command ----------------- //
        IFunction0<IObcUploadFileResponse> onSuccessCallback = new IFunction0<IObcUploadFileResponse>() {
            @Override
            public IObcUploadFileResponse call() {
                // Set the read timeout for all communications in this method to the transfer timeout
                int saveReadTimeout = getReadTimeout();

                try {
                    // post upload instructions
                    int postUploadInstructions = command.getPostUploadInstructions();

                    // mode in which the file is to be saved on the OBC
                    int obcFileMode = command.getObcFileMode();

                    // Every read in this exchange, from the greeting onward, waits with a timeout
                    // of 20000 instead of the current mReadTimeout.
                    setReadTimeout(20000);

                    byte responseCode = 0;
                    Logger.get().d(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): reading response on " + mChannelName);
                    byte[] responseBytes = new byte[1];

                    int numBytesRead = readBytes(responseBytes, 1);
                    if (numBytesRead == 1) {
                        responseCode = responseBytes[0];
                        Logger.get().d(LOG_TAG, String.format(Locale.US, "sendUploadFileCommand.onSuccessCallback(): %1$s: responseCode: %2$d", mChannelName, responseCode));
                        if (responseCode == 0) {
                            Logger.get().d(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: Success", mChannelName));
                        }
                    } else {
                        Logger.get().e(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: No response received", mChannelName));
                        responseCode = SEND_MESSAGE_FAILURE;
                    }

                    Logger.get().i(LOG_TAG, String.format(Locale.US, "sendUploadFileCommand.onSuccessCallback(): %1$s: greeting resp=%2$d", mChannelName, responseCode));

                    if (responseCode == 0) {
                        Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: successfully sent the file upload command header", mChannelName));

                        // Get the file image and file name
                        byte[] fileImage = command.getFileImage();
                        String fileName = command.getObcFilePath();

                        // An exception here or later in the callback, for example a null image,
                        // propagates to sendAndReceiveBytes, which then returns the -2 error
                        // response.
                        int fileLength = fileImage.length;
                        int fileChecksum = command.calculateChecksum(fileImage, fileImage.length);
                        Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": file length: " + fileLength + ", file checksum: " + fileChecksum);

                        // Message Structure:
                        // Byte 0: filename length (4 bytes)
                        // Byte 4: 20000 (4 bytes)
                        // Byte 8: file Length (4 bytes)
                        // Byte 12: file checksum (4 bytes)
                        // Byte 16: file mode (4 bytes)
                        // Byte 20: post upload instructions (4 bytes)
                        // Byte 24: header checksum (4 bytes)
                        byte[] fileUploadCommand = new byte[28];

                        BitConverter.setByteValue(fileUploadCommand, 0, fileName.length()); // filename length
                        BitConverter.setByteValue(fileUploadCommand, 4, 20000); // write request upload timeout
                        BitConverter.setByteValue(fileUploadCommand, 8, fileLength); // file length
                        BitConverter.setByteValue(fileUploadCommand, 12, fileChecksum); // file checksum
                        BitConverter.setByteValue(fileUploadCommand, 16, obcFileMode); // file mode
                        BitConverter.setByteValue(fileUploadCommand, 20, postUploadInstructions); // post upload instructions
                        // The header checksum is calculated after fields 0-23 are filled in, so
                        // any change to the fields must come before this line.
                        BitConverter.setByteValue(fileUploadCommand, 24, command.calculateHeaderChecksum(fileUploadCommand)); // file header checksum

                        // Transmit the file upload command
                        Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: sending transmission header", mChannelName));
                        Logger.get().d(LOG_TAG, StringUtils.bytes2HexString(fileUploadCommand, " "));
                        sendBytes(fileUploadCommand);

                        Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 1: waiting for 'READY' message", mChannelName));

                        byte[] rspMessageRdy = new byte[4];
                        int expectedMessageLength = 4;

                        int messageLength = readBytes(rspMessageRdy, expectedMessageLength);

                        // If we have a READY message, then we can transfer the file name
                        if (messageLength >= expectedMessageLength) {
                            final int rspBytesAsInt = BitConverter.bytes2UInt(rspMessageRdy, 0);
                            final String rspText = command.replyToText(rspBytesAsInt);
                            Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": step 1: received message: " + rspText);

                            // The path is sent only when the reply equals 100003; any other reply
                            // is logged and ends in -3.
                            if (rspBytesAsInt == 100003) {
                                byte[] fileNameBuffer = BitConverter.getBytes(fileName).getBytes();
                                Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: sending remote file path", mChannelName));
                                sendBytes(fileNameBuffer);

                                Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 2: waiting for 'READY' message", mChannelName));

                                // Wait for response ("READY")
                                messageLength = readBytes(rspMessageRdy, expectedMessageLength);
                                // A second reply of 100003 must arrive after the path before any
                                // file data is sent.
                                if (messageLength >= expectedMessageLength) {
                                    final int rsp2BytesAsInt = BitConverter.bytes2UInt(rspMessageRdy, 0);
                                    final String rspText2 = command.replyToText(rsp2BytesAsInt);
                                    Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": step 2: received message: " + rspText2);

                                    if (rsp2BytesAsInt == 100003) {
                                        boolean isOkayToContinueTransfer = true;

                                        // Send the file image in packets of up to 20000 bytes
                                        for (int position = 0; position < fileLength && isOkayToContinueTransfer; position += 20000) {
                                            int packetLength = Math.min(20000, fileLength - position);
                                            byte[] transferBuffer = new byte[packetLength];

                                            Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: copying image to transmit buffer", mChannelName));
                                            System.arraycopy(fileImage, position, transferBuffer, 0, packetLength);

                                            Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": sending packet at index: " + position + ", of size " + packetLength);

                                            // If a packet write fails, no reply is read for it and
                                            // the loop goes on to the next packet.
                                            if (sendBytes(transferBuffer)) {
                                                Logger.get().d(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: packet sent", mChannelName));

                                                // Wait for ACK
                                                messageLength = readBytes(rspMessageRdy, expectedMessageLength);
                                                // A reply shorter than 4 bytes stops the upload at
                                                // once with code -3.
                                                if (messageLength < expectedMessageLength) {
                                                    Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 3: ERR=READY not received", mChannelName));
                                                    return command.processResponse(-3);
                                                } else {
                                                    int rspCodeAsInt = BitConverter.bytes2UInt(rspMessageRdy, 0);
                                                    final String rspText3 = command.replyToText(rspCodeAsInt);

                                                    Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": step 3: received message: " + rspText3);

                                                    if (rspCodeAsInt != 100003) {
                                                        Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: packet upload failure", mChannelName));
                                                        isOkayToContinueTransfer = false;
                                                    }
                                                }
                                            }
                                        }

                                        // Wait for FILE_COMPLETED
                                        messageLength = readBytes(rspMessageRdy, expectedMessageLength);
                                        if (messageLength < expectedMessageLength) {
                                            Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: ERR=FILE_COMPLETED not received", mChannelName));
                                            return command.processResponse(-3);
                                        } else {
                                            int rspCodeAsInt = BitConverter.bytes2UInt(rspMessageRdy, 0);
                                            final String rspText4 = command.replyToText(rspCodeAsInt);
                                            Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": step 4: received message: " + rspText4);

                                            if (rspCodeAsInt == 1000099) {
                                                Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: upload SUCCESS", mChannelName));
                                                // We're done with the upload successfully
                                                return command.processResponse(0);
                                            } else if (rspCodeAsInt == 1000007) {
                                                Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: upload file checksum failure", mChannelName));
                                                // Uploading failed with a file checksum failure code
                                                return command.processResponse(-3);
                                            } else {
                                                Logger.get().i(LOG_TAG, "sendUploadFileCommand.onSuccessCallback(): " + mChannelName + ": RES=possible upload failure code " + command.replyToText(rspCodeAsInt));
                                                return command.processResponse(-3);
                                            }
                                        }

                                    } else {
                                        // A second reply other than 100003 sends no data and ends
                                        // in the -3 return below.
                                        Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: ERR=failed to transmit file image bytes", mChannelName));
                                    }

                                } else {
                                    Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 2: ERR=READY not received", mChannelName));
                                }
                            } else {
                                Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 1: ERR=READY not received", mDestinationAppId));
                            }
                        } else {
                            Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: step 1: ERR=READY not received", mChannelName));
                        }
                    } else {
                        Logger.get().i(LOG_TAG, String.format(Locale.US, "sendUploadFileCommand.onSuccessCallback(): %1$s: greeting failed: %2$d", mChannelName, responseCode));
                    }

                    // Every path that does not return earlier reaches this -3 result.
                    return command.processResponse(-3);
                } finally {
                    Logger.get().i(LOG_TAG, String.format("sendUploadFileCommand.onSuccessCallback(): %1$s: end", mChannelName));
                    // Restores the timeout saved on entry, so later commands on this channel use
                    // their usual read timeout.
                    setReadTimeout(saveReadTimeout);
                }
            }
        };

        IFunction0<IObcUploadFileResponse> onErrorCallback = new IFunction0<IObcUploadFileResponse>() {
            @Override
            public IObcUploadFileResponse call() {
                // Error response with code -2.
                return new ObcUploadFileResponse(-2);
            }
        };

        return sendAndReceiveBytes(command.toByteArray(), onSuccessCallback, onErrorCallback, true, false);
    }

    @Override
    public boolean isOpen() {
        // Reports only the local open flag; it does not consult the peer state that
        // getChannelHealth uses.
        return mDeviceOpen;
    }

    @Override
    public boolean sendBytes(byte[] bytes) {
        // Returns true unless WriteBytesEx returns exactly -1 or throws; any other message id,
        // even another negative one, counts as success.
        boolean status = true;

        try {
            int messageID = mProtoCodec.WriteBytesEx(mDestinationAppId, bytes, mChannelId);
            Logger.get().v(LOG_TAG, String.format(Locale.US, "sendBytes(): wrote %1$d bytes over %2$s, messageId: %3$s", bytes.length, mChannelName, messageID));
            if (messageID == SEND_MESSAGE_FAILURE ) {
                status = false;
            }
        } catch (Exception ex) {
            Logger.get().w(LOG_TAG, "sendBytes(): Exception on " + mChannelName, ex);
            // Recorded rather than thrown, so sendAndReceiveBytes can log it and fall back to the
            // error callback.
            mLastException = ex;
            status = false;
        }

        return status;
    }

    @Override
    public int readBytes(byte[] bytes, int numberToRead) {
        Logger.get().v(LOG_TAG, "readBytes(): reading bytes from " + mChannelName);

        // Returns 0 without reading when the buffer is null or shorter than numberToRead, when
        // ReadBytesEx returns null, or when it throws.
        int bytesRead = 0;

        if (bytes != null && bytes.length >= numberToRead) {
            byte[] serialBytes;

            try {
                serialBytes = mProtoCodec.ReadBytesEx(mDestinationAppId, numberToRead, mReadTimeout, mChannelId);
                if (serialBytes != null) {
                    bytesRead = serialBytes.length;
                    // A short read still returns the received count but leaves the caller's buffer
                    // untouched. For example, asking for 8 and getting 5 returns 5 with nothing
                    // copied, so callers must compare the result with the count they asked for.
                    if (bytesRead == numberToRead) {
                        System.arraycopy(serialBytes, 0, bytes, 0, bytesRead);
                    } else {
                        Logger.get().d(LOG_TAG, String.format(Locale.US, "readBytes(): %1$s: read fail: received(%2$d), expected(%3$d)", mChannelName, bytesRead, numberToRead));
                    }
                }
            } catch (Exception ex) {
                Logger.get().w(LOG_TAG, "readBytes(): Exception on " + mChannelName, ex);
                mLastException = ex;
            }
        }

        return bytesRead;
    }

    @Override
    public <R1> R1 sendAndReceiveBytes(byte[] bytes, IFunction0<R1> onSuccessCallback, IFunction0<R1> onErrorCallback, boolean captureOBCDiagnostics, boolean forceClose) {
        Logger.get().v(LOG_TAG, "sendAndReceiveBytes(): sending/receiving on " + mChannelName);

        // Cleared before taking the lock, so an exception from this exchange is the one logged in
        // the finally block.
        resetLastException();

        PerformanceTimer lockTime =new PerformanceTimer();
        lockTime.start();

        synchronized (mLockObject) {
            // Seconds spent waiting for mLockObject, added to the same histogram that disconnect
            // feeds.
            double lockTimeSeconds=lockTime.getElapsedTimeAtThisPointFromStart();
            mLockTimeHistogram.addValue(lockTimeSeconds);

            if (lockTimeSeconds > HISTOGRAM_LOG_TIME) {
                Logger.get().d(LOG_TAG, String.format(Locale.US, "sendAndReceiveBytes(): %1$s: mLockTimeHistogram: %2$s", mChannelName, mLockTimeHistogram));

            }

            R1 response = null;
            try {
                // Either returns at once for an already-open channel or runs the open retry loop,
                // which may pause up to CLOSE_TO_OPEN_DELAY per attempt.
                boolean connectStatus = connect(captureOBCDiagnostics);
                boolean rsp = false;

                if (connectStatus) {
                    // Discarding leftover input before the write keeps stale bytes from an earlier
                    // exchange from being read as this command's reply; an exception from flush is
                    // rethrown into the catch below.
                    flush(); // discard any bytes still waiting to be read
                    rsp = sendBytes(bytes);
                }

                if (connectStatus && rsp) {
                    Logger.get().v(LOG_TAG, "sendAndReceiveBytes(): calling onSuccessCallback.call() on " + mChannelName);

                    // A null result from the success callback is treated like a failure in the
                    // finally block.
                    response = onSuccessCallback.call();

                    // Only a successful connect, write and callback clears the failure count that
                    // getChannelHealth uses.
                    mCommandFailures = 0;
                } else {
                    Logger.get().v(LOG_TAG, "sendAndReceiveBytes(): FAILED IN openConnection() or sendBytes() on " + mChannelName);
                }
            } catch (Exception ex) {
                // If we have the last exception already, don't set it again
                if (mLastException == null) {
                    // The earlier exception, recorded by sendBytes, readBytes or connect, is kept
                    // as the more specific cause.
                    mLastException = ex;
                }
            } finally {
                if (mLastException != null) {
                    Logger.get().w(LOG_TAG, "sendAndReceiveBytes(): Exception: " + mLastException + " on " + mChannelName, mLastException);

                }

                // Covers a failed connect, a failed write, an exception and a null callback result
                // alike; each adds one to mCommandFailures.
                if (response == null) {
                    Logger.get().v(LOG_TAG, "sendAndReceiveBytes(): calling onErrorCallback.call() on " + mChannelName);

                    response = onErrorCallback.call();
                    mCommandFailures++;
                }

                // Always runs; with forceClose false, a channel in continuous mode stays open, and
                // otherwise it is closed after every command.
                disconnect(forceClose);
            }

            return response;
        }
    }

    @Override
    public int getReadTimeout() {
        return mReadTimeout;
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        // No range check; the value goes unchanged to the next ReadBytesEx call.
        mReadTimeout = readTimeout;
    }

    @Override
    public void setIsContinuousModeSupported(boolean isContinuousModeSupported) {
        // Turning support off makes connect and disconnect ignore mIsInContinuousMode without
        // changing it.
        mIsContinuousModeSupported = isContinuousModeSupported;
        Logger.get().d(LOG_TAG, String.format("setIsContinuousModeSupported(): %1$s: mIsContinuousModeSupported=%2$b", mChannelName, mIsContinuousModeSupported));
    }

    @Override
    public boolean isContinuousModeSupported() {
        return mIsContinuousModeSupported;
    }

    @Override
    public boolean isInContinuousMode() {
        return mIsInContinuousMode;
    }

    /**
     * Gets the state of this communication channel based on the peer state and the sequential
     * command error count.
     *
     * @return The state of this communication channel.
     */
    public ChannelHealth getChannelHealth() {
        // For example, with the peer up, 0 failures gives HEALTHY, 1 or 2 give MARGINAL, and 3 or
        // more give DEAD; mPeerIsUp stays false until the peer callback reports the peer up, so a
        // channel counts as DEAD until then.
        if (mPeerIsUp && mCommandFailures <= 0) {
            Logger.get().v(LOG_TAG, String.format(Locale.US, "getChannelHealth(): %1$s is healthy; peer is up, number of failures: %2$d", mChannelName, mCommandFailures));

            return ChannelHealth.HEALTHY;
        } else if (mPeerIsUp && mCommandFailures < MAX_ERROR_COUNT) {
            Logger.get().v(LOG_TAG, String.format(Locale.US, "getChannelHealth(): %1$s is marginal; number of failures: %2$d", mChannelName, mCommandFailures));

            return ChannelHealth.MARGINAL;
        } else {
            Logger.get().v(LOG_TAG, String.format(Locale.US, "getChannelHealth(): %1$s is dead; peer is up: %2$b, number of failures: %3$d", mChannelName, mPeerIsUp, mCommandFailures));

            return ChannelHealth.DEAD;
        }
    }

    private void close() {
        // Only logs; disconnect is what clears mDeviceOpen.
        try {
            Logger.get().v(LOG_TAG, String.format("close(): %1$s: called. Ignoring.", mChannelName));

        } finally {
            Logger.get().v(LOG_TAG, String.format("close(): %1$s: close time started.", mChannelName));
        }
    }

    private void flush() {
        try {
            // The available count is only logged; the flush itself is called with the destination
            // app id alone, without the channel id.
            int available = mProtoCodec.AvailableBytesEx(mDestinationAppId, mChannelId);
            Logger.get().v(LOG_TAG, String.format(Locale.US, "flush(): bytes available = %1$d on %2$s", available, mChannelName));

            mProtoCodec.Flush(mDestinationAppId);
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "flush(): Exception on: " + mChannelName, ex);
            // Rethrown so sendAndReceiveBytes does not send, records the exception and returns the
            // error callback's response.
            throw ex;
        }
    }

    private void flushAllEvents(int numberOfEvents) {
        int errorCounter = 0;
        // Stop after MAX_ERROR_COUNT consecutive read failures
        for (int i = 0; i < numberOfEvents && errorCounter < MAX_ERROR_COUNT; i++) {
            try {
                readEventBytes();
                errorCounter = 0;
            } catch (Exception ex) {
                Logger.get().e(LOG_TAG, "flushAllEvents: failed at position: " + i + " on " + mChannelName);

                errorCounter = errorCounter + 1;
            }
        }

        Logger.get().v(LOG_TAG, "flushAllEvents(): completed on " + mChannelName);
    }

    private boolean open() throws IOException {
        boolean rspStatus=false;

        // The timer reports seconds, so this converts to milliseconds for the comparison with
        // CLOSE_TO_OPEN_DELAY.
        double timeSinceCloseMilliseconds = mCloseTime.getElapsedTimeAtThisPointFromStart() * 1000;

        Logger.get().d(LOG_TAG, String.format(Locale.US,  "open(): %1$s, channel name: %2$s. Time since close: %3$.3f ms", mDestinationAppId, mChannelName, timeSinceCloseMilliseconds));

        if (timeSinceCloseMilliseconds < CLOSE_TO_OPEN_DELAY) {
            // For example, 500 ms since the timer started gives a pause of 2000-500=1500 ms before
            // connecting.
            long millisecondsToTakeNap=CLOSE_TO_OPEN_DELAY-(long)timeSinceCloseMilliseconds;
            GenUtils.pause(millisecondsToTakeNap);
        }

        if (mProtoCodec == null) {
            Logger.get().e(LOG_TAG, String.format("open(): create ProtoCodec initialization failed. Unable to connect to %1$s to channel name: %2$s", mDestinationAppId, mChannelName));
            throw new IOException("ProtoCodec not initialized.");
        }

        // Updates mPeerIsUp only for peer-state changes of mDestinationAppId, which is the flag
        // getChannelHealth reads.
        final ProtoCallback protoCallback=new ProtoCallback() {
            @Override
            public void OnPeerStateChange(int i, boolean b) {
                super.OnPeerStateChange(i, b);
                if (i==mDestinationAppId) {
                    mPeerIsUp = b;
                    Logger.get().d(LOG_TAG, String.format(Locale.US,  "OnPeerStateChange(): %1$s, channel name: %2$s. Up: %3$b", mDestinationAppId, mChannelName, mPeerIsUp));
                }
            }
        };

        // Only the first callback instance is registered; later ones are built and dropped, and
        // the registered one still updates the same fields.
        if (!mPeerListenerAdded) {
            mProtoCodec.AddListener(protoCallback);
            mPeerListenerAdded = true;
        }
        // Connects as mSourceAppId; only on success does it ask for peer-state changes of the
        // destination, which drive mPeerIsUp.
        int connectStatus=mProtoCodec.Connect(mSourceAppId);
        if (connectStatus==PROTOCODEC_CONNECT_SUCCESS) {
            mProtoCodec.RegisterPeerStateChange(mDestinationAppId);
            rspStatus=true;
        } else {
            Logger.get().v(LOG_TAG, "open(): ProtoCodec failed to connect to "+mDestinationAppId);
        }

        return rspStatus;
    }

    private byte[] readEventBytes() throws IObcEventsResponse.BadEventException {
        byte[] eventIdentHeader = new byte[8];
        byte[] fullEventBytes = null;

        Logger.get().v(LOG_TAG, "readEventBytes(): reading header start on " + mChannelName);

        // The 8-byte event header carries the event's total length, header included, starting at
        // offset 6.
        int numBytesRead = readBytes(eventIdentHeader, 8);
        if (numBytesRead == 8) {
            int remainingContentLength = BitConverter.toUnsignedInt(eventIdentHeader, 6);
            // For example, a total length of 20 leaves 12 more bytes to read after the header.
            remainingContentLength -= 8; // Since the total length includes the 8 byte header
            byte[] remainingEventBytes = new byte[remainingContentLength];

            Logger.get().d(LOG_TAG, String.format(Locale.US, "readEventBytes(): reading remaining data length: %1$d on %2$s", remainingContentLength, mChannelName));

            numBytesRead = readBytes(remainingEventBytes, remainingContentLength);
            // The full event is the header followed by the body; on a short body read the body
            // part holds whatever readBytes left in the buffer, which is all zero since readBytes
            // copies only on an exact read.
            fullEventBytes = new byte[eventIdentHeader.length + remainingContentLength];

            System.arraycopy(eventIdentHeader, 0, fullEventBytes, 0, eventIdentHeader.length);
            if (remainingContentLength >= 0)
                System.arraycopy(remainingEventBytes, 0, fullEventBytes, eventIdentHeader.length, remainingContentLength);

            if(numBytesRead!=remainingContentLength) {
                Logger.get().e(LOG_TAG, String.format(Locale.US, "readEventBytes(): corrupt event CRC failed. Not enough bytes read: %1$d, on %2$s", numBytesRead, mChannelName));
                // BadEventException tells sendEventsCommand that bytes went missing, as opposed to
                // CorruptEventException from processEvent.
                throw new IObcEventsResponse.BadEventException(fullEventBytes.length, fullEventBytes);
            }
        } else {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "readEventBytes(): event header is too short: %1$d on %2$s", numBytesRead, mChannelName));
            // A header shorter than 8 bytes, including a timeout where readBytes returns 0, is
            // reported with the count actually received.
            throw new IObcEventsResponse.BadEventException(numBytesRead, eventIdentHeader);
        }

        return fullEventBytes;
    }

    /**
     * Builds Data Acknowledgement Packet and sends it over the channel.
     *
     * @param responseCode Response code as defined in Spec.
     * @param lastEventsReceived Number of events received by Handler in incoming data packet.
     * @return Whether the acknowledgement was sent.
     */
    private boolean sendAcknowledgement(byte responseCode, int lastEventsReceived) {
        // Only times the write for the log; the result is sendBytes' success flag.
        PerformanceTimer performanceTimer=new PerformanceTimer();
        performanceTimer.start();
        Logger.get().v(LOG_TAG, String.format(Locale.US, "sendAcknowledgement(): responseCode=%1$s, numOfRecords=%2$d (%3$d/%2$d) on %4$s", getResponseCodeAsString(responseCode), lastEventsReceived, responseCode, mChannelName));
        boolean rspStatus=sendBytes(buildDataAcknowledgement(responseCode, lastEventsReceived));
        Logger.get().v(LOG_TAG, String.format(Locale.US, "sendAcknowledgement(): %1$s: Total processing time: %2$.6f seconds", mChannelName, performanceTimer.getElapsedTimeAtThisPointFromStart()));
        return rspStatus;
    }

    private String getResponseCodeAsString(byte responseCode) {
        String responseCodeString;

        // Used only to label the code in the log line; codes other than the four listed show as
        // UNKNOWN.
        switch (responseCode) {
            case ObcConstants.RTERR_SUCCESS:
                responseCodeString = "RTERR_SUCCESS";
                break;
            case ObcConstants.RTERR_OTHER:
                responseCodeString = "RTERR_OTHER";
                break;
            case ObcConstants.RTERR_CRC:
                responseCodeString = "RTERR_CRC";
                break;
            case ObcConstants.RTERR_PARTIAL_CRC:
                responseCodeString = "RTERR_PARTIAL_CRC";
                break;
            default:
                responseCodeString = "UNKNOWN";
                break;
        }

        return responseCodeString;
    }

    /**
     * Builds byte[] for Data Acknowledgement.
     *
     * @param commandNumber Response code as defined in Spec.
     * @param numberOfEventsReceived Number of events received in binary payload and transmitted to OBC.
     * @return commandBytes byte[] for Data Acknowledgement.
     */
    private static byte[] buildDataAcknowledgement(byte commandNumber, int numberOfEventsReceived) {
        // Three bytes: the response code at offset 0 and the event count written from offset 1 by
        // getBytes2; for example, code 0 with 4 events acknowledges 4 events.
        byte[] commandBytes = new byte[3];

        commandBytes[0] = commandNumber;
        BitConverter.getBytes2(numberOfEventsReceived).copyTo(commandBytes, 1);

        return commandBytes;
    }

    private void resetLastException() {
        // Called before each exchange, each open attempt and each real close, so mLastException
        // only reflects the most recent operation.
        mLastException = null;
    }
}
