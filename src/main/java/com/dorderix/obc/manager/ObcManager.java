/*
 * Keeps a single current OBC and replaces it when a different device ID is requested, tearing the
 * old one down first. set and clear change the slot only while holding mLock, but get reads the
 * AtomicReference without locking, so a reader can see null while a switch is in progress. New
 * instances come from the IObcFactory resolved at construction. Teardown waits on the OBC's own
 * lock and falls back to a background cleanup when that wait fails.
 */
package com.dorderix.obc.manager;

import android.content.Context;
import android.text.TextUtils;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.manager.IObcFactory;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages the current OBC.
 *
 */

public class ObcManager implements IObcManager
{
    private final String LOG_TAG = "ObcManager";
    private final IObcFactory mObcFactory;
    private final AtomicReference<IObc> mObc = new AtomicReference<>();
    /**
     * Serializes set and clear, so two callers cannot both tear down the same OBC or both create a
     * replacement.
     */
    private final Object mLock = new Object();

    public ObcManager()
    {
        // Resolved once, so this manager keeps the factory registered at construction time.
        mObcFactory = Container.getInstance().resolve(IObcFactory.class);
    }

    public IObc get()
    {
        return mObc.get();
    }

    public IObc set(IObc.TelematicsDeviceType deviceType, String deviceId, Context context)
    {
        synchronized (mLock)
        {
            IObc obc = mObc.get();

            if (obc != null)
            {
                // TextUtils.equals treats two nulls as equal, so a null ID requested while the
                // current OBC has a null ID keeps the current one.
                if (!TextUtils.equals(obc.getDeviceId(), deviceId))
                {
                    Logger.get().v(LOG_TAG, "set(): Disconnecting from previous OBC. ID: "
                            + obc.getDeviceId()
                            + " Type: "
                            + obc.getDeviceType());

                    // The slot is emptied before teardown, so get() returns null rather than an
                    // OBC that is being disconnected.
                    mObc.set(null);
                    tearDownObc(
                            obc,
                            "set()",
                            obc.providesWifiHotspot() ? () ->
                            {
                                Logger.get().v(LOG_TAG, "set(): Clear previous WiFi credentials when switching OBC.");
                                obc.clearWifiHotspotCredentials();
                            }
                                    : null
                    );
                    Logger.get().v(LOG_TAG, "set(): Updating current OBC. ID: "
                            + deviceId
                            + " Type: "
                            + deviceType);
                    mObc.set(mObcFactory.getInstance(deviceType, context, deviceId));
                }
                else
                {
                    // A matching ID with a different type does not rebuild the OBC: the existing
                    // instance and its type are kept, so changing the type needs clear() first.
                    if (obc.getDeviceType() != deviceType)
                    {
                        Logger.get().w(LOG_TAG, "set(): Ignoring setting current OBC with same ID for different type. ID: "
                                + obc.getDeviceId()
                                + " Current: " + obc.getDeviceType()
                                + " Requested: " + deviceType);
                    }

                    Logger.get().v(LOG_TAG, "set(): Retaining current OBC. ID: "
                            + obc.getDeviceId()
                            + " Type: "
                            + obc.getDeviceType());
                }
            }
            else
            {
                Logger.get().v(LOG_TAG, "set(): Updating current OBC. ID: "
                        + deviceId
                        + " Type: "
                        + deviceType);
                mObc.set(mObcFactory.getInstance(deviceType, context, deviceId));
            }

            // Returns the newly created instance, or the retained one when the ID matched.
            return get();
        }
    }

    @Override
    public void clear()
    {
        synchronized (mLock)
        {
            IObc obc = mObc.get();

            if (obc != null)
            {
                Logger.get().v(LOG_TAG, "clear(): Disconnecting from previous OBC. ID: "
                        + obc.getDeviceId()
                        + " Type: "
                        + obc.getDeviceType());

                mObc.set(null);

                tearDownObc(
                        obc,
                        "clear()",
                        null
                );

                Logger.get().v(LOG_TAG, "clear(): Cleared previous OBC. ID: "
                        + obc.getDeviceId()
                        + " Type: "
                        + obc.getDeviceType());
            }
        }
    }

    private void tearDownObc(IObc obc, String operation, Runnable pre)
    {
        if (obc.waitForLock())
        {
            try
            {
                if (pre != null)
                {
                    pre.run();
                }

                obc.disconnect();
                obc.cleanup();
            }
            finally
            {
                // Runs even if pre, disconnect or cleanup throws; the exception then leaves set or
                // clear with the slot already emptied, and set creates no replacement.
                obc.releaseLock();
            }
        }
        else
        {
            Logger.get().e(LOG_TAG, operation + ": Timeout waiting for lock. Unable to disconnect from previous OBC.");
            // On timeout only cleanup runs, on a daemon thread named after the device ID that does
            // not keep the JVM alive; disconnect and the pre step are skipped, and the caller does
            // not wait.
            Thread retireThread = new Thread(obc::cleanup, "obc-retire-" + obc.getDeviceId());
            retireThread.setDaemon(true);
            retireThread.start();
        }
    }
}
