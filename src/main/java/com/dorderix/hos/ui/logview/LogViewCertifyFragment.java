/*
 * Shows the certification page of the log viewer: one day's driver info, date, rule abbreviation,
 * certification state and log detail list, with buttons to step to the previous or next day and to
 * certify the day. The hosting activity must implement the fragment container. The fragment
 * registers with it on attach, and on every resume takes the presenter and starts it with the
 * loader manager. The presenter drives the screen through setLoading and showLogViewData, which
 * change no views while no presenter is held, so calls before resume or after detach are ignored.
 * Button clicks go back to the presenter.
 */
package com.dorderix.hos.ui.logview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.hos.ui.R;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.performance.PerformanceTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 見読み機能画面：証明画面フラグメントクラス
 */
public class LogViewCertifyFragment extends Fragment implements ILogViewContract.NotifyFragment, View.OnClickListener {
	private static final String LOG_TAG = "LogViewCertifyFragment";

	/**
	 * Data last passed to showLogViewData; the update and show helpers read it and only run after
	 * it has been set.
	 */
	private LogViewData mLogViewData;
	/**
	 * Day being shown, in UTC. It starts at creation time, is replaced with the graph data's date
	 * on each showLogViewData, and is printed in every timing log line.
	 */
	private DTDateTime mCurrentDateUtc = DTDateTime.now();
	/**
	 * 性能計測用タイマ
	 */
	private final PerformanceTimer mPerformanceTimer = new PerformanceTimer();
	/**
	 * Restarted when loading begins; its elapsed time since that start is logged when loading ends
	 * and after each step of showLogViewData.
	 */
	private final PerformanceTimer mWaitDisplayPerformanceTimer = new PerformanceTimer();

	private TextView mDriverInfoTextView;
	private TextView mDateTextView;
	private TextView mHosRuleTextView;
	private ImageButton mPreviousDayButton;
	private ImageButton mNextDayButton;
	private ImageView mCertifyCheck;
	private Button    mCertifyButton;
	private TextView  mCertifyCheckText;

	/**
	 * ローディング表示用のレイアウト
     */
	private View mLogViewCertifyWaitAreaLayout;
	/**
	 * ローディング中に表示しない部分のレイアウトまとめ
	 */
	private View mLogViewCertifyAreaLayout;
	/**
	 * Its adapter is swapped for a new one on every data set shown.
	 */
	private RecyclerView mLogDetailRecyclerView;
	private LogDetailNormalAdapter mLogDetailNormalAdapter;
	/**
	 * Adapter currently set on the recycler view, kept in step with it by setNewAdapter.
	 */
	private ILogDetailAdapter mLogDetailAdapter;

	/**
	 * Set from the attached context in onAttach and cleared in onDetach.
	 */
	private ILogViewContract.FragmentContainer<ILogViewContract.Presenter> mFragmentContainer = null;

	/**
	 * Taken from the container in onResume and cleared in onDetach; while null, setLoading and
	 * showLogViewData skip all view updates.
	 */
	private ILogViewContract.Presenter mPresenter = null;

	/**
	 * コンストラクタ
	 */
	public LogViewCertifyFragment() {
	}

	/**
	 * Used by the pager adapter to create this page, with an empty argument bundle attached.
	 */
	public static LogViewCertifyFragment newInstance() {
		LogViewCertifyFragment fragment = new LogViewCertifyFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.log_view_certify_fragment, container, false);
	
		// The content area and the wait area are shown alternately by setLoading.
		mLogViewCertifyAreaLayout = rootView.findViewById(R.id.log_view_certify_area_layout);
		mLogViewCertifyWaitAreaLayout = rootView.findViewById(R.id.log_view_certify_wait_area_layout);
		mPreviousDayButton = (ImageButton) rootView.findViewById(R.id.previous_day_button);
		mPreviousDayButton.setOnClickListener(this);
		mDateTextView = (TextView) rootView.findViewById(R.id.current_date_text_view);
		mDriverInfoTextView = (TextView) rootView.findViewById(R.id.driver_info_text_view);
		mHosRuleTextView = (TextView) rootView.findViewById(R.id.hos_rule_text_view);
		mNextDayButton = (ImageButton) rootView.findViewById(R.id.next_day_button);
		mNextDayButton.setOnClickListener(this);
		mCertifyCheck = (ImageView) rootView.findViewById(R.id.log_view_certify_check);
		mCertifyCheckText = (TextView) rootView.findViewById(R.id.log_view_certify_check_title);

		// リサイクラービュー：証明

