/*
 * Runs a Bluetooth device scan, passes each found device through the validator, and reports new
 * vehicles and a finish event to listeners. Every broadcast is handed to one background handler
 * thread, where device processing, the sixty-second timeout and the delayed failure notices run. A
 * generation counter is bumped on each start, cancel and failure notice. Queued timeout and
 * failure tasks compare against it and stay silent once superseded. mIsDiscovering gates both the
 * receiver and cancelDiscovery. destroy stops the handler, so no call should follow it.
 */
package com.pelrarel.ignition.application.vehicle.discovery;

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

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.manager.IDriverCredentialManager;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class VehicleDiscovery implements IVehicleDiscovery
{
    private static final String LOG_TAG;

    // Discovery is stopped by this class if it is still running after this time
    private static final long DISCOVERY_TIMEOUT_MS = 60000;
    /**
     * Failure notices are posted with this delay, so listeners hear of the failure after
     * discover() has returned.
     */
    private static final long DISCOVERY_ERROR_DELAY_MS = 500;

    /**
     * Vehicles already reported in the current scan. Duplicates are detected by address through
     * DiscoveredVehicle.equals.
     */
    private final List<IDiscoveredVehicle> mVehicleList = new ArrayList<IDiscoveredVehicle>();
    private final BluetoothAdapter mBluetoothAdapter;
    private final BroadcastReceiver mDiscoveryReceiver;
    /**
     * Identifies the current scan or pending failure notice. Delayed tasks capture a value and act
     * only if it is still current.
     */
    private final AtomicInteger mDiscoveryGeneration = new AtomicInteger(0);

    private IDiscoveredVehicleValidator mValidator;
    private Context mContext;
    private final List<OnVehicleDiscoveryListener> mOnObcDiscoverListeners;
    /**
     * Written by discover() and cancelDiscovery(), and read by tasks on the background handler
     * thread.
     */
    private volatile boolean mIsDiscovering;
    private BackgroundHandler mBackgroundHandler;

    static
    {
        LOG_TAG = VehicleDiscovery.class.getSimpleName();
    }

    public VehicleDiscovery(Context context, int mode)
    {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDiscoveryReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // onReceive runs on the main thread, so the work is moved to the background
                // handler. mBackgroundHandler is assigned later in the constructor, but the
                // receiver is registered only in discover().
                mBackgroundHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String action = intent.getAction();
                         
                        if (BluetoothDevice.ACTION_FOUND.equals(action))
                        {
                            // Sightings that arrive after a cancel are dropped.
                            if (mIsDiscovering)
                            {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); 

                                if (device != null)
                                {
                                    processDiscoveredDevice(device);
                                }
                            }
                        }
                        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                        {
                            // The system ended the scan before the timeout. cancelDiscovery
                            // unregisters the receiver and bumps the generation, so the pending
                            // timeout task does nothing, and the finish is reported as a success.
                            if (mIsDiscovering)
                            {
                                cancelDiscovery();
                                notifyDiscoveryFinished(false);
                            }
                        }
                    }
                });
            }
        };

        mContext = context;
        mOnObcDiscoverListeners = new CopyOnWriteArrayList<OnVehicleDiscoveryListener>();

        IDriverCredentialManager driverCredentialManager = Container.getInstance().resolve(IDriverCredentialManager.class);
        driverCredentialManager.getDriverId();
        SessionCacheManager.getInstance();
        
        // Running on an emulator counts as demo, which turns off the address-matched path in the
        // validator.
        mValidator = new DiscoveredVehicleValidator(mode, DeviceSession.getInstance().getSecondaryCompanyId(), (IgnitionGlobals.isDemo() || GenUtils.isEmulator()), DeviceUtils.isDeviceCellularCapable());

        // The handler thread lives until destroy() stops it.
        mBackgroundHandler = new BackgroundHandler("VehicleDiscovery");
        mBackgroundHandler.start();
    }

    @Override
    public void discover()
    {
        // Ends any scan in progress first: its receiver is unregistered and its timeout
        // invalidated.
        cancelDiscovery();
        if (mBluetoothAdapter != null)
        {
            if (mBluetoothAdapter.isEnabled())
            {
                // hasPermission reports both permissions as granted below Android 12.
                if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN))
                {
                    Logger.get().w(LOG_TAG, "discover(): Missing BLUETOOTH_SCAN permission");
                    notifyDiscoveryFinishedAfterDelay();
                    return;
                }
                if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT))
                {
                    Logger.get().w(LOG_TAG, "discover(): Missing BLUETOOTH_CONNECT permission");
                    notifyDiscoveryFinishedAfterDelay();
                    return;
                }

                // Cleared so that vehicles seen in an earlier scan are reported again.
                mVehicleList.clear();

                // Set before the receiver is registered, so the first ACTION_FOUND is not dropped.
                mIsDiscovering = true;
                final int discoveryGeneration = mDiscoveryGeneration.incrementAndGet();

                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                mContext.registerReceiver(mDiscoveryReceiver, filter);
                
                boolean startDiscovery = mBluetoothAdapter.startDiscovery();
                // mIsDiscovering is already true here, so cancelDiscovery unregisters the receiver
                // before the failure is reported.
                if (!startDiscovery)
                {
                    Logger.get().w(LOG_TAG, "discover(): startDiscovery() returned false");
                    cancelDiscovery();
                    notifyDiscoveryFinishedAfterDelay();
                    return;
                }
                Logger.get().z(LOG_TAG, "discover(): discovery started");

                // If the same scan is still running after sixty seconds, it is stopped and
                // reported as finished, not failed.
                mBackgroundHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mIsDiscovering && discoveryGeneration == mDiscoveryGeneration.get())
                        {
                            Logger.get().w(LOG_TAG, "discover(): discovery timed out after " + DISCOVERY_TIMEOUT_MS + " ms");
                            cancelDiscovery();
                            notifyDiscoveryFinished(false);
                        }
                    }
                }, DISCOVERY_TIMEOUT_MS);
            }
            else
            {
                Logger.get().w(LOG_TAG, "discover(): Bluetooth is disabled");
                notifyDiscoveryFinishedAfterDelay();
            }
        }
        else
        {
            Logger.get().w(LOG_TAG, "discover(): Bluetooth is not supported");
            notifyDiscoveryFinishedAfterDelay();
        }
    }

    private void processDiscoveredDevice(BluetoothDevice device)
    {
        // Runs on the background handler thread. Rejected devices come back as null.
        IDiscoveredVehicle discoveredVehicle = mValidator.getVehicleForDiscoveredDevice(device.getName(), device.getAddress());
        if (discoveredVehicle == null || mVehicleList.contains(discoveredVehicle))
        {
            // ---- discovered vehicle is not valid or is already
            // ---- in the discovered vehicle list
            return;
        }

        mVehicleList.add(discoveredVehicle);

        // Iterating a CopyOnWriteArrayList lets listeners remove themselves during the callback.
        for (OnVehicleDiscoveryListener listener : mOnObcDiscoverListeners)
        {
            listener.onVehicleDiscovered(discoveredVehicle);
        }
    }

    @Override
    public void cancelDiscovery()
    {
        // Repeat calls are no-ops, so unregisterReceiver is never called on a receiver that is not
        // registered; Android would throw IllegalArgumentException for that.
        if (mIsDiscovering)
        {
            mIsDiscovering = false;
            // Invalidates the pending timeout of the scan being cancelled.
            mDiscoveryGeneration.incrementAndGet();

            mContext.unregisterReceiver(mDiscoveryReceiver);
            mBluetoothAdapter.cancelDiscovery();

            Logger.get().z(LOG_TAG, "cancelDiscovery(): discovery canceled");
        }
    }

    @Override
    public void destroy()
    {
        cancelDiscovery();
        mOnObcDiscoverListeners.clear();
        mBackgroundHandler.stop();
    }

    @Override
    public void addOnDiscoverObcListener(OnVehicleDiscoveryListener listener)
    {
        // A listener added twice is still called only once per event.
        if (!mOnObcDiscoverListeners.contains(listener))
        {
            mOnObcDiscoverListeners.add(listener);
        }
    }

    @Override
    public void removeOnDiscoverObcListener(OnVehicleDiscoveryListener listener)
    {
        mOnObcDiscoverListeners.remove(listener);
    }

    private boolean hasPermission(String permission)
    {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 (S).
        // Older versions need no check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            return true;
        }
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void notifyDiscoveryFinished(boolean failed)
    {
        List<OnVehicleDiscoveryListener> listeners = new ArrayList<>(mOnObcDiscoverListeners);
        for (OnVehicleDiscoveryListener listener : listeners)
        {
            listener.onVehicleDiscoveryFinished(failed);
        }
    }

    private void notifyDiscoveryFinishedAfterDelay()
    {
        // A later discover() or failure notice supersedes this one, so only the newest is
        // delivered. For example, two calls while Bluetooth is off post generations 1 and 2; the
        // first task sees 2 and stays silent, and listeners get one failure.
        final int discoveryGeneration = mDiscoveryGeneration.incrementAndGet();
        mBackgroundHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (discoveryGeneration == mDiscoveryGeneration.get())
                {
                    notifyDiscoveryFinished(true);
                }
            }
        }, DISCOVERY_ERROR_DELAY_MS);
    }

}
