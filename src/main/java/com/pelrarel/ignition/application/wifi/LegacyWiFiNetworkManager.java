/*
 * Connects the device to one of two Wi-Fi networks through the legacy WifiManager configuration
 * API: a hotspot that must show validated internet, or a camera network that only needs a Wi-Fi
 * link and then has the process bound to it. The outer class holds the two credential pairs and
 * volatile state flags, while the nested WifiUtil makes every WifiManager and ConnectivityManager
 * call and polls back into the outer class to check connectivity. A connect goes through
 * connectToNetwork's retry loop into WifiUtil's disconnect, enableWifi, addNetwork and a polling
 * wait; on failure the saved configuration is forgotten and a blocking scan runs. Connect,
 * disconnect and hotspotConnect hold the instance monitor and can block their thread for minutes,
 * while credential reads and swaps use a separate lock.
 */
package com.pelrarel.ignition.application.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.dorderix.container.Logger;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentials;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentialsType;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Manages connectivity for the OBC hotspot (always) and a camera Wi-Fi (when present).
 */
public class LegacyWiFiNetworkManager implements IWiFiNetworkManager
{
	private static final String LOG_TAG = LegacyWiFiNetworkManager.class.getSimpleName();

	/**
	 * Upper bound on the disconnect-then-connect rounds in connectToNetwork; a network that never
	 * comes up costs three full rounds before connect gives up.
	 */
	private static final int WIFI_MAX_CONNECTION_ATTEMPTS = 3;
	/**
	 * Seconds passed to the poll in scan; the wait ends early as soon as the receiver offers a
	 * result.
	 */
	private static final int WIFI_SCAN_TIMEOUT = 20; // Wifi scan should take no more than 20 sec

	private final Context mApplicationContext;
	/**
	 * Makes all WifiManager and ConnectivityManager calls; it holds a back reference to this
	 * object and calls isConnectedToWifi and isConnectedToWifiWithInternet on it while polling.
	 */
	private final WifiUtil mWifiUtil;

	/**
	 * Both holders start with an empty SSID and password so the getters and isValid checks have an
	 * object to read before add or connect stores real values; their type tags stay the same when
	 * they are replaced.
	 */
	private WifiNetworkCredentials mHotspotCredentials = new WifiNetworkCredentials("", "", WifiNetworkCredentialsType.OBC_HOTSPOT);
	private WifiNetworkCredentials mCameraCredentials = new WifiNetworkCredentials("", "", WifiNetworkCredentialsType.CAMERA);

	/** True while a connect to the OBC hotspot is in progress. */
	private volatile boolean mHotspotConnectInProgress = false;
	/** True unless a camera network connect has been started. */
	private volatile boolean mIsHotspotAvailable = true;
	/** Set true on successful connect to the OBC hotspot. */
	private volatile boolean mHotspotConnected = false;
	/** True when the Wi-Fi camera network is connected. */
	private volatile boolean mCameraConnected = false;

	/**
	 * Guards reading and swapping the credential holders in add and the getters; it is separate
	 * from the instance monitor held by connect, disconnect and hotspotConnect, so the getters do
	 * not wait behind a connect that can run for minutes.
	 */
	private final Object mCredentialsSyncObject = new Object();

