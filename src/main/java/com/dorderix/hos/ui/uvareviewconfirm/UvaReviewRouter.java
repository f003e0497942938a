package com.dorderix.hos.ui.uvareviewconfirm;

import android.app.Activity;
import android.content.Intent;

import com.dorderix.container.Logger;
import com.dorderix.hos.contract.ui.IUvaReviewRouter;
import com.pelrarel.ignition.application.hos.HOSProcessor;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Default {@link IUvaReviewRouter} implementation.
 *
 * <p><b>Routing policy.</b> Launch {@link UvaReviewConfirmActivity} when both of the following
 * conditions are satisfied at the moment {@link #requestPresentation} is called:
 * <ol>
 *   <li>The caller supplied a host {@link Activity} that is neither finishing nor destroyed via
 *       {@link #requestPresentation(Activity)}.</li>
 *   <li>The router has observed at least {@link #STOPPED_LATCH_THRESHOLD} consecutive stopped
 *       frames through {@link #notifyMotionState(boolean)} and no motion frame has occurred
 *       since.</li>
 * </ol>
 *
 * <p><b>Duplicate-launch gate.</b> Once a launch is requested successfully, the router records a
 * per-launch token which remains held until the presented activity reports completion via
 * {@link #notifyPresentationFinished(boolean)}. While that token is held, subsequent
 * {@link #requestPresentation} calls are suppressed.
 *
 * <p>{@link #reset()} clears the token and the stopped latch, so a new stopped frame is required
 * before the next launch is allowed.
 *
 * <p><b>Logging.</b> Logs include token UUIDs, motion state, and host class names via
 * {@link Logger}.
 */
public class UvaReviewRouter implements IUvaReviewRouter
{
    private static final String LOG_TAG = UvaReviewRouter.class.getSimpleName();

    /**
     * Number of consecutive stopped frames required to set the latch.
     */
    static final int STOPPED_LATCH_THRESHOLD = 1;

    /** Per-launch tracking token: non-null while a launch is in flight. */
    private final AtomicReference<UUID> mInFlightToken = new AtomicReference<>(null);

    /** Counts consecutive stopped frames observed since the last moving frame. */
    private final AtomicInteger mConsecutiveStoppedFrames = new AtomicInteger(0);

    /** When {@code true}, the next eligible launch may proceed. */
    private volatile boolean mMotionStoppedLatched = false;

    @Override
    public boolean requestPresentation(final Activity hostActivity)
    {
        // Passing null throws NullPointerException here, because there is no null check.
        if (hostActivity.isFinishing() ||
            hostActivity.isDestroyed())
        {
            Logger.get().d(LOG_TAG,
                    "requestPresentation(): no valid host activity; suppressing launch");
            return false;
        }

        /* Launch only once the vehicle has been observed stopped and has not moved since. */
        if (!mMotionStoppedLatched)
        {
            Logger.get().d(LOG_TAG,
                    "requestPresentation(): motion-stopped gate not latched; suppressing launch");
            return false;
        }

        /* Suppress duplicate launches while an earlier launch is still in progress. */
        final UUID existing = mInFlightToken.get();
        // Quick check without allocating a token; the compareAndSet below settles the race between
        // concurrent callers.
        if (existing != null)
        {
            Logger.get().d(LOG_TAG, String.format(
                    "requestPresentation(): launch already in flight (token=%s); suppressing duplicate",
                    existing));
            return false;
        }

        final UUID token = UUID.randomUUID();
        // Only one caller can set the token when two pass the check above at the same time; the
        // other returns false.
        if (!mInFlightToken.compareAndSet(null, token))
        {
            Logger.get().d(LOG_TAG,
                    "requestPresentation(): lost CAS for in-flight token; suppressing");
            return false;
        }

        try
        {
            // Launch happens only after the token is held, so a second request during
            // startActivity is already refused.
            startUvaReviewConfirmActivity(hostActivity, 32778,
                    token);

            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "requestPresentation(): router launch requested, launched=true, host=%s",
                    hostActivity.getClass().getSimpleName()));

            return true;
        }
        catch (Throwable t)
        {
            /* Roll back the token if the launch failed so that later launches are not refused
             * forever. */
            mInFlightToken.compareAndSet(token, null);
            Logger.get().e(LOG_TAG, String.format(
                    "requestPresentation(): startActivity failed for token=%s", token), t);
            return false;
        }
    }

    /**
     * Launches {@link UvaReviewConfirmActivity} from the provided host activity.
     *
     * @param hostActivity The source activity from the host application.
     * @param requestCode The request code passed to {@code startActivityForResult}.
     * @param token The in-flight launch token owned by this router.
     */
    protected void startUvaReviewConfirmActivity(final Activity hostActivity, final int requestCode,
                                                 final UUID token)
    {
        // CLEAR_TOP with SINGLE_TOP reuses a confirm screen already on the stack instead of
        // stacking a second one.
        final Intent intent = new Intent(hostActivity, UvaReviewConfirmActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Logger.get().i(LOG_TAG, String.format(Locale.US,
                "startUvaReviewConfirmActivity(): launching UvaReviewConfirmActivity (token=%s, requestCode=%d, host=%s)",
                token, requestCode, hostActivity.getClass().getSimpleName()));

        hostActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void notifyMotionState(final boolean inMotion)
    {
        /* Any moving frame clears the stopped-frame counter and the latch; each stopped frame
         * increments the counter and the latch is set once the counter reaches
         * STOPPED_LATCH_THRESHOLD. */
        if (inMotion)
        {
            // The log fires only on the change from stopped to moving, not on every moving frame.
            if (mMotionStoppedLatched)
            {
                Logger.get().d(LOG_TAG,
                        "notifyMotionState(): in motion; clearing latch");
            }

            mConsecutiveStoppedFrames.set(0);
            mMotionStoppedLatched = false;
            return;
        }

        final int stoppedCount = mConsecutiveStoppedFrames.incrementAndGet();
        // With STOPPED_LATCH_THRESHOLD at 1, the first stopped frame sets the latch; the count
        // keeps rising afterwards but only the first crossing logs.
        if ((!mMotionStoppedLatched) && (stoppedCount >= STOPPED_LATCH_THRESHOLD))
        {
            mMotionStoppedLatched = true;
            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "notifyMotionState(): stopped latch SET after %d consecutive stopped frames",
                    stoppedCount));
        }
    }

    @Override
    public void notifyPresentationFinished(final boolean wasSuccessful)
    {
        // getAndSet clears the token even if it is already null, so a repeat call is harmless
        // apart from the log entry.
        final UUID priorToken = mInFlightToken.getAndSet(null);
        Logger.get().i(LOG_TAG, String.format(
                "notifyPresentationFinished(): cleared in-flight token=%s, wasSuccessful=%b",
                priorToken, wasSuccessful));

        // Only an unsuccessful finish releases the prompted source; a confirmed review stays
        // marked as prompted.
        if (!wasSuccessful)
        {
            try
            {
                /* On failure or cancellation, release the prompted source so it can be
                 * prompted again. */
                HOSProcessor.getInstance().releasePromptedUvaReviewSourceForRetry();
            }
            catch (Throwable t)
            {
                Logger.get().w(LOG_TAG,
                        "notifyPresentationFinished(): unable to release UVA prompt latch", t);
            }
        }
    }

    @Override
    public void reset()
    {
        // Clearing the latch means a new stopped frame must arrive before requestPresentation can
        // launch again.
        final UUID priorToken = mInFlightToken.getAndSet(null);
        mConsecutiveStoppedFrames.set(0);
        mMotionStoppedLatched = false;

        Logger.get().i(LOG_TAG, String.format(
                "reset(): cleared router state (priorToken=%s)", priorToken));
    }

    /**
     * @return {@code true} if a launch is currently in-flight.
     */
    boolean isLaunchInFlight()
    {
        return mInFlightToken.get() != null;
    }

    /**
     * @return {@code true} if the stopped-frames latch is currently set.
     */
    boolean isMotionStoppedLatched()
    {
        return mMotionStoppedLatched;
    }
}
