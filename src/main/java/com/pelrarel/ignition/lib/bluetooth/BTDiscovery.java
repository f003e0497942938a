/*
 * Runs a blocking Bluetooth device inquiry. discover resolves an application context, checks the
 * adapter and runtime permissions, and registers a receiver that collects found devices by
 * address. It then starts discovery and waits on a shared monitor until the finished broadcast or
 * cancelDiscovery wakes it. Results live in the static DiscoveredDevices map, which each call
 * clears and returns, so every caller gets the same map instance. discover is synchronized on the
 * class, so only one inquiry runs at a time; cancelDiscovery is not, so it can release a waiting
 * discover from another thread.
 */
package com.pelrarel.ignition.lib.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.performance.PerformanceTimer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Provide tools to discover Bluetooth devices.
 */
public class BTDiscovery
{
	private final static String LOG_TAG = BTDiscovery.class.getSimpleName();
	private static BluetoothAdapter mBluetooth;
	/**
	 * Replaced by a new receiver on each discover call and unregistered before that call returns.
	 */
	private static BroadcastReceiver mReceiver;
    /**
     * Monitor that discover waits on; notified when the finished broadcast arrives or when
     * cancelDiscovery runs.
     */
    private static final Object mInquiryCompletedEvent = new Object();
    /**
     * Keyed by device address and filled from the receiver callback while discover waits.
     */
    public static final Map<String, BluetoothDevice> DiscoveredDevices = new HashMap<String, BluetoothDevice>();


    // *********************************************************************************************
    // ****
    // ****                               P R I V A T E   S T U F F
    // ****
    // *********************************************************************************************


    private static void updateMessage(IOnUpdateMessage m, String msg)
    {
        if (m != null)
            m.updateMessage(msg);
    }


	/**
	 * Below Android 12 the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions do not exist,
	 * so every permission counts as granted there; from 12 on, a null context counts as denied.
	 */
	private static boolean hasPermission(Context context, String permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
			return true;
		if (context == null) {
			Logger.get().w(LOG_TAG, "hasPermission(): Context unavailable for " + permission);
			return false;
		}
		return ContextCompat.checkSelfPermission(context, permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Prefers the caller's context; with null, falls back to the Context registered in the
	 * Container, and yields null when neither is available.
	 */
	private static Context resolveApplicationContext(Context context) {
		if (context != null)
			return context.getApplicationContext();

		Context resolved = Container.getInstance().resolve(Context.class);
		return resolved == null ? null : resolved.getApplicationContext();
	}


    // *********************************************************************************************
    // ****
    // ****                                   P U B L I C
    // ****
    // *********************************************************************************************


    /**
     * Discover Bluetooth devices.
     *
     * @param m
     *        IOnUpdateMessage that can be used to provide status to the user.
     *
     * @return a map of discovered Bluetooth devices keyed by address
     */
    public synchronized static Map<String, BluetoothDevice> discover(final IOnUpdateMessage m, Context appContext)
    {
		// Blocks until the receiver signals the end of discovery, so it must run on a thread other
		// than the one that delivers broadcasts to the receiver.
		PerformanceTimer perf = new PerformanceTimer();
		perf.start();

		appContext = resolveApplicationContext(appContext);
		// Cleared before any early return, so a call that stops early hands back an empty map
		// rather than the previous results.
		DiscoveredDevices.clear();

		if (appContext == null)
		{
			Logger.get().w(LOG_TAG, "discover(): Context unavailable");
			return DiscoveredDevices;
		}

		try
        {
            // If this lookup throws, mBluetooth keeps whatever adapter an earlier call stored.
            mBluetooth = BluetoothAdapter.getDefaultAdapter();
        }
        catch (Exception e)
        {
            System.out.println("Discovery exception " + e.getMessage());
        }

        if (mBluetooth == null)
            return DiscoveredDevices;

		if (!hasPermission(appContext, Manifest.permission.BLUETOOTH_SCAN))
		{
			Logger.get().w(LOG_TAG, "discover(): Missing BLUETOOTH_SCAN permission");
			return DiscoveredDevices;
		}

		if (!hasPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT))
		{
			Logger.get().w(LOG_TAG, "discover(): Missing BLUETOOTH_CONNECT permission");
			return DiscoveredDevices;
		}

		mReceiver = new BroadcastReceiver()
        {
            /**
             * Callback function when device is discovered
             */
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action))
                {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    Logger.get().d(LOG_TAG, "On Receive discovered device");

                    if (device != null)
                    {
                        String deviceAddress = device.getAddress();

                        // For a duplicate address, the first device seen is kept.
                        if (!DiscoveredDevices.containsKey(deviceAddress))
                            DiscoveredDevices.put(deviceAddress, device);
                    }
                }

                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                {
                    // This monitor can only be taken here while discover sits in wait(), which
                    // releases it.
                    synchronized (mInquiryCompletedEvent)
                    {
                        mInquiryCompletedEvent.notifyAll();
                    }
                    updateMessage(m, "Device inquiry completed");
                }
            }
        };

        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Registered before discovery starts, so ACTION_FOUND broadcasts sent right after the
        // start are not missed.
        appContext.registerReceiver(mReceiver, filter);

        synchronized (mInquiryCompletedEvent)
        {
            try
            {
                int retry = 10;

                // retry is decremented before the test, so this makes at most nine startDiscovery
                // calls with a 200 ms pause after each, about 1.8 s in all. The decrement is
                // skipped once the adapter reports discovering.
                while (!mBluetooth.isDiscovering() && (--retry > 0))
                {
                    mBluetooth.startDiscovery();
                    GenUtils.pause(200);
                }

                if (mBluetooth.isDiscovering())
                {
                    updateMessage(m, "Device inquiry started");
                    // Has no timeout: it returns only after a notifyAll from the receiver or from
                    // cancelDiscovery. If discovery never started, the wait is skipped and the map
                    // is returned as it stands.
                    mInquiryCompletedEvent.wait();    // wait for discovery to finish
                }
            }
            catch (Exception e)
            {
                System.out.println("Discovery exception " + e.getMessage());
            }
        }

		Logger.get().i(LOG_TAG, String.format(Locale.US, "discover(): Total processing time: %1$.6f seconds",
				perf.getElapsedTimeAtThisPointFromStart()));

		// Reached even when starting or waiting threw, because those exceptions are caught above.
		appContext.unregisterReceiver(mReceiver);

        return DiscoveredDevices;
    }

    /**
     * Stop the discovery process.
     */
    public static void cancelDiscovery()
    {
        // Notifies before any check, so a waiting discover is released even when no adapter is
        // known or the permission is missing.
        Object obj = mInquiryCompletedEvent;

        synchronized (obj)
        {
            obj.notifyAll();
        }

		if (mBluetooth == null)
			return;

		// No caller context is available here, so the Container's Context is used.
		Context appContext = resolveApplicationContext(null);
		if (!hasPermission(appContext, Manifest.permission.BLUETOOTH_SCAN))
		{
			Logger.get().w(LOG_TAG, "cancelDiscovery(): Missing BLUETOOTH_SCAN permission");
			return;
		}

		mBluetooth.cancelDiscovery();
		Logger.get().d(LOG_TAG, "cancelDiscovery(): discovery cancelled");
    }
}