	/**
	 * Creates a new instance of IWiFiNetworkManager
	 */
	public LegacyWiFiNetworkManager(Context context)
	{
		Logger.get().v(LOG_TAG, "WiFiNetworkManager(): created");
		// The application context, not the passed one, is kept, so scan's receiver registration
		// and the system service lookups are tied to the application rather than to the caller's
		// context.
		mApplicationContext = context.getApplicationContext();
		mWifiUtil = new WifiUtil(mApplicationContext, this);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// IWiFiNetworkManager Methods
	///////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean add(WifiNetworkCredentials credentials)
	{
		// Only the hotspot slot is touched here: the argument's type is ignored and the stored
		// copy is always tagged OBC_HOTSPOT. oldSsid is captured inside the lock so the teardown
		// below acts on the SSID that was actually replaced.
		String oldSsid;
		synchronized (mCredentialsSyncObject)
		{
			// Detect whether the new credentials actually change who we need
			// to be connected to.
			WifiNetworkCredentials old = mHotspotCredentials;
			oldSsid = old.getSSID();
			String newSsid = credentials.getSSID();
			String oldPassword = old.getPassword();
			String newPassword = credentials.getPassword();

			// SSID compares ignoring case, password exactly; e.g. old Bus-7/abc and new bus-7/abc
			// count as unchanged, so add returns false and nothing is disconnected.
			boolean ssidSame = StringUtils.notNullStr(oldSsid).equalsIgnoreCase(StringUtils.notNullStr(newSsid));
			boolean passwordSame = StringUtils.notNullStr(oldPassword).equals(StringUtils.notNullStr(newPassword));
			boolean passwordChanged = !passwordSame;

			if (ssidSame && passwordSame)
			{
				Logger.get().d(LOG_TAG, String.format(Locale.US,
						"setHotspotNetworkCredentials(): credentials set with no connectivity-relevant changes (SSID [%s] -> [%s], passwordChanged=%b). No change to in-progress state.",
						oldSsid, newSsid, passwordChanged));
				return false;
			}

			Logger.get().i(LOG_TAG, String.format(Locale.US,
					"setHotspotNetworkCredentials(): credentials changed (SSID [%s] -> [%s], passwordChanged=%b). Clearing in-progress flag.",
					oldSsid, newSsid, passwordChanged));
			// A fresh holder replaces the old one instead of mutating it, so callers that already
			// copied the reference under the lock (hotspotConnect, isConnectedToWifiHotspot) keep
			// a consistent SSID and password pair.
			mHotspotCredentials = new WifiNetworkCredentials(newSsid, newPassword, WifiNetworkCredentialsType.OBC_HOTSPOT);
		}
		// Disconnect the old SSID outside of the sync block.
		if (StringUtils.notNullStr(oldSsid).length() > 0)
		{
			Logger.get().i(LOG_TAG, "setHotspotNetworkCredentials(): disconnecting old hotspot SSID: " + oldSsid);
			if (mCameraConnected)
			{
				mWifiUtil.forgetNetwork(oldSsid);
			}
			else
			{
				disconnect(oldSsid);
			}
		}
		// True means the hotspot SSID or password now differs from before, whether or not a
		// teardown happened.
		return true;
	}

	@Override
	public synchronized boolean hotspotConnect()
	{
		// Any Wi-Fi network with validated internet counts: the method returns true here without
		// checking that it is the hotspot, and the two branches below differ only in their log
		// line.
		boolean connectedToWifi = isConnectedToWifiWithInternet();
		Logger.get().d(LOG_TAG, "hotspotConnect(): is connected to Wifi with internet: " + connectedToWifi);
		if (connectedToWifi)
		{
			if (mHotspotConnected)
			{
				Logger.get().d(LOG_TAG, "hotspotConnect(): already connected to :" + getHotspotSsid() + " skipping hotspot connect.");
			}
			else
			{
				Logger.get().d(LOG_TAG, "hotspotConnect(): already connected to a local Wifi.");
			}
			return true;
		}

		WifiNetworkCredentials credentials;
		synchronized (mCredentialsSyncObject)
		{
			// The reference is read under the credentials lock and the connect runs outside it, so
			// add and the getters are not held up for the whole connect.
			credentials = mHotspotCredentials;
		}
		if (!credentials.isValid())
		{
			Logger.get().w(LOG_TAG, "hotspotConnect(): Hotspot credentials are not valid.");
			return false;
		}

		// connect stores these credentials again as the hotspot pair and, since their type is
		// OBC_HOTSPOT, requires validated internet.
		return connect(credentials);
	}

	@Override
	public synchronized boolean connect(WifiNetworkCredentials credentials)
	{
		Logger.get().v(LOG_TAG, "connectToWiFiNetwork():");

		if (!credentials.isValid())
		{
			return false;
		}

		boolean networkConnected = false;
		// Any type other than OBC_HOTSPOT is handled as a camera network; this choice decides
		// which credential slot is overwritten, whether internet is required and whether the
		// process is bound to Wi-Fi afterwards.
		boolean cameraConnect = (credentials.getCredentialsType() != WifiNetworkCredentialsType.OBC_HOTSPOT);

		if (cameraConnect)
		{
			// Starting a camera connect marks the hotspot unavailable and clears every connection
			// flag up front, so readers see no link reported as up while the switch is under way.
			mIsHotspotAvailable = false;
			mCameraCredentials = new WifiNetworkCredentials(credentials.getSSID(), credentials.getPassword(), WifiNetworkCredentialsType.CAMERA);

			mHotspotConnectInProgress = false;
			mHotspotConnected = false;
			mCameraConnected = false;
		}
		else
		{
			// A hotspot connect restores availability and raises the in-progress flag, which stays
			// true until success below or the finally block lowers it.
			mIsHotspotAvailable = true;
			mHotspotCredentials = new WifiNetworkCredentials(credentials.getSSID(), credentials.getPassword(), WifiNetworkCredentialsType.OBC_HOTSPOT);
			mHotspotConnectInProgress = true;
			mHotspotConnected = false;
			mCameraConnected = false;
		}

		try
		{
			Logger.get().i(LOG_TAG, "connectToWiFiNetwork(): Connecting to network with credentials " + credentials);
			// No need to wait for connect as connectToNetwork() takes care of that.
			networkConnected = connectToNetwork(credentials.getSSID(), credentials.getPassword(), true, !cameraConnect);
			if (networkConnected)
			{
				// Bind the process's data sockets to the Wi-Fi network so the OS does not switch them to
				// another transport.
				if (cameraConnect)
				{
					// Binding uses the first Wi-Fi network that reports NET_CAPABILITY_INTERNET;
					// when none does, nothing is bound and the connect still counts as a success.
					mWifiUtil.bindSocketToWifiNetwork();
				}

				// Success turns exactly one of the two connected flags on, so camera and hotspot
				// are never both reported connected by this object.
				if (credentials.getCredentialsType() == WifiNetworkCredentialsType.OBC_HOTSPOT)
				{
					mHotspotConnected = true;
					mCameraConnected = false;
					mHotspotConnectInProgress = false;
				}
				else
				{
					mCameraConnected = true;
					mHotspotConnected = false;
					mHotspotConnectInProgress = false;
				}
			}
		}
		finally
		{
			// Also runs when connectToNetwork throws. Any failure forgets the saved configuration
			// for the SSID, which through disconnect also resets the flags and the socket binding,
			// then blocks in scan for up to WIFI_SCAN_TIMEOUT seconds; the scan's result is only
			// logged.
			if (!networkConnected)
			{
				Logger.get().v(LOG_TAG, "connectToWiFiNetwork(): Could not connect to the Wi-Fi network, erasing configuration.");
				disconnect(credentials.getSSID());
				scan(credentials.getSSID());
			}
			// A failed hotspot connect ends with the in-progress flag false, matching the state
			// disconnect leaves behind.
			if (!networkConnected && credentials.getCredentialsType() == WifiNetworkCredentialsType.OBC_HOTSPOT)
			{
				mHotspotConnectInProgress = false;
			}
		}

		Logger.get().v(LOG_TAG, "connectToWiFiNetwork(): Connected to Wi-Fi network: " + networkConnected);

		return networkConnected;
	}

	@Override
	public synchronized boolean disconnect(String ssid)
	{
		Logger.get().v(LOG_TAG, "disconnect(): network: " + ssid);
		// Unbinding comes first so the process can route over any network again before the Wi-Fi
		// configuration is removed; the flags are cleared whether or not a saved configuration is
		// found.
		mWifiUtil.unbindSocketFromAllNetworks();
		mHotspotConnectInProgress = false;
		mHotspotConnected = false;
		mCameraConnected = false;
		boolean disconnected = mWifiUtil.forgetNetwork(ssid);

		if (disconnected)
		{
			Logger.get().v(LOG_TAG, "disconnect(): - Successfully forgot network: " + ssid);
		}
		else
		{
			Logger.get().v(LOG_TAG, "disconnect(): - Failed to forget network: " + ssid);
		}

		Logger.get().v(LOG_TAG, "disconnect(): - Disconnected: " + disconnected);

		// False only means the SSID was null or no saved configuration matched its quoted form;
		// the flags and the binding are reset either way.
		return disconnected;
	}

    @Override
    public boolean isConnectedToCamera()
    {
        // Read under the credentials lock; the volatile flag itself is written by connect and
        // disconnect while they hold the instance monitor.
        synchronized (mCredentialsSyncObject)
        {
            return mCameraConnected;
        }
    }

	/**
	 * Triggers a Wi-Fi scan and waits for the results to be delivered to a registered broadcast receiver.
	 *
	 * @param ssid
	 *            SSID to scan for
	 * @return True if the ssid is found in the scan results.
	 */
	@Override
	public boolean scan(final String ssid)
	{
		// Blocks the caller between startScan and the results broadcast, for up to
		// WIFI_SCAN_TIMEOUT seconds.
		Logger.get().i(LOG_TAG, "scanForSsid(): Camera SSID " + ssid + " is invisible. Performing a WiFi scan to see if it's visible.");

		boolean rv = false;

		// Capacity one: offer keeps the first broadcast and drops later ones without blocking the
		// receiver thread, and the poll below waits on that single slot.
		final BlockingQueue<Boolean> scanResultQueue = new ArrayBlockingQueue<>(1);
		final BroadcastReceiver resultsReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// EXTRA_RESULTS_UPDATED is false when the system delivers older results instead of
				// a fresh scan; that false still goes into the queue so the waiting thread wakes
				// at once instead of timing out.
				boolean hasUpdatedResults = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
				if (hasUpdatedResults == false)
				{
					Logger.get().e(LOG_TAG, "onReceive(): WiFi Scan failed.");
				}
				// If we got changes in Wifi Scan Results, will be here scanResultQueue = true
				scanResultQueue.offer(hasUpdatedResults);
			}
		};

