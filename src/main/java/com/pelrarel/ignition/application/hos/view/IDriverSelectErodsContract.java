package com.pelrarel.ignition.application.hos.view;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

/**
 * Groups the view and presenter used to pick what the ERODS file will export.
 */
public interface IDriverSelectErodsContract {
	/** Defines the driver select ERODS view */
	public interface View extends IBaseView {
		/** Finish the activity */
		public void finishDisplay();

		/** Toast the message */
		public void showToast(String message);

	}
	/**
	 * Defines the driver select ERODS presenter
	 */
	public interface Presenter extends IBasePresenter {
		
		/** Generates the file */
		public void generateFile(boolean isPrimaryDriver, boolean isCanadianErods);
		
	}
}
