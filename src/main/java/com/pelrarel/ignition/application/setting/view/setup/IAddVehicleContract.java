/*
 * Defines the contract between the add-vehicle screen and its view model: the intent key for the
 * setup flag, a default OBC type name, request codes for screens and dialogs whose results come
 * back, and the View operations the view model calls to navigate and to set the ELD radio state.
 */
package com.pelrarel.ignition.application.setting.view.setup;

import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.common.TextInputConfig;

import java.util.UUID;

public interface IAddVehicleContract
{
    public static final String KEY_SETUP_FLAG = "KEY_SETUP_FLAG";
	public static final String DEFAULT_OBC_TYPE = "RouteTracker";
	
	/**
	 * These codes must stay distinct, because AddVehicleActivity forwards every result through one
	 * path and the view model distinguishes them only by value.
	 */
	public static final int REQUEST_INPUT_VEHICLE_ID = 1;
	public static final int REQUEST_CONFIRM_VEHICLE_ADDED = 2;
	public static final int REQUEST_VALIDATE_VEHICLE_NET_NOT_AVAILABLE = 3;
	public static final int REQUEST_ADD_VEHICLE_NET_NOT_AVAILABLE = 4;
	public static final int REQUEST_CONFIRM_ADD_DRIVER_AFTER_VEHICLE_ADDED_WHEN_SETUP = 5;
	public static final int REQUEST_CONFIRM_VEHICLE_BELONG_ANOTHER_ORG_ERROR = 6;
	public static final int REQUEST_CONFIRM_DEFAULT_ERROR = 7;
	public static final int REQUEST_POST_TRIP = 8;
	public static final int REQUEST_CONNECT_VEHICLE = 9;
	public static final int REQUEST_RETRIEVE_VEHICLE_TYPE_NET_NOT_AVAILABLE = 10;
	public static final int REQUEST_RETRY_CONNECT_VEHICLE = 11;
	public static final int REQUEST_ENTER_MANUAL_MODE = 12;
	public static final int REQUEST_CONFIRM_VIN_INVALID = 13;
    public static final int REQUEST_BACK_TO_DASHBOARD = 14;
	
	/**
	 * Generated once when the interface is initialized, so it is stable within a process but
	 * differs on each launch.
	 */
	public static final UUID WAITING_SCREEN_VIEW_ID = UUID.randomUUID();

	public interface View extends IBaseContract.View
	{
		public void jumpToHomeScreen();
    	public void showTextInputScreen(boolean allowCharacters, TextInputConfig config, boolean ignoreMotionEnabled, int requestId);
		public void completeAddVehicle();
		public void startVehicleScan(int requestId);
		public void reconnectVehicle(int requestId, String vehicleSerialNum);
		public void startInstallObc(String vehicleId, boolean isSetup);
		public void startUninstallObc(String vehicleId, String obcType, String obcSerialNumber, String obcTgt, boolean isSetup);
		public void setEldSelection(boolean isEld);
		public void setEldEnabled(boolean isEldYes, boolean isEldNo);
	}
}
