package com.pelrarel.ignition.application.hos.view;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * The adverse weather feature contract
 */
public interface IAdverseWeatherContract {

	/** Adverse weather view */
	public interface View extends IBaseContract.View {

		/** Show confirmation screen. */
		public void showDeclareAdverseWeatherConfirmScreen(String message, int requestCode);
		
		/** Show acknowledgement screen. */
		public void showAdverseWeatherAckScreen(String message, int requestCode);

        /**
         * Returns the user to the dashboard screen.
         */
        public void goBackToDashBoard();
	}

}
