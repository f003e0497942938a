/*
 * Shows one driver's current duty status label and the consecutive, daily and weekly time figures
 * taken from ClockApplication results. The driver is either the primary driver or the co-driver,
 * chosen by a boolean stored in the fragment arguments. The constructor resolves the driver log
 * manager and the clock application up front. onCreateView caches five TextViews, and
 * setDisplayData fills them; it is reached from onResume and from paint or repaint. The fragment
 * registers itself with its host activity as an IWidgetController on resume and unregisters on
 * destroy. The click listener reads mDriverSession and mPrimaryDriver, which only setDisplayData
 * assigns, so it depends on a display pass having completed.
 */
package com.pelrarel.ignition.application.clock.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.contract.view.IWidget;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.WidgetID;
import com.pelrarel.ignition.application.clock.ClockApplication;
import com.pelrarel.ignition.application.clock.ClockResults;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.IWidgetController;
import com.pelrarel.ignition.lib.util.IntegerUtils;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

public class ClockWidgetFragment extends Fragment implements IWidget
{
	/**
	 * Arguments key for the primary-driver flag; setDisplayData reads it with a default of true,
	 * so a bundle without the key shows the primary driver.
	 */
	public final static String KEY_PRIMARY_DRIVER = "ClockWidgetFragment.KEY_PRIMARY_DRIVER";
	private final IDriverLogManager mDriverLogManager;
	private ClockApplication mClockApplication;
	private ClockResults mClockResults;
	private DriverSession mDriverSession;
	private boolean mPrimaryDriver;
	private Context mContext;
	private View mRootView;
	private TextView mCurrentDutyStatusTextView;
	private TextView mConsecTimeTitleTextView;
	private TextView mConsecDutyTimeTextView;
	private TextView mTodayOnDutyTimeTextView;
	private TextView mWeekOnDutyTimeTextView;
	private Integer mWidgetID;
	private Integer mApplicationID;
	private int mCurrentDutyStatus;
	private int mConsecDutyTimeInt;
	private int mDailyOnDutyTimeInt;
	private int mWeeklyOnDutyTimeInt;
	private String mCurrentDutyStatusText;
	private String mConsecDutyTimeTitle;
	private String mConsecDutyTimeText;
	private String mTodayOnDutyTimeText;
	private String mWeekOnDutyTimeText;

