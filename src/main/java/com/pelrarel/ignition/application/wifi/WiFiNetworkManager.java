package com.pelrarel.ignition.application.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentials;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentialsType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class WiFiNetworkManager implements IWiFiNetworkManager{

    private final String LOG_TAG = WiFiNetworkManager.class.getSimpleName();
    /**
     * Guards the credential objects, the camera request map and mCameraConnected; the suggestion
     * status listener and the watchdog also hold it while they update failure counters and hotspot
     * flags.
     */
    private final Object mCredentialsSyncObject = new Object();
    /**
     * Guards generation checks, replacement of mHotspotAvailableLatch and the three runnable
     * fields for validation timeout, bind retry and grace period, so a runnable is published or
     * withdrawn atomically with respect to a generation bump.
     */
    private final Object mHotspotBindLifecycleLock = new Object();
    /**
     * Set after a successful or duplicate suggestion submission; cleared by a confirmed
     * connection, by suggestion removal, or when the OS reports no live suggestion.
     */
    private volatile boolean mHotspotConnectInProgress = false;

    private Context mContext;
    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;
    private final WifiNetworkScanResultsReceiver mWifiNetworkScanResultsReceiver;
    private final WifiSuggestionPostConnectionReceiver mWifiSuggestionPostConnectionReceiver;
    /**
     * Passing this to cancelHotspotValidationTimeout(int) cancels the pending runnables whatever
     * the current generation is.
     */
    private static final int GENERATION_WILDCARD = -1;
    /**
     * Watchdog period: if no connection is confirmed 90 s after a submission, the suggestion is
     * removed and the retry-ready callback runs.
     */
    private static final int CONNECTION_WAIT_MS = 90000;
    /**
     * Longest time connectToWiFi() blocks the calling thread waiting for the camera network to
     * become available or unavailable.
     */
    private static final int CAMERA_CONNECTION_WAIT_MS = 15000;
    /**
     * Interval of the self-rescheduling scan runnable; its first run also comes 30 s after arming.
     */
    private static final int SUGGESTION_SCAN_INTERVAL_MS = 30000;

    /**
     * Base delay before hotspotConnect() will retry after a reported failure; authentication, IP
     * provisioning and unknown failures use it unchanged.
     */
    private static final long RETRY_DELAY_MS = 1000L * 30L;
    /**
     * Association failures multiply this by min(count, 4): the 1st waits 30 s, the 2nd 60 s, the
     * 3rd 90 s, and the 4th and later 120 s each.
     */
    private static final long ASSOCIATION_FAILURE_RETRY_MS = RETRY_DELAY_MS;

    /**
     * Once this many authentication failures accumulate without a counter reset, hotspotConnect()
     * refuses to run until add() receives different credentials.
     */
    private static final int AUTH_FAILURE_NO_RETRY_THRESHOLD = 3;

    /**
     * Cap on the association-failure multiplier, so the backoff never grows past 4 × 30 s.
     */
    private static final int MAX_ASSOCIATION_FAILURE_COUNT = 4;
    /**
     * After credentials change, the first submission is held back this long; the hold starts at
     * the first hotspotConnect() call, not inside add().
     */
    private static final long NEW_CREDENTIALS_STARTUP_DELAY_MS = 5000L;
    /**
     * If the hotspot link comes up but never reports NET_CAPABILITY_VALIDATED, the process is
     * bound to it anyway after this delay.
     */
    private static final int HOTSPOT_VALIDATION_TIMEOUT_MS = 15000;
    /**
     * Grace before tearing down after losing a hotspot that was never bound;
     * waitForHotspotAvailable() also uses it as its re-bind window.
     */
    private static final long HOTSPOT_TRANSIENT_LOSS_GRACE_MS = 5000L;
    /**
     * Longer grace used when the lost hotspot had been bound, giving the access point time to
     * return before the binding is cleared.
     */
    private static final long HOTSPOT_ESTABLISHED_SESSION_LOSS_GRACE_MS = 30000L;
    /**
     * Number of bindProcessToNetwork() attempts, spaced by HOTSPOT_BIND_RETRY_DELAY_MS, before the
     * read-back and fallback logic runs: attempts at t, t+500 ms and t+1000 ms.
     */
    private static final int HOTSPOT_BIND_MAX_ATTEMPTS = 3;
    private static final long HOTSPOT_BIND_RETRY_DELAY_MS = 500L;
    /**
     * Starts with empty SSID and password, so disconnect() and the camera path always have a
     * non-null object to compare against.
     */
    private WifiNetworkCredentials mCameraCredentials = new WifiNetworkCredentials("", "", WifiNetworkCredentialsType.CAMERA);
    private volatile boolean mCameraConnected = false;
    /**
     * Value of mSuggestionResult when no suggestion is live; the watchdog treats anything other
     * than success as already removed.
     */
    private static final int NO_SUGGESTION_MADE = -1;
    /**
     * Maps a camera SSID to the NetworkCallback of its outstanding requestNetwork() call, so
     * disconnect() or a later camera connect can unregister it. A new camera connect first drops
     * the entry of the previous camera SSID, which keeps at most one such entry under normal use.
     */
    private final HashMap<String, ConnectivityManager.NetworkCallback> mWifiNetworkRequests = new HashMap<>();
    /**
     * Set by the post-connection broadcast or by the internet-check fallback in hotspotConnect();
     * cleared on loss, reported failure, watchdog expiry and suggestion removal.
     */
    private volatile boolean mHotspotConnected = false;
    /**
     * Gate for removeSuggestions(): while false, that method returns true without touching any OS
     * or callback state.
     */
    private volatile boolean mDeleteSuggestion = false;
    /**
     * Until a suggestion has been submitted for the current credentials, hotspotConnect() submits
     * even when the device is already on a validated Wi-Fi network.
     */
    private volatile boolean mFirstConnectionAttempted = false;
    private WifiNetworkCredentials mHotspotCredentials = new WifiNetworkCredentials();
    /**
     * In-memory view of whether a suggestion is registered; on API 30+ removeSuggestions() and
     * hotspotConnect() reconcile it against getNetworkSuggestions().
     */
    private volatile boolean mSuggestionRegistered = false;
    /**
     * Every suggestion watchdog and scan runnable is posted here, so they run on the main thread.
     */
    private final Handler mSuggestionTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable mSuggestionTimeoutRunnable = null;
    private Runnable mSuggestionScanRunnable = null;
    /**
     * Status returned by the last addNetworkSuggestions() call, or NO_SUGGESTION_MADE after
     * removal.
     */
    private volatile int mSuggestionResult = NO_SUGGESTION_MADE;
    /**
     * Single owner callback run when a hotspot attempt has ended and a new hotspotConnect() may be
     * tried; setting it again replaces the previous one.
     */
    private volatile Runnable mOnRetryReadyCallback = null;
    private int mCredentialsRejectCount = 0;
    private int mAssociationFailureCount = 0;
    private volatile boolean mAuthFailedAwaitingNewCredentials = false;
    /**
     * elapsedRealtime() of the last reported failure, or 0 when no backoff is pending; read
     * together with mLastFailureRetryDelayMs.
     */
    private long mLastFailureTimestamp = 0L;
    private long mLastFailureRetryDelayMs = RETRY_DELAY_MS;
    /**
     * Three states: 0 means no hold, Long.MAX_VALUE means new credentials whose hold has not
     * started, and any other value is the elapsedRealtime() at which the hold began (never 0, see
     * hotspotConnect()).
     */
    private long mNewCredentialsTimestamp = 0L;
    private WifiManager.SuggestionConnectionStatusListener mSuggestionConnectionStatusListener = null;
    private ConnectivityManager.NetworkCallback mHotspotNetworkCallback = null;
    /**
     * Validation timeout, bind retry and transient-loss grace runnables are all posted to this
     * main-looper handler.
     */
    private final Handler mHotspotValidationTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable mHotspotValidationTimeoutRunnable = null;
    private Runnable mTransientLossGraceRunnable = null;
    private Runnable mHotspotBindRetryRunnable = null;
    /**
     * Incremented on each registerHotspotNetworkCallback(); each callback and runnable captures
     * the value at creation and compares it before acting.
     */
    private final AtomicInteger mHotspotCallbackGeneration = new AtomicInteger(0);
    /**
     * Released on bind success, on bind error or fallback, on grace-period teardown, on suggestion
     * removal and on registration failure, then replaced with a fresh latch for the next cycle. A
     * release therefore does not by itself mean success, so waiters re-check
     * mHotspotBoundSuccessfully.
     */
    private volatile CountDownLatch mHotspotAvailableLatch = new CountDownLatch(1);
    /**
     * True once a HotspotNetworkCallback of the current generation has bound the process, or has
     * decided to proceed as bound; cleared on loss, removal and re-registration.
     */
    private final AtomicBoolean mHotspotBoundSuccessfully = new AtomicBoolean(false);

    /**
     * Both receivers are registered here with the given context and stay registered for the life
     * of this object.
     */
    public WiFiNetworkManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Scan results are logged only for SSIDs starting with one of the listed prefixes, and at
        // most once per 30 minutes unless forceLogOnNextReceive() is called.
        mWifiNetworkScanResultsReceiver = new WifiNetworkScanResultsReceiver(Arrays.asList("Dorderix", "OT"), 30, TimeUnit.MINUTES);
        mWifiSuggestionPostConnectionReceiver = new WifiSuggestionPostConnectionReceiver();
        // From API 34 on, registerReceiver() requires an explicit exported or not-exported flag
        // for receivers of non-protected broadcasts, so that branch passes RECEIVER_EXPORTED.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            mContext.registerReceiver(mWifiNetworkScanResultsReceiver, mWifiNetworkScanResultsReceiver.getIntentFilter(), Context.RECEIVER_EXPORTED);
            mContext.registerReceiver(mWifiSuggestionPostConnectionReceiver, mWifiSuggestionPostConnectionReceiver.getIntentFilter(), Context.RECEIVER_EXPORTED);
        }else{
            mContext.registerReceiver(mWifiNetworkScanResultsReceiver, mWifiNetworkScanResultsReceiver.getIntentFilter());
            mContext.registerReceiver(mWifiSuggestionPostConnectionReceiver, mWifiSuggestionPostConnectionReceiver.getIntentFilter());
        }
    }

    /**
     * startScan() may be refused by OS scan throttling; then getScanResults() keeps returning the
     * older cached list, which the warning log records.
     */
    private void requestImmediateScan(String reason) {
        boolean started = mWifiManager.startScan();
        if (started) {
            Logger.get().d(LOG_TAG, "requestImmediateScan(): scan accepted — " + reason);
        } else {
            Logger.get().w(LOG_TAG, "requestImmediateScan(): scan THROTTLED by OS (stale cache will be used) — " + reason);
        }
    }

    /**
     * Full reset used when credentials change: besides the failure counters, it clears
     * mFirstConnectionAttempted and the new-credentials hold, so the next attempt behaves as a
     * first one.
     */
    private void resetConnectionFailureState() {
        mCredentialsRejectCount = 0;
        mAssociationFailureCount = 0;
        mLastFailureTimestamp = 0L;
        mLastFailureRetryDelayMs = RETRY_DELAY_MS;
        mAuthFailedAwaitingNewCredentials = false;
        mFirstConnectionAttempted = false;
        mNewCredentialsTimestamp = 0L;
    }

    /**
     * Reset used on a confirmed connection: it clears failure counters and the authentication
     * lockout but keeps mFirstConnectionAttempted and the startup hold state.
     */
    private void resetConnectionCounters() {
        mCredentialsRejectCount = 0;
        mAssociationFailureCount = 0;
        mLastFailureTimestamp = 0L;
        mLastFailureRetryDelayMs = RETRY_DELAY_MS;
        mAuthFailedAwaitingNewCredentials = false;
    }

    /**
     * WifiInfo and ScanResult may report an SSID wrapped in double quotes. One surrounding pair is
     * stripped only when both ends are quotes, so "\"Cam\"" becomes Cam while a lone quote
     * character is returned unchanged. Null or empty input yields null, which makes later
     * equalsIgnoreCase comparisons false.
     */
    private static String removeDoubleQuotes(String string) {
        String result = null;
        if (!StringUtils.isEmpty(string)) {
            result = string;
            if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
                result = result.substring(1, result.length() - 1);
            }
        }
        return result;
    }

    /**
     * Returns false and changes nothing when the SSID matches ignoring case and the password
     * matches exactly, with null treated as empty. Otherwise it replaces the hotspot credentials,
     * forces suggestion removal, resets all failure state and marks the startup hold pending. The
     * stored credentials are always typed OBC_HOTSPOT, whatever type the argument carries.
     */
    @Override
    public boolean add(WifiNetworkCredentials hotspotCredentials) {
        synchronized (mCredentialsSyncObject) {
            WifiNetworkCredentials existingCredentials = mHotspotCredentials;

            String oldSsid = existingCredentials.getSSID();
            String newSsid = hotspotCredentials.getSSID();
            String oldPassword = existingCredentials.getPassword();
            String newPassword = hotspotCredentials.getPassword();

            // SSID comparison ignores case and password comparison does not, so changing only the
            // SSID's case with the same password counts as unchanged.
            boolean ssidMatches = StringUtils.notNullStr(oldSsid)
                    .equalsIgnoreCase(StringUtils.notNullStr(newSsid));

            boolean passwordChanged = !StringUtils.notNullStr(oldPassword)
                    .equals(StringUtils.notNullStr(newPassword));

            if (ssidMatches && !passwordChanged) {
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "setHotspotNetworkCredentials(): credentials set with no connectivity-relevant changes (SSID [%s] -> [%s], passwordChanged=%b). No change to in-progress state.",
                        oldSsid, newSsid, passwordChanged));
                return false;
            }

            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "setHotspotNetworkCredentials(): credentials changed (SSID [%s] -> [%s], passwordChanged=%b). Clearing in-progress flag.",
                    oldSsid, newSsid, passwordChanged));

            mHotspotCredentials = new WifiNetworkCredentials(newSsid, newPassword, WifiNetworkCredentialsType.OBC_HOTSPOT);

            // Makes the removeSuggestions() call below actually remove the suggestion for the old
            // credentials instead of returning early.
            mDeleteSuggestion = true;

            // Also lifts an authentication lockout, so the new password gets a fresh three-failure
            // budget.
            resetConnectionFailureState();

            // Long.MAX_VALUE marks new credentials whose startup hold has not started yet.
            mNewCredentialsTimestamp = Long.MAX_VALUE;
        }
        // Called after mCredentialsSyncObject is released, so this thread never waits for the
        // instance monitor while holding the credentials lock; hotspotConnect() takes them in the
        // opposite order.
        removeSuggestions("setHotspotNetworkCredentials()");
        return true;
    }

    /**
     * Only acts on API 30+ with a listener present; the field is cleared even when removal throws,
     * so later calls do not try again.
     */
    private void unregisterConnectionStatusListener(String callerTag) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                && mSuggestionConnectionStatusListener != null) {
            try {
                mWifiManager.removeSuggestionConnectionStatusListener(mSuggestionConnectionStatusListener);
                Logger.get().d(LOG_TAG, callerTag + ": SuggestionConnectionStatusListener unregistered.");
            } catch (Exception removeListenerException) {
                Logger.get().w(LOG_TAG, callerTag + ": failed to unregister SuggestionConnectionStatusListener", removeListenerException);
            }
            mSuggestionConnectionStatusListener = null;
        }
    }

    /**
     * Full hotspot teardown guarded by mDeleteSuggestion. When set, it cancels the validation
     * timeout, unregisters the hotspot callback (which also clears the process binding), releases
     * waiters, cancels the watchdog, scan and listener, then removes the app's suggestions.
     * Returns true when nothing had to be removed or removal succeeded; on failure
     * mDeleteSuggestion stays true so the next call tries again. Runs under the instance monitor,
     * which hotspotConnect() already holds when it calls this.
     */
    private synchronized boolean removeSuggestions(String reason){
        if(mWifiManager == null){
            return false;
        }

        // Returns true so callers such as hotspotConnect() continue as if removal had succeeded.
        if(!mDeleteSuggestion){
            Logger.get().d(LOG_TAG, reason + " not required to remove suggestions for SSID: " + mHotspotCredentials.getSSID());
            return true;
        }

        cancelHotspotValidationTimeout();
        unregisterHotspotNetworkCallback("removeSuggestions()");
        mHotspotBoundSuccessfully.set(false);
        // Wakes any waitForHotspotAvailable() caller; it sees mHotspotBoundSuccessfully false and
        // moves on to its grace handling.
        mHotspotAvailableLatch.countDown();

        cancelSuggestionRunnables("removeSuggestions()");

        unregisterConnectionStatusListener("removeSuggestions()");

        // The in-memory flag is the fallback; on API 30+ the OS list overrides it, and if that
        // query throws, the in-memory value is kept.
        boolean suggestionRegistered = mSuggestionRegistered;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            try {
                suggestionRegistered = !mWifiManager.getNetworkSuggestions().isEmpty();
                if (suggestionRegistered != mSuggestionRegistered) {
                    Logger.get().w(LOG_TAG, reason
                            + " in-memory mSuggestionRegistered=" + mSuggestionRegistered
                            + " differs from OS state (suggestions present=" + suggestionRegistered
                            + "); trusting OS state to avoid leaving stale suggestions.");
                }
            } catch (Throwable osCheckEx) {
                Logger.get().w(LOG_TAG, reason
                        + " getNetworkSuggestions() threw unexpectedly; falling back to in-memory mSuggestionRegistered="
                        + mSuggestionRegistered, osCheckEx);
            }
        }

        // With no suggestion in the OS, every hotspot flag is reset locally, since there is
        // nothing to ask the OS to remove.
        if (!suggestionRegistered) {
            Logger.get().d(LOG_TAG, reason + " no suggestion registered with OS, nothing to remove.");
            mDeleteSuggestion = false;
            mSuggestionRegistered = false;
            mSuggestionResult = NO_SUGGESTION_MADE;
            mHotspotConnectInProgress = false;
            mHotspotConnected = false;
            return true;
        }

        // An empty list passed to removeNetworkSuggestions() asks the OS to remove every
        // suggestion this app has added, not just the hotspot one.
        List<WifiNetworkSuggestion> suggestions = new ArrayList<>();
        final int result = mWifiManager.removeNetworkSuggestions(suggestions);
        // Flags are reset only on success, so a failed removal leaves mSuggestionRegistered and
        // mDeleteSuggestion set for the next attempt.
        if(result == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS){
            mDeleteSuggestion = false;
            mSuggestionRegistered = false;
            mSuggestionResult = NO_SUGGESTION_MADE;
            mHotspotConnectInProgress = false;
            mHotspotConnected = false;
        }
        Logger.get().d(LOG_TAG, reason + " removeNetworkSuggestions(all), result: " + result);
        return result == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
    }

    /**
     * True only when the default active network is Wi-Fi and validated; it does not check which
     * SSID that Wi-Fi network has.
     */
    @Override
    public boolean isConnectedToWifiWithInternet() {
        Network currentNetwork = mConnectivityManager.getActiveNetwork();
        if (currentNetwork == null) {
            return false;
        }
        NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(currentNetwork);
        if (capabilities == null) {
            return false;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Override
    public boolean connect(WifiNetworkCredentials wifiNetworkCredentials) {
        return connectToWiFi(wifiNetworkCredentials);
    }

    /**
     * An SSID equal to the camera SSID (case-sensitive, and ssid must not be null) unregisters the
     * camera request and clears the process binding. Any other SSID is treated as the hotspot and
     * forces suggestion removal. Always returns true, whatever the outcome of the cleanup.
     */
    @Override
    public boolean disconnect(String ssid) {
        Logger.get().d(LOG_TAG, "disconnect() SSID: " + ssid);
        boolean disconnectHotspot = false;
        boolean disconnectCamera = false;
        synchronized (mCredentialsSyncObject) {
            if(mCameraCredentials != null && ssid.equals(mCameraCredentials.getSSID())){
                disconnectCamera = true;
                ConnectivityManager.NetworkCallback request = mWifiNetworkRequests.remove(ssid);
                mCameraConnected = false;
                if(request != null){
                    Logger.get().d(LOG_TAG, "disconnect() unregisterNetworkCallback SSID: " + ssid);
                    try{
                        mConnectivityManager.unregisterNetworkCallback(request);
                    } catch (IllegalArgumentException e) {
                        Logger.get().w(LOG_TAG, "disconnect() unregisterNetworkCallback failed for SSID: " + ssid, e);
                    }
                }
            } else {
                disconnectHotspot = true;
            }
        }

        // Hotspot teardown runs after the credentials lock is released, because
        // removeSuggestions() takes the instance monitor.
        if (disconnectHotspot) {
            mDeleteSuggestion = true;
            removeSuggestions("disconnect()");
        }

        if (disconnectCamera) {
            try {
                Logger.get().d(LOG_TAG, "disconnect() clearing process network binding/default for SSID: " + ssid);
                // Clearing the binding to null detaches the process from whatever network it was
                // bound to, so later traffic follows the system default network.
                mConnectivityManager.bindProcessToNetwork(null);
            } catch (Exception e) {
                Logger.get().w(LOG_TAG, "disconnect() failed to clear process network binding for SSID: " + ssid, e);
            }
        }

        return true;
    }

    @Override
    public boolean isConnectedToCamera() {
        synchronized(mCredentialsSyncObject){
            return mCameraConnected;
        }
    }

    /**
     * For any SSID other than the hotspot's, a scan is requested first. The lookup below still
     * reads the cached results right away, so that scan's results only show up in later calls. The
     * hotspot SSID is checked against the cache alone, without triggering a scan.
     */
    @Override
    public boolean scan(String ssid) {
        if (!ssid.equalsIgnoreCase(mHotspotCredentials.getSSID())) {
            requestImmediateScan("scan(): non-hotspot SSID requested [" + ssid + "]");
        }
        List<ScanResult> scanResultList = mWifiManager.getScanResults();
        ScanResult scanResult = findResultBySSID(scanResultList, ssid);
        boolean found = scanResult != null;
        Logger.get().d(LOG_TAG, "scan() SSID: " + ssid + " Found: " + found + " (cached results)");
        return found;
    }

    /**
     * Same test as isConnectedToWifiWithInternet(): any validated Wi-Fi default network counts,
     * not only the hotspot.
     */
    @Override
    public boolean isHotspotAvailable() {
        return isConnectedToWifiWithInternet();
    }

    /**
     * Returns true at once if already bound. Otherwise it loops until the deadline: a latch
     * timeout returns false, a release with a bound process returns true, and a release without
     * binding (loss, removal, bind error) opens a re-bind grace window. Example with timeoutMs
     * 20000: a release at 3 s with bound false leads to a wait of up to 5 s; if still unbound at 8
     * s, the loop waits again on the latch for the remaining 12 s.
     */
    @Override
    public boolean waitForHotspotAvailable(long timeoutMs) {
        if(mHotspotBoundSuccessfully.get()) {
            Logger.get().d(LOG_TAG, "waitForHotspotAvailable(): process already bound to hotspot, returning immediately.");
            return true;
        }
        Logger.get().d(LOG_TAG, "waitForHotspotAvailable(): waiting up to " + timeoutMs + " ms for hotspot.");

        final long deadline = SystemClock.elapsedRealtime() + timeoutMs;

        while (SystemClock.elapsedRealtime() < deadline) {
            final long remaining = deadline - SystemClock.elapsedRealtime();
            // Guards the gap between the loop test and this subtraction, so await() is never
            // called with a zero or negative budget.
            if (remaining <= 0) {
                Logger.get().w(LOG_TAG, "waitForHotspotAvailable(): timeout expired.");
                return false;
            }
            try {
                boolean released = mHotspotAvailableLatch.await(remaining, TimeUnit.MILLISECONDS);
                Logger.get().d(LOG_TAG, "waitForHotspotAvailable(): latch released — latchFired=" + released + ", bound=" + mHotspotBoundSuccessfully.get());
                if (!released) {
                    return false;
                }
                if (mHotspotBoundSuccessfully.get()) {
                    return true;
                }
                if (awaitTransientHotspotRebind(deadline)) {
                    return true;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which await() clears, so code further up the
                // caller's stack can still see the interruption.
                Thread.currentThread().interrupt();
                Logger.get().w(LOG_TAG, "waitForHotspotAvailable(): interrupted while waiting for hotspot.", e);
                return false;
            }
        }
        Logger.get().w(LOG_TAG, "waitForHotspotAvailable(): overall timeout expired.");
        return false;
    }

    /**
     * Waits at most min(5 s, time left before the overall deadline) for a re-bind; for example,
     * with 2 s left overall, it waits 2 s. Under the lifecycle lock, an already-released latch is
     * swapped for a fresh one so the await really blocks. A latch that is still closed, for
     * example one installed by a new registration, is awaited as is. Returns true only if the
     * latch fires and the process is bound.
     */
    private boolean awaitTransientHotspotRebind(long maxDeadlineMs) throws InterruptedException {
        if (mHotspotBoundSuccessfully.get()) {
            return true;
        }

        long graceDeadline = SystemClock.elapsedRealtime() + HOTSPOT_TRANSIENT_LOSS_GRACE_MS;
        long effectiveDeadline = Math.min(graceDeadline, maxDeadlineMs);
        long remainingGraceMs = effectiveDeadline - SystemClock.elapsedRealtime();

        if (remainingGraceMs <= 0) {
            Logger.get().w(LOG_TAG, "waitForHotspotAvailable(): no time left for grace period.");
            return false;
        }

        Logger.get().d(LOG_TAG, "waitForHotspotAvailable(): transient loss detected — waiting up to "
                + remainingGraceMs + " ms for re-connection (grace period).");

        synchronized (mHotspotBindLifecycleLock) {
            if (mHotspotBoundSuccessfully.get()) {
                return true;
            }
            if (mHotspotAvailableLatch.getCount() == 0) {
                mHotspotAvailableLatch = new CountDownLatch(1);
            }
        }

        // Reads the volatile field again outside the lock, so if a new registration replaced the
        // latch in between, this waits on the new one.
        boolean reboundWithinGrace = mHotspotAvailableLatch.await(remainingGraceMs, TimeUnit.MILLISECONDS);
        boolean bound = mHotspotBoundSuccessfully.get();
        Logger.get().d(LOG_TAG, "waitForHotspotAvailable(): grace-period latch result — latchFired="
                + reboundWithinGrace + ", bound=" + bound);
        if (!reboundWithinGrace || !bound) {
            Logger.get().w(LOG_TAG, "waitForHotspotAvailable(): hotspot still not bound after grace period; retrying until timeout.");
        }
        return reboundWithinGrace && bound;
    }

    /**
     * Passing null disables the callback; only the last callback set is kept.
     */
    @Override
    public void setOnRetryReadyCallback(Runnable callback) {
        mOnRetryReadyCallback = callback;
    }

    /**
     * The volatile field is read once into a local, so clearing it concurrently cannot cause a
     * null call. Exceptions are logged and swallowed because callers include main-thread runnables
     * and the status listener, which should not abort mid-cleanup.
     */
    private void invokeRetryReadyCallback(String callerTag) {
        final Runnable cb = mOnRetryReadyCallback;
        if (cb == null) {
            return;
        }
        try {
            cb.run();
        } catch (Exception callbackException) {
            Logger.get().e(LOG_TAG, callerTag + ": mOnRetryReadyCallback threw an exception — suppressing to protect the main thread.", callbackException);
        }
    }

    @Override
    public String getCameraSsid() {
        synchronized (mCredentialsSyncObject) {
            return mCameraCredentials.getSSID();
        }
    }

    @Override
    public boolean isHotspotCredentialsValid() {
        synchronized (mCredentialsSyncObject) {
            return mHotspotCredentials.isValid();
        }
    }

    @Override
    public String getHotspotSsid() {
        synchronized (mCredentialsSyncObject) {
            return mHotspotCredentials.getSSID();
        }
    }


    @Override
    public String getHotspotPassword() {
        synchronized (mCredentialsSyncObject) {
            return mHotspotCredentials.getPassword();
        }
    }

    /**
     * Invalid credentials return false before any state changes. Camera credentials take the
     * blocking WifiNetworkSpecifier path. Every other type goes through add() and then
     * hotspotConnect(). When the hotspot credentials have changed, add() marks the startup hold
     * pending, so that first hotspotConnect() call only starts the hold and this returns false; a
     * later call after 5 s submits.
     */
    private boolean connectToWiFi(WifiNetworkCredentials wifiNetworkCredentials) {
        if (!wifiNetworkCredentials.isValid()) {
            Logger.get().i(LOG_TAG, "connectToWiFi(): must specify valid credentials: " + wifiNetworkCredentials);
            return false;
        }
        // Lets the next scan broadcast log matching SSIDs at once, instead of waiting out the
        // 30-minute throttle.
        mWifiNetworkScanResultsReceiver.forceLogOnNextReceive();

        if (wifiNetworkCredentials.getCredentialsType() == WifiNetworkCredentialsType.CAMERA) {
            String password = wifiNetworkCredentials.getPassword();
            WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(wifiNetworkCredentials.getSSID())
                    .setWpa2Passphrase(password)
                    .build();
            // Removing NET_CAPABILITY_INTERNET lets a local-only camera access point satisfy the
            // request, because it will not validate for internet.
            final NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();
            ConnectivityManager.NetworkCallback networkCallback = null;
            String cameraSSID = null;
            // Any request left from the previous camera SSID is taken out of the map under the
            // lock and unregistered after the lock is released, and the new credentials become
            // current.
            synchronized(mCredentialsSyncObject){
                if (mCameraCredentials != null) {
                    cameraSSID = mCameraCredentials.getSSID();
                }
                if (cameraSSID != null) {
                    networkCallback = mWifiNetworkRequests.remove(cameraSSID);
                }
                mCameraCredentials = new WifiNetworkCredentials(wifiNetworkCredentials.getSSID(), wifiNetworkCredentials.getPassword(), WifiNetworkCredentialsType.CAMERA);
            }

            Logger.get().d(LOG_TAG, "connectToWiFi(): request: " + request + " specifier: " + wifiNetworkSpecifier);
            if (networkCallback != null) {
                Logger.get().d(LOG_TAG, "connectToWiFi(): unregistering stale callback for SSID: " + cameraSSID);
                try {
                    mConnectivityManager.unregisterNetworkCallback(networkCallback);
                } catch(IllegalArgumentException e) {
                    Logger.get().d(LOG_TAG, "connectToWiFi(): callback already unregistered for SSID: " + cameraSSID);
                }
            }

            // One-slot queue filled by onAvailable (true) or onUnavailable (false); offer() never
            // blocks, so a second event while the slot is full is dropped.
            final BlockingQueue<Boolean> connectionAvailableBlockingQueue = new ArrayBlockingQueue<>(1);
            // Captures the credentials just stored, so the callbacks log the SSID of this request
            // even if another camera connect replaces mCameraCredentials later.
            final WifiNetworkCredentials cameraCredentials = mCameraCredentials;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // The process is bound before mCameraConnected is set and the waiter released,
                    // so when connectToWiFi() returns true the process traffic already goes to the
                    // camera network.
                    mConnectivityManager.bindProcessToNetwork(network);
                    synchronized(mCredentialsSyncObject) {
                        Logger.get().d(LOG_TAG, String.format(Locale.US, "Camera.onAvailable(): SSID: %s", cameraCredentials.getSSID()));
                        mCameraConnected = true;
                        connectionAvailableBlockingQueue.offer(true);
                    }
                }

                @Override
                public void onLost(Network network) {
                    // Losing the camera network clears any process binding, so traffic falls back
                    // to the default network.
                    mConnectivityManager.bindProcessToNetwork(null);
                    synchronized(mCredentialsSyncObject) {
                        Logger.get().d(LOG_TAG, String.format(Locale.US, "Camera.onLost(): SSID: %s", cameraCredentials.getSSID()));
                        mCameraConnected = false;
                    }
                    super.onLost(network);
                }

                @Override
                public void onUnavailable() {
                    mConnectivityManager.bindProcessToNetwork(null);
                    synchronized(mCredentialsSyncObject) {
                        Logger.get().d(LOG_TAG, String.format(Locale.US, "Camera.onUnavailable(): SSID: %s", cameraCredentials.getSSID()));
                        mCameraConnected = false;
                        connectionAvailableBlockingQueue.offer(false);
                    }
                }
            };

            ConnectivityManager.NetworkCallback finalNetworkCallback = networkCallback;
            // Registration and map insertion happen under the same lock, so disconnect() cannot
            // see a live request that is missing from the map.
            synchronized (mCredentialsSyncObject) {
                final ConnectivityManager.NetworkCallback networkCallback1 = networkCallback;
                mConnectivityManager.requestNetwork(request, networkCallback1);
                mWifiNetworkRequests.put(mCameraCredentials.getSSID(), finalNetworkCallback);
            }

            try {
                // poll() returns null when 15 s pass with no event; null and false are both
                // handled below as failure.
                Boolean result = connectionAvailableBlockingQueue.poll(CAMERA_CONNECTION_WAIT_MS, TimeUnit.MILLISECONDS);
                Logger.get().d(LOG_TAG, String.format(Locale.US, "connectToWiFi(): camera SSID: %s result: %s", mCameraCredentials.getSSID(), result));
                // On failure, the request is unregistered, its map entry removed, the flag cleared
                // and the binding reset, so a late onAvailable cannot bind the process to the
                // camera afterwards.
                if (result == null || !result) {
                    try {
                        final ConnectivityManager.NetworkCallback callbackToRemove = finalNetworkCallback;
                        mConnectivityManager.unregisterNetworkCallback(callbackToRemove);
                    } catch (Exception cleanupEx) {
                        Logger.get().w(LOG_TAG, "connectToWiFi(): error unregistering camera callback after failure", cleanupEx);
                    }
                    synchronized (mCredentialsSyncObject) {
                        mWifiNetworkRequests.remove(mCameraCredentials.getSSID());
                        mCameraConnected = false;
                    }
                    try {
                        mConnectivityManager.bindProcessToNetwork(null);
                    } catch (Exception e) {
                        Logger.get().w(LOG_TAG, "disconnect() failed to clear process network binding for SSID: " + mCameraCredentials.getSSID(), e);
                    }
                }
            } catch (InterruptedException ex) {
                Logger.get().w(LOG_TAG, "connectToWiFi(): interrupted waiting for camera connection");
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                Logger.get().e(LOG_TAG, "connectToWiFi(): exception waiting for camera connection", ex);
            }
            // Returns the flag as it stands now, so an interrupt or an exception during the wait
            // still reports any connection made before it.
            return mCameraConnected;
        } else {
            add(wifiNetworkCredentials);
            Logger.get().d(LOG_TAG, "connectToWiFi(): hotspotConnect requested after setting credentials: " + wifiNetworkCredentials);
            return hotspotConnect();
        }
    }

    /**
     * Removing both runnables from the handler and nulling their fields stops the periodic scan
     * chain as well, since the scan runnable only reposts itself while the field still points to
     * it.
     */
    private void cancelSuggestionRunnables(String callerTag) {
        if (mSuggestionTimeoutRunnable != null) {
            mSuggestionTimeoutHandler.removeCallbacks(mSuggestionTimeoutRunnable);
            mSuggestionTimeoutRunnable = null;
            Logger.get().d(LOG_TAG, callerTag + ": suggestion timeout watchdog cancelled.");
        }
        if (mSuggestionScanRunnable != null) {
            mSuggestionTimeoutHandler.removeCallbacks(mSuggestionScanRunnable);
            mSuggestionScanRunnable = null;
            Logger.get().d(LOG_TAG, callerTag + ": periodic scan/visibility runnable cancelled.");
        }
    }

    /**
     * Any earlier watchdog and scan pair is cancelled first, so at most one of each stays pending.
     * The watchdog fires once after 90 s; the scan runnable fires every 30 s until cancelled. Both
     * capture the SSID given here, not the live credentials.
     */
    private void armSuggestionRunnables(final String ssid, final String logTag) {
        cancelSuggestionRunnables("armSuggestionRunnables[" + logTag + "]");
        mSuggestionTimeoutRunnable = () -> {
            synchronized (mCredentialsSyncObject) {
                // A result other than success means removeSuggestions() already ran, so this
                // watchdog belongs to an attempt that has ended.
                if (mSuggestionResult != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                    Logger.get().d(LOG_TAG, "mSuggestionTimeoutRunnable[" + logTag + "]: SSID [" + ssid + "] — suggestion already removed, ignoring.");
                    return;
                }
                // A connection confirmed by either flag, together with a validated Wi-Fi default
                // network, means the watchdog is late and must not tear down a working hotspot.
                if ((mHotspotConnected || mHotspotBoundSuccessfully.get()) && isConnectedToWifiWithInternet()) {
                    Logger.get().d(LOG_TAG, "mSuggestionTimeoutRunnable[" + logTag + "]: SSID [" + ssid
                            + "] — hotspot connection confirmed (mHotspotConnected=" + mHotspotConnected
                            + ", mHotspotBoundSuccessfully=" + mHotspotBoundSuccessfully.get()
                            + "); watchdog firing late, ignoring.");
                    return;
                }
                // The flags are set under the credentials lock; removal and the callback run after
                // it is released, keeping the lock order with the instance monitor that
                // removeSuggestions() uses.
                mHotspotConnected = false;
                mDeleteSuggestion = true;
                Logger.get().w(LOG_TAG, "mSuggestionTimeoutRunnable[" + logTag + "]: suggestion timeout — OS did not connect to SSID ["
                        + ssid + "] within " + CONNECTION_WAIT_MS + "ms. Removing suggestion to allow retry.");
            }
            logSsidVisibilityDiagnostics(ssid, "mSuggestionTimeoutRunnable[" + logTag + "]");
            removeSuggestions("mSuggestionTimeoutRunnable[" + logTag + "]");
            invokeRetryReadyCallback("mSuggestionTimeoutRunnable[" + logTag + "]");
        };
        mSuggestionTimeoutHandler.postDelayed(mSuggestionTimeoutRunnable, CONNECTION_WAIT_MS);

        mSuggestionScanRunnable = new Runnable() {
            @Override
            public void run() {
                logSsidVisibilityDiagnostics(ssid, "mSuggestionScanRunnable[" + logTag + "]");
                requestImmediateScan("mSuggestionScanRunnable[" + logTag + "]: periodic re-scan for SSID [" + ssid + "]");
                // Identity check: once cancelSuggestionRunnables() or a new arm replaces the
                // field, this instance stops reposting itself.
                if (mSuggestionScanRunnable == this) {
                    mSuggestionTimeoutHandler.postDelayed(this, SUGGESTION_SCAN_INTERVAL_MS);
                }
            }
        };
        mSuggestionTimeoutHandler.postDelayed(mSuggestionScanRunnable, SUGGESTION_SCAN_INTERVAL_MS);
        Logger.get().d(LOG_TAG, "armSuggestionRunnables[" + logTag + "]: watchdog armed for "
                + CONNECTION_WAIT_MS + "ms, periodic scan every "
                + SUGGESTION_SCAN_INTERVAL_MS + "ms for SSID [" + ssid + "].");
    }

    /**
     * Connect to an OBC hotspot using the WifiNetworkSuggestion API.
     *
     * Uses addNetworkSuggestions() to register the hotspot credentials with the OS.
     *
     * When already connected after a previous attempt, no new suggestion is submitted.
     */
    @Override
    public boolean hotspotConnect() {
        // The whole attempt runs under the instance monitor, so concurrent calls and
        // removeSuggestions() run one at a time. Gates, in order: authentication lockout,
        // new-credentials hold, failure backoff, already-connected confirmation, credential
        // validity and stale-suggestion removal. Only then does it re-arm a live suggestion or
        // submit a new one. A false return means no attempt is in progress; true means one was
        // made, is already live, or a connection exists.
        synchronized(this) {
            if (mAuthFailedAwaitingNewCredentials) {
                Logger.get().d(LOG_TAG, "hotspotConnect(): waiting for new credentials after "
                        + mCredentialsRejectCount + " consecutive auth failure(s) — skipping retry.");
                return false;
            }

            // Hold example: after add(), the first call at elapsed 100000 ms stores 100000 and
            // returns false; a call at 103000 sees an age of 3000 < 5000 and returns false; a call
            // at 105200 resets the field to 0 and goes on.
            if (mNewCredentialsTimestamp != 0L) {
                if (mNewCredentialsTimestamp == Long.MAX_VALUE) {
                    long newTs = SystemClock.elapsedRealtime();
                    // 0 is reserved for "no hold", so a clock reading of exactly 0 is stored as 1.
                    mNewCredentialsTimestamp = newTs == 0L ? 1L : newTs;
                    Logger.get().d(LOG_TAG, "hotspotConnect(): new-credentials startup hold started — deferring first attempt for "
                            + NEW_CREDENTIALS_STARTUP_DELAY_MS + " ms.");
                    return false;
                }
                long newCredentialsAge = SystemClock.elapsedRealtime() - mNewCredentialsTimestamp;
                if (newCredentialsAge < NEW_CREDENTIALS_STARTUP_DELAY_MS) {
                    Logger.get().d(LOG_TAG, "hotspotConnect(): new-credentials startup hold active — "
                            + newCredentialsAge + " ms elapsed, waiting for "
                            + NEW_CREDENTIALS_STARTUP_DELAY_MS + " ms before first attempt.");
                    return false;
                }
                mNewCredentialsTimestamp = 0L;
            }

            // Backoff example: a third association failure at time t sets a delay of 90000 ms, so
            // every call before t+90000 returns false; the first call after that clears the
            // timestamp and proceeds.
            if (mLastFailureTimestamp != 0L) {
                long elapsedSinceFailure = SystemClock.elapsedRealtime() - mLastFailureTimestamp;
                if (elapsedSinceFailure < mLastFailureRetryDelayMs) {
                    Logger.get().d(LOG_TAG, "hotspotConnect(): last failure was "
                            + elapsedSinceFailure + "ms ago; waiting for retry delay of "
                            + mLastFailureRetryDelayMs + "ms to elapse before retrying — skipping retry.");
                    return false;
                }
                mLastFailureTimestamp = 0L;
            }

            boolean connectedToWifiWithInternet = isConnectedToWifiWithInternet();
            Logger.get().d(LOG_TAG, "hotspotConnect(): is connected to Wifi with internet: " + connectedToWifiWithInternet);

            // Once a suggestion has been submitted, being on validated Wi-Fi ends this call with
            // true and no resubmission; the branches below only try to confirm whether that Wi-Fi
            // is the hotspot.
            if (connectedToWifiWithInternet) {
                if(mFirstConnectionAttempted) {
                    if (mHotspotConnected) {
                        resetConnectionCounters();
                        Logger.get().d(LOG_TAG, "hotspotConnect(): already connected to :" + getHotspotSsid() + " skipping hotspot connect.");
                    } else if (mSuggestionRegistered) {
                        String currentSsid = getCurrentWifiSsid();
                        String targetSsid = getHotspotSsid();
                        if (currentSsid != null && currentSsid.equalsIgnoreCase(targetSsid)) {
                            resetConnectionCounters();
                            mHotspotConnected = true;
                            mHotspotConnectInProgress = false;
                            cancelSuggestionRunnables("hotspotConnect(): internet-check fallback [SSID match]");
                            unregisterConnectionStatusListener("hotspotConnect(): internet-check fallback [SSID match]");
                            Logger.get().i(LOG_TAG, "hotspotConnect(): internet-check fallback — confirmed connected to hotspot SSID: "
                                    + targetSsid + ". Cancelling watchdog (post-connection broadcast was not received).");
                        } else if (currentSsid == null) {
                            if (mHotspotBoundSuccessfully.get()) {
                                resetConnectionCounters();
                                mHotspotConnected = true;
                                mHotspotConnectInProgress = false;
                                cancelSuggestionRunnables("hotspotConnect(): internet-check fallback [SSID redacted]");
                                unregisterConnectionStatusListener("hotspotConnect(): internet-check fallback [SSID redacted]");
                                Logger.get().i(LOG_TAG, "hotspotConnect(): internet-check fallback — SSID redacted but process is already bound to hotspot network (mHotspotBoundSuccessfully=true); confirming connection to SSID [" + targetSsid + "] and cancelling watchdog.");
                            } else {
                                Logger.get().w(LOG_TAG, "hotspotConnect(): internet-check fallback — SSID redacted and process not yet bound to hotspot network; cannot confirm connection to SSID [" + targetSsid + "]. Watchdog remains armed.");
                            }
                        } else {
                            Logger.get().d(LOG_TAG, "hotspotConnect(): internet-check fallback — connected SSID ["
                                    + currentSsid + "] does not match hotspot SSID ["
                                    + targetSsid + "]. Not marking hotspot connected; watchdog remains armed.");
                        }
                    } else {
                        Logger.get().d(LOG_TAG, "hotspotConnect(): already connected to a Wi-Fi network, skipping hotspot connect.");
                    }
                    return true;
                }
                // On the first call, being on some other validated Wi-Fi does not stop submission,
                // so the hotspot suggestion is still registered.
                Logger.get().d(LOG_TAG, "hotspotConnect(): when first time called, issues a suggestion even if connected to a Wi-Fi network.");
            }

            synchronized (mCredentialsSyncObject) {
                if (!mHotspotCredentials.isValid()) {
                    Logger.get().d(LOG_TAG, "hotspotConnect(): must specify valid credentials: " + mHotspotCredentials);
                    return false;
                }
            }

            // A failed removal aborts the attempt before submission; while mDeleteSuggestion is
            // false, this call is a no-op that returns true.
            if (!removeSuggestions("hotspotConnect()")) {
                Logger.get().e(LOG_TAG, "hotspotConnect(): failed to remove suggestions before adding new one");
                return false;
            }

            synchronized (mCredentialsSyncObject) {
                final WifiNetworkCredentials hotspotCredentials = mHotspotCredentials;

                // Any in-memory sign of a live suggestion makes the code check whether the earlier
                // submission can be reused instead of adding another.
                if (mHotspotConnectInProgress || mSuggestionRegistered
                        || mSuggestionResult == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                    // Below API 30 there is no getNetworkSuggestions(), so the in-memory state is
                    // trusted. A live suggestion with no connection and no armed watchdog gets
                    // only a fresh watchdog, scan and latch.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                        if (!mHotspotConnected && !mHotspotBoundSuccessfully.get() && mSuggestionTimeoutRunnable == null) {
                            String rearmSsid = hotspotCredentials.getSSID();
                            Logger.get().i(LOG_TAG, "hotspotConnect(): API 29 — suggestion live but connection lost — re-arming watchdog + scan for SSID [" + rearmSsid + "].");
                            synchronized (mHotspotBindLifecycleLock) {
                                // Releasing the old latch before replacing it wakes threads
                                // blocked on it, so they re-check and then wait on the new cycle.
                                mHotspotAvailableLatch.countDown();
                                mHotspotAvailableLatch = new CountDownLatch(1);
                            }
                            armSuggestionRunnables(rearmSsid, "rearm-api29");
                        } else {
                            Logger.get().d(LOG_TAG, "hotspotConnect(): submission already made for SSID: " + hotspotCredentials.getSSID() + " — skipping (in-memory state).");
                        }
                        return true;
                    }

                    // On API 30+, the OS list decides: if suggestions are present, the submission
                    // is reused or re-armed; if none are, the flags are stale and the code falls
                    // through to a fresh submission.
                    final boolean osHasSuggestions = checkForSuggestions();
                    if (osHasSuggestions) {
                        if (!mHotspotConnected && !mHotspotBoundSuccessfully.get() && mSuggestionTimeoutRunnable == null) {
                            String rearmSsid = hotspotCredentials.getSSID();
                            Logger.get().i(LOG_TAG, "hotspotConnect(): suggestion live but connection lost (onLost() fired) — re-arming watchdog + periodic scan for SSID [" + rearmSsid + "] without resubmission.");
                            synchronized (mHotspotBindLifecycleLock) {
                                mHotspotAvailableLatch.countDown();
                                mHotspotAvailableLatch = new CountDownLatch(1);
                            }
                            armSuggestionRunnables(rearmSsid, "rearm-api30");
                        } else {
                            Logger.get().d(LOG_TAG, "hotspotConnect(): submission already made for SSID: " + hotspotCredentials.getSSID() + " — skipping (OS confirmed).");
                        }
                        return true;
                    }

                    Logger.get().w(LOG_TAG, "hotspotConnect(): in-memory state indicates suggestion is live but OS reports none for SSID: "
                            + hotspotCredentials.getSSID() + " — clearing stale flags and re-submitting.");
                    mHotspotConnectInProgress = false;
                    mSuggestionRegistered = false;
                    mSuggestionResult = NO_SUGGESTION_MADE;
                }

                mHotspotConnectInProgress = false;
                mSuggestionRegistered = false;

                String ssid = hotspotCredentials.getSSID();
                String password = hotspotCredentials.getPassword();

                // The post-connection broadcast handled by WifiSuggestionPostConnectionReceiver is
                // only delivered for suggestions built with app interaction required.
                WifiNetworkSuggestion.Builder suggestionBuilder = new WifiNetworkSuggestion.Builder()
                        .setSsid(ssid)
                        .setIsAppInteractionRequired(true);

                // An empty password builds an open-network suggestion without a WPA2 passphrase.
                if (!password.isEmpty()) {
                    suggestionBuilder.setWpa2Passphrase(password);
                }

                List<WifiNetworkSuggestion> suggestions = new ArrayList<>();
                suggestions.add(suggestionBuilder.build());
                mSuggestionResult = mWifiManager.addNetworkSuggestions(suggestions);

                if (mSuggestionResult != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                    switch (mSuggestionResult) {
                        // A duplicate is treated as a live suggestion and returns true at once. No
                        // scan, network callback, listener or watchdog is set up on this path.
                        case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE:
                            Logger.get().w(LOG_TAG, "hotspotConnect(): addNetworkSuggestions duplicate — suggestion already registered with OS for SSID ["
                                    + ssid + "]. Treating as live.");
                            mSuggestionRegistered = true;
                            mHotspotConnectInProgress = true;
                            mFirstConnectionAttempted = true;
                            mDeleteSuggestion = false;
                            return true;

                        // Marks everything for removal, so the next call's removeSuggestions()
                        // clears all app suggestions before adding again.
                        case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP:
                            Logger.get().w(LOG_TAG, "hotspotConnect(): addNetworkSuggestions exceeded max per app — removing all suggestions and will retry on next call.");
                            mDeleteSuggestion = true;
                            break;

                        // mDeleteSuggestion is left as is here, so the next call tries
                        // addNetworkSuggestions() again and gets the same status until the user
                        // allows the app.
                        case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED:
                            Logger.get().e(LOG_TAG, "hotspotConnect(): addNetworkSuggestions denied — app is disallowed by user. No further attempts until user re-enables in Wi-Fi settings.");
                            break;

                        default:
                            Logger.get().e(LOG_TAG, "hotspotConnect(): addNetworkSuggestions failed with status=" + mSuggestionResult + " — will retry on next call.");
                            mDeleteSuggestion = true;
                            break;
                    }
                    return false;
                }

                // Order on success: flags, scan, hotspot callback registration (which bumps the
                // generation and resets the latch), status listener (API 30+), then the watchdog.
                mHotspotConnectInProgress = true;
                mFirstConnectionAttempted = true;
                mSuggestionRegistered = true;
                Logger.get().d(LOG_TAG, "hotspotConnect(): SSID:" + hotspotCredentials.getSSID() + " suggestion added successfully — waiting for OS post-connection broadcast");

                requestImmediateScan("hotspotConnect(): suggestion submitted for SSID [" + hotspotCredentials.getSSID() + "]");

                registerHotspotNetworkCallback(hotspotCredentials.getSSID());

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    // Removes any listener left from an earlier attempt, so only one listener is
                    // registered with the OS at a time.
                    unregisterConnectionStatusListener("hotspotConnect(): pre-register cleanup");

                    final String ssidForListener = hotspotCredentials.getSSID();
                    // Runs on the main executor. Every failure updates the counters and backoff
                    // under the credentials lock, marks the suggestion for deletion, then removes
                    // it and invokes the retry-ready callback outside the lock. Reports that
                    // arrive after a confirmed connection are ignored.
                    mSuggestionConnectionStatusListener = (suggestion, failureReason) -> {
                        synchronized (mCredentialsSyncObject) {
                            if (mHotspotConnected) {
                                Logger.get().w(LOG_TAG, "SuggestionConnectionStatusListener: absorbed in-flight spurious failure ("
                                        + failureReason + ") for SSID [" + ssidForListener + "] — listener was already unregistered on connect but this callback was queued before removal.");
                                return;
                            }

                            if (failureReason == WifiManager.STATUS_SUGGESTION_CONNECTION_FAILURE_ASSOCIATION) {
                                // Association backoff: counts 1, 2 and 3 give 30, 60 and 90 s, and
                                // any count of 4 or more gives 120 s.
                                mAssociationFailureCount += 1;
                                int cappedAssocCount = Math.min(mAssociationFailureCount, MAX_ASSOCIATION_FAILURE_COUNT);
                                mLastFailureRetryDelayMs = ASSOCIATION_FAILURE_RETRY_MS * cappedAssocCount;
                                mLastFailureTimestamp = SystemClock.elapsedRealtime();
                                Logger.get().w(LOG_TAG, "SuggestionConnectionStatusListener: association failure #"
                                        + mAssociationFailureCount + " for SSID [" + ssidForListener
                                        + "] — AP visible but 802.11 association not completed. Retrying in " + mLastFailureRetryDelayMs + "ms.");
                                logSsidVisibilityDiagnostics(ssidForListener, "SuggestionConnectionStatusListener[ASSOCIATION]");

                            } else if (failureReason == WifiManager.STATUS_SUGGESTION_CONNECTION_FAILURE_AUTHENTICATION) {
                                // Authentication failures reset the association count but add to
                                // the reject count. At three, no backoff timestamp is set; instead
                                // the lockout makes hotspotConnect() return false until add() or a
                                // confirmed connection resets the count. IP provisioning and
                                // unknown failures do not reset the reject count.
                                mAssociationFailureCount = 0;
                                mCredentialsRejectCount += 1;
                                if (mCredentialsRejectCount >= AUTH_FAILURE_NO_RETRY_THRESHOLD) {
                                    mAuthFailedAwaitingNewCredentials = true;
                                    Logger.get().e(LOG_TAG, "SuggestionConnectionStatusListener: authentication failure #"
                                            + mCredentialsRejectCount + " for SSID [" + ssidForListener
                                            + "] — reached threshold (" + AUTH_FAILURE_NO_RETRY_THRESHOLD + "). Suspending retries until new credentials arrive from OBC.");
                                } else {
                                    mLastFailureRetryDelayMs = RETRY_DELAY_MS;
                                    mLastFailureTimestamp = SystemClock.elapsedRealtime();
                                    Logger.get().w(LOG_TAG, "SuggestionConnectionStatusListener: authentication failure #"
                                            + mCredentialsRejectCount + "/" + AUTH_FAILURE_NO_RETRY_THRESHOLD
                                            + " for SSID [" + ssidForListener + "] — retrying in " + mLastFailureRetryDelayMs + "ms.");
                                }

                            } else if (failureReason == WifiManager.STATUS_SUGGESTION_CONNECTION_FAILURE_IP_PROVISIONING) {
                                mAssociationFailureCount = 0;
                                mLastFailureRetryDelayMs = RETRY_DELAY_MS;
                                mLastFailureTimestamp = SystemClock.elapsedRealtime();
                                Logger.get().w(LOG_TAG, "SuggestionConnectionStatusListener: IP provisioning failure for SSID ["
                                        + ssidForListener + "] — DHCP failed. Retrying in " + mLastFailureRetryDelayMs + "ms.");

                            } else {
                                mAssociationFailureCount = 0;
                                mLastFailureRetryDelayMs = RETRY_DELAY_MS;
                                mLastFailureTimestamp = SystemClock.elapsedRealtime();
                                Logger.get().w(LOG_TAG, "SuggestionConnectionStatusListener: unknown failure (" + failureReason
                                        + ") for SSID [" + ssidForListener + "]. Retrying in " + mLastFailureRetryDelayMs + "ms.");
                            }

                            // The connection flag is cleared and deletion forced, so the
                            // removeSuggestions() call just below tears the suggestion down.
                            mHotspotConnected = false;
                            mDeleteSuggestion = true;
                        }
                        removeSuggestions("SuggestionConnectionStatusListener");
                        invokeRetryReadyCallback("SuggestionConnectionStatusListener");
                    };

                    // If registration throws, the field is nulled and the 90 s watchdog becomes
                    // the only failure detection for this attempt.
                    try {
                        mWifiManager.addSuggestionConnectionStatusListener(
                                mContext.getMainExecutor(),
                                mSuggestionConnectionStatusListener);
                        Logger.get().d(LOG_TAG, "hotspotConnect(): SuggestionConnectionStatusListener registered for SSID [" + ssid + "].");
                    } catch (Exception listenerEx) {
                        Logger.get().w(LOG_TAG, "hotspotConnect(): failed to register SuggestionConnectionStatusListener — falling back to watchdog heuristic.", listenerEx);
                        mSuggestionConnectionStatusListener = null;
                    }
                }

                armSuggestionRunnables(hotspotCredentials.getSSID(), "fresh-submit");

                return true;
            }
        }
    }

    /**
     * Wildcard form used by teardown paths, which must cancel whatever is pending whatever the
     * generation.
     */
    private void cancelHotspotValidationTimeout() {
        cancelHotspotValidationTimeout(GENERATION_WILDCARD);
    }

    /**
     * With a real generation, the cancel is skipped when a newer registration exists, so a late
     * callback cannot remove runnables that belong to the new cycle. Fields are swapped under the
     * lock and removeCallbacks() runs outside it.
     */
    private void cancelHotspotValidationTimeout(int generationToCheck) {
        Runnable validationTimeoutRunnableToRemove;
        Runnable bindRetryRunnableToRemove;
        synchronized (mHotspotBindLifecycleLock) {
            if (generationToCheck != GENERATION_WILDCARD
                    && mHotspotCallbackGeneration.get() != generationToCheck) {
                Logger.get().d(LOG_TAG, "cancelHotspotValidationTimeout(): generation advanced"
                        + " (was " + generationToCheck + ", now " + mHotspotCallbackGeneration.get()
                        + ") — skipping validation timeout and bind retry cancel to protect new cycle.");
                return;
            }
            validationTimeoutRunnableToRemove = mHotspotValidationTimeoutRunnable;
            mHotspotValidationTimeoutRunnable = null;
            bindRetryRunnableToRemove = mHotspotBindRetryRunnable;
            mHotspotBindRetryRunnable = null;
        }
        if (validationTimeoutRunnableToRemove != null) {
            mHotspotValidationTimeoutHandler.removeCallbacks(validationTimeoutRunnableToRemove);
            Logger.get().d(LOG_TAG, "cancelHotspotValidationTimeout(): validation timeout cancelled.");
        }
        if (bindRetryRunnableToRemove != null) {
            mHotspotValidationTimeoutHandler.removeCallbacks(bindRetryRunnableToRemove);
            Logger.get().d(LOG_TAG, "cancelHotspotValidationTimeout(): bind retry runnable cancelled.");
        }
    }

    /**
     * Removes a pending teardown posted by onLost(); called when the hotspot comes back or the
     * callback is being replaced, so the binding is not cleared and the retry callback does not
     * run.
     */
    private void cancelTransientLossGrace(String reason) {
        Runnable graceRunnableToRemove;
        synchronized (mHotspotBindLifecycleLock) {
            graceRunnableToRemove = mTransientLossGraceRunnable;
            mTransientLossGraceRunnable = null;
        }
        if (graceRunnableToRemove != null) {
            mHotspotValidationTimeoutHandler.removeCallbacks(graceRunnableToRemove);
            Logger.get().i(LOG_TAG, "cancelTransientLossGrace(): grace period cancelled by [" + reason
                    + "] — hotspot recovered within grace window or callback replaced;"
                    + " skipping binding release and retry callback.");
        }
    }

    /**
     * Pending grace and timeout runnables are cancelled before unregistering, so none of them acts
     * on a callback that is gone. The process binding is cleared even when no hotspot callback was
     * registered; a null binding detaches the process from any network, camera included.
     */
    private void unregisterHotspotNetworkCallback(String callerTag) {
        cancelTransientLossGrace(callerTag + " unregisterHotspotNetworkCallback()");
        cancelHotspotValidationTimeout();
        if (mHotspotNetworkCallback != null) {
            try {
                mConnectivityManager.unregisterNetworkCallback(mHotspotNetworkCallback);
                Logger.get().d(LOG_TAG, callerTag + " hotspot NetworkCallback unregistered.");
            } catch (IllegalArgumentException alreadyUnregistered) {
                Logger.get().w(LOG_TAG, callerTag + " hotspot NetworkCallback already unregistered.", alreadyUnregistered);
            }
            mHotspotNetworkCallback = null;
        }
        try {
            mConnectivityManager.bindProcessToNetwork(null);
        } catch (Exception e) {
            Logger.get().w(LOG_TAG, callerTag + " failed to clear process network binding.", e);
        }
    }

    /**
     * Tears down the previous hotspot callback. Then, under the lifecycle lock, it bumps the
     * generation, clears the binding, releases and replaces the latch and clears the bound flag,
     * so all earlier callbacks and runnables see a mismatch. The request matches any Wi-Fi
     * network, so the callback itself filters by SSID.
     */
    private void registerHotspotNetworkCallback(final String hotspotSsid) {
        cancelHotspotValidationTimeout();
        unregisterHotspotNetworkCallback("registerHotspotNetworkCallback()");

        synchronized (mHotspotBindLifecycleLock) {
            mHotspotCallbackGeneration.incrementAndGet();
            try {
                mConnectivityManager.bindProcessToNetwork(null);
            } catch (Exception e) {
                Logger.get().w(LOG_TAG, "registerHotspotNetworkCallback(): failed to clear process binding under lifecycle lock.", e);
            }
            if (mHotspotAvailableLatch != null) {
                mHotspotAvailableLatch.countDown();
            }
            mHotspotAvailableLatch = new CountDownLatch(1);
            mHotspotBoundSuccessfully.set(false);
        }

        // No SSID or specifier is set on this request, so events arrive for every Wi-Fi network
        // and each handler has to check the SSID itself.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        // Per-registration state: mHotspotNetwork is the network being tracked and mBound is
        // whether this instance has bound the process to it. mMyGeneration is captured right after
        // the bump in registerHotspotNetworkCallback(), and every event and runnable compares it
        // with the current generation before acting.
        class HotspotNetworkCallback extends ConnectivityManager.NetworkCallback {

            private Network mHotspotNetwork = null;
            private volatile boolean mBound = false;
            private final int mMyGeneration;

            /**
             * Used on API 31+ with FLAG_INCLUDE_LOCATION_INFO, so the WifiInfo in the capabilities
             * can carry the real SSID instead of a redacted one.
             */
            HotspotNetworkCallback(int flags) {
                super(flags);
                mMyGeneration = mHotspotCallbackGeneration.get();
            }

            HotspotNetworkCallback() {
                mMyGeneration = mHotspotCallbackGeneration.get();
            }

            @Override
            public void onAvailable(Network network) {
                // Binding is deliberately not done here: the network is tracked and a validation
                // timeout armed, and binding waits for NET_CAPABILITY_VALIDATED or that timeout.
                // Null capabilities defer everything to onCapabilitiesChanged().
                if (mHotspotCallbackGeneration.get() != mMyGeneration) {
                    Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onAvailable(): stale callback (generation " + mMyGeneration
                            + ", current " + mHotspotCallbackGeneration.get() + ") — ignoring event for SSID [" + hotspotSsid + "].");
                    return;
                }

                NetworkCapabilities caps = mConnectivityManager.getNetworkCapabilities(network);

                if (caps == null) {
                    Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onAvailable(): caps not yet available — deferring SSID check to onCapabilitiesChanged().");
                    return;
                }

                String ssid = getSsidFromCaps(caps);
                // A known, different SSID is ignored; a null SSID (redacted, or no WifiInfo) is
                // accepted as the hotspot.
                if (ssid != null && !ssid.equalsIgnoreCase(hotspotSsid)) {
                    Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onAvailable(): ignoring network with SSID ["
                            + ssid + "] — waiting for hotspot SSID [" + hotspotSsid + "].");
                    return;
                }

                if (ssid == null) {
                    Logger.get().w(LOG_TAG, "HotspotNetworkCallback.onAvailable(): SSID redacted by OS — proceeding cautiously for expected hotspot SSID [" + hotspotSsid + "] (suggestion is registered).");
                } else {
                    Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onAvailable(): link up for SSID [" + hotspotSsid + "] — awaiting NET_CAPABILITY_VALIDATED before binding.");
                }

                // Cancels this generation's pending timeout and any grace teardown from an earlier
                // loss, then arms a fresh 15 s validation timeout for this network.
                cancelHotspotValidationTimeout(mMyGeneration);
                cancelTransientLossGrace("onAvailable() for SSID [" + hotspotSsid + "]");
                mHotspotNetwork = network;
                armValidationTimeout(network);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                if (mHotspotCallbackGeneration.get() != mMyGeneration) {
                    Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onCapabilitiesChanged(): stale callback (generation " + mMyGeneration
                            + ", current " + mHotspotCallbackGeneration.get() + ") — ignoring event for SSID [" + hotspotSsid + "].");
                    return;
                }

                String ssid = getSsidFromCaps(caps);
                if (ssid != null && !ssid.equalsIgnoreCase(hotspotSsid)) {
                    // Only when this instance has bound the process and a different Wi-Fi network
                    // validates does it release the binding, so traffic can use that network
                    // before the hotspot drops.
                    if (mBound && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        Logger.get().i(LOG_TAG, "HotspotNetworkCallback.onCapabilitiesChanged(): non-hotspot SSID [" + ssid
                                + "] is now validated while process is still bound to hotspot SSID [" + hotspotSsid
                                + "]. Releasing hotspot binding early so traffic immediately routes through the new"
                                + " network, preventing a temporary no-internet gap when the hotspot disconnects.");
                        try {
                            mConnectivityManager.bindProcessToNetwork(null);
                            mBound = false;
                        } catch (Exception e) {
                            Logger.get().w(LOG_TAG, "HotspotNetworkCallback.onCapabilitiesChanged(): failed to release hotspot binding early.", e);
                        }
                    }
                    Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onCapabilitiesChanged(): ignoring network with SSID ["
                            + ssid + "] — waiting for hotspot SSID [" + hotspotSsid + "].");
                    return;
                }

                if (ssid == null && mHotspotNetwork == null) {
                    Logger.get().w(LOG_TAG, "HotspotNetworkCallback.onCapabilitiesChanged(): SSID redacted and no network tracked yet — onAvailable() likely returned early (caps were null); tracking network now for expected hotspot SSID [" + hotspotSsid + "].");
                }

                // Covers onAvailable() having returned early because its capabilities were null:
                // the first matching capabilities start tracking and arm the validation timeout.
                if (mHotspotNetwork == null) {
                    mHotspotNetwork = network;

                    cancelTransientLossGrace("onCapabilitiesChanged() — first confirmed caps for SSID [" + hotspotSsid + "] after deferred onAvailable()");
                    Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onCapabilitiesChanged(): first confirmed caps for SSID [" + hotspotSsid + "] (onAvailable deferred) — tracking network and arming validation timeout.");
                    armValidationTimeout(network);
                }

                // The first VALIDATED update while unbound cancels the timeout and binds; later
                // updates are skipped through mBound.
                if (!mBound && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    Logger.get().i(LOG_TAG, "HotspotNetworkCallback.onCapabilitiesChanged(): NET_CAPABILITY_VALIDATED received for SSID ["
                            + hotspotSsid + "] — binding process to hotspot network.");
                    cancelHotspotValidationTimeout(mMyGeneration);
                    bindProcessToHotspotNetwork(network);
                }
            }

            @Override
            public void onLost(Network network) {
                if (mHotspotCallbackGeneration.get() != mMyGeneration) {
                    Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onLost(): stale callback (generation " + mMyGeneration
                            + ", current " + mHotspotCallbackGeneration.get() + ") — ignoring event for SSID [" + hotspotSsid + "].");
                    return;
                }

                // Losses of networks other than the tracked one are ignored, because this callback
                // sees every Wi-Fi network.
                if (mHotspotNetwork == null || !mHotspotNetwork.equals(network)) {
                    Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onLost(): ignoring loss of untracked network (waiting for hotspot SSID [" + hotspotSsid + "]).");
                    return;
                }

                Logger.get().i(LOG_TAG, "HotspotNetworkCallback.onLost(): hotspot network lost for SSID [" + hotspotSsid + "].");

                // mBound is read before it is reset, because it chooses the 30 s or 5 s grace
                // window below.
                final boolean wasBoundBeforeLoss = mBound;
                mBound = false;
                mHotspotNetwork = null;
                cancelHotspotValidationTimeout(mMyGeneration);
                mHotspotConnected = false;
                mHotspotBoundSuccessfully.set(false);
                cancelTransientLossGrace("onLost() — replacing with new grace period");
                final int myGeneration = mMyGeneration;
                // Deferred teardown. It is skipped if a new registration happened or if this
                // instance re-bound in the meantime. Otherwise it clears the binding, releases
                // waiters and invokes the retry-ready callback.
                Runnable graceRunnable = () -> {
                    synchronized (mHotspotBindLifecycleLock) {
                        if (mHotspotCallbackGeneration.get() != myGeneration) {
                            Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onLost(): stale grace runnable"
                                    + " (generation " + myGeneration + ", current " + mHotspotCallbackGeneration.get()
                                    + ") for SSID [" + hotspotSsid + "] — skipping teardown to protect new cycle.");
                            return;
                        }
                        mTransientLossGraceRunnable = null;
                    }
                    if (mBound) {
                        Logger.get().i(LOG_TAG, "HotspotNetworkCallback.onLost(): grace period expired for SSID [" + hotspotSsid + "] but process has already been re-bound — skipping teardown.");
                        return;
                    }
                    Logger.get().i(LOG_TAG, "HotspotNetworkCallback.onLost(): grace period expired for SSID [" + hotspotSsid + "] — executing teardown now.");
                    try {
                        mConnectivityManager.bindProcessToNetwork(null);
                        Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onLost(): process binding cleared — traffic will fall back to Android default (cellular/other Wi-Fi).");
                    } catch (Exception e) {
                        Logger.get().w(LOG_TAG, "HotspotNetworkCallback.onLost(): failed to clear process binding.", e);
                    }
                    mHotspotAvailableLatch.countDown();
                    invokeRetryReadyCallback("HotspotNetworkCallback.onLost()");
                };
                // The runnable is published only if the generation is still current; otherwise it
                // is never posted.
                synchronized (mHotspotBindLifecycleLock) {
                    if (mHotspotCallbackGeneration.get() != myGeneration) {
                        return;
                    }
                    mTransientLossGraceRunnable = graceRunnable;
                }
                long graceMs = wasBoundBeforeLoss
                        ? HOTSPOT_ESTABLISHED_SESSION_LOSS_GRACE_MS
                        : HOTSPOT_TRANSIENT_LOSS_GRACE_MS;
                Logger.get().d(LOG_TAG, "HotspotNetworkCallback.onLost(): arming " + graceMs
                        + " ms grace period for SSID [" + hotspotSsid + "]"
                        + " — " + (wasBoundBeforeLoss
                            ? "extended window: process was actively bound; "
                                + "SR4 AP restart typically completes within "
                                + HOTSPOT_ESTABLISHED_SESSION_LOSS_GRACE_MS + " ms."
                            : "short window: process was not yet bound to hotspot."));
                // Post-then-recheck: if a cancel ran between publishing and posting, it nulled the
                // field while removeCallbacks() ran before the post, so the runnable is removed
                // again here to keep it from running.
                mHotspotValidationTimeoutHandler.postDelayed(graceRunnable, graceMs);
                boolean removedAfterCheck;
                synchronized (mHotspotBindLifecycleLock) {
                    removedAfterCheck = mTransientLossGraceRunnable != graceRunnable;
                }
                if (removedAfterCheck) {
                    mHotspotValidationTimeoutHandler.removeCallbacks(graceRunnable);
                }
            }

            /**
             * Uses the same publish, post and re-check sequence as onLost(). When it fires after
             * 15 s, it binds only if nothing is bound yet and a network is still tracked.
             */
            private void armValidationTimeout(Network network) {
                final int myGeneration = mMyGeneration;
                Runnable timeoutRunnable = () -> {
                    if (!mBound && mHotspotNetwork != null) {
                        Logger.get().w(LOG_TAG, "HotspotNetworkCallback: validation timeout after " + HOTSPOT_VALIDATION_TIMEOUT_MS + "ms for SSID [" + hotspotSsid + "] — binding process to network anyway so OBC traffic is routed correctly.");
                        bindProcessToHotspotNetwork(network);
                    }
                };
                synchronized (mHotspotBindLifecycleLock) {
                    if (mHotspotCallbackGeneration.get() != myGeneration) {
                        return;
                    }
                    mHotspotValidationTimeoutRunnable = timeoutRunnable;
                }
                mHotspotValidationTimeoutHandler.postDelayed(timeoutRunnable, HOTSPOT_VALIDATION_TIMEOUT_MS);
                boolean removedAfterCheck;
                synchronized (mHotspotBindLifecycleLock) {
                    removedAfterCheck = mHotspotValidationTimeoutRunnable != timeoutRunnable;
                }
                if (removedAfterCheck) {
                    mHotspotValidationTimeoutHandler.removeCallbacks(timeoutRunnable);
                }
            }

            /**
             * Entry point for a first bind attempt with this instance's generation; retries go
             * through the three-argument form.
             */
            private void bindProcessToHotspotNetwork(Network network) {
                bindProcessToHotspotNetwork(network, 1, mMyGeneration);
            }

            /**
             * Attempts 1 and 2 retry after 500 ms when bindProcessToNetwork() returns false. After
             * attempt 3 the bound network is read back; a match counts as success, and otherwise
             * the code still proceeds as bound. Every outcome of a current generation clears the
             * retry field and releases the latch. Each step re-checks mBound and the generation
             * under the lifecycle lock.
             */
            private void bindProcessToHotspotNetwork(Network network, int attempt, int myGeneration) {
                if (mBound) {
                    synchronized (mHotspotBindLifecycleLock) {
                        if (mHotspotCallbackGeneration.get() == myGeneration) {
                            mHotspotBindRetryRunnable = null;
                        }
                    }
                    return;
                }
                try {
                    synchronized (mHotspotBindLifecycleLock) {
                        if (mBound) {
                            if (mHotspotCallbackGeneration.get() == myGeneration) {
                                mHotspotBindRetryRunnable = null;
                            }
                            return;
                        }
                        if (mHotspotCallbackGeneration.get() != myGeneration) {
                            Logger.get().w(LOG_TAG, "HotspotNetworkCallback: bind attempt for SSID [" + hotspotSsid + "]"
                                    + " aborted — generation advanced (was " + myGeneration
                                    + ", now " + mHotspotCallbackGeneration.get()
                                    + ") before bindProcessToNetwork() was called.");
                            return;
                        }
                        boolean success = mConnectivityManager.bindProcessToNetwork(network);
                        if (success) {
                            mBound = true;
                            mHotspotBindRetryRunnable = null;
                            mHotspotBoundSuccessfully.set(true);
                            Logger.get().i(LOG_TAG, "HotspotNetworkCallback: process bound to hotspot network for SSID ["
                                    + hotspotSsid + "] on attempt " + attempt + ".");
                            mHotspotAvailableLatch.countDown();
                            return;
                        }
                    }

                    // The retry runnable is stored in mHotspotBindRetryRunnable, so
                    // cancelHotspotValidationTimeout() can remove it if the cycle changes before
                    // it runs.
                    if (attempt < HOTSPOT_BIND_MAX_ATTEMPTS) {
                        Logger.get().w(LOG_TAG, "HotspotNetworkCallback: bindProcessToNetwork() returned false for SSID ["
                                + hotspotSsid + "] on attempt " + attempt + "/" + HOTSPOT_BIND_MAX_ATTEMPTS
                                + " — scheduling retry in " + HOTSPOT_BIND_RETRY_DELAY_MS + " ms.");
                        synchronized (mHotspotBindLifecycleLock) {
                            if (mHotspotCallbackGeneration.get() != myGeneration) {
                                Logger.get().w(LOG_TAG, "HotspotNetworkCallback: bind retry for SSID ["
                                        + hotspotSsid + "] aborted — generation advanced before scheduling attempt "
                                        + (attempt + 1) + ".");
                                return;
                            }
                            mHotspotBindRetryRunnable = () ->
                                    bindProcessToHotspotNetwork(network, attempt + 1, myGeneration);
                            mHotspotValidationTimeoutHandler.postDelayed(
                                    mHotspotBindRetryRunnable, HOTSPOT_BIND_RETRY_DELAY_MS);
                        }
                    } else {
                        // Read-back check after the last attempt: the call's false return is
                        // ignored if the process is in fact bound to this network.
                        if (network.equals(mConnectivityManager.getBoundNetworkForProcess())) {
                            mBound = true;
                            synchronized (mHotspotBindLifecycleLock) {
                                if (mHotspotCallbackGeneration.get() != myGeneration) {
                                    Logger.get().w(LOG_TAG, "HotspotNetworkCallback: read-back confirmed bind for SSID ["
                                            + hotspotSsid + "] but generation has advanced — discarding result.");
                                    return;
                                }
                                mHotspotBindRetryRunnable = null;
                                mHotspotBoundSuccessfully.set(true);
                                Logger.get().i(LOG_TAG, "HotspotNetworkCallback: bindProcessToNetwork() reported false but read-back confirms the process is bound to SSID ["
                                        + hotspotSsid + "] after " + attempt + " attempts.");
                                mHotspotAvailableLatch.countDown();
                            }
                        } else {
                            // Proceeds as bound without confirmation: waiters are released with
                            // mHotspotBoundSuccessfully true even though the process binding is
                            // not this network.
                            mBound = true;
                            synchronized (mHotspotBindLifecycleLock) {
                                if (mHotspotCallbackGeneration.get() != myGeneration) {
                                    Logger.get().w(LOG_TAG, "HotspotNetworkCallback: bind fallback for SSID ["
                                            + hotspotSsid + "] but generation has advanced — discarding result.");
                                    return;
                                }
                                mHotspotBindRetryRunnable = null;
                                mHotspotBoundSuccessfully.set(true);
                                Logger.get().w(LOG_TAG, "HotspotNetworkCallback: bindProcessToNetwork() could not be confirmed for SSID ["
                                        + hotspotSsid + "] after " + HOTSPOT_BIND_MAX_ATTEMPTS
                                        + " attempts — proceeding on network availability (Android 15/16 bind quirk; OBC uses on-link routing and internet uses the default AMGC hotspot network, so an explicit bind is not required).");
                                mHotspotAvailableLatch.countDown();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.get().e(LOG_TAG, "HotspotNetworkCallback: failed to bind process to hotspot network on attempt " + attempt + ".", e);
                    synchronized (mHotspotBindLifecycleLock) {
                        if (mHotspotCallbackGeneration.get() != myGeneration) {
                            return;
                        }
                        mHotspotBindRetryRunnable = null;
                        mHotspotAvailableLatch.countDown();
                    }
                }
            }
        }

        // FLAG_INCLUDE_LOCATION_INFO and the flags constructor exist only from API 31, so older
        // versions use the default constructor.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
            mHotspotNetworkCallback = new HotspotNetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO);
        }else{
            mHotspotNetworkCallback = new HotspotNetworkCallback();
        }

        // If registration throws, the field is nulled and the latch released, so
        // waitForHotspotAvailable() callers do not wait out their full timeout.
        try {
            mConnectivityManager.registerNetworkCallback(request, mHotspotNetworkCallback);
            Logger.get().d(LOG_TAG, "registerHotspotNetworkCallback(): NetworkCallback registered for SSID [" + hotspotSsid + "].");
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "registerHotspotNetworkCallback(): failed to register NetworkCallback — process will not be bound to hotspot network.", e);
            mHotspotNetworkCallback = null;
            mHotspotAvailableLatch.countDown();
        }
    }

    /**
     * Returns null when the transport info is not a WifiInfo or the SSID is redacted as "<unknown
     * ssid>"; callers treat null as "could be the hotspot".
     */
    private String getSsidFromCaps(NetworkCapabilities caps) {
        TransportInfo transportInfo = caps.getTransportInfo();
        if (!(transportInfo instanceof WifiInfo)) {
            return null;
        }
        String ssid = removeDoubleQuotes(((WifiInfo) transportInfo).getSSID());
        if ("<unknown ssid>".equalsIgnoreCase(ssid)) {
            Logger.get().w(LOG_TAG, "getSsidFromCaps(): SSID was redacted by OS ('<unknown ssid>'). Check that ACCESS_FINE_LOCATION or NEARBY_WIFI_DEVICES is granted.");
            return null;
        }
        return ssid;
    }

    /**
     * Reads only the cached scan list, so the result reflects the last scan the OS completed, not
     * the present radio state.
     */
    private void logSsidVisibilityDiagnostics(String ssid, String callerTag) {
        if (mWifiManager == null) {
            Logger.get().w(LOG_TAG, callerTag + " logSsidVisibilityDiagnostics(): WifiManager is null — cannot check scan results.");
            return;
        }
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        ScanResult found = findResultBySSID(scanResults, ssid);
        if (found != null) {
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "%s logSsidVisibilityDiagnostics(): SSID [%s] IS visible in cached scan results — BSSID=%s  level=%d dBm  freq=%d MHz  caps=%s",
                    callerTag, ssid, found.BSSID, found.level, found.frequency, found.capabilities));
        } else {
            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "%s logSsidVisibilityDiagnostics(): SSID [%s] NOT found in cached scan results (%d total results). AP may be out of range or scan cache is stale.",
                    callerTag, ssid, scanResults.size()));
        }
    }

    /**
     * Returns the first result whose unquoted SSID matches ignoring case, or null for a null,
     * empty or unmatched SSID.
     */
    private ScanResult findResultBySSID(List<ScanResult> scanResults, String ssid) {
        if (!StringUtils.hasContent(ssid)) {
            Logger.get().d(LOG_TAG, "findResultBySSID() Cannot search with null or empty SSID");
            return null;
        }

        for (ScanResult scanResult : scanResults) {
            String scanResultSSID = removeDoubleQuotes( scanResult.SSID );

            if (ssid.equalsIgnoreCase(scanResultSSID)) {
                Logger.get().d(LOG_TAG, "findResultBySSID() Found scan result for specified SSID: " + ssid + " result: " + scanResult);
                return scanResult;
            }
        }
        Logger.get().d(LOG_TAG, "findResultBySSID() Unable to find scan result for specified SSID: " + ssid);
        return null;
    }

    /**
     * Always false below API 30. On API 30+ it is true when any suggestion from this app is
     * stored, not only one for the hotspot SSID. A thrown exception also gives false, so the
     * caller resubmits.
     */
    private boolean checkForSuggestions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            try {
                List<WifiNetworkSuggestion> suggestions = mWifiManager.getNetworkSuggestions();
                for (WifiNetworkSuggestion suggestion : suggestions) {
                    Logger.get().d(LOG_TAG, "checkForSuggestions(): stored suggestion: " + suggestion.toString());
                }
                if (!suggestions.isEmpty()) {
                    return true;
                }
                Logger.get().d(LOG_TAG, "checkForSuggestions(): no stored suggestions.");
            } catch (Throwable ex) {
                Logger.get().w(LOG_TAG, "checkForSuggestions(): getNetworkSuggestions() threw unexpectedly; returning false so caller can re-submit.", ex);
            }
        }
        return false;
    }

    /**
     * Looks only at the default active network: non-Wi-Fi, missing capabilities, no WifiInfo and a
     * redacted SSID all return null.
     */
    private String getCurrentWifiSsid() {
        Network activeNetwork = mConnectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return null;
        }
        NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(activeNetwork);
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return null;
        }
        TransportInfo transportInfo = capabilities.getTransportInfo();
        if (transportInfo instanceof WifiInfo) {
            String ssid = removeDoubleQuotes(((WifiInfo) transportInfo).getSSID());
            if ("<unknown ssid>".equalsIgnoreCase(ssid)) {
                Logger.get().w(LOG_TAG, "getCurrentWifiSsid(): SSID was redacted by OS ('<unknown ssid>'). Check that ACCESS_FINE_LOCATION or NEARBY_WIFI_DEVICES is granted.");
                return null;
            }
            return ssid;
        }
        return null;
    }

    /**
     * Inner class that reads the outer mWifiManager; it logs prefix-matched scan results at
     * verbose level, throttled by mLastLogUpdate.
     */
    class WifiNetworkScanResultsReceiver extends BroadcastReceiver {
        private final String LOG_TAG = WiFiNetworkManager.class.getSimpleName() + "." + WifiNetworkScanResultsReceiver.class.getSimpleName();
        private final List<String> mSSIDPrefixFilter;
        private final long mMinimumLogFrequencyInMinutes;
        private DTDateTime mLastLogUpdate;

        public WifiNetworkScanResultsReceiver(List<String> ssidPrefixFilter,
                                              long minLogFrequency,
                                              TimeUnit minLogFrequencyTimeUnit) {
            mSSIDPrefixFilter = ssidPrefixFilter;
            // toMinutes() truncates, so an interval under one minute becomes 0, which turns off
            // the throttle.
            mMinimumLogFrequencyInMinutes = minLogFrequencyTimeUnit.toMinutes(minLogFrequency);
            mLastLogUpdate = null;
        }

        public IntentFilter getIntentFilter(){
            return new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        }

        /**
         * A null timestamp makes the next updated scan broadcast log regardless of the interval.
         */
        public void forceLogOnNextReceive() {
            mLastLogUpdate = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(mWifiManager == null){
                Logger.get().e(LOG_TAG, "onReceive() Null wifi manager");
                return;
            }

            // A false EXTRA_RESULTS_UPDATED means the scan did not produce new results, so the old
            // cache is not logged again.
            boolean isUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            if(!isUpdated){
                Logger.get().v(LOG_TAG, "onReceive() scan results not updated");
                return;
            }

            if(mLastLogUpdate == null || DTDateTime.now().getDiffInMinutes(mLastLogUpdate) >= mMinimumLogFrequencyInMinutes){
                List<ScanResult> scanResult = mWifiManager.getScanResults();
                for(ScanResult device : scanResult){
                    String ssid = removeDoubleQuotes(device.SSID);
                    if(!StringUtils.hasContent(ssid)){
                        continue;
                    }

                    // An SSID that matches several prefixes is logged once per matching prefix.
                    for(String prefix : mSSIDPrefixFilter){
                        if(ssid.startsWith(prefix)){
                            Logger.get().v(LOG_TAG, "onReceive() Device: " + device);
                        }
                    }
                }

                // The timestamp moves forward even when nothing matched, so the next log waits the
                // full interval.
                mLastLogUpdate = DTDateTime.now();
            }
        }
    }

    /**
     * Confirms a hotspot connection from the suggestion post-connection broadcast. It sets the
     * connected flags under the credentials lock, then cancels the watchdog and listener under the
     * instance monitor after releasing that lock.
     */
    class WifiSuggestionPostConnectionReceiver extends BroadcastReceiver {
        private final String LOG_TAG = WiFiNetworkManager.class.getSimpleName() + "." + WifiSuggestionPostConnectionReceiver.class.getSimpleName();

        public IntentFilter getIntentFilter(){
            return new IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(!WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION.equals(intent.getAction())){
                return;
            }
            String connectedSuggestionSsid = null;
            boolean confirmed = false;
            synchronized (mCredentialsSyncObject) {
                String ssidFromSuggestion = null;
                // The suggestion extra is read only on API 30+; otherwise the current hotspot SSID
                // is assumed, so below API 30 any such broadcast confirms the hotspot.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    WifiNetworkSuggestion suggestion = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_SUGGESTION);
                    if (suggestion != null) {
                        ssidFromSuggestion = suggestion.getSsid();
                    }
                }
                String currentSsid = mHotspotCredentials.getSSID();
                String suggestionSSID = ssidFromSuggestion != null ? ssidFromSuggestion : currentSsid;
                Logger.get().i(LOG_TAG, "onReceive(): post-connection to suggestion SSID: " + suggestionSSID);

                // A null hotspot SSID leaves suggestionSSID null as well, so nothing is confirmed.
                if (suggestionSSID != null && suggestionSSID.equalsIgnoreCase(currentSsid)) {
                    Logger.get().i(LOG_TAG, "onReceive(): successfully connected to hotspot SSID: " + suggestionSSID + " — clearing in-progress flag");
                    mHotspotConnectInProgress = false;
                    mHotspotConnected = true;
                    confirmed = true;
                    connectedSuggestionSsid = suggestionSSID;
                } else {
                    Logger.get().d(LOG_TAG, "onReceive(): post-connection SSID ["
                            + suggestionSSID + "] does not match current hotspot SSID ["
                            + currentSsid + "]");
                }
            }

            if (confirmed) {
                // Taken only after the credentials lock is released, matching the lock order of
                // hotspotConnect(), which holds this monitor before it takes
                // mCredentialsSyncObject.
                synchronized (WiFiNetworkManager.this) {
                    cancelSuggestionRunnables("WifiSuggestionPostConnectionReceiver.onReceive() SSID: " + connectedSuggestionSsid);
                    unregisterConnectionStatusListener("WifiSuggestionPostConnectionReceiver");
                }
            }
        }
    }
}
