/*
 * Holds the Bluetooth link settings for the OBC: adapter power, device address and serial, connect
 * retry limits and continuous-mode flags.
 */
package com.dorderix.obc.contract.communication;

public interface IBluetoothConfig {
    int getConnDiscoveryAfterErrors();

    void setConnDiscoveryAfterErrors(int connDiscoveryAfterErrors);

    void switchBluetooth(boolean activate);

    boolean isBluetoothEnabled();

    long getBtAddress();

    /** Used for UI display purposes */
    String getBtAddressHexVersion();

    String getObcSerialNo();

    void setObcSerialNo(String obcSerialNo);

    /**
     * This flag records whether the OBC supports continuous mode, and is set separately from
     * isContinuousMode below.
     */
    boolean isObcSupportsContinuousMode();

    void setObcSupportsContinuousMode(boolean isSupported);

    String getCustomAvlData();

    void setCustomAvlData(String customAvlData);

    int getMaxConnectAttempts();

    void setMaxConnectAttempts(int value);

    boolean isContinuousMode();

    void setContinuousMode(boolean continuousMode);
}
