package com.pelrarel.ignition.application.vehicle.view;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * Contract, intent keys, modes and device name prefixes for the scan vehicle screen.
 */
public interface IScanVehicleContract
{
  /**
   * This interface is implemented by the View class {@link ScanVehicleActivity}
   */
  interface View extends IBaseContract.View
  {
    void setVisibilityForDiscovery(boolean isScanning);

    void showWifiAlertDialog();
  }

  /** Key for the vehicle BT bluetooth address from last successful connection */
  String KEY_LAST_BLUETOOTH_ADDRESS = "IScanVehicleContract.KEY_LAST_BLUETOOTH_ADDRESS";
  
  /**
   * Key for the scan vehicle mode 
   */
  String KEY_MODE = "IScanVehicleContract.KEY_MODE";
  
  /** Supported modes for the scan vehicle screen, it might scan, connect to last truck, or list a truck */
  int MODE_SCAN_TRUCK = 0;
  /**
   * Values are sent in intents and read back as ints, so existing numbers must not be reused or
   * renumbered; 4 is not used.
   */
  int MODE_SCAN_TRUCK_SELECT_ONLY = 1;
  int MODE_RECONNECT_LAST_TRUCK = 2;
  @Deprecated int MODE_LIST_TRUCK = 3;
  int MODE_SCAN_TRUCK_RT2 = 5;
  int MODE_RECONNECT_LAST_TRUCK_RT2 = 6;
  int MODE_SCAN_AMGC_SELECT_ONLY = 7;
  int MODE_CONNECT_ASSOCIATED_AMGC = 8;
  int MODE_CONNECT_ASSOCIATED_IVGA = 9;

  /** BT device name prefixes */
  String SR4_DEVICE_PREFIX = "SR4";
  /**
   * Prefixes for matching Bluetooth device names.
   */
  String IVGB_DEVICE_PREFIX = "IVGB";
  String SR5_DEVICE_PREFIX = "SR5";
  String AMGC_DEVICE_PREFIX = "AMGC";
  String AMGC_DEVICE_LEGACY_PREFIX = "OTABB";
  String SR5_DEVICE_PREFIX_RESERVED = "Reserved";

  /**
   * Key for the bluetooth address.
   */
  String KEY_BLUETOOTH_ADDRESS = "IScanVehicleContract.KEY_BLUETOOTH_ADDRESS";

  /**
   * Key for the connection result.
   */
  String KEY_CONNECT_RESULT = "IScanVehicleContract.KEY_CONNECT_RESULT";
}
