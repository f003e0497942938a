/*
 * Defines the contract for the host edit review screen: the activity acting as fragment container,
 * the view, the presenter, and the two callback sets that list and graph fragments register for.
 * The container hands out the presenter and loader manager and holds the registered fragments. The
 * view extends both callback sets, so it takes every call a fragment takes. Fragments report user
 * actions to the presenter, which pushes list and graph updates back through NotifyFragment and
 * GraphNotifyFragment.
 */
package com.dorderix.hos.ui.hosteditreview;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReview;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewGraphData;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public interface IHostEditReviewContract {
  // region Fragment Container. (Activity)
  interface FragmentContainer <T> {
    /**
     * T is the presenter type returned by getPresenter; the list fragment uses it with Presenter.
     */
    FragmentManager getSupportFragmentManager();

    LoaderManager getSupportLoaderManager();

    /**
     * Returns the presenter.
     */
    T getPresenter();

    /**
     * Fragments register in onAttach and unregister in onDetach, as the list fragment does.
     */
    void addNotifyFragment(IHostEditReviewContract.NotifyFragment newFragment);

    void removeNotifyFragment(IHostEditReviewContract.NotifyFragment fragment);

    void addGraphNotifyFragment(IHostEditReviewContract.GraphNotifyFragment newFragment);

    void removeGraphNotifyFragment(IHostEditReviewContract.GraphNotifyFragment fragment);
  }
  // endregion

  // region View.
  interface View extends IBaseView, NotifyFragment, GraphNotifyFragment {
    void finishDisplay(int resultCode);

    void setConfirmSaveTextButton();

    void enableSave(boolean hasChange);

    void showViolationChangeList(int requestCode, List<ViolationChangeInfo> violationChangeInfoList);

    void showGraphNotAvailable(String titleAndDate, String errorString);

    void showHostEditReviewGraphData(DTDateTime date);

    void showCertification(List<DTDateTime> olderHostEditDriverLogDates, int showCertificationRequest);

    void showSaveButton(boolean show);
  }
  // endregion

  // region Presenter.
  interface Presenter extends IBasePresenter {
    /**
     * Called by the list fragment on every resume, with the container's loader manager.
     */
    void start(LoaderManager loaderManager);

    void result(int requestCode, int resultCode, Intent data);

    void validateAndSave();

    /**
     * The list fragment calls this for the clicked row and for each related row, with confirm true
     * for a confirm and false for a reject.
     */
    void processEdit(int hostReviewItemPosition, boolean confirm);

    /**
     * Called before any processEdit call belonging to the same decision.
     */
    void setRealPositionClickedInList(int realPositionClickedInList);

    void onRejectReasonChanged(int hostReviewItemPosition, String rejectReason);

    void onRejectReasonEntered(int hostReviewItemPosition, String rejectReason);



    int getLogEditMode();

    int getDayStartHour();

    DTDateTime getCurrentDateUtc();

    boolean isLogEditScreenMode();

    boolean isPrimaryDriver();

    int getScreenMode();

    void zoomFullDay();

    void zoomSixHours();

    void zoomEightHours();

    void zoomTwelveHours();

    void nextHour();

    void previousHour();

    void switchHostEditView();

    void showDateTitle();

    /**
     * Receives the local date of the tapped date row, converted to DTDateTime.
     */
    void displayHostEditReviewGraph(DTDateTime selectedDate);

    void selectHostReviewGraphDate(DTDateTime selectedDateTime);
  }
  // endregion

  // region NotifyFragment.
  interface NotifyFragment {
    /**
     * The list fragment runs these with its row callbacks blocked, so adapter changes made here
     * are not reported back to the presenter.
     */
    void setLoading(boolean loading);

    void updateHostEditReviews(List<HostEditReview> hostEditReviewEntries);

    void showHideRejectCommentInfo(int hostReviewItemPosition, boolean visible);

    void copyRejectReason(int hostReviewItemPosition, String rejectReason);

    void showRejectReasonErrorMessage(int hostReviewItemPosition, String errorMessage);
  }
  // endregion

  // region GraphNotifyFragment
  interface GraphNotifyFragment {

    void updateHostEditReviewGraphData(HostEditReviewGraphData graphData);

    void setDateInfo(String dateInfo);

    void setDriverInfo(String driverInfo);

    void setHosRule(String hosRule);

    void showFullDayGraph();

    void showSixHoursGraph();

    void showEightHoursGraph();

    void showTwelveHoursGraph();

    void showNextHourGraph();

    void showPreviousHourGraph();
  }
  // endregion
}
