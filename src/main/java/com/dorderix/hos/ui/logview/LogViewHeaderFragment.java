/*
 * Shows the log header page of the log viewer: driver info, date and rule abbreviation for one
 * day, above a list of header items, with previous and next day buttons. The hosting activity must
 * implement the fragment container. Registration happens on attach, and the presenter is taken and
 * started on every resume. setLoading swaps the list for a wait area, and showLogViewData fills in
 * the title and the list. Both change views only while a presenter is held.
 */
package com.dorderix.hos.ui.logview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.hos.ui.R;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

/**
 * 見読み機能画面：ログヘッダ画面フラグメントクラス
 */
public class LogViewHeaderFragment extends Fragment implements View.OnClickListener, ILogViewContract.NotifyFragment {

	private LogViewData mLogViewData;
	/**
	 * Day being shown, in UTC; starts at creation time and is replaced with the graph data's date
	 * on each showLogViewData.
	 */
	private DTDateTime mCurrentDateUtc = DTDateTime.now();

	private TextView mDriverInfoTextView;
	private TextView mDateTextView;
	private TextView mHosRuleTextView;
	private ImageButton mPreviousDayButton;
	private ImageButton mNextDayButton;
	private ListView mLogViewHeaderListView;
	private View mLogViewHeaderWaitAreaLayout;
	private HeaderListAdapter mHeaderListAdapter;

	private ILogViewContract.FragmentContainer<ILogViewContract.Presenter> mFragmentContainer = null;
	/**
	 * Set in onResume and cleared in onDetach; while null, loading and data updates are skipped.
	 */
	private ILogViewContract.Presenter mPresenter = null;

	/**
	 * コンストラクタ
	 */
	public LogViewHeaderFragment() {
	}

	public static LogViewHeaderFragment newInstance() {
		LogViewHeaderFragment fragment = new LogViewHeaderFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.log_view_header_fragment, container, false);
		mPreviousDayButton = (ImageButton) rootView.findViewById(R.id.previous_day_button);
		mPreviousDayButton.setOnClickListener(this);
		mDateTextView = (TextView) rootView.findViewById(R.id.current_date_text_view);
		mDriverInfoTextView = (TextView) rootView.findViewById(R.id.driver_info_text_view);
		mHosRuleTextView = (TextView) rootView.findViewById(R.id.hos_rule_text_view);
		mNextDayButton = (ImageButton) rootView.findViewById(R.id.next_day_button);
		mNextDayButton.setOnClickListener(this);

		mLogViewHeaderListView = (ListView) rootView.findViewById(R.id.log_view_header_list_view);
		mLogViewHeaderWaitAreaLayout = rootView.findViewById(R.id.log_view_header_wait_area_layout);

		// ログヘッダ画面のリストビューアダプタ
		mHeaderListAdapter = new HeaderListAdapter(getContext());
		// A single adapter is kept for the page's lifetime; new data is pushed into it rather than
		// replacing it.
		mLogViewHeaderListView.setAdapter(mHeaderListAdapter);

