/*
 * Repeats one synchronization attempt under a single 270,000 ms budget counted from the start of
 * run, and retries failed results after fixed backoff delays. Each attempt receives the caller's
 * request timeout or the budget left, whichever is smaller. The interrupt flag and shouldContinue
 * are checked before and after every attempt, and shouldContinue is also handed to the waiter for
 * each delay. Cancellation yields SYNC_REQUEST_ABORTED. awaitRetry is a polling sleep with the
 * RetryWait signature, and the overload taking a LongSupplier lets a caller supply the clock.
 */
package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;

import java.util.function.BooleanSupplier;
import java.util.function.LongFunction;
import java.util.function.LongSupplier;

/**
 * Retries failed login synchronization with backoff delays while keeping the original
 * synchronization timeout fixed.
 */
final class SynchronizationRetry {
    private static final String LOG_TAG = SynchronizationRetry.class.getSimpleName();
    /**
     * This budget is shared by attempts and delays alike and is never reset between retries.
     */
    private static final long SEQUENCE_TIMEOUT_MS = 270_000L;
    /**
     * Six delays allow at most seven attempts: the first attempt plus one retry per entry. The
     * delays alone sum to 90,000 ms.
     */
    private static final long[] DELAYS_MS = new long[]{5_000L, 10_000L, 15_000L, 20_000L, 20_000L, 20_000L};

    /**
     * Inside run, true means the wait finished and the next attempt follows. False is treated as
     * cancellation, and an InterruptedException as an interrupt.
     */
    interface RetryWait {
        boolean await(long delayMs, BooleanSupplier shouldContinue) throws InterruptedException;
    }

    private SynchronizationRetry() {
    }

    static ISynchronizeAppContract.SyncRequestResult run(
            final LongFunction<ISynchronizeAppContract.SyncRequestResult> attempt,
            final long requestTimeoutMs,
            final BooleanSupplier shouldContinue,
            final RetryWait waiter) {
        // System.nanoTime is monotonic, so changes to the wall clock do not shift the budget.
        return run(attempt, requestTimeoutMs, shouldContinue, waiter, System::nanoTime);
    }

    static ISynchronizeAppContract.SyncRequestResult run(
            final LongFunction<ISynchronizeAppContract.SyncRequestResult> attempt,
            final long requestTimeoutMs,
            final BooleanSupplier shouldContinue,
            final RetryWait waiter,
            final LongSupplier nanoTimer) {
        // Every remaining-time check measures from this one reading.
        final long runStartNanos = nanoTimer.getAsLong();
        int attemptNumber = 0;

        while (!Thread.currentThread().isInterrupted() && shouldContinue.getAsBoolean()) {
            final long remainingBeforeAttemptMs = remainingMs(runStartNanos, nanoTimer);
            if (remainingBeforeAttemptMs <= 0L) {
                return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED;
            }

            // Example: a request timeout of 60,000 ms with 40,000 ms left gives the attempt 40,000
            // ms, so an attempt is never asked to run past the budget.
            final long boundedTimeoutMs = Math.min(requestTimeoutMs, remainingBeforeAttemptMs);
            final ISynchronizeAppContract.SyncRequestResult result = attempt.apply(boundedTimeoutMs);

            // Cancellation is checked before the result is looked at. A cancelled run therefore
            // returns SYNC_REQUEST_ABORTED even when the attempt succeeded.
            if (Thread.currentThread().isInterrupted() || !shouldContinue.getAsBoolean()) {
                Logger.get().i(LOG_TAG, "Synchronization cancelled after attempt " + (attemptNumber + 1));
                return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_ABORTED;
            }

            final long remainingAfterAttemptMs = remainingMs(runStartNanos, nanoTimer);
            // The budget check also comes before the result check. An attempt that ends with no
            // whole millisecond left returns SYNC_REQUEST_FAILED, whatever its result was.
            if (remainingAfterAttemptMs <= 0L) {
                return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED;
            }

            // These three results end the run with the attempt's own value; every other result is
            // retried.
            if (result == ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS
                    || result == ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_ABORTED
                    || result == ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_VEHICLE_UNAVAILABLE) {
                return result;
            }

            // When attemptNumber reaches 6, the seventh attempt has just failed, and its result is
            // returned unchanged.
            if (attemptNumber == DELAYS_MS.length) {
                return result;
            }

            final long delayMs = DELAYS_MS[attemptNumber];
            // The run fails at once if the wait would leave no time for another attempt. Example:
            // a 20,000 ms delay with 15,000 ms left returns SYNC_REQUEST_FAILED without sleeping.
            if (delayMs >= remainingMs(runStartNanos, nanoTimer)) {
                return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED;
            }

            attemptNumber++;
            Logger.get().w(LOG_TAG, "Synchronization failed with " + result + "; retry "
                    + attemptNumber + "/" + DELAYS_MS.length + " in " + delayMs + " ms");

            try {
                if (!waiter.await(delayMs, shouldContinue)) {
                    Logger.get().i(LOG_TAG, "Synchronization cancelled during retry delay");
                    return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_ABORTED;
                }
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt flag that the exception cleared, so callers further up
                // still see the interruption.
                Thread.currentThread().interrupt();
                Logger.get().i(LOG_TAG, "Synchronization retry interrupted");
                return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_ABORTED;
            }
        }

        Logger.get().i(LOG_TAG, "Synchronization cancelled before attempt " + (attemptNumber + 1));
        return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_ABORTED;
    }

    private static long remainingMs(final long runStartNanos, final LongSupplier nanoTimer) {
        final long elapsedNanos = nanoTimer.getAsLong() - runStartNanos;
        // Integer division truncates, so less than a whole millisecond counts as none. Example:
        // 269,999.5 ms elapsed gives (270,000,000,000 - 269,999,500,000) / 1,000,000 = 0, which is
        // treated as exhausted.
        return (SEQUENCE_TIMEOUT_MS * 1_000_000L - elapsedNanos) / 1_000_000L;
    }

    /**
     * Sleeps in slices of at most 1,000 ms and at least 1 ms, rechecking shouldContinue between
     * slices. It returns true once the deadline passes and false as soon as shouldContinue is
     * false, including when shouldContinue is already false on entry. InterruptedException from
     * Thread.sleep is passed to the caller. Example: with 0.4 ms left, the slice is raised to 1
     * ms.
     */
    static boolean awaitRetry(final long delayMs, final BooleanSupplier shouldContinue)
            throws InterruptedException {
        final long endNanos = System.nanoTime() + (delayMs * 1_000_000L);

        while (shouldContinue.getAsBoolean()) {
            final long remainingNanos = endNanos - System.nanoTime();
            if (remainingNanos <= 0L) {
                return true;
            }

            Thread.sleep(Math.min(1_000L, Math.max(1L, remainingNanos / 1_000_000L)));
        }

        return false;
    }
}
