/*
 * Shows the list of host edit reviews for the driver to confirm or reject, and passes each row
 * action to a presenter taken from the host activity. The activity is registered as container in
 * onAttach, the presenter is fetched and started in onResume, and both are released in onDetach.
 * Presenter-driven updates arrive through the NotifyFragment methods and row actions leave through
 * the listener methods; a shared flag blocks the listener side while an update or a decision is
 * running. A confirm or reject on one row is also applied to rows whose matching duty status is
 * that row's changed entry, and to duty status rows sharing its UvaPairGuid.
 */
package com.dorderix.hos.ui.hosteditreview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.DutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReview;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewDate;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

import java.util.List;

public class HostEditReviewMainFragment extends Fragment implements IHostEditReviewContract.NotifyFragment, IHostEditReviewDetailAdapter.OnHostEditReviewListener {
  private static final String LOG_TAG = "HostEditReviewMainFragment";

  /**
   * Content and wait layouts swapped by setLoading; after each call made while a presenter is
   * held, exactly one of them is visible.
   */
  private View mLogEditorMainAreaLayout;
  private View mLogEditorMainWaitAreaLayout;

  private RecyclerView mHostEditorDetailRecyclerView;
  private HostEditReviewDetailAdapter mHostEditReviewDetailAdapter;
  private LinearLayoutManager mHostEditorDetailLayoutManager;
  /**
   * First visible row position, refreshed by the scroll listener while the fragment is started.
   */
  private int mCurrentFirstLogDetail;

  /**
   * False while this fragment pushes presenter-driven changes into the adapter or processes a
   * decision; listener callbacks arriving then are dropped, so they are not sent back to the
   * presenter. Each method that clears it sets it back to true before returning normally.
   */
  private boolean mNotifyPresenter;
  /**
   * Row most recently confirmed or rejected; handed to the presenter before any processEdit call
   * for that decision.
   */
  private int mRealPositionClickedInList;



  /**
   * Takes no arguments; all further state comes from the container once attached.
   */
  public static HostEditReviewMainFragment newInstance() {
    HostEditReviewMainFragment fragment = new HostEditReviewMainFragment();
    return fragment;

  }



@Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(false);

    View view = inflater.inflate(R.layout.host_editor_main_fragment, container, false);

    // Opened on each view creation so row callbacks reach the presenter again.
    mNotifyPresenter = true;

    mLogEditorMainAreaLayout = view.findViewById(R.id.host_edit_main_area_layout);
    mLogEditorMainWaitAreaLayout = view.findViewById(R.id.host_edit_main_wait_area_layout);

    TextView hostEditorTextView = (TextView) view.findViewById(R.id.host_editor_text);
    hostEditorTextView.setText(R.string.host_editor_text);

      mHostEditorDetailRecyclerView = (RecyclerView) view.findViewById(R.id.host_editor_recycler_view);
      mHostEditorDetailLayoutManager = new LinearLayoutManager(getContext());
      mHostEditorDetailRecyclerView.setLayoutManager(mHostEditorDetailLayoutManager);

      // The adapter gets this fragment as its row listener, so graph taps, decisions and
      // reject-reason edits come back through the listener methods below.
      mHostEditReviewDetailAdapter = new HostEditReviewDetailAdapter(mHostEditorDetailRecyclerView, this);

