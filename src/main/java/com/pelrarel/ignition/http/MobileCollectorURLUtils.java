/*
 * Process-wide holder for the host that collector requests go to. getInstance creates the single
 * instance with double-checked locking. getHost and getHostname throw until setDefaultHost has
 * supplied a host.
 */
package com.pelrarel.ignition.http;

import com.dorderix.container.Logger;

/**
 * Provides access to the current mobile collector host.
 */

public class MobileCollectorURLUtils {
    private static final String LOG_TAG = MobileCollectorURLUtils.class.getSimpleName();

    /**
     * volatile, so the unlocked null check in getInstance sees a fully built instance.
     */
    private static volatile MobileCollectorURLUtils mInstance = null;
    private static final Object mInstanceSyncObject = new Object();

    private Host mCurrentHost = null;

    public static MobileCollectorURLUtils getInstance() {
        if (mInstance == null) {
            synchronized (mInstanceSyncObject) {
                if (mInstance == null) {
                    mInstance = new MobileCollectorURLUtils();
                }
            }
        }
        return mInstance;
    }

    public void setDefaultHost(Host host) {
        Logger.get().d(LOG_TAG, "setDefaultHost(): change to " + host) ;
        mCurrentHost = host;
    }

    public String getHostname() {
        return getHost().getHostname();
    }

    public Host getHost() {
        if (mCurrentHost == null) {
            // Also reached when setDefaultHost was last called with null.
            throw new UnsupportedOperationException("Must set default host before getting current host");
        }
        return mCurrentHost;
    }

    public static class Host {
        private final String mHostname;
        private final String mDescription;

        public Host(String hostname, String description) {
            mHostname = hostname;
            mDescription = description;
        }

        public String getHostname() {
            return mHostname;
        }

        public String getDescription() {
            return mDescription;
        }

        /**
         * Two hosts are equal when their hostnames match ignoring case; descriptions are not
         * compared.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Host)) {
                return false;
            }

            Host other = (Host) obj;
            return mHostname.equalsIgnoreCase(other.mHostname);
        }

        @Override
        public String toString() {
            // Hostname "hostA" with description "Test" prints "hostA (Test)".
            return mHostname + " (" + mDescription + ")";
        }
    }
}