		IntentFilter resultsIntentFilter = new IntentFilter();
		resultsIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		WifiManager wifiManager = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
		try
		{
			// Android 14 (API 34) and up: Apps that target SDK 34 must specify if the receiver is exported/not exported
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
				mApplicationContext.registerReceiver(resultsReceiver, resultsIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				mApplicationContext.registerReceiver(resultsReceiver, resultsIntentFilter);

			boolean scanSuccess = false;
			// A null WifiManager or a refused startScan skips the wait entirely, leaving
			// scanSuccess false and the method returning false.
			if (wifiManager != null && wifiManager.startScan())
			{
				// On timeout poll returns null, and unboxing it into the boolean throws inside
				// this try; the catch logs it and scanSuccess stays false, the same outcome as a
				// failed scan.
				try
				{
					// Wait for the scan results from receiver
					scanSuccess = scanResultQueue.poll(WIFI_SCAN_TIMEOUT, TimeUnit.SECONDS);
				}
				catch (Exception e)
				{
					Logger.get().e(LOG_TAG, "scanForSsid(): Exception: " + e);
				}
			}

			if (scanSuccess && wifiManager != null)
			{
				// Received data, may not be fresh
				List<ScanResult> scanResults = wifiManager.getScanResults();
				for (ScanResult scanResult : scanResults)
				{
					// The match is exact and case-sensitive against the raw ScanResult SSID,
					// unlike the case-insensitive hotspot comparisons elsewhere; the first hit
					// ends the loop.
					if (scanResult.SSID.equals(ssid))
					{
						Logger.get().i(LOG_TAG, "scanForSsid(): " + ssid + " found");
						rv = true;
						break;
					}
				}
			}
		}
		finally
		{
			try
			{
				// Runs on every exit path, so the per-call receiver is unregistered before scan
				// returns or throws.
				mApplicationContext.unregisterReceiver(resultsReceiver);
			}
			catch (IllegalArgumentException e)
			{
				// Receiver was never registered (e.g. registration threw). Log and continue.
				Logger.get().w(LOG_TAG, "scan(): receiver was not registered: " + e);
			}
		}

		if (!rv)
		{
			Logger.get().i(LOG_TAG, "scanForSsid(): " + ssid + " NOT found");
		}

		return rv;
	}

