/*
 * Drives a Wi-Fi test screen that toggles a connection to the hotspot network. validateWifiStatus
 * reads the configured hotspot SSID and whether the hotspot is the active connection, sets the
 * shared mIsConnected flag and queues matching view content. performOperation then runs on a
 * dedicated background thread and either connects or disconnects depending on that flag, updating
 * it from the manager's result. View changes are queued as IViewAction objects through
 * addViewAction rather than applied directly.
 */
package com.pelrarel.ignition.application.view.viewmodel;

import android.app.Application;

import com.dorderix.container.Container;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.application.view.IWiFiTestContract;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentials;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentialsType;
import com.pelrarel.xrsmainlibs.R;

/**
 * This ViewModel is in charge of connecting to and disconnecting from networks provided by Wi-Fi APs.
 */
public class WiFiTestViewModel extends BaseViewModel<IWiFiTestContract.View> {

    private final IWiFiNetworkManager mWiFiNetworkManager;
    /**
     * True when the last status check or operation left the hotspot connected; it selects connect
     * or disconnect in performOperation. It is written both from the caller's thread in
     * validateWifiStatus and from the background thread.
     */
    private boolean mIsConnected;

    /**
     * One background thread per view model. It is started in the constructor and stopped through
     * stop() or when the view model is cleared.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler(WiFiTestViewModel.class.getSimpleName());

    public WiFiTestViewModel(Application application) {
        super(application);
        mBackgroundHandler.start();
        mWiFiNetworkManager = Container.getInstance().resolve(IWiFiNetworkManager.class);
    }

    /**
     * Returns at once; the work runs on mBackgroundHandler, so the IWiFiNetworkManager calls
     * happen off the calling thread.
     */
    public void performOperation(String ssid, final String password){

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                // Queued before the manager call, so the wait view comes ahead of the result
                // content queued by connectToNetwork or disconnectFromNetwork.
                addViewAction(new IViewAction<IWiFiTestContract.View>() {
                    @Override
                    public void execute(IWiFiTestContract.View pView) {
                        pView.showWaitView();
                    }
                });

                // The flag is read when the task runs, not when it is posted, so two queued calls
                // run in order, the second seeing the flag left by the first.
                if (mIsConnected) {
                    disconnectFromNetwork(ssid, password);
                } else {
                    connectToNetwork(ssid, password);
                }
            }
        });



    }

    public void validateWifiStatus() {

        // Connected means a configured hotspot SSID and the hotspot as the active connection.
        final String current = mWiFiNetworkManager.getHotspotSsid();

        // An empty SSID counts as disconnected whatever the hotspot state, and isHotspotAvailable
        // is then not called.
        if (!StringUtils.isEmpty(current) && mWiFiNetworkManager.isHotspotAvailable()) {
            mIsConnected = true;

            addViewAction(new IViewAction<IWiFiTestContract.View>() {
                @Override
                public void execute(IWiFiTestContract.View pView) {
                    // The password field gets an empty string; the status line formats the SSID
                    // into the connected message.
                    pView.setContent(
                            current, "",
                            String.format(pView.getActivity().getString(R.string.wifi_test_connected), current),
                            pView.getActivity().getString(R.string.wifi_test_disconnected)
                    );
                }
            });

        } else {
            mIsConnected = false;
            addViewAction(new IViewAction<IWiFiTestContract.View>() {
                @Override
                public void execute(IWiFiTestContract.View pView) {
                    pView.setContent(
                            "", "",
                            pView.getActivity().getString(R.string.wifi_test_status_disconnected),
                            pView.getActivity().getString(R.string.video_camera_connect_btn)
                    );
                }
            });
        }

    }


    /**
     * Connects with the OBC_HOTSPOT credential type; on both success and failure, initComponents
     * runs before setContent.
     */
    private void connectToNetwork(final String ssid, final String password) {

        boolean connectionSucceeded = mWiFiNetworkManager.connect(
                new WifiNetworkCredentials(ssid, password, WifiNetworkCredentialsType.OBC_HOTSPOT));

        if (connectionSucceeded) {

            addViewAction(new IViewAction<IWiFiTestContract.View>() {
                @Override
                public void execute(IWiFiTestContract.View pView) {

                    pView.initComponents();

                    pView.setContent(
                            ssid, password,
                            String.format(pView.getActivity().getString(R.string.wifi_test_connected), ssid),
                            pView.getActivity().getString(R.string.wifi_test_disconnected)
                    );

                }
            });

        } else {

            addViewAction(new IViewAction<IWiFiTestContract.View>() {
                @Override
                public void execute(IWiFiTestContract.View pView) {

                    pView.initComponents();

                    pView.setContent(
                            ssid, password,
                            pView.getActivity().getString(R.string.wifi_test_connection_error),
                            pView.getActivity().getString(R.string.video_camera_connect_btn)
                    );

                }
            });
        }

        // Set from the manager's return value after the actions are queued: a failed connect
        // leaves false, so the next operation tries to connect again.
        mIsConnected = connectionSucceeded;
    }

    /**
     * Only the SSID goes to the manager; the password is kept solely to refill the view.
     */
    private void disconnectFromNetwork(final String ssid, final String password) {

        boolean disconnectionSucceeded = mWiFiNetworkManager.disconnect(ssid);

        if (disconnectionSucceeded) {

            addViewAction(new IViewAction<IWiFiTestContract.View>() {
                @Override
                public void execute(IWiFiTestContract.View pView) {

                    pView.initComponents();

                    pView.setContent(
                            ssid, password,
                            pView.getActivity().getString(R.string.wifi_test_status_disconnected),
                            pView.getActivity().getString(R.string.video_camera_connect_btn)
                    );

                }
            });

        } else {

            addViewAction(new IViewAction<IWiFiTestContract.View>() {
                @Override
                public void execute(IWiFiTestContract.View pView) {

                    pView.initComponents();

                    pView.setContent(
                            ssid, password,
                            pView.getActivity().getString(R.string.wifi_test_disconnection_error),
                            pView.getActivity().getString(R.string.wifi_test_disconnected)
                    );

                }
            });
        }

        // Inverted result: a successful disconnect leaves false, so the next operation connects; a
        // failed one leaves true, so the next operation tries to disconnect again.
        mIsConnected = !disconnectionSucceeded;

    }

    /**
     * Stops the background thread ahead of onCleared, which stops it as well.
     */
    public void stop(){
        mBackgroundHandler.stop();
    }

    @Override
    public void onCleared() {
        // The thread is stopped before the base class clears its state.
        mBackgroundHandler.stop();
        super.onCleared();
    }
}