		// 最初はローディング画像表示
		setLoading(true);

		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// 親ActivityはFragmentContainerを実装している前提
		mFragmentContainer = Objects.uncheckedCast(context);
		// Registers this page with the container; onDetach removes it again.
		mFragmentContainer.addNotifyFragment(this);
	}

	@Override
	public void onDetach() {
		// Clearing the presenter here makes later notifications change no views.
		mFragmentContainer.removeNotifyFragment(this);
		mFragmentContainer = null;
		mPresenter = null;
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The presenter is fetched and start is called on every resume, using the container's
		// loader manager.
		mPresenter = mFragmentContainer.getPresenter();
		mPresenter.start(mFragmentContainer.getSupportLoaderManager());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Before onResume the presenter is taken straight from the container, so results are still
		// forwarded.
		ILogViewContract.Presenter presenter = (mPresenter != null) ? mPresenter : mFragmentContainer.getPresenter();
		presenter.result(requestCode, resultCode, data);
	}

	/**
	 * 選択できる日付を設定します。
	 */
	private void updateAllowedDays() {
		DTDateTime currentDate = DTUtils.toLocal(mCurrentDateUtc);
		DTDateTime nowDate = DTUtils.toLocal(DTDateTime.now());
		int dayStartHour = mPresenter.getDayStartHour();

		// Next day is disabled once the shown local date reaches today, with days split at the
		// presenter's day start hour.
		if (currentDate.isGreaterEqDate(nowDate, dayStartHour)) {
			mNextDayButton.setEnabled(false);
		} else {
			mNextDayButton.setEnabled(true);
		}

		DTDateTime minusLogDisplayDays = null;
		// The back limit uses the original daily data's display days in the edit screen with the
		// original log edit mode, and the current daily data's otherwise.
		if (mPresenter.isLogEditScreenMode() && mPresenter.getLogEditMode() == ILogViewContract.LOG_EDIT_MODE_ORIGINAL) {
			// 修正時は、編集開始時の修正可能日数とする。
			int displayDays = mLogViewData.getDriverGraphData().getOriginalDaily().getLogDisplayDays();
			minusLogDisplayDays = nowDate.getDateOffsetByDays(-displayDays);
		} else {
			int displayDays = mLogViewData.getDriverGraphData().getCurrentDaily().getLogDisplayDays();
			minusLogDisplayDays = nowDate.getDateOffsetByDays(-displayDays);
		}

		// Example: with 7 display days and today the 10th, previous day is disabled when
		// isLessEqDate reports the shown date on or before the 3rd.
		if (currentDate.isLessEqDate(minusLogDisplayDays, dayStartHour)) {
			mPreviousDayButton.setEnabled(false);
		} else {
			mPreviousDayButton.setEnabled(true);
		}
	}

	/**
	 * 画面タイトルを画面に表示します。
	 */
	private void showDateTitle() {
		DTDateTime currentDate = DTUtils.toLocal(mCurrentDateUtc);
		DTDateTime nowDate = DTUtils.toLocal(DTDateTime.now());
		mDriverInfoTextView.setText(mLogViewData.getDriverInfo());

		// Whether the shown date is today is judged with the presenter's day start hour; if so,
		// the today label is appended after the date.
		if (currentDate.isSameDate(nowDate, mPresenter.getDayStartHour())) {
			mDateTextView.setText(String.format("%1$s%2$s", currentDate.toString("yyyy-MM-dd"), getString(R.string.hos_log_date_today)));
		} else {
			mDateTextView.setText(currentDate.toString("yyyy-MM-dd"));
		}
		mHosRuleTextView.setText(mLogViewData.getDriverGraphData().getCurrentDaily().getRuleAbbreviation());
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Both buttons only ask the presenter to change the date; the new day arrives later
		// through showLogViewData.
		if (id == R.id.previous_day_button) {
			// 前日ボタン
			mPresenter.selectPreviousDate();

		} else if (id == R.id.next_day_button) {
			// 翌日ボタン
			mPresenter.selectNextDate();
		}
	}

	// ロード/アンロードイベント
	@Override
	public void setLoading(boolean loading) {
		if (mPresenter != null) {
			if (loading) {
				mLogViewHeaderListView.setVisibility(View.GONE);
				mLogViewHeaderWaitAreaLayout.setVisibility(View.VISIBLE);
			} else {
				mLogViewHeaderListView.setVisibility(View.VISIBLE);
				mLogViewHeaderWaitAreaLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 見読み機能 データを画面に表示します。
	 * @param logViewData 見読み機能データ
	 */
	@Override
	public void showLogViewData(LogViewData logViewData) {
		// Skipped while no presenter is held, since the helpers read the day start hour and edit
		// mode from it.
		if (mPresenter != null) {
			{
				mLogViewData = logViewData;

				mCurrentDateUtc = mLogViewData.getDriverGraphData().getDateUtc();

				updateAllowedDays();
				showDateTitle();

				// The header list is replaced and the list view notified before
				// applyCarrierInspectionMode runs on the adapter.
				mHeaderListAdapter.setHeaderList(mLogViewData.getHeader());
				mHeaderListAdapter.notifyDataSetChanged();
				mHeaderListAdapter.applyCarrierInspectionMode();
			}
		}
	}

}