	@Override
	public boolean isHotspotAvailable()
	{
		// Reflects only the last connect: false once a camera connect starts, true once a hotspot
		// connect starts; add and disconnect leave it unchanged.
		return mIsHotspotAvailable;
	}

	@Override
	public boolean waitForHotspotAvailable(long timeoutMillis)
	{
		// Returns the current value at once; timeoutMillis is not used here.
		return isHotspotAvailable();
	}

	@Override
	public void setOnRetryReadyCallback(Runnable callback)
	{
		// Legacy Wi-Fi manager has no polling retry loop -- no-op.
	}

	@Override
	public String getCameraSsid()
	{
		synchronized (mCredentialsSyncObject)
		{
			// Returns the SSID from the last camera connect, or the empty initial value if none
			// has run.
			return mCameraCredentials.getSSID();
		}
	}

	@Override
	public boolean isHotspotCredentialsValid()
	{
		synchronized (mCredentialsSyncObject)
		{
			return mHotspotCredentials.isValid();
		}
	}

	/**
	 * Compares the stored hotspot SSID with the live unquoted SSID, ignoring case.
	 * getCurrentWifiSSID may switch Wi-Fi on and returns an empty string when no Wi-Fi transport
	 * exists, so without a Wi-Fi link the comparison is against an empty string.
	 */
	public boolean isConnectedToWifiHotspot()
	{
		String hotspotSsid;
		boolean hasCredentials;
		synchronized (mCredentialsSyncObject)
		{
			hasCredentials = mHotspotCredentials.isValid();
			hotspotSsid = mHotspotCredentials.getSSID();
		}

		// Invalid hotspot credentials return false without querying Wi-Fi state.
		if (mWifiUtil != null && hasCredentials)
		{
			String currentWifiSSID = mWifiUtil.getCurrentWifiSSID();
			boolean connected = hotspotSsid.equalsIgnoreCase(currentWifiSSID);
			Logger.get().d(LOG_TAG, "isConnectedToWifiHotspot(): hotspotSSID=" + hotspotSsid + " currentSSID=" + currentWifiSSID + " connected=" + connected);
			return connected;
		}

		return false;
	}

	/**
	 * Check if currently connected to a Wi-Fi network that has validated internet access.
	 * This will block transports such as Hotspot with no internet access.
	 *
	 * @return true if connected to wifi and internet is available, false otherwise
	 */
	@Override
	public boolean isConnectedToWifiWithInternet()
	{
		// Every network the system knows is checked, not just the default one, so a validated
		// Wi-Fi network counts even while another transport is the default;
		// NET_CAPABILITY_VALIDATED is what excludes a hotspot with no working internet.
		ConnectivityManager connectivityManager = (ConnectivityManager) mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return false;
		}

