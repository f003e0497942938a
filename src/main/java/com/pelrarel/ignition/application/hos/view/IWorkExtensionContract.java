package com.pelrarel.ignition.application.hos.view;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * The Work extension feature contract
 */
public interface IWorkExtensionContract {

	/** Work extension view */
	public interface View extends IBaseContract.View {

		/** Go back to the dashboard screen.*/
		public void goBackToDashBoard();

		/** Show adverse weather said screen. */
		public void showAdverseWeatherScreen();

		/** Show confirmation screen. */
		public void showConfirmScreen(String title, String message, int requestCode);

		/** Show big day declare screen. */
		public void showDeclareBigDayConfirmScreen(String message, int requestCode);

		/** Show big day Canceled confirm screen. */
		public void showCancelBigDayConfirmScreen(String message, int requestCode);

		/** Show big day Canceled screen. */
		public void showBigDayCanceledScreen();

		/** Show off duty deferral day 1 confirm screen. */
		public void showOffDutyDeferralDay1ConfirmScreen(int requestCode);
	}


	/**
	 * An extras key whose value is the same as its name; every sender and receiver must use this
	 * constant for the cancel big day flag to match.
	 */
	String KEY_CANCEL_BIG_DAY_FLAG = "KEY_CANCEL_BIG_DAY_FLAG";

}
