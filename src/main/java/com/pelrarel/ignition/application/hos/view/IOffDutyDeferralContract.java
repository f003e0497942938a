package com.pelrarel.ignition.application.hos.view;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * The off duty deferral feature contract.
 *
 * Off duty deferral - related views and event handlers
 */
public interface IOffDutyDeferralContract {

	/** Off duty deferral View */
	public interface View extends IBaseContract.View {

        /** Go Back. */
        public void goBack();

        /** Go Back to DashBoard. */
        public void goBackToDashBoard();

		/** Show Confirmation Screen. */
		public void showConfirmScreen(String title, String message, int requestCode);
		
        /** Show Split Berth Screen. */
        public void showSplitBerth(String title, String message, int requestCode);

		/** move on to the next deferral screen */
		public void continueDeferral();
	}


}
