/*
 * View model for the initialization screen. It owns a background thread that runs application
 * initialization, and later blocks on that thread until initialization completes before queuing a
 * view action that asks the view to process the requirement. Because continueInitializing posts to
 * the same handler as startInitializing, its wait is queued behind the initialization task. It
 * also checks device registration: it tests connectivity, then posts either a registration worker
 * or an immediate communication-error feedback to the main thread. On a successful registration,
 * it stores the result in the device session and clears the requirement.
 */
package com.pelrarel.ignition.view;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.setting.worker.CheckDeviceRegisterWorker;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.lib.http.INetworkConditions;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashMap;

public class InitializeViewModel extends BaseViewModel<IInitializeContract.View> {

    private static final String LOG_TAG = InitializeViewModel.class.getSimpleName();
    private IInitializeContract.View mIInitializeContract;
    /**
     * Started in the constructor and stopped in onCleared. Every task this class posts to it runs
     * off the main thread.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("InitializeViewModel");

    void setContract(IInitializeContract.View IInitializeContract) {
        mIInitializeContract = IInitializeContract;
    }

    public InitializeViewModel(Application application) {
        super(application);
        mBackgroundHandler.start();
    }

    /**
     * Initialization is posted to the background thread so that the caller, normally on the main
     * thread, never blocks.
     */
    void startInitializing() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.get().i(LOG_TAG, "startInitializing()");
                IgnitionApp.getInstance().initializeApplication();
            }
        });
    }

    void continueInitializing() {

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Wait for the application initialization to finish before processing requirements
                try {
                    Logger.get().d(LOG_TAG, "continueInitializing()");
                    // Blocks the handler thread, not the UI. An interrupt is only logged and the
                    // code falls through, so the view is asked to process the requirement even if
                    // the wait was cut short.
                    IgnitionApp.getInstance().waitForInitializeApplicationToComplete();
                    Logger.get().d(LOG_TAG, "continueInitializing() waitForInitializeApplicationToComplete() finished");

                } catch (InterruptedException e) {
                    Logger.get().e(LOG_TAG, "continueInitializing(): Interrupted while waiting for the initialization threads to sync for the application.",e);
                }

                // Queued as a view action instead of calling the view directly from this
                // background thread.
                addViewAction(new IViewAction<IInitializeContract.View>() {
                    @Override
                    public void execute(IInitializeContract.View view) {
                        view.processInitializationRequirement();
                    }
                });
            }
        });
    }

    /**
     * Connectivity is checked on the calling thread. In both outcomes, the work is posted to the
     * main looper, so feedbackSink always hears back asynchronously, even when offline.
     */
    void checkDeviceRegister(final IFeedbackSink feedbackSink, final CommonWaitView waitView, final String sIMSerial) {

        // Check for network conditions before making a request.
        IWiFiNetworkManager iWiFiNetworkManager = Container.getInstance().resolve(IWiFiNetworkManager.class);

        // A missing Wi-Fi manager counts as no Wi-Fi. Internet through either Wi-Fi or the
        // network-conditions provider is enough to proceed.
        boolean hasWifiInternet = iWiFiNetworkManager != null && iWiFiNetworkManager.isConnectedToWifiWithInternet();

        INetworkConditions networkProvider = IgnitionGlobals.getNetworkConditionsProvider();
        boolean hasCellularInternet = networkProvider != null && networkProvider.isInternetConnected();

        final Handler handler = new Handler(Looper.getMainLooper());
        if (hasWifiInternet || hasCellularInternet) {


            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The worker is built and executed on the main thread, with the device
                    // Bluetooth address, the wait view and the SIM serial passed through.
                    CheckDeviceRegisterWorker worker = new CheckDeviceRegisterWorker(feedbackSink, DeviceUtils.getBluetoothAddress(),
                            waitView, false, sIMSerial, true);
                    worker.execute();
                }
            });
        } else {

            Logger.get().w(LOG_TAG, "checkDeviceRegister() No network conditions, skipping worker and returning COM error. " +
                    "hasWifiInternet=" + hasWifiInternet + ", hasCellularInternet=" + hasCellularInternet);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Without a network, no request is made. The sink gets a communication-type
                    // feedback with an empty data map.
                    feedbackSink.processFeedback(IFeedbackSink.FT_COM, "com.pelrarel.ignition.application.setting.woker.error", false, new HashMap<>());
                }
            });
        }


    }

    /**
     * A null resultData makes this a no-op. Otherwise, the order matters: the session is filled
     * from the registration data first, then the requirement is set to NONE, and only then does
     * global settings synchronization start.
     */
    void saveRegistrationInfoToCache(final HashMap<String, String> resultData, final String phoneNumber) {
        mBackgroundHandler.post(() -> {
            if (resultData != null) {
                // Copy the registration information to the complete session.
                DeviceSession.getInstance().updateCompleteSessionFromRegistration(resultData, phoneNumber);

                // Clear the registration requirement once verification succeeds.
                IgnitionApp.getInstance().setInitializationRequirement(IgnitionApp.InitializationRequirement.NONE);

                IgnitionApp.getInstance().initiateGlobalSettingSynchronization();
            }
        });
    }

    @Override
    public void onCleared() {
        // Stops the background thread and drops the view reference before the base class clears
        // its own state.
        mBackgroundHandler.stop();
        mIInitializeContract = null;
        super.onCleared();
    }

    /**
     * Queues a dialog whose message text depends on whether the device runs Android Q or greater.
     * Accepting is its only button label.
     */
    public void showBackgroundLocationConsent(){
        addViewAction(new IViewAction<IInitializeContract.View>() {
            @Override
            public void execute(IInitializeContract.View view) {
                String title = mApplicationContext.getString(R.string.notification_background_permissions);
                String message;
                if(PermissionUtils.isAndroidQOrGreater()){
                    message = mApplicationContext.getString(R.string.notification_background_permissions_message_new);
                }else{
                    message = mApplicationContext.getString(R.string.notification_background_permissions_message);
                }
                view.startDialogBox(title,
                        message,
                        285216768,
                        mApplicationContext.getString(R.string.btn_accept),
                        null);
            }
        });
    }
}
