/*
 * Defines the MVP contract for the log view screen: a Presenter the screen calls for navigation,
 * zooming, date stepping and menu actions, and a View the presenter drives back. View also extends
 * NotifyFragment and GraphNotifyFragment, so the activity receives the same data and graph
 * notifications as its fragments. Fragments register for those notifications through
 * FragmentContainer and get the presenter and loader manager from it.
 */
package com.dorderix.hos.ui.logview;

import android.content.Intent;

import androidx.loader.app.LoaderManager;

import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.session.DriverSession;

import java.util.List;

public interface ILogViewContract {

	/**
	 * Represents the possible log edit modes of the view.
	 */
	public static final int LOG_EDIT_MODE_ORIGINAL 				= 1;
	/**
	 * These are plain int constants rather than an enum, so any int passes where a mode is
	 * expected; only 1, 2 and 3 are named.
	 */
	public static final int LOG_EDIT_MODE_CURRENT 				= 2;
	public static final int LOG_EDIT_MODE_ORIGINAL_AND_CURRENT 	= 3;

	/**
	 * Contract Interface for Presenter
	 * of LogView Screen
	 */
	public interface Presenter extends IBasePresenter {
		public int			getScreenMode();

		public int 			getDayStartHour();
		public int 			getLogEditMode();

		public DTDateTime 	getCurrentDateUtc();
		public DriverSession 	getDriverLogSession();

		public boolean 		isLogEditScreenMode();
		public boolean 		isPrimaryDriver();
		public boolean		isOperatingZoneCanadian();

		public void			tabSelected(int tabIndex);

		public void			checkLogEditorDisplay();

		/**
		 * Takes three day-second values; the View method of the same name instead takes a request
		 * code and a list of menu item ids.
		 */
		public void			showHosLogViewMenu(int startDaySeconds, int endDaySeconds, int fullDaySeconds);
		public void			showHosLogEditor();
		public void			showCoDriverHosLogEditor();
		public void			showLogEditConfirmScreen();
		public void			showCanDataTransfer();
		public void			showErodsFileTransfer();
		public void			showEmailDriverLogRequest();

		public String   	checkEmailDriverLogDisplay();
		public String   	checkErodsTransferDisplay();
		public String       checkCanadaDataTransferDisplay();

		public void			previousHour();
		public void			nextHour();
		public void			selectPreviousDate();
		public void			selectNextDate();

		public void			zoomEightHours();
		public void			zoomSixHours();
		public void			zoomTwelveHours();
		public void			zoomFullDay();

		/**
		 * Needs a LoaderManager, the same type FragmentContainer.getSupportLoaderManager returns.
		 */
		public void 		start(LoaderManager loaderManager);
		public void 		updateLogViewData ();
		/**
		 * Has the requestCode, resultCode and Intent shape of Activity.onActivityResult, matching
		 * the request codes the View's show methods take.
		 */
		public void		    result(int requestCode, int resultCode, Intent data);
		public void		    switchLogEditView();
		public void		    certifyThisDay();
	}

	/**
	 * Contract Interface for View (Activity)
	 * of LogView Screen
	 */
	public interface View extends IBaseView, NotifyFragment, GraphNotifyFragment {
		/**
		 * Each show method takes the request code the result comes back with and whether the
		 * primary driver's log is shown.
		 */
		public void showEmailLogRequest(int requestCode, boolean isPrimaryDriver);
		public void showErodsFileTransfer(int requestCode, boolean isPrimaryDriver);
		public void showHosLogEditor(int requestCode, boolean isPrimaryDriver, DTDateTime selectedLogDateTime);
		public void showCoDriverHosLogEditor(int requestCode, boolean isPrimaryDriver, DTDateTime selectedLogDateTime);
		public void setMenuItemDisabledColor(int menuItemId);
	    public void showLogEditConfirm(int requestCode, boolean isPrimaryDriver);

		public void finishDisplay(int resultCode);
		public void showHosLogViewMenu(int requestCode, List<Integer> disabledItemIds);
		public void selectTab(int tabIndex);
		public void showCertifyConfirm(int requestCode, boolean isPrimaryDriver, DTDateTime selectedLogDateTime);
		public void showCertifyCounter(int certifyDelayCount);
		public void setEmailDriverLogMenuVisible(boolean visible);
		public void enableMenuItemOption (boolean enabled, int optionId);
		public void showUnidentified(boolean enabled);
	}

	/**
	 * Contract Interface for View (Fragment)
	 * of LogView Screen
	 */
	public interface NotifyFragment {
		/**
		 * Implemented by the View itself as well as by fragments, since View extends this
		 * interface.
		 */
		public void showLogViewData (LogViewData displayData);

		public void setLoading(boolean isLoading);
	}

	/**
	 * Also extended by View; none of its six methods take arguments or return values.
	 */
	public interface GraphNotifyFragment {
		public void showFullDayGraph();
		public void showEightHoursGraph();
		public void showSixHoursGraph();
		public void showTwelveHoursGraph();

		public void showNextHourGraph();
		public void showPreviousHourGraph();
	}

	/**
	 * Contract Interface defining methods that a Fragment must implement
	 * for Graph-LogView related operations.
	 */
	public interface GraphLogView {

		public void updateZoomStatus();
		/**
		 * Takes a position in the log day as an int of seconds, unlike showFirstVisibleLogDetail,
		 * which takes none.
		 */
		public void showSelectedLogDetail(int daySeconds);
		public void showFirstVisibleLogDetail();

		/**
		 * The zone method here is named isCanadianOperatingZone, while the presenter's is
		 * isOperatingZoneCanadian.
		 */
		public boolean isLogEditScreenMode();
		public boolean isCanadianOperatingZone();
	}

	/**
	 * Contract Interface for registering notify fragments
	 * and providing the presenter and loader manager.
	 */
	public interface FragmentContainer<T> {
		/**
		 * Add and remove come in matching pairs for NotifyFragment and GraphNotifyFragment.
		 */
		public void removeNotifyFragment (NotifyFragment notifyFragment);
		public void removeGraphNotifyFragment (GraphNotifyFragment graphNotifyFragment);
		public void addNotifyFragment (NotifyFragment notifyFragment);
		public void addGraphNotifyFragment (GraphNotifyFragment graphNotifyFragment);

		/**
		 * T is the presenter type, so a fragment gets its presenter already typed instead of
		 * casting an IBasePresenter.
		 */
		public T getPresenter();
		public LoaderManager getSupportLoaderManager();
	}
}
