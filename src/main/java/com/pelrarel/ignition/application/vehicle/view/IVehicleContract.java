package com.pelrarel.ignition.application.vehicle.view;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * MVP contract for the vehicle screens.
 */
public interface IVehicleContract
{

  /**
   * This interface is implemented by the vehicle View class.
   */
  interface View extends IBaseContract.View
  {
    void showAlertDialog(String title, String message);

    void removeAlertDialog();
    
    void jumpToHomeScreen();

    void showCheckStopObcScreen(View view, int requestCode);
  }

  /**
   * Supported modes for the vehicle wait screen
   */
  int MODE_COMMON = 0x01;
  /**
   * Distinct bits, so the modes could be combined.
   */
  int MODE_RELAY_OTA = 0x02;

  /**
   * Vehicle BT bluetooth address to intent
   */
  String KEY_VEHICLE_BT_ADDRESS = "IVehicleContract.KEY_VEHICLE_BT_ADDRESS";

  /**
   * Vehicle processing mode to intent
   */
  String KEY_VEHICLE_MODE = "IVehicleContract.KEY_VEHICLE_MODE";

  /**
   * Id for normal alert dialog
   */
  int ALERT_POST_INSPECTION_NEED_UPDATE_ID = 1;
  /**
   * Dialog ids must stay unique among the alerts shown by the same view.
   */
  int ALERT_POST_INSPECTION_UPDATE_FAIL_ID = 2;
  int ALERT_POST_INSPECTION_UPDATE_SUCCESS_ID = 3;

  /** Request codes */
  int REQUEST_CONNECT_TO_RELAY = 0x01;
  /**
   * Request codes share one activity result space and must stay distinct.
   */
  int REQUEST_RETRY_CONNECT_VEHICLE = 0x02;
  int REQUEST_ENTER_MANUAL_MODE = 0x03;
  int REQUEST_CHECK_STOP_RELAY = 0x4;

  /** Request codes related to changing driver state */
  int REQUEST_PROMPT_DUTY_STATUS_CHANGE_ON = 0x5;
  int REQUEST_PROMPT_DUTY_STATUS_CHANGE_OFF = 0x6;
  int REQUEST_ALERT_PREVIOUS_OFF_DUTY_ADJUSTED = 0x7;
  int REQUEST_BACK_TO_DASHBOARD = 0x8;
  int REQUEST_SCAN_AMGC = 0x9;
  /**
   * Written in decimal, but continues the sequence after 0x9.
   */
  int REQUEST_CHANGE_DUTY_STATUS = 10;

  /** Vehicle API command keys and actions. */
  String KEY_VEHICLE_API_COMMAND = "IVehicleContract.KEY_VEHICLE_API_COMMAND";
  String KEY_VEHICLE_NAME_API_COMMAND = "IVehicleContract.VEHICLE_NAME_API_COMMAND";
  String VEHICLE_API_COMPLETED_ACTION = "IVehicleContract.VEHICLE_API_COMPLETED_ACTION";
  String KEY_AMGC_LINKING_LOGIN_PROCESS = "IVehicleContract.KEY_AMGC_LINKING_LOGIN_PROCESS";

}
