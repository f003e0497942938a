package com.dorderix.obc.communication.bluetooth;

import android.os.SystemClock;

import com.dorderix.container.Logger;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Tracks short-lived Bluetooth ACL connection patterns to detect and mitigate "rapid teardown –
 * reconnect" (RTR) loops between paired devices.
 *
 * <h2>Detection</h2>
 * <p>A connection is considered <em>short-lived</em> when its ACL layer (connection open → ACL
 * disconnect) lasts fewer than {@link #getShortLivedThresholdMs()} milliseconds.
 * After {@link #getDetectionCount()} consecutive short-lived connections the tracker enters an
 * active back-off window during which {@link #isBackoffNeeded()} returns {@code true}.
 *
 * <h2>Two entry points for consecutive-failure tracking</h2>
 * <ul>
 *   <li><strong>Connection-attempt failure</strong> – {@link #onOpenFailed} is called when all
 *       connect retries have failed.</li>
 *   <li><strong>Live-connection drop</strong> – {@link #onAclDisconnect} is called on an ACL
 *       disconnect event; it measures the lifetime of the open connection and counts
 *       sub-threshold drops.</li>
 * </ul>
 * <p>Both entry points funnel into a single consecutive counter
 * ({@code mConsecutiveShortLivedCount}).
 *
 * <h2>Recovery</h2>
 * <p>A sustained connection (lifetime ≥ {@link #getShortLivedThresholdMs()}) resets the
 * consecutive counter via {@link #onAclDisconnect}. Similarly, {@link #onConnectionEstablished}
 * and {@link #onOpenFailed} clear a leftover consecutive counter when they arrive at least
 * {@link #getBackoffMs()} after the most recent short-lived event.
 *
 * <h2>Back-off semantics</h2>
 * <p>Once the detection count is reached, {@link #isBackoffNeeded()} returns {@code true} for
 * {@link #getBackoffMs()} after the most recent short-lived event (either ACL drop or
 * connect-attempt failure).
 *
 * <p>The tracker's methods are thread-safe.</p>
 */
class RapidResetTracker
{
    /**
     * All consecutive-count and timestamp changes happen under mLock; the atomics only make the
     * lock-free reads in getConsecutiveCount() consistent.
     */
    private static final String LOG_TAG = RapidResetTracker.class.getSimpleName();

    /** Default time window (ms) below which a connection is treated as abnormally short-lived. */
    static final long DEFAULT_SHORT_LIVED_THRESHOLD_MS = 15_000L;

    /** Default number of consecutive short-lived connections to detect an RTR loop. */
    static final int DEFAULT_DETECTION_COUNT = 3;

    /** Default back-off window (ms) during which new connection attempts should be blocked. */
    static final long DEFAULT_BACKOFF_MS = 30_000L;

    private final long mShortLivedThresholdMs;
    private final int mDetectionCount;
    private final long mBackoffMs;
    private final LongSupplier mClock;

    /** Clock time when the ACL connection was last marked open; 0 = not tracking. */
    private final AtomicLong mConnectionOpenTimeMs = new AtomicLong(0);

    /**
     * Number of consecutive short-lived events (ACL disconnects or connect-attempt failures)
     * without an intervening sustained connection.
     */
    private final AtomicInteger mConsecutiveShortLivedCount = new AtomicInteger(0);

    /** Clock time of the most recent short-lived event; 0 = none recorded. */
    private final AtomicLong mLastShortLivedDisconnectTimeMs = new AtomicLong(0);

    private final Object mLock = new Object();

    /** Production constructor – uses {@link android.os.SystemClock#elapsedRealtime()}. */
    RapidResetTracker()
    {
        this(DEFAULT_SHORT_LIVED_THRESHOLD_MS, DEFAULT_DETECTION_COUNT, DEFAULT_BACKOFF_MS,
                SystemClock::elapsedRealtime);
    }

    /** Test/injection constructor – accepts custom thresholds and clock. */
    RapidResetTracker(final long shortLivedThresholdMs,
                      final int detectionCount,
                      final long backoffMs,
                      final LongSupplier clock)
    {
        mShortLivedThresholdMs = shortLivedThresholdMs;
        mDetectionCount = detectionCount;
        mBackoffMs = backoffMs;
        mClock = clock;
    }

    // --------------------------------------------------------------------------------------------
    // Query
    // --------------------------------------------------------------------------------------------

    /** Threshold (ms) below which a connection is treated as short-lived. */
    long getShortLivedThresholdMs()
    {
        return mShortLivedThresholdMs;
    }

    /** Number of consecutive short-lived events required to detect an RTR loop. */
    int getDetectionCount()
    {
        return mDetectionCount;
    }

    /** Back-off window (ms) applied after an RTR loop is detected. */
    long getBackoffMs()
    {
        return mBackoffMs;
    }

    /**
     * Returns the current consecutive short-lived event count.
     */
    int getConsecutiveCount()
    {
        return mConsecutiveShortLivedCount.get();
    }

    /**
     * Returns {@code true} if the tracker has detected an RTR loop and the back-off window is
     * currently active. Callers should skip connection attempts while this returns {@code true}.
     */
    boolean isBackoffNeeded()
    {
        // Below the detection count no back-off applies, whatever the age of the last event.
        synchronized (mLock) {
            if (mConsecutiveShortLivedCount.get() < mDetectionCount) {
                return false;
            }
            final long now = mClock.getAsLong();
            // Example with defaults: three short-lived events, the last at t=100000 ms, block
            // connects until t=130000 ms.
            return (now - mLastShortLivedDisconnectTimeMs.get()) < mBackoffMs;
        }
    }

    // --------------------------------------------------------------------------------------------
    // State mutations
    // --------------------------------------------------------------------------------------------

    /**
     * Clears {@link #mConnectionOpenTimeMs} at the start of a connection attempt, so that a
     * leftover open time is not the source of a spurious short-lived classification.
     */
    void onConnectionAttemptStarted()
    {
        // A zero open time makes a disconnect that arrives before establishment get ignored by
        // onAclDisconnect() instead of being measured from an old open time.
        mConnectionOpenTimeMs.set(0);
    }

    /**
     * Starts ACL-layer tracking from the moment the connection is successfully established.
     * If the previous short-lived event is old enough that the backoff window has cleared, drops
     * the stale consecutive count — the storm is considered resolved.
     * Has no effect on the stored back-off timer.
     */
    void onConnectionEstablished()
    {
        synchronized (mLock) {
            final long now = mClock.getAsLong();
            mConnectionOpenTimeMs.set(now);
            final long lastShortTime = mLastShortLivedDisconnectTimeMs.get();
            // Zero means no short-lived event since construction or reset(), so there is nothing
            // stale to clear.
            if (lastShortTime > 0) {
                final long timeSinceLastShortMs = now - lastShortTime;
                // Only the counter is cleared here; the last-event time is left alone, so
                // isBackoffNeeded() stays false until the count climbs back to the detection
                // count.
                if (timeSinceLastShortMs >= mBackoffMs) {
                    /*
                     * The last short-lived event is older than the back-off window; the storm is
                     * considered over, so the counter is reset.
                     */
                    final int stale = mConsecutiveShortLivedCount.getAndSet(0);
                    if (stale > 0) {
                        Logger.get().d(LOG_TAG, String.format(Locale.US,
                                "onConnectionEstablished(): stale consecutive count reset (was %d);"
                                        + " last short-lived event was %d ms ago (>= backoff %d ms).",
                                stale, timeSinceLastShortMs, mBackoffMs));
                    }
                }
            }
        }
    }

    /**
     * Records that all connect retries have been exhausted.
     * Increments the consecutive failure counter and records the current time so that the back-off
     * window starts counting. If the previous short-lived event is older than the back-off window,
     * the stale counter is reset before incrementing.
     *
     * @param reason short human-readable description of the failure (for log context)
     * @return the updated consecutive failure count
     */
    int onOpenFailed(final String reason)
    {
        synchronized (mLock) {
            final long now = mClock.getAsLong();
            final long lastShortTime = mLastShortLivedDisconnectTimeMs.get();
            if (lastShortTime > 0) {
                final long timeSinceLastShortMs = now - lastShortTime;
                if (timeSinceLastShortMs >= mBackoffMs) {
                    final int stale = mConsecutiveShortLivedCount.getAndSet(0);
                    if (stale > 0) {
                        Logger.get().d(LOG_TAG, String.format(Locale.US,
                                "onOpenFailed(): %s - last event was %d ms ago (>= backoff %d ms)."
                                        + " Resetting stale count (was %d) before incrementing.",
                                reason, timeSinceLastShortMs, mBackoffMs, stale));
                    }
                }
            }
            // The stale reset above runs first, so a failure after a quiet spell counts as 1, not
            // as a continuation of an old storm.
            final int count = mConsecutiveShortLivedCount.incrementAndGet();
            mLastShortLivedDisconnectTimeMs.set(now);
            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "onOpenFailed(): %s - all connect retries failed."
                            + " consecutiveShortLivedCount=%d%s",
                    reason, count,
                    (isBackoffNeeded() ? " - back-off will be applied on next connect()" : "")));
            return count;
        }
    }

    /**
     * Records an ACL-layer disconnection. Measures how long the ACL connection was alive since
     * {@link #onConnectionEstablished()} was last called.
     *
     * @param reason short human-readable disconnect reason (for log context)
     * @return the updated consecutive failure count after this event
     */
    int onAclDisconnect(final String reason)
    {
        synchronized (mLock) {
            final long openTime = mConnectionOpenTimeMs.getAndSet(0);
            // With no recorded open time (connection never established, or disconnect already
            // counted) the event is ignored and the counter left unchanged.
            if (openTime <= 0) {
                return mConsecutiveShortLivedCount.get();
            }
            final long lifeMs = mClock.getAsLong() - openTime;
            // Example with the 15000 ms default: a link open for 9000 ms counts as short-lived;
            // one open for 15000 ms or longer resets the counter.
            if (lifeMs < mShortLivedThresholdMs) {
                final int count = mConsecutiveShortLivedCount.incrementAndGet();
                // The clock is read a second time, so the stored time can be a little later than
                // the one used for lifeMs.
                mLastShortLivedDisconnectTimeMs.set(mClock.getAsLong());
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "onAclDisconnect(): %s - short-lived connection"
                                + " (lifeMs=%d ms, threshold=%d ms). consecutiveShortLivedCount=%d%s",
                        reason, lifeMs, mShortLivedThresholdMs, count,
                        (isBackoffNeeded() ? " - back-off will be applied on next connect()" : "")));
                return count;
            } else {
                /* Sustained connection – the storm is over, reset the counter. */
                final int prev = mConsecutiveShortLivedCount.getAndSet(0);
                if (prev > 0) {
                    Logger.get().d(LOG_TAG, String.format(Locale.US,
                            "onAclDisconnect(): %s - long-lived connection (lifeMs=%d ms)."
                                    + " Rapid-reset counter reset (was %d).",
                            reason, lifeMs, prev));
                }
                // The last-event time is kept, but with a zero count isBackoffNeeded() returns
                // false anyway.
                return 0;
            }
        }
    }

    /**
     * Logs the current storm state. Neither the consecutive counter nor the back-off window is
     * changed here.
     */
    void clearBackoff()
    {
        // Only logs; counter and back-off time stay as they are, so any active back-off continues.
        synchronized (mLock) {
            final int count = mConsecutiveShortLivedCount.get();
            if (count >= mDetectionCount) {
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "clearBackoff(): storm confirmed (consecutiveShortLivedCount=%d >= %d) —"
                                + " backoff window preserved, count not reset.",
                        count, mDetectionCount));
            } else if (count > 0) {
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "clearBackoff(): storm not yet confirmed (consecutiveShortLivedCount=%d"
                                + " < %d) — count preserved, connect may proceed.",
                        count, mDetectionCount));
            }
        }
    }

    /**
     * Resets the tracker to its initial state.
     */
    void reset()
    {
        synchronized (mLock) {
            mConnectionOpenTimeMs.set(0);
            mConsecutiveShortLivedCount.set(0);
            mLastShortLivedDisconnectTimeMs.set(0);
        }
    }
}
