/*
 * Pairs a view that shows the shipping screen, a retained-info confirmation, wait text or
 * finishes, with a presenter that takes activity results as request code, result code and intent.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

public interface IUpdateRetainShippingInfoContract {

	public interface View extends IBaseView{

		void showShippingScreen();

		void confirmRetainedShippingInfo(String title, String message, int activityRequestCode);

		void finishDisplay();

		void showWaitText(String text);
	}

	public interface Presenter extends IBasePresenter{

		public void result(int requestCode, int resultCode, Intent data);

	}
}