		Network[] networks = connectivityManager.getAllNetworks();
		for (Network network : networks)
		{
			NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
			if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if this device has any Wi-Fi transport network (with or without internet).
	 */
	private boolean isConnectedToWifi()
	{
		// Same loop without the VALIDATED test: any Wi-Fi transport counts, which is what the
		// camera connect path and WifiUtil's disconnect and SSID checks rely on.
		ConnectivityManager connectivityManager = (ConnectivityManager) mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return false;
		}
		for (Network network : connectivityManager.getAllNetworks())
		{
			NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
			if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String getHotspotSsid()
	{
		synchronized (mCredentialsSyncObject)
		{
			return mHotspotCredentials.getSSID();
		}
	}

	@Override
	public String getHotspotPassword()
	{
		synchronized (mCredentialsSyncObject)
		{
			return mHotspotCredentials.getPassword();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Implementation
	///////////////////////////////////////////////////////////////////////////////////

	private synchronized boolean connectToNetwork(String networkName, String password, boolean waitForConnect, boolean fRequireInternet)
	{
		// Each round first asks WifiUtil to drop the current link (up to 5 s), then runs a full
		// connect (enabling Wi-Fi up to 8 s plus up to 60 s of polling when waitForConnect is
		// true); with three rounds an unreachable network can hold the instance monitor for
		// roughly 219 s.
		Logger.get().v(LOG_TAG, "connectToNetwork()");

		int connectionAttempts = 0;
		boolean result;
		do
		{
			// Stops on the first success or after WIFI_MAX_CONNECTION_ATTEMPTS rounds; e.g. fail,
			// fail, succeed returns true after the third round.
			++connectionAttempts;
			if (!mWifiUtil.disconnect())
			{
				// Don't give up -- enableNetwork(netId, true) inside connect() disables
				// other networks, so the desired network can still be reached.
				Logger.get().v(LOG_TAG, "connectToNetwork(): disconnect timed out for attempt " + connectionAttempts + " — attempting connect anyway");
			}

			Logger.get().v(LOG_TAG, "connectToNetwork(): Attempting to connect to network " + networkName + " attempts: " + connectionAttempts);

			// The fourth argument is always true here; inside addNetwork it is passed straight to
			// enableNetwork as its second argument.
			result = mWifiUtil.connect(networkName, password, waitForConnect, true, fRequireInternet);
		} while (result == false && connectionAttempts < WIFI_MAX_CONNECTION_ATTEMPTS);

		if (result == true)
		{
			Logger.get().v(LOG_TAG, "connectToNetwork(): Successfully connected to the network.");
		}
		else
		{
			Logger.get().v(LOG_TAG, "connectToNetwork(): Failed to connect to the network.");
		}

		return result;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Internal Structures
	///////////////////////////////////////////////////////////////////////////////////

	static class WifiUtil
    {
        private static final String LOG_TAG = WifiUtil.class.getSimpleName();

        // Maximum connection time is 60 seconds
        private static final int CONNECTION_TIMEOUT_MILLISECONDS = 60000;
        /**
         * These bound the polling loops below; with SHORT_PAUSE of 200 ms a loop checks about 25
         * times for disconnect, 40 for enable and 300 for connect.
         */
        private static final int DISCONNECT_TIMEOUT_MILLISECONDS = 5000;
        private static final int ENABLE_TIMEOUT_MILLISECONDS = 8000;

        private static final long SHORT_PAUSE = 200;

        private final WifiManager mWifiManager;
        /**
         * Back reference used only for the parent's Wi-Fi connectivity checks while polling.
         */
        private final LegacyWiFiNetworkManager mParent;
        private final ConnectivityManager mConnectivityManager;

        public WifiUtil(Context context, LegacyWiFiNetworkManager legacyWiFiNetworkManager)
        {
            mParent = legacyWiFiNetworkManager;
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            Logger.get().v(LOG_TAG, "WifiManager created");
        }

        /**
         * Bind the process's network sockets to the active Wi-Fi network (TRANSPORT_WIFI
         * with NET_CAPABILITY_INTERNET). This prevents the OS from switching the sockets to another
         * transport (e.g., cellular). Call this after connecting to a Wi-Fi network.
         */
        public void bindSocketToWifiNetwork()
        {
            // Picks the first Wi-Fi network reporting NET_CAPABILITY_INTERNET, validated or not;
            // when none exists or the bind fails, the process stays unbound.
            Network wifiNetwork = getActiveWifiNetwork();
            if (wifiNetwork != null)
            {
                Logger.get().d(LOG_TAG, "bindSocketToWifiNetwork(): Binding to network: [" + wifiNetwork + "]");
                boolean bound = mConnectivityManager.bindProcessToNetwork(wifiNetwork);
                if (bound)
                {
                    Logger.get().d(LOG_TAG, "bindSocketToWifiNetwork(): Successfully bound to network: [" + wifiNetwork + "]");
                }
            }
        }

        /**
         * Unbind from all networks. This allows the system to switch networks
         * as needed and not forced to a specific network.
         */
        public void unbindSocketFromAllNetworks()
        {
            Logger.get().d(LOG_TAG, "unbindSocketFromAllNetworks(): Unbinding from all networks");
            // Passing null clears any process-wide binding set by bindSocketToWifiNetwork,
            // returning routing to the system default.
            mConnectivityManager.bindProcessToNetwork(null);
        }

        /**
         * Initiates a wifi disconnection
         *
         * @return true if the wifi is disconnected, false if it is still connected after the timeout
         */
        boolean disconnect()
        {
            Logger.get().v(LOG_TAG, "disconnect()");

            // Success is judged by the parent's isConnectedToWifi, that is, no Wi-Fi transport at
            // all, not by the particular SSID that was up.
            long disconnectingStartTime = System.currentTimeMillis();

            mWifiManager.disconnect();

            while ((System.currentTimeMillis() - disconnectingStartTime) < DISCONNECT_TIMEOUT_MILLISECONDS)
            {
                if (!mParent.isConnectedToWifi())
                {
                    Logger.get().i(LOG_TAG, "disconnect(): WiFi is disconnected");
                    return true;
                }
                GenUtils.pause(SHORT_PAUSE);
            }

            Logger.get().i(LOG_TAG, "disconnect(): WiFi is not disconnected");
            return false;
        }

        boolean connect(String networkName, String password, boolean fBlocking, boolean fSkipScan, boolean fRequireInternet)
        {
            Logger.get().v(LOG_TAG, "connect()");

            // Wi-Fi must be on first; enableWifi may turn it on and wait up to 8 s.
            boolean enabled = enableWifi();
            if (!enabled)
            {
                Logger.get().i(LOG_TAG, "connect(): WiFi is not enabled");
                return false;
            }

            //first, add the SSID
            boolean added = addNetwork(networkName, password, fSkipScan);
            if (!added)
            {
                Logger.get().w(LOG_TAG, "connect(): Failed to enable network: " + networkName);
                return false;
            }

            //now that it's added, we need to wait a while for the network to connect
            if (fBlocking)
            {
                // Both checks must pass in the same round: the required transport test and the
                // SSID reported by WifiManager matching networkName, so a validated but different
                // Wi-Fi network keeps the loop polling until the 60 s limit.
                long connectionStartTime = System.currentTimeMillis();
                while ((System.currentTimeMillis() - connectionStartTime) < CONNECTION_TIMEOUT_MILLISECONDS)
                {
                    // Verify Wi-Fi connectivity: require internet for hotspot, Wi-Fi-only for camera networks.
                    boolean wifiConnectivityVerified;
                    if (fRequireInternet)
                    {
                        wifiConnectivityVerified = mParent.isConnectedToWifiWithInternet();
                    }
                    else
                    {
                        wifiConnectivityVerified = mParent.isConnectedToWifi();
                    }

                    if (wifiConnectivityVerified && isConnectedToExpectedWifiNetwork(networkName))
                    {
                        Logger.get().i(LOG_TAG, "connect(): Success. Connected to network: " + networkName);
                        return true;
                    }
                    else
                    {
                        GenUtils.pause(SHORT_PAUSE);
                    }
                }

                Logger.get().i(LOG_TAG, "connect(): Failed to connect to network: " + networkName);
                return false;
            }
            else
            {
                //no wait
                Logger.get().i(LOG_TAG, "connect(): Success. Connected to network: " + networkName);
                // Non-blocking mode reports success once the configuration is added and enabled,
                // without confirming that the device associated.
                return true;
            }
        }

        private boolean isConnectedToExpectedWifiNetwork(String networkName)
        {
            // WifiManager usually reports the SSID in double quotes, so both forms are accepted;
            // e.g. networkName Cam matches a reported Cam with or without surrounding quotes.
            String currentSsid = mWifiManager.getConnectionInfo().getSSID();
            return ("\"" + networkName + "\"").equals(currentSsid) || networkName.equals(currentSsid);
        }

        /**
         * Remove this OBC's network from the PDA's list of WiFi networks.
         */
        boolean forgetNetwork(String networkName)
        {
            // A null SSID is rejected before the quoting below would fail on it.
            if (networkName == null)
            {
                Logger.get().w(LOG_TAG, "forgetNetwork(): SSID: null");
                return false;
            }

            Logger.get().v(LOG_TAG, "forgetNetwork(): forgetting network with SSID: " + networkName);

            // Configured SSIDs are stored quoted, so a bare name is wrapped; e.g. Bus-7 becomes
            // Bus-7 inside double quotes, while a name that already starts with a quote is used as
            // is.
            final String quotedName = networkName.startsWith("\"") ? networkName : ("\"" + networkName + "\"");
            List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();

            if (networks != null)
            {
                for (WifiConfiguration config : networks)
                {
                    if (quotedName.equals(config.SSID))
                    {
                        int netId = config.networkId;
                        // The live link is dropped only when it is on this very SSID, so
                        // forgetting the hotspot while the camera is connected leaves the camera
                        // link up.
                        if (quotedName.equals(mWifiManager.getConnectionInfo().getSSID()))
                        {
                            mWifiManager.disconnect();
                        }
                        mWifiManager.removeNetwork(netId);
                        // Commits the removal to the stored configuration before the early return.
                        mWifiManager.saveConfiguration();

                        Logger.get().i(LOG_TAG, "forgetNetwork(): Removed network:" + quotedName);

                        // We assume that there's only 1 network with a given network name.
                        return true;
                    }
                }
            }

            // False when the configured list is unavailable or holds no entry with this quoted
            // SSID.
            return false;
        }

        String getCurrentWifiSSID()
        {
            Logger.get().z(LOG_TAG, "getCurrentWiFiSsid()");

            // Side effect: turns Wi-Fi on, waiting up to 8 s, if it is off, even though this is
            // only a query.
            enableWifi();

            if (!mParent.isConnectedToWifi())
            {
                Logger.get().v(LOG_TAG, "getCurrentWiFiSsid(): WiFi is not connected");
                return "";
            }

            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null)
            {
                String currentSSID = wifiInfo.getSSID();
                if (currentSSID != null)
                {
                    Logger.get().z(LOG_TAG, "getCurrentWiFiSsid(): current SSID: " + currentSSID);
                    // When the SSID begins with a quote, its first and last characters are
                    // dropped; e.g. Bus-7 in double quotes becomes Bus-7, and an unquoted SSID is
                    // returned unchanged.
                    return currentSSID.startsWith("\"") ? currentSSID.substring(1, currentSSID.length() - 1) : currentSSID;
                }
            }

            Logger.get().v(LOG_TAG, "getCurrentWiFiSsid(): WiFi wifiInfo is null");
            return "";
        }

        // Returns true only if WiFi is turned ON
        private boolean enableWifi()
        {
            Logger.get().z(LOG_TAG, "enableWifi()");

            if (mWifiManager.isWifiEnabled())
            {
                Logger.get().z(LOG_TAG, "enableWifi(): WiFi is enabled");
                return true;
            }

            long enableStartTime = System.currentTimeMillis();
            // Requests Wi-Fi on, then polls isWifiEnabled until it reports on or
            // ENABLE_TIMEOUT_MILLISECONDS passes; the boolean returned by setWifiEnabled is not
            // consulted.
            mWifiManager.setWifiEnabled(true);

            while ((System.currentTimeMillis() - enableStartTime) < ENABLE_TIMEOUT_MILLISECONDS)
            {
                if (mWifiManager.isWifiEnabled())
                {
                    Logger.get().z(LOG_TAG, "enableWifi(): WiFi is enabled");
                    return true;
                }
                GenUtils.pause(SHORT_PAUSE);
            }

            Logger.get().i(LOG_TAG, "enableWifi(): WiFi is not enabled");
            return false;
        }

        private WifiConfiguration existsInConfiguredNetworks(String sSSID)
        {
            // Accepts the stored SSID quoted or bare and returns the first match; entries with a
            // null SSID are skipped.
            List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();
            if (configurations != null)
            {
                for (WifiConfiguration config : configurations)
                {
                    if (config.SSID != null)
                    {
                        if (config.SSID.equals("\"" + sSSID + "\"") || config.SSID.equals(sSSID))
                        {
                            Logger.get().d(LOG_TAG, "existsInConfiguredNetworks(): SSID:" + sSSID);
                            return config;
                        }
                    }
                }
            }
            Logger.get().v(LOG_TAG, "existsInConfiguredNetworks() called but " + sSSID + " not found.");
            return null;
        }

        private WifiSecurityType getSecurity(String sSSID)
        {
            Logger.get().v(LOG_TAG, "getSecurity()");
            // Reads the cached scan results without starting a scan; an SSID absent from them, or
            // a null list, falls back to PSK.
            List<ScanResult> networks = mWifiManager.getScanResults();
            if (networks != null)
            {
                for (ScanResult network : networks)
                {
                    if (network.SSID != null && network.SSID.equals(sSSID))
                    {
                        // Order matters: WEP is tested before PSK and EAP, and any other
                        // capability string means an open network; e.g. [WPA2-PSK-CCMP][ESS] gives
                        // PSK and [ESS] alone gives NONE.
                        if (network.capabilities.contains("WEP"))
                        {
                            Logger.get().d(LOG_TAG, "getSecurity(): WEP");
                            return WifiSecurityType.WEP;
                        }
                        else if (network.capabilities.contains("PSK"))
                        {
                            Logger.get().d(LOG_TAG, "getSecurity(): PSK");
                            return WifiSecurityType.PSK;
                        }
                        else if (network.capabilities.contains("EAP"))
                        {
                            Logger.get().d(LOG_TAG, "getSecurity(): EAP");
                            return WifiSecurityType.EAP;
                        }
                        else
                        {
                            Logger.get().d(LOG_TAG, "getSecurity(): NONE");
                            return WifiSecurityType.NONE;
                        }
                    }
                }
            }
            Logger.get().d(LOG_TAG, "getSecurity - Default: PSK");
            // Return Default
            return WifiSecurityType.PSK;
        }

        private WifiConfiguration createWifiInfo(String sSSID, String sPassword, WifiSecurityType eSecurity)
        {
            Logger.get().v(LOG_TAG, "createWifiInfo()");
            // SSID and keys are wrapped in double quotes, the WifiConfiguration form for a text
            // SSID and an ASCII passphrase or WEP key rather than hex.
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + sSSID + "\"";
            config.hiddenSSID = false;
            config.status = WifiConfiguration.Status.ENABLED;
            // These protocol and cipher bits are set for every security type before the switch
            // adds the type-specific key management and group ciphers.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            switch (eSecurity)
            {
                case WEP:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    config.wepKeys[0] = "\"" + sPassword + "\"";
                    config.wepTxKeyIndex = 0;
                    break;
                case EAP:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    config.preSharedKey = "\"" + sPassword + "\"";
                    break;
                case PSK:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    config.preSharedKey = "\"" + sPassword + "\"";
                    break;
                case NONE:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;
                // Reached only if WifiSecurityType gains a value; it configures an open network
                // the same way as NONE.
                default:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;
            }
            return config;
        }

        private Network getActiveWifiNetwork()
        {
            // Requires INTERNET but not VALIDATED, a looser test than
            // isConnectedToWifiWithInternet; the first match in getAllNetworks order wins, and
            // null means there is nothing to bind.
            Network[] networks = mConnectivityManager.getAllNetworks();
            for (Network network : networks)
            {
                NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                {
                    return network;
                }
            }
            return null;
        }

        String getCurrentWifiBSSID()
        {
            // Returns whatever WifiManager reports, with no quote stripping and no connectivity
            // check.
            String BSSID = mWifiManager.getConnectionInfo().getBSSID();
            Logger.get().z(LOG_TAG, String.format("getCurrentWifiBSSID(): BSSID: %1$s", BSSID));
            return BSSID;
        }

        /**
         * Returns true adding the network to the WifiManager is successful.
         *
         * @param sSSID
         * @param sPassword
         * @param skipScan
         */
        public boolean addNetwork(String sSSID, String sPassword, boolean skipScan)
        {
            Logger.get().v(LOG_TAG, String.format("addNetwork(): Adding SSID %1$s to WifiManager", sSSID));

            // Remove any stale configuration for this SSID so we can re-add it cleanly.
            WifiConfiguration existing = existsInConfiguredNetworks(sSSID);
            if (existing != null)
            {
                Logger.get().v(LOG_TAG, "addNetwork(): Removing stale config for SSID: " + sSSID);
                mWifiManager.removeNetwork(existing.networkId);
                mWifiManager.saveConfiguration();
            }

            // Security comes from the cached scan results, defaulting to PSK when the SSID is
            // absent from them.
            WifiSecurityType security = getSecurity(sSSID);
            WifiConfiguration config = createWifiInfo(sSSID, sPassword, security);

            Logger.get().v(LOG_TAG, "addNetwork(): Adding fresh config for SSID: " + sSSID);
            int networkId = mWifiManager.addNetwork(config);

            // -1 is WifiManager's failure value for addNetwork; any stale entry was already
            // removed above, so a failure here leaves no configuration for the SSID.
            if (networkId == -1)
            {
                Logger.get().w(LOG_TAG, "addNetwork(): addNetwork() returned -1 for SSID: " + sSSID);
                return false;
            }

            // skipScan becomes enableNetwork's second argument, which asks the system to connect
            // to this network and disable the others.
            boolean enabled = mWifiManager.enableNetwork(networkId, skipScan);
            if (!enabled)
            {
                Logger.get().w(LOG_TAG, "addNetwork(): Failed to enable network: " + sSSID);
                return false;
            }

            Logger.get().i(LOG_TAG, "addNetwork(): network added: " + sSSID);

            return true;
        }

        /**
         * Security classes getSecurity can detect and createWifiInfo configures; NONE stands for
         * an open network.
         */
        private enum WifiSecurityType
        {
            WEP, PSK, EAP, NONE
        }
    }
}
