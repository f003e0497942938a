package com.pelrarel.ignition.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.dorderix.busevents.contract.application.NetworkConnectionChanged;
import com.dorderix.container.Container;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.IgnitionApp;

/**
 * Watches the device's default network while the net dispatch thread runs, and posts
 * NetworkConnectionChanged on the bus when the connection is lost or comes back.
 */
public class NetworkConnectivityMonitor {

    private static NetworkConnectivityMonitor sInstance;

    private ConnectivityManager.NetworkCallback mCallback;
    private Boolean mOnline;

    public static synchronized NetworkConnectivityMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkConnectivityMonitor();
        }
        return sInstance;
    }

    public synchronized void start() {
        if (mCallback != null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) IgnitionApp.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mOnline = connectivityManager.getActiveNetwork() != null;
        mCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onConnectivity(true);
            }

            @Override
            public void onLost(Network network) {
                onConnectivity(false);
            }
        };
        connectivityManager.registerDefaultNetworkCallback(mCallback);
    }

    public synchronized void stop() {
        if (mCallback == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) IgnitionApp.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(mCallback);
        mCallback = null;
        mOnline = null;
    }

    private void onConnectivity(boolean online) {
        synchronized (this) {
            // The known state is taken at start; only a change is posted.
            boolean changed = mOnline != null && mOnline != online;
            mOnline = online;
            if (!changed) {
                return;
            }
        }
        Container.getInstance().resolve(IPubSub.class).post(new NetworkConnectionChanged(online));
    }
}
