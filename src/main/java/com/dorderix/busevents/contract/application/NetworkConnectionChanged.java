package com.dorderix.busevents.contract.application;

/**
 * Bus event class sent when network connectivity is restored or lost
 */
public class NetworkConnectionChanged {

    /**
     * Use these constants when constructing: false means the connection was lost, true means it
     * was restored.
     */
    public static final boolean ONLINE_TO_OFFLINE = false;
    public static final boolean OFFLINE_TO_ONLINE = !ONLINE_TO_OFFLINE;

    private boolean mNetworkChangeType;

    public NetworkConnectionChanged(boolean state) {
        mNetworkChangeType = state;
    }

    public boolean networkChangeType() {
        return mNetworkChangeType;
    }

}
