/*
 * Blocks the calling thread after OBC authentication until the Wi-Fi manager reports the OBC
 * hotspot available, retrying once automatically. waitForHotspotAfterAuthentication runs the
 * attempt loop, attemptHotspotWait logs and performs one bounded wait, and sleepBeforeRetry pauses
 * between attempts through the static Sleeper, which tests can replace. Running out of attempts or
 * an interrupted pause ends in ObcAuthenticationException with WIFI_CONNECTION_FAILED.
 */
package com.pelrarel.ignition.application.login;

import com.dorderix.container.Logger;
import com.dorderix.logger.contract.ILog;
import com.dorderix.obc.contract.ObcAuthenticationException;
import com.dorderix.obc.contract.type.IObc;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;

/**
 * Shared OBC hotspot wait/retry orchestration for OBC login flows.
 */
public final class ObcLoginHotspotWaitHelper
{
    private static final String LOG_TAG = ObcLoginHotspotWaitHelper.class.getSimpleName();

    public static final long HOTSPOT_WAIT_AFTER_AUTH_TIMEOUT_MS = 120000L;
    public static final long HOTSPOT_WAIT_AUTO_RETRY_TIMEOUT_MS = 30000L;
    public static final long HOTSPOT_WAIT_AUTO_RETRY_DELAY_MS = 5000L;
    public static final int HOTSPOT_WAIT_MAX_AUTO_RETRIES = 1;

    /**
     * Volatile so that a Sleeper installed by setSleeperForTesting is seen by whichever thread
     * runs the retry pause.
     */
    private static volatile Sleeper sSleeper = Thread::sleep;

    static void setSleeperForTesting(Sleeper sleeper)
    {
        // Passing null restores Thread::sleep, so sSleeper is never null.
        sSleeper = sleeper != null ? sleeper : Thread::sleep;
    }

    private ObcLoginHotspotWaitHelper()
    {
        // Static utility class.
    }

    /**
     * Does nothing unless attemptOnLogin is true and the OBC provides a hotspot; otherwise it
     * returns as soon as one wait succeeds. Example with waitTimeoutMs = 120000: attempt 1 waits
     * up to 120000 ms, then comes a 5000 ms pause, then attempt 2 waits up to 30000 ms, so the
     * call can block about 155000 ms before throwing.
     */
    public static void waitForHotspotAfterAuthentication(IObc obc,
                                                         IWiFiNetworkManager wifiNetworkManager,
                                                         boolean attemptOnLogin,
                                                         long waitTimeoutMs,
                                                         String flowTag) throws ObcAuthenticationException
    {
        if (attemptOnLogin && obc.providesWifiHotspot())
        {
            long timeoutMs = waitTimeoutMs;

            // HOTSPOT_WAIT_MAX_AUTO_RETRIES + 1 gives two attempts with the current value of 1.
            for (int attempt = 1; attempt <= HOTSPOT_WAIT_MAX_AUTO_RETRIES + 1; attempt++)
            {
                if (attemptHotspotWait(wifiNetworkManager, timeoutMs, attempt, flowTag))
                {
                    return;
                }

                // There is no pause after the final attempt; control falls through to the throw
                // below.
                if (attempt > HOTSPOT_WAIT_MAX_AUTO_RETRIES)
                {
                    break;
                }

                ILog log = Logger.get();
                log.i(LOG_TAG,
                      flowTag + ": hotspot still not available after attempt "
                              + attempt
                              + " - waiting "
                              + HOTSPOT_WAIT_AUTO_RETRY_DELAY_MS
                              + " ms before retrying automatically without user interaction.");

                if (!sleepBeforeRetry(HOTSPOT_WAIT_AUTO_RETRY_DELAY_MS))
                {
                    Logger.get().i(LOG_TAG,
                                   flowTag
                                           + ": interrupted while waiting to retry hotspot availability - abandoning the wait.");
                    // An interruption ends the wait at once instead of attempting again;
                    // sleepBeforeRetry has already restored the interrupt flag.
                    throw new ObcAuthenticationException(
                            ObcAuthenticationException.AuthenticationFailureReason.WIFI_CONNECTION_FAILED);
                }

                // Only the first attempt uses the caller's timeout; retries use the shorter fixed
                // one.
                timeoutMs = HOTSPOT_WAIT_AUTO_RETRY_TIMEOUT_MS;
            }

            throw new ObcAuthenticationException(
                    ObcAuthenticationException.AuthenticationFailureReason.WIFI_CONNECTION_FAILED);
        }
    }

    private static boolean attemptHotspotWait(IWiFiNetworkManager wifiNetworkManager,
                                              long waitTimeoutMs,
                                              int attemptNumber,
                                              String flowTag)
    {
        Logger.get().i(LOG_TAG,
                       flowTag
                               + ": waiting up to "
                               + waitTimeoutMs
                               + " ms for hotspot availability after OBC authentication (attempt "
                               + attemptNumber
                               + " of "
                               + (HOTSPOT_WAIT_MAX_AUTO_RETRIES + 1)
                               + ").");

        boolean hotspotReady = wifiNetworkManager.waitForHotspotAvailable(waitTimeoutMs);

        Logger.get().i(LOG_TAG,
                       flowTag
                               + ": hotspot wait after OBC authentication completed. hotspotReady="
                               + hotspotReady
                               + " (attempt "
                               + attemptNumber
                               + ").");

        return hotspotReady;
    }

    private static boolean sleepBeforeRetry(long delayMs)
    {
        try
        {
            sSleeper.sleep(delayMs);
            return true;
        }
        catch (InterruptedException ex)
        {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    interface Sleeper
    {
        void sleep(long ms) throws InterruptedException;
    }
}