		mLogDetailRecyclerView = (RecyclerView) rootView.findViewById(R.id.log_detail_recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		mLogDetailRecyclerView.setLayoutManager(layoutManager);

		Context context = getContext();
		// The adapter and divider are created only when a context is available. Otherwise the
		// recycler view gets a null adapter until showLogDetails sets one.
		if (context != null) {
			mLogDetailNormalAdapter = new LogDetailNormalAdapter(context);
			// 罫線を追加
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
			mLogDetailRecyclerView.addItemDecoration(dividerItemDecoration);
		}
		mLogDetailAdapter = mLogDetailNormalAdapter;
		mLogDetailRecyclerView.setAdapter(mLogDetailNormalAdapter);

		// 証明ボタン
		mCertifyButton  = (Button) rootView.findViewById(R.id.log_view_certify_button);
		mCertifyButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Certification is handed to the presenter; this relies on onResume having set it.
				mPresenter.certifyThisDay();
			}
		});

		// 最初はローディング画像表示
		setLoading(true);
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// 親ActivityはFragmentContainerを実装している前提
		mFragmentContainer = Objects.uncheckedCast(context);
		// Registers this page as a notify fragment with the container; onDetach removes it again.
		mFragmentContainer.addNotifyFragment(this);
	}

	@Override
	public void onDetach() {
		// Unregisters before the references are cleared; the cleared presenter makes later
		// setLoading and showLogViewData calls change no views.
		mFragmentContainer.removeNotifyFragment(this);
		mFragmentContainer = null;
		mPresenter = null;
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The presenter is fetched and start is called on every resume, not only the first, using
		// the container's loader manager.
		mPresenter = mFragmentContainer.getPresenter();
		mPresenter.start(mFragmentContainer.getSupportLoaderManager());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the activity result to the presenter; before onResume it is taken from the container.
		ILogViewContract.Presenter presenter = (mPresenter != null) ? mPresenter : mFragmentContainer.getPresenter();
		presenter.result(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Only the previous-day path starts mPerformanceTimer; both paths leave the date change to
		// the presenter.
		if (id == R.id.previous_day_button) {
			// 前日ボタン
			mPerformanceTimer.start();	// パフォーマンス測定用
			mPresenter.selectPreviousDate();

		} else if (id == R.id.next_day_button) {
			// 翌日ボタン

			mPresenter.selectNextDate();
		}
	}

	// ロード/アンロードイベント
	@Override
	public void setLoading(boolean loading) {
		// Until onResume sets the presenter, this changes nothing, so the call in onCreateView
		// leaves the layouts with their inflated visibility.
		if (mPresenter != null) {
			if (loading) {
				// ローディング開始時にタイマーを起動
				Logger.get().d(LOG_TAG, String.format(Locale.US, "(%1$s): Wait start", mCurrentDateUtc));
				// Restarting here makes each later elapsed-time log measure from the most recent
				// load start.
				mWaitDisplayPerformanceTimer.start();
				// LogView領域ロード切り替え
				mLogViewCertifyAreaLayout.setVisibility(View.GONE);
				mLogViewCertifyWaitAreaLayout.setVisibility(View.VISIBLE);
			} else {
				// LogView領域ロード切り替え
				mLogViewCertifyAreaLayout.setVisibility(View.VISIBLE);
				mLogViewCertifyWaitAreaLayout.setVisibility(View.GONE);
				// 計測終了
				Logger.get().d(LOG_TAG, String.format(Locale.US, "(%1$s): Wait display time = %2$.6f s", mCurrentDateUtc, mWaitDisplayPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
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

				// The shown date is taken from the loaded graph data, not from which day button
				// was pressed.
				mCurrentDateUtc = mLogViewData.getDriverGraphData().getDateUtc();

				// The steps run in the order allowed days, title, certify state, then details, and
				// each step's wait time is logged.
				updateAllowedDays();
				Logger.get().z(LOG_TAG, String.format(Locale.US, "(%1$s): After updateAllowedDays() = %2$.6f s", mCurrentDateUtc, mWaitDisplayPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
				showDateTitle();
				Logger.get().d(LOG_TAG, String.format(Locale.US, "(%1$s): After showDateTitle() = %2$.6f s", mCurrentDateUtc, mWaitDisplayPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
				updateCertifyCheck();
				Logger.get().d(LOG_TAG, String.format(Locale.US, "(%1$s): After updateCertifyCheck() = %2$.6f s", mCurrentDateUtc, mWaitDisplayPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
				showLogDetails();
				Logger.get().z(LOG_TAG, String.format(Locale.US, "(%1$s): After showLogDetails() = %2$.6f s", mCurrentDateUtc, mWaitDisplayPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
			}
		}
		// 実際に表示されるまでの時間を測定
		Logger.get().d(LOG_TAG, String.format(Locale.US, "(%1$s): time from click to display time = %2$.6f s", mCurrentDateUtc, mWaitDisplayPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
	}

	/**
	 * 新しいアダプタをリサイクラービューにセットします。
	 * @param adapter ILogDetailAdapter
	 */
	private void setNewAdapter(ILogDetailAdapter adapter) {
		// A null adapter is ignored, leaving the current one in place.
		if (adapter != null) {
			mLogDetailAdapter = adapter;
			mLogDetailRecyclerView.setAdapter(mLogDetailAdapter.getAdapter());
		}
	}

	/**
	 * ログ詳細を表示します。
	 */
	private void showLogDetails() {

		// ログ表示
		List<IDriverLogEntry> entries = mLogViewData.getDriverGraphData().getCurrentDaily().getLogDetailNormalList();
		// A missing list is treated the same as an empty one.
		if (entries == null) {
			entries = new ArrayList<IDriverLogEntry>();
		}
		// With no entries, one remark entry is made at the local start of the shown day, as set by
		// the presenter's day start hour and converted back to UTC. It is labelled with the text
		// of the day's initial duty status.
		if (entries.size() == 0) {
			// エントリーが無い時は、日の開始時刻で初期状態のエントリーを作成し、一個だけ表示する。
			IDriverLogEntryFactory factory = Container.getInstance().resolve(IDriverLogEntryFactory.class);
			int dutyStatusType = DutyStatus.getType(mLogViewData.getDriverGraphData().getCurrentDaily().getInitialDutyStatus());
			String status = DutyStatus.toString(getContext(), dutyStatusType);
			IDriverLogEntry entry = factory.createRemarkDriverLogEntryTypeDetail(
					DTUtils.fromLocal(DTUtils.toLocal(mLogViewData.getDriverGraphData().getDateUtc()).getDayStart(mPresenter.getDayStartHour())), 2, 0,
					status, null);
			entries.add(entry);
		}

		// 通常用のアダプタを使う
		mLogDetailNormalAdapter = new LogDetailNormalAdapter(getContext());
		mLogDetailNormalAdapter.setEntries(entries);
		mLogDetailNormalAdapter.setDriverSession(mPresenter.getDriverLogSession());

		// 新しいアダプタに差し替え
		setNewAdapter(mLogDetailNormalAdapter);
	}

	/**
	 * 選択できる日付を設定します。
	 */
	private void updateAllowedDays() {
		DTDateTime currentDate = DTUtils.toLocal(mCurrentDateUtc);
		DTDateTime nowDate = DTUtils.toLocal(DTDateTime.now());
		int dayStartHour = mPresenter.getDayStartHour();

		// Next day is enabled only while the shown local date is before today, with days split at
		// the presenter's day start hour.
		mNextDayButton.setEnabled(currentDate.isLessDate(nowDate, dayStartHour));

		DTDateTime minusLogDisplayDays = null;
		// In the edit screen with the original log edit mode, the limit uses the original daily
		// data's display days; otherwise it uses the current daily data's.
		if (mPresenter.isLogEditScreenMode() && mPresenter.getLogEditMode() == ILogViewContract.LOG_EDIT_MODE_ORIGINAL) {
			// 修正時は、編集開始時の修正可能日数とする。
			int displayDays = mLogViewData.getDriverGraphData().getOriginalDaily().getLogDisplayDays();
			minusLogDisplayDays = nowDate.getDateOffsetByDays(-displayDays);
		} else {
			int displayDays = mLogViewData.getDriverGraphData().getCurrentDaily().getLogDisplayDays();
			minusLogDisplayDays = nowDate.getDateOffsetByDays(-displayDays);
		}
		// Example: with 7 display days and today the 10th, the limit is the 3rd, and previous day
		// stays enabled only while isGreaterDate reports the shown date later than the 3rd.
		mPreviousDayButton.setEnabled(currentDate.isGreaterDate(minusLogDisplayDays, dayStartHour));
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

	/**
	 * 証明状態を画面に表示します。
	 */
	private void updateCertifyCheck() {
		// Status 0 shows the certified icon and disables the certify button. Status 1 shows not
		// certified and enables it. Any other value leaves the icon, text and button as they were.
		switch (mLogViewData.getCertifyCheck()) {
			case 0:
				mCertifyCheck.setImageResource(R.drawable.ic_certified);
				mCertifyCheckText.setText(R.string.log_certify_check);
				mCertifyButton.setEnabled(false);
				break;
			case 1:
				mCertifyCheck.setImageResource(R.drawable.ic_notcertified);
				mCertifyCheckText.setText(R.string.log_not_certify_check);
				mCertifyButton.setEnabled(true);
				break;
			default:
				break;
		}
	}
}
