package com.pelrarel.ignition.common.http;

import com.dorderix.container.Logger;

/**
 * Keeps count of the services currently using the network
 * and tells when the network can be used.
 */
public class DataNetworkManager {

    /**
     * Class design to create singleton class of DataNetworkManager. </br>
     * Making it lazy loaded ensures it only initializes once but only when needed.
     */
    private static class InstanceHolder {
        private final static DataNetworkManager INSTANCE = new DataNetworkManager();
    }

    private final static String LOG_TAG = DataNetworkManager.class.getSimpleName();

    private int mUseCount;

    /**
     * Constructor : private instance for singleton class
     */
    private DataNetworkManager() {
        mUseCount = 0;
    }

    /**
     * Returns singleton instance of DataNetworkManager
     *
     * @return DataNetworkManager - instance of DataNetworkManager
     */
    public static DataNetworkManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * method to be used to get network status
     *
     * @return boolean - True if usecount is 0 or greater
     */
    public synchronized boolean canUseNetwork() {
        return mUseCount >= 0;
    }

    /**
     * Increments or decrements the use count; does nothing while the network is disabled.
     *
     * @param useNetwork - true if network is inUse
     */
    public synchronized void setInUse(boolean useNetwork) {
        // The count is read before the caller lookup so the disabled check below uses the value at
        // entry.
        int iCount = mUseCount;
        // Index 3 of the stack trace is taken as the caller of setInUse; this depends on the frame
        // layout and fails if the stack is shallower.
        String classMethodName = Thread.currentThread().getStackTrace()[3].getClassName()
                + "#" + Thread.currentThread().getStackTrace()[3].getMethodName(); // Caller class and method
        // -1 means disabled: while disabled, neither increments nor decrements are counted, so use
        // requests made then are never matched by a later release.
        if (iCount < 0) {
            return;
        }
        if (useNetwork) {
            mUseCount++;
        } else if (mUseCount > 0) {
            mUseCount--;
        }
    }

    /**
     * method to be used while trying to disable network usage
     *
     * @return boolean - True if usecount is 0
     */
    public synchronized boolean canDisableNetwork() {
        boolean result = mUseCount == 0;
       Logger.get().v(LOG_TAG, "canDisableNetwork(): "+result);
        return result;
    }

    /**
     * method to be used to disable or re-enable the network
     *
     * @param disable - True to disable the network when the current use count is 0.
     *                A disabled network (-1) is otherwise reset to 0.
     */
    public synchronized void setDisabled(boolean disable) {
       Logger.get().v(LOG_TAG, "setDisabled(): disabled = " + disable);
        // Disabling only succeeds with no users; with a count of 2, setDisabled(true) changes
        // nothing and the network stays usable. Any call while disabled, even setDisabled(true),
        // re-enables it to 0.
        if ((mUseCount == 0) && disable) {
            mUseCount = -1;
        } else if (mUseCount == -1) {
            mUseCount = 0;
        }
       Logger.get().v(LOG_TAG, "setDisabled(): Use count = " + mUseCount);
    }
}
