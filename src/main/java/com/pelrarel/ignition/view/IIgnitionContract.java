/*
 * Lists the calls the ignition view model makes on its view: device setup, login, wait screen and
 * initialization.
 */
package com.pelrarel.ignition.view;

import com.pelrarel.ignition.application.view.IBaseContract;

public interface IIgnitionContract {
    interface View extends IBaseContract.View {
        void startDeviceSetupScreen();

        void onStartLogin();

        void showWaitView();

        void showWaitText(String text);

        void showInitializeScreen();
    }
}