      DividerItemDecoration itemDecor = new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL);
      mHostEditorDetailRecyclerView.addItemDecoration(itemDecor);

      mHostEditorDetailRecyclerView.setAdapter(mHostEditReviewDetailAdapter);

    // Shows nothing new until a presenter is held, because setLoading checks it; on first creation
    // the presenter is fetched only later, in onResume.
    setLoading(true);

      return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The host activity must implement the container interface; it supplies the presenter and
    // loader manager, and this fragment registers with it to receive notify calls.
    mFragmentContainer = Objects.<IHostEditReviewContract.FragmentContainer<IHostEditReviewContract.Presenter>>uncheckedCast(context);
    mFragmentContainer.addNotifyFragment(this);
  }

  @Override
  public void onDetach() {
    // Unregisters before dropping references so the container no longer calls into a detached
    // fragment.
    mFragmentContainer.removeNotifyFragment(this);
    mFragmentContainer = null;
    mPresenter = null;

    super.onDetach();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Added on start and removed on stop, so scroll tracking runs only while the fragment is
    // started.
    mHostEditorDetailRecyclerView.addOnScrollListener(mOnScrollListener);
  }

  @Override
  public void onStop() {
    mHostEditorDetailRecyclerView.removeOnScrollListener(mOnScrollListener);

    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();

    HostEditReviewActivity activity = (HostEditReviewActivity) getActivity();

    if (activity != null) {
      activity.setActionBarTitle(getString(R.string.host_editor_title));
    }

    // Fetched again on each resume because onDetach clears it; start is given the container's
    // loader manager.
    mPresenter = mFragmentContainer.getPresenter();
    mPresenter.start(mFragmentContainer.getSupportLoaderManager());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The presenter decides what to do from the request and result codes.
    mPresenter.result(requestCode, resultCode, data);
  }

  // region IHostEditReviewContract.NotifyFragment Implementation...
  @Override
  public void setLoading(boolean loading) {
    // Does nothing while no presenter is held, that is before the first onResume or after
    // onDetach.
    if (mPresenter != null) {
      if (loading) {
        mLogEditorMainAreaLayout.setVisibility(View.GONE);
        mLogEditorMainWaitAreaLayout.setVisibility(View.VISIBLE);
      } else {
        mLogEditorMainAreaLayout.setVisibility(View.VISIBLE);
        mLogEditorMainWaitAreaLayout.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void updateHostEditReviews(List<HostEditReview> hostEditReviewEntries) {
    mNotifyPresenter = false;
    mHostEditReviewDetailAdapter.setHostEditReviews(hostEditReviewEntries);
    mNotifyPresenter = true;
  }

  @Override
  public void showHideRejectCommentInfo(int position, boolean visible) {
    mNotifyPresenter = false;

    HostEditReview hostEditReview = mHostEditReviewDetailAdapter.getHostEditReviews().get(position);

    // Only rows for which the adapter reports that a reject comment is needed change state, but
    // the whole list is redrawn either way.
    if (mHostEditReviewDetailAdapter.isRejectCommentNeeded(hostEditReview)) {
      mHostEditReviewDetailAdapter.showHideRejectCommentInfo(position, visible);
    }

    mHostEditReviewDetailAdapter.notifyDataSetChanged();

    mNotifyPresenter = true;
  }

  @Override
  public void copyRejectReason(int position, String rejectReason) {
    mNotifyPresenter = false;
    mHostEditReviewDetailAdapter.copyRejectReason(position, rejectReason);
    mNotifyPresenter = true;
  }

  @Override
  public void showRejectReasonErrorMessage(int position, String errorMessage) {
    mNotifyPresenter = false;

    // If the row is off screen it is scrolled into view and marked changed so it is rebound before
    // the error is set; for example, with rows 3 to 8 visible, position 12 scrolls while position
    // 5 does not.
    int firstListItemPosition = mHostEditorDetailLayoutManager.findFirstVisibleItemPosition();
    int lastListItemPosition = mHostEditorDetailLayoutManager.findLastVisibleItemPosition();

    if ((position < firstListItemPosition) || (position > lastListItemPosition)) {
      mHostEditorDetailLayoutManager.scrollToPosition(position);
      mHostEditReviewDetailAdapter.notifyItemChanged(position);
    }

    mHostEditReviewDetailAdapter.showRejectReasonErrorMessage(position, errorMessage);

    mNotifyPresenter = true;
  }
  // endregion

  // region IHostEditReviewDetailAdapter.OnHostEditReviewListener Implementation...
  @Override
  public void onGraphClick(int position) {
    if (mNotifyPresenter) {
      Log.d("ContentValues", "onGraphClick: ");
      // Rows that raise onGraphClick are date rows, so the item is cast to HostEditReviewDate and
      // its local date converted to a DTDateTime for the presenter.
      HostEditReviewDate item = (HostEditReviewDate) mHostEditReviewDetailAdapter.getItem(position);
      DTDateTime dt = DTUtils.fromLocal(item.getDate());
      mPresenter.displayHostEditReviewGraph(dt);
    }
  }

  @Override
  public void onConfirm(int hostReviewItemPosition) {
    if (mNotifyPresenter) {
      mNotifyPresenter = false;

      mRealPositionClickedInList = hostReviewItemPosition;
      mPresenter.setRealPositionClickedInList(mRealPositionClickedInList);

      // Related rows are processed before the clicked row, which gets its own processEdit last.
      changeConfirmSpecialCondition(hostReviewItemPosition, true);
      changeConfirmDutyStatusUvaPair(hostReviewItemPosition, true);

      mPresenter.processEdit(hostReviewItemPosition, true);

      mNotifyPresenter = true;
    }
  }

  @Override
  public void onReject(int hostReviewItemPosition) {
    if (mNotifyPresenter) {
      mNotifyPresenter = false;

      mRealPositionClickedInList = hostReviewItemPosition;
      mPresenter.setRealPositionClickedInList(mRealPositionClickedInList);

      // Same sequence as onConfirm with the decision set to false.
      changeConfirmSpecialCondition(hostReviewItemPosition, false);
      changeConfirmDutyStatusUvaPair(hostReviewItemPosition, false);

      mPresenter.processEdit(hostReviewItemPosition, false);

      mNotifyPresenter = true;
    }
  }

  @Override
  public void onRejectReasonChanged(int hostReviewItemPosition, String rejectReason) {
    // Reject-reason edits go to the presenter only while the guard is open, so text set by
    // copyRejectReason is not echoed back.
    if (mNotifyPresenter) {
      mPresenter.onRejectReasonChanged(hostReviewItemPosition, rejectReason);
    }
  }

  @Override
  public void onRejectReasonEntered(int hostReviewItemPosition, String rejectReason) {
    if (mNotifyPresenter) {
      mPresenter.onRejectReasonEntered(hostReviewItemPosition, rejectReason);
    }
  }
  // endregion

  // region helper methods...
  private void changeConfirmDutyStatusUvaPair(int hostReviewItemPosition, boolean confirm){
    // Applies the same decision to every duty status row sharing the clicked row's UvaPairGuid,
    // only when the clicked row's changed entry is a DutyStatusDriverLogEntry with mode 4.
    List<HostEditReview> editReviewEntries = mHostEditReviewDetailAdapter.getHostEditReviews();

    IDriverLogEntry matchingDutyStatus = editReviewEntries.get(hostReviewItemPosition).getHostDriverLogEntryChanged();

    if (!(matchingDutyStatus instanceof DutyStatusDriverLogEntry)) {
      return;
    }

    IDutyStatusDriverLogEntry dutyStatusDriverLogEntryUvaPair = (IDutyStatusDriverLogEntry) matchingDutyStatus;

    if(dutyStatusDriverLogEntryUvaPair.getMode() != 4)
    {
      return;
    }

    // The loop includes the clicked row, which matches itself whenever its GUID has content; with
    // GUIDs a, b, a on rows 0 to 2, a click on row 0 calls processEdit(0) and processEdit(2), each
    // followed by the special-condition pass for that row.
    for(int i=0; i<editReviewEntries.size(); i++){
      matchingDutyStatus = editReviewEntries.get(i).getHostDriverLogEntryChanged();

      // The type test is against the concrete class, while the cast targets the interface.
      if (!(matchingDutyStatus instanceof DutyStatusDriverLogEntry)) {
        continue;
      }

      IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = (IDutyStatusDriverLogEntry) matchingDutyStatus;

      // If either GUID is empty, the entry is no pair partner and keeps its own decision.
      if(!StringUtils.hasContent(dutyStatusDriverLogEntryUvaPair.getUvaPairGuid()) || !StringUtils.hasContent(dutyStatusDriverLogEntry.getUvaPairGuid())){
        continue;
      }


      if(dutyStatusDriverLogEntryUvaPair.getUvaPairGuid().equals(dutyStatusDriverLogEntry.getUvaPairGuid())){
        mPresenter.processEdit(i, confirm);
        changeConfirmSpecialCondition(i, confirm);
      }else{
        // Entries with a different GUID are only logged and keep their own decision.
        Logger.get().d(LOG_TAG, "changeConfirmDutyStatusUvaPair(): dutyStatusDriverLogEntryUvaPair.getUvaPairGuid() = " + dutyStatusDriverLogEntryUvaPair.getUvaPairGuid() + " dutyStatusDriverLogEntry.getUvaPairGuid() = " + dutyStatusDriverLogEntry.getUvaPairGuid());
      }
    }
  }

  /**
   * Applies the decision to each row whose matching duty status equals, by equals, the clicked
   * row's changed log entry; rows with no matching duty status are skipped.
   */
  private void changeConfirmSpecialCondition(int hostReviewItemPosition, boolean confirm){
    List<HostEditReview> editReviewEntries = mHostEditReviewDetailAdapter.getHostEditReviews();

    HostEditReview hostReview = editReviewEntries.get(hostReviewItemPosition);

    for(int i=0; i<editReviewEntries.size(); i++){
      IDriverLogEntry matchingDutyStatus = editReviewEntries.get(i).getMatchingDutyStatus();

      if(matchingDutyStatus!=null && matchingDutyStatus.equals(hostReview.getHostDriverLogEntryChanged())){
        mPresenter.processEdit(i, confirm);
      }
    }
  }
  // endregion

  // region private data members...
  private IHostEditReviewContract.FragmentContainer<IHostEditReviewContract.Presenter> mFragmentContainer = null;
  /**
   * Null until onResume and again after onDetach.
   */
  private IHostEditReviewContract.Presenter mPresenter = null;


  // Create listener
  private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrolled(RecyclerView recyclerView,
                           int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);

      // Records the first visible row after each scroll, and only writes when it changed.
      int firstVisibleItemPosition = mHostEditorDetailLayoutManager.findFirstVisibleItemPosition();

      if (mCurrentFirstLogDetail != firstVisibleItemPosition) {
        mCurrentFirstLogDetail = firstVisibleItemPosition;
      }
    }
  };
  // endregion
}
