package com.dorderix.hos.ui.uvareview;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewGraphData;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public interface IUvaReviewContract {
    /**
     * Value compared against the presenter's log edit mode to mean the current edit mode.
     */
    int UVA_EDIT_MODE_CURRENT = 1;

    /**
     * The activity implements this view, so it also receives the list and graph callbacks and
     * forwards them to registered fragments.
     */
    public interface View extends IBaseView, NotifyFragment, GraphNotifyFragment {
        void finishDisplay(int resultCode);

        /**
         * Show UVA review graph.
         *
         * @param pDate date of the graph
         */
        void showUvaReviewGraphData(DTDateTime pDate);

        void showUvaProcessingFailureConfirmation(String msg);

        void showUvaObcDisconnectedOnSave(String msg);

        void showUvaDriveTimeMessageConfirmation(String msg);

        /**
         * Sets the visibility of the save.
         *
         * @param pVisible Sets it visible if true, not visible if false
         */
        void showSaveButton(boolean pVisible);
        void enableSave(boolean pEnable);

        /**
         * Show the error when there is overlap with uva and drive event.
         */
        void showErrorUvaAndDriveOverlap();

        /**
         * The request code is passed through unchanged to the violation change list display.
         */
        void showViolationChangeList(int requestCode, List<ViolationChangeInfo> list);
    }

    /**
     * Only one graph receiver is held at a time; adding a new one replaces the previous one.
     */
    public interface GraphNotifyFragment {
        /**
         * Update UvaReviewGraphData.
         */
        void updateUvaReviewGraphData(IUvaReviewGraphData pUvaReviewGraph);

        //set Driver Info
        void setDriverInfo(String pStrDriverInfo);

        //set Date Info
        void setDateInfo(String pStrDateInfo);

        //set HOS Rule
        void setHosRule(String pStrHos);

        void showFullDayGraph();

        void showSixHoursGraph();

        void showEightHoursGraph();

        void showTwelveHoursGraph();

        void showPreviousHourGraph();

        void showNextHourGraph();
    }

    public interface NotifyFragment {
        /**
         * Send loading status to fragment.
         *
         * @param pLoading boolean represent loading status
         */
        void setLoading(boolean pLoading);

        /**
         * Update the uva itmes
         *
         * @param pList List of uva review
         */
        void updateUvaReview(List<IUvaReview> pList);

        /**
         * Show/ hide note error message
         *
         * @param pIndexItem index of item
         * @param pIsShow    display or not
         */
        void showHideRejectCommentInfo(int pIndexItem, boolean pIsShow);

        /**
         * Show error message
         *
         * @param pIndexItem index of item
         * @param pErrorCode error code
         */
        void showRejectReasonErrorMessage(int pIndexItem, String pErrorCode);
    }

    /**
     * Fragments register here so view callbacks reach them; every add should be paired with a
     * remove before the fragment goes away, or calls keep reaching it.
     */
    public interface FragmentContainer<T> {
        /**
         * Return presenter
         */
        T getPresenter();

        void addNotifyFragment(NotifyFragment pNotifyFragment);

        void addGraphNotifyFragment(GraphNotifyFragment pNotifyFragment);

        void removeNotifyFragment(NotifyFragment pNotifyFragment);

        void removeGraphNotifyFragment(GraphNotifyFragment pNotifyFragment);

        FragmentManager getSupportFragmentManager();

        LoaderManager getSupportLoaderManager();
    }

    public interface Presenter extends IBasePresenter {

        /**
         * Start getting data for presenter.
         *
         * @param pLoaderManager loader manager
         */
        void start(LoaderManager pLoaderManager);

        void result(int pRequestCode, int pResultCode, Intent pData);

        /**
         * Reject editing UVA item
         *
         * @param pIndexItem index of item
         */
        void rejectEdit(int pIndexItem);

        /**
         * Confirm the edit.
         *
         * @param pIndexItem the index of confirm item
         */
        void confirmEdit(int pIndexItem, IUvaReview.UvaType pUvaType);

        /**
         * Show any overlap error for the item.
         *
         * @param pIndexItem the index of confirm item
         */
        void showAnyOverlapError(int pIndexItem);

        /**
         * These checks take the review item itself rather than a list index.
         */
        boolean uvaOverlapsWithDriveEvent(IUvaReview uvaObj);
        boolean isUvaOverlappingYardMove(IUvaReview uvaObj);
        boolean isUvaOverlappingPersonalConveyance(IUvaReview uvaObj);

        /**
         * Check is data missing for accepted or partially accepted UVA
         *
         * @return boolean
         */
        boolean isDataMissingForAcceptedUva(IUvaReview uvaObj);

        /**
         * Checks and shows appropriate dialog
         *
         * @param pIndexItem the index of confirm item
         */
        void checkProvidedLocation(int pIndexItem);

        /**
         * Return the current screen mode.
         *
         * @return current mode
         */
        int getScreenMode();

        /**
         * Return true if is in edit mode
         *
         * @return true or false
         */
        boolean isLogEditScreenMode();

        /**
         * Send validate request to the presenter
         */
        void validateAndSave();

        /**
         * Display the UVA review graph for the given date.
         */
        void displayUvaReviewGraph(DTDateTime pFirstDate);

        /**
         * When the time is selected , graph is displayed accordingly .
         *
         * @param date date user selected
         */
        void selectUvaGraphDate(DTDateTime date);

        /**
         * Compare with UVA_EDIT_MODE_CURRENT.
         */
        int getLogEditMode();
        /**
         * Return whether the driver is the primary driver
         */
        boolean isPrimaryDriver();

        int getDayStartHour();

        /**
         * Return min length of the location
         */
        int getMinLocationLength();

        void showDateTitle();

        void zoomFullDay();

        void zoomSixHours();

        void zoomEightHours();

        void zoomTwelveHours();

        void previousHour();

        void nextHour();

    }
}
