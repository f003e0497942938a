package com.pelrarel.ignition.application.hos.view;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * The modify vehicle id contract.
 */
public interface IModifyVehicleIdContract {

	/** Modify vehicle id view */
	public interface View extends IBaseContract.View {

		/** Go back to the HOS Options screen.*/
		public void goBackToHosOptions();
		
		/** Show confirmation screen. */
		public void showModifyVehicleNameConfirmScreen();
		
		/** Show error screen if vehicle name modification is not allowed */
		public void showModifyVehicleNameErrorScreen(int sendVehicleIdResultCode, int sendVehicleIdReturnCode);
		
		/**  Returns message to indicate why modify vehicle request is waiting */
		public String getModifyVehicleIdWaitMessage();
	}
}
