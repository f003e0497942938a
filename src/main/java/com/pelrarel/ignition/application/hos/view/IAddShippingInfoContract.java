package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.pelrarel.ignition.application.hos.Shipping;

/**
 * Groups the view and presenter for the add shipping information screen.
 */
public interface IAddShippingInfoContract {

	public interface View extends IBaseView{

		/** Shows the pre-trip dialog */
		public void showPreTripDialog(int requestCode);

		/** Goes to the inspection screen */
		public void showInspectionScreen();

		/** Finish the activity */
		public void finishDisplay();
	} 
	
	/**
	 * A presenter receives the shipping information, activity results and cancel requests from the
	 * view.
	 */
	public interface Presenter extends IBasePresenter{

		/** Adds the shipping info */
		public void addShippingInfo(Shipping shippingInfo);
		
		/** Handles the result from the screen */
		public void result(int requestCode, int resultCode, Intent data);
		
		/** Handles the screen cancel */
		public void cancel();
	}
}