	/**
	 * Putting the flag into the arguments bundle rather than a field lets the Android fragment
	 * manager restore it when it re-creates the fragment.
	 */
	public static ClockWidgetFragment newInstance(boolean primaryDriver)
	{
		Bundle args = new Bundle();
		args.putBoolean(KEY_PRIMARY_DRIVER, primaryDriver);
		ClockWidgetFragment fragment = new ClockWidgetFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Runs before the fragment is attached, so it only gathers collaborators and fixes both IDs to
	 * the clock widget and clock application; nothing here touches views or context.
	 */
	public ClockWidgetFragment()
	{
		mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
		ApplicationManager appMgr = ApplicationManager.getInstance();
		mClockApplication = (ClockApplication) appMgr.getApplicationById(ApplicationID.APP_ID_CLOCK);
		setWidgetID(WidgetID.WIDGET_ID_CLOCK);
		setApplicationID(ApplicationID.APP_ID_CLOCK);
	}

	public void setWidgetID(Integer widgetID)
	{
		this.mWidgetID = widgetID;
	}

	public Integer getWidgetID()
	{
		return mWidgetID;
	}

	public void setApplicationID(Integer applicationID)
	{
		this.mApplicationID = applicationID;
	}

	public Integer getApplicationID()
	{
		return mApplicationID;
	}

	@Override
	public void onAttach(Context context)
	{
		// A non-null mContext is one of the conditions paint, setDisplayData and
		// getWidgetClickListener use to decide that the fragment is on screen.
		mContext = context;
		super.onAttach(context);
	}

	@Override
	public void onDestroy()
	{
		// Undoes the registerWidget call made in onResume, so the host controller stops calling
		// paint on a destroyed fragment.
		super.onDestroy();
		((IWidgetController)getActivity()).unregisterWidget(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.clock_widget, container, false);
		mCurrentDutyStatusTextView = (TextView) mRootView.findViewById(R.id.clock_widget_current_duty_status);
		mConsecTimeTitleTextView = (TextView) mRootView.findViewById(R.id.clock_widget_consecutive_time_duty_text);
		mConsecDutyTimeTextView = (TextView) mRootView.findViewById(R.id.clock_widget_consecutive_time_on_duty);
		mTodayOnDutyTimeTextView = (TextView) mRootView.findViewById(R.id.clock_widget_on_duty_today);
		mWeekOnDutyTimeTextView = (TextView) mRootView.findViewById(R.id.clock_widget_on_duty_weekly);
		return mRootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// getActivity can be null when the fragment is detached; registration is then skipped,
		// while setDisplayData still runs and applies its own guards.
		IWidgetController ic = (IWidgetController) getActivity();

		if (null != ic)
		{
			ic.registerWidget(this);
		}
		setDisplayData();
	}

	/**
	 * These four handlers are empty, so setUIColorForScreenMode leaves the widget's look unchanged
	 * in every screen mode.
	 */
	@Override
	public void displayNormalUI()
	{
	}

	@Override
	public void displayViolationUI()
	{
	}

	@Override
	public void displayInMotionUI()
	{
	}

	@Override
	public void displayInDisconnectedUI()
	{
	}

	@Override
	public void paint()
	{
		if (null == mContext || null == mRootView)
		{
			// Do not set display data if the widget is not in display.
			return;
		}
		setDisplayData();
	}

	@Override
	public void repaint()
	{
		paint();
	}

	@Override
	public View.OnClickListener getWidgetClickListener()
	{
		// When the root view exists, a null result reaches setWidgetOnClickListener through
		// restoreWidgetOnClickListener and clears the root view's click listener.
		if (IntegerUtils.isEmpty(getApplicationID()) || null == mContext || null == mRootView)
		{
			return null;
		}
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The confirm screen gets false when the selected duty status is 3 and true for
				// any other value; mDriverSession here is the one stored by the latest
				// setDisplayData.
				if (mDriverSession.getSelectedDutyStatus() == 3)
				{
					mClockApplication.startClockConfirmScreen(mContext, false, mPrimaryDriver);
				}
				else
				{
					mClockApplication.startClockConfirmScreen(mContext, true, mPrimaryDriver);
				}
			}
		};
	}

	/**
	 * Recomputes all five texts for the driver named in the arguments and writes them to the
	 * cached views. A missing context, view, clock application, bundle, clock result, driver log
	 * or session ends it early with the views left as they were.
	 */
	private void setDisplayData()
	{
		if (null == mContext || null == mRootView || null == mClockApplication)
		{
			return;
		}

		Bundle bundle = getArguments();
		if (bundle == null)
		{
			return;
		}

		mPrimaryDriver = bundle.getBoolean(KEY_PRIMARY_DRIVER, true);
		mDriverSession = LoginApplication.getInstance().getDriverSession(mPrimaryDriver);
		IDriverLog driverLog = this.mDriverLogManager.getDriverLog(mPrimaryDriver);

		// ClockApplication holds primary and co-driver results separately; the same flag also
		// picked the session and driver log above.
		if (mPrimaryDriver)
		{
			mClockResults = mClockApplication.getDriverClockResults();
		}
		else
		{
			mClockResults = mClockApplication.getCoDriverClockResults();
		}

		if (null == mClockResults || null == driverLog || null == mDriverSession)
		{
			return;
		}

		IDutyStatusDriverLogEntry currentDutyStatusEntry = driverLog.getCurrentDutyStatusDriverLogEntry();

		//
		// Get duty status text and consecutive time on duty by using the driver
		// clock results calculated from the driver log entries of the current duty.
		//

		mCurrentDutyStatus = mDriverSession.getSelectedDutyStatus();
		// Consecutive time is always measured against the current duty status log entry, whatever
		// the selected status.
		mConsecDutyTimeInt = mClockResults.getConsecutiveTime(currentDutyStatusEntry);

		// With selected status 3 the daily and weekly totals come from the current log entry; for
		// any other status the event-based totals are used and the title switches to the off-duty
		// wording.
		if (mCurrentDutyStatus == 3)
		{
			mDailyOnDutyTimeInt = mClockResults.getDailyOnDutyTime(currentDutyStatusEntry);
			mWeeklyOnDutyTimeInt = mClockResults.getWeeklyOnDutyTime(currentDutyStatusEntry);
			mCurrentDutyStatusText = getDutyStatusLabel(3);
			mConsecDutyTimeTitle = mContext.getString(R.string.clock_widget_consecutive_time_on_duty);
		}
		else
		{
			mDailyOnDutyTimeInt = mClockResults.getEventsDailyOnDutyTime();
			mWeeklyOnDutyTimeInt = mClockResults.getEventsWeeklyOnDutyTime();
			mCurrentDutyStatusText = getDutyStatusLabel(0);
			mConsecDutyTimeTitle = mContext.getString(R.string.clock_widget_consecutive_time_off_duty);
		}

		// Negative times are shown as zero
		mConsecDutyTimeText = StringUtils.minutesToPretty(mConsecDutyTimeInt > 0 ? mConsecDutyTimeInt : 0L, false);

		// For example a daily total of -5 becomes 0L before formatting, while 125 passes through
		// unchanged; the 0L literal widens the whole conditional to long.
		mTodayOnDutyTimeText = StringUtils.minutesToPretty(mDailyOnDutyTimeInt > 0 ? mDailyOnDutyTimeInt : 0L, false);

		mWeekOnDutyTimeText = StringUtils.minutesToPretty(mWeeklyOnDutyTimeInt > 0 ? mWeeklyOnDutyTimeInt : 0L, false);

		// The views are written only after every text is ready, so an early return above never
		// leaves them half updated.
		mCurrentDutyStatusTextView.setText(mCurrentDutyStatusText);
		mConsecTimeTitleTextView.setText(mConsecDutyTimeTitle);
		mConsecDutyTimeTextView.setText(mConsecDutyTimeText);
		mTodayOnDutyTimeTextView.setText(mTodayOnDutyTimeText);
		mWeekOnDutyTimeTextView.setText(mWeekOnDutyTimeText);
	}

	/**
	 * Status 3 maps to the hos_duty_status_on string and every other value to hos_duty_status_of;
	 * setDisplayData passes only 3 or 0.
	 */
	private String getDutyStatusLabel(int dutyStatus)
	{
		String dutyLabel;
		switch (dutyStatus)
		{
			case 3:
				dutyLabel = mContext.getString(R.string.hos_duty_status_on);
				break;
			default:
				dutyLabel = mContext.getString(R.string.hos_duty_status_of);
				break;
		}
		return dutyLabel;
	}

	@Override
	public void setWidgetOnClickListener(View.OnClickListener l)
	{
		// Before onCreateView there is no root view, so the listener is silently dropped.
		if (mRootView != null)
			mRootView.setOnClickListener(l);
	}

	@Override
	public void restoreWidgetOnClickListener()
	{
		setWidgetOnClickListener(getWidgetClickListener());
	}

	@Override
	public void setUIColorForScreenMode()
	{
		// The checks run in order, so in-motion wins over violation and violation over
		// disconnected when more than one mode holds.
		if (DashboardApplication.isCurrentUiModeInMotion())
		{
			displayInMotionUI();
		}
		else if (DashboardApplication.isCurrentUiModeViolation())
		{
			displayViolationUI();
		}
		else if (DashboardApplication.isCurrentUiInDisconnected())
		{
			displayInDisconnectedUI();
		}
		else
		{
			displayNormalUI();
		}
	}
}
