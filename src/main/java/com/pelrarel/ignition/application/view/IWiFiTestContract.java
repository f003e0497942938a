/*
 * Wi-Fi test screen contract, which extends the base view with setup, waiting and content display
 * methods.
 */
package com.pelrarel.ignition.application.view;

public interface IWiFiTestContract
{
    interface View extends IBaseContract.View
    {
        void initComponents();

        void showWaitView();

        void setContent(String networkSsid, String networkPassword, String status, String connectText);
    }
}
