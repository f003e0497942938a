/*
 * Runs a blocking scan for nearby Bluetooth devices, or a timed wait in demo mode, so callers run
 * it on a background thread, as DiscoverTruckWorker does. The constructor resolves the application
 * Context and starts a timer, and doOperation logs how much time passed since then before it
 * scans. cancel can be called from another thread to stop a discovery that doOperation is still
 * running.
 */
package com.pelrarel.ignition.worker;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.common.AppDebug;
import com.pelrarel.ignition.lib.bluetooth.BTDiscovery;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class DiscoverTruck
{
	private static final String LOG_TAG = "DiscoverTruck";
	private final Context mApplicationContext;
	private final PerformanceTimer mPerformanceTimer;
	private final boolean mIsDemo;
	
	public DiscoverTruck(boolean isDemo)
	{
		mIsDemo = isDemo;
		// Resolved once at construction and reused for every discovery this instance runs.
		mApplicationContext = Container.getInstance().resolve(Context.class);

		mPerformanceTimer = new PerformanceTimer();
		mPerformanceTimer.start();
	}

	public boolean isDemo()
	{
		return mIsDemo;
	}

	public void doOperation(IOnUpdateMessage onUpdate)
	{
		// Processing time
		String time = String.format(Locale.US, "doInBackground(): time to initialize %1$.6f seconds",
				mPerformanceTimer.getElapsedTimeAtThisPointFromStart());
		Logger.get().d(LOG_TAG, time);

		if (!mIsDemo)
		{
			// Pause bluetooth before discovery
			IgnitionGlobals.pauseBluetooth(2, 0);

			GenUtils.pause(3000);

			// Discover nearby devices and report their addresses
			Map<String, BluetoothDevice> bluetoothAddresses = BTDiscovery.discover(onUpdate, mApplicationContext);
			// Only the address keys reach the debug hook; the BluetoothDevice values are dropped
			// here.
			AppDebug.debugDiscovery(new ArrayList<>(bluetoothAddresses.keySet()));
		}
		else
		{
			GenUtils.pause(5000); // Pause some time so the user percieves the scan is happening
		}
	}

	public void cancel()
	{
		// Stop BTDiscovery
		BTDiscovery.cancelDiscovery();
	}
}
