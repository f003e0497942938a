/*
 * Shows one driver's hours-of-service countdowns and duty status in a dashboard widget fragment,
 * for the primary driver or the co-driver as chosen by a fragment argument. Each refresh, from
 * onResume or from the controller's paint calls, runs setRuleResult. It reads the driver session,
 * the driver log and the latest rule results, then picks a scenario: personal conveyance, yard
 * move, oilfield wait or normal. checkWidgetDisplay restyles the layout only when that scenario
 * differs from the last one applied. The time fields are then filled and coloured, or replaced by
 * a none string under paper logs, an exempt rule or ELD exemption. Missing data for a logged-in
 * driver publishes a forced logout event, and a click opens the HOS screen or its options screen.
 */
package com.pelrarel.ignition.application.hos.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dorderix.busevents.contract.application.ForceDriverLogout;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.messaging.contract.view.IWidget;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.WidgetID;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.view.HOSActivity;
import com.pelrarel.ignition.application.hos.view.HOSOptionsActivity;
import com.pelrarel.ignition.application.hos.worker.RadiusChecker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.IWidgetController;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.util.IntegerUtils;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements IWidget so a host activity can register it, drive its paint cycle and swap its click
 * listener. The host activity must implement IWidgetController, because onResume and onDestroy
 * cast getActivity() to that type.
 */
public class DutyStatusWidgetFragment extends Fragment implements IWidget
{
    private static final String                       LOG_TAG                                    = DutyStatusWidgetFragment.class.getSimpleName();

    // Widget scenarios
    private static final int                          NORMAL_SCENARIO                            = 0;
    /**
     * Scenario codes returned by checkScenario, in falling priority: personal conveyance, yard
     * move, oilfield wait. NORMAL_SCENARIO is returned when none of them applies.
     */
    private static final int                          BEGIN_OILFIELD_SCENARIO                    = 1;
    private static final int                          BEGIN_PERSONAL_CONVEYANCE_SCENARIO         = 2;
    private static final int                          BEGIN_YARD_MOVE_SCENARIO                   = 3;
    /**
     * Never produced by checkScenario, so storing it in mPreScenario makes the next
     * checkWidgetDisplay see a change and restyle the layout.
     */
    private static final int                          DEFAULT_SCENARIO                           = -1;

    // Intent constants
    private static final String                       KEY_PRIMARY_DRIVER                         = "DutyStatusWidgetFragment.KEY_PRIMARY_DRIVER";

    // Text view color types
    private static final int                          HIGHLIGHT_COLOR_ID                         = 0;
    /**
     * Selectors passed to setTextViewColor, which maps each one to a single HOS font colour
     * resource; any other value leaves the views' colours untouched.
     */
    private static final int                          PRIMARY_COLOR_ID                           = 1;
    private static final int                          TITLE_COLOR_ID                             = 2;
    private static final int                          DISABLED_COLOR_ID                          = 3;

    /**
     * Resolved once from the container at construction, then asked for the shown driver's log on
     * each refresh and on each scenario check.
     */
    private final IDriverLogManager                   mDriverLogManager;
    private TextView                                  mDutyStatusView;
    private TextView                                  mDriveTimeToViolationLabel;
    private TextView                                  mDriveTimeToViolationView;
    private TextView                                  mAdditionalWidgetViewLabel;
    private ImageView                                 mAdditionalWidgetViewLabelDivider;
    private TextView                                  mAdditionalWidgetView;
    private ImageView                                 mAdditionalWidgetViewDivider;
    private TextView                                  mDriveTimeLeftLabel;
    private TextView                                  mDriveTimeLeftView;
    private TextView                                  mEffectiveShortOnDutyTimeLeftLabel;
    private TextView                                  mEffectiveShortOnDutyTimeLeftView;
    private TextView                                  mLongOnDutyTimeLeftLabel;
    private TextView                                  mLongOnDutyTimeLeftView;
    private TextView                                  mDutyStatusLabel;
    private TextView                                  mDutyStatusExtraLabel;
    private ImageView                                 mOilfieldViewImage;
    private TextView                                  mOilfieldView;
    /**
     * Duty status code cached by setRuleResult and read by getDutyStatusLabel,
     * shouldDisplayAirMiles and checkWidgetDisplay through the DutyStatus helpers.
     */
    private int                                       mDutyStatus;
    private Integer                                   mWidgetId;
    private Integer                                   mApplicationId;
    private Context                                   mContext;
    private View                                      mRootView;
    /**
     * Recomputed from the fragment arguments at the start of every setRuleResult. It selects which
     * session, log, radius and logout event are used, and which extra value a click sends.
     */
    private boolean                                   mIsPrimaryDriver;

    /**
     * Refreshed by setRuleResult on every refresh; the click listener ignores clicks while the
     * results or the session are still null.
     */
    private DriverSession                             mDriverSession;
    private IHosRule                                  mCurrentHosRule;
    private HOSRulesResults                           mHosResults;
    /**
     * Scenario chosen on the current refresh. mPreScenario holds the one whose styling was last
     * applied, and checkWidgetDisplay compares the two to skip restyling when nothing changed.
     */
    private int                                       mScenario                                  = NORMAL_SCENARIO;
    private int                                       mPreScenario                               = DEFAULT_SCENARIO;
    /**
     * Shared by every blink that createDutyStatusBlink starts. It is ended when the scenario
     * leaves personal conveyance or yard move, and when the fragment is destroyed.
     */
    private final AnimatorSet                         mAnimatorSet                               = new AnimatorSet();

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment. The driver
     * choice therefore travels in the arguments that newInstance sets, not in constructor
     * parameters.
     */
    public DutyStatusWidgetFragment()
    {
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        setWidgetId(WidgetID.WIDGET_ID_HOS);
        setApplicationId(ApplicationID.APP_ID_HOS);
    }

    /**
     * Instantiate the duty status widget fragment with instructions for which driver's info to display within it
     *
     * @param primaryDriver true to instantiate with the primary driver's info, false to create with the co-driver's info
     */
    public static DutyStatusWidgetFragment newInstance(boolean primaryDriver)
    {
        // The flag is stored in the arguments bundle, which the fragment manager keeps across
        // recreation. setRuleResult reads it back and treats a missing key as the primary driver.
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_PRIMARY_DRIVER, primaryDriver);
        DutyStatusWidgetFragment fragment = new DutyStatusWidgetFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setWidgetId(Integer id)
    {
        mWidgetId = id;
    }

    public Integer getWidgetId()
    {
        return mWidgetId;
    }

    public void setApplicationId(Integer id)
    {
        mApplicationId = id;
    }

    public Integer getApplicationId()
    {
        return mApplicationId;
    }

    /**
     * The saved context is what paint, the colour lookups and activity launches use; nothing
     * clears it on detach.
     */
    @Override
    public void onAttach(Context context)
    {
        // save the context for use elsewhere
        mContext = context;

        super.onAttach(context);
    }

    @Override
    public void onDestroy()
    {
        // unregister this widget with the controller when the fragment will be destroyed
        IWidgetController widgetController = (IWidgetController)getActivity();
        // getActivity() may already be null here, and casting null succeeds, so this check only
        // skips unregistering. A non-null host of another type would throw ClassCastException at
        // the cast.
        if (widgetController != null)
        {
            widgetController.unregisterWidget(this);
        }

        // stop any running duty status blink so it no longer holds the views
        mAnimatorSet.end();

        super.onDestroy();
    }

    /**
     * Looks up every view the refresh code writes to. paint and getWidgetClickListener check
     * mRootView, so nothing touches these fields before this method runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.hos_duty_status_widget, container, false);

        mDutyStatusView = (TextView)mRootView.findViewById(R.id.hos_widget_duty_status);
        mDriveTimeToViolationLabel = (TextView)mRootView.findViewById(R.id.hos_widget_drive_time_to_violation_label);
        mDriveTimeToViolationView = (TextView)mRootView.findViewById(R.id.hos_widget_drive_time_to_violation);
        mAdditionalWidgetViewLabel = (TextView)mRootView.findViewById(R.id.hos_widget_additional_view_label);
        mAdditionalWidgetViewLabelDivider = (ImageView)mRootView.findViewById(R.id.hos_widget_middle_divider_line_additional_view_header);
        mAdditionalWidgetView = (TextView)mRootView.findViewById(R.id.hos_widget_additional_view);
        mAdditionalWidgetViewDivider = (ImageView)mRootView.findViewById(R.id.hos_widget_middle_divider_line_additional_view);
        mDriveTimeLeftLabel = (TextView)mRootView.findViewById(R.id.hos_widget_drive_time_text);
        mDriveTimeLeftView = (TextView)mRootView.findViewById(R.id.hos_widget_drive_time_left);
        mEffectiveShortOnDutyTimeLeftLabel = (TextView)mRootView.findViewById(R.id.hos_widget_effective_short_on_duty_time_text);
        mEffectiveShortOnDutyTimeLeftView = (TextView)mRootView.findViewById(R.id.hos_widget_effective_short_on_duty_time_left);
        mLongOnDutyTimeLeftLabel = (TextView)mRootView.findViewById(R.id.hos_widget_long_on_duty_time_text);
        mLongOnDutyTimeLeftView = (TextView)mRootView.findViewById(R.id.hos_widget_long_on_duty_time_left);
        mDutyStatusLabel = (TextView)mRootView.findViewById(R.id.hos_widget_duty_status_label);
        mDutyStatusExtraLabel = (TextView)mRootView.findViewById(R.id.hos_widget_duty_status_extra_label);
        mOilfieldViewImage = (ImageView)mRootView.findViewById(R.id.hos_widget_middle_divider_horizontal_line_oilfield);
        // The oilfield divider and banner start hidden; only checkWidgetDisplay shows them, in the
        // oilfield scenario.
        mOilfieldViewImage.setVisibility(View.GONE);
        mOilfieldView = (TextView)mRootView.findViewById(R.id.hos_widget_oilfield_view);
        mOilfieldView.setVisibility(View.GONE);

        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // reset the scenario so that the widget display is set up at least once
        mPreScenario = DEFAULT_SCENARIO;

        // register this widget with the controller when the fragment resumes
        IWidgetController widgetController = (IWidgetController)getActivity();
        // Registration happens before the first setRuleResult so the controller can start issuing
        // paint and listener calls. A null activity only skips registration; the refresh below
        // still runs, so current clocks appear without waiting for the controller's first paint.
        if (widgetController != null)
        {
            widgetController.registerWidget(this);
        }
        setRuleResult();
    }

    @Override
    public void paint()
    {
        // Skips the refresh until both onAttach and onCreateView have run, because setRuleResult
        // writes to the inflated views and reads resources through the context.
        if (mContext != null && mRootView != null)
        {
            setRuleResult();
        }
    }

    @Override
    public void repaint()
    {
        // A repaint is a full refresh; no earlier output is reused.
        paint();
    }

    @Override
    public View.OnClickListener getWidgetClickListener()
    {
        // no click action without id
        if (IntegerUtils.isEmpty(getApplicationId()) == true)
        {
            return null;
        }

        // Before the views or the context exist it also returns null, leaving the widget with no
        // click action.
        if (mContext == null || mRootView == null)
        {
            return null;
        }

        // The listener reads mHosResults and mDriverSession when clicked, not when created, so it
        // acts on whatever the latest refresh loaded.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click that arrives before any successful refresh has loaded the results and
                // the session is ignored, since the launch below reads the session's paper log
                // mode.
                if (mHosResults == null || mDriverSession == null)
                {
                    return;
                }

                launchDutyStatusChangeDialog();
            }
        };

        return listener;
    }

    /**
     * Handle a click (for a driver) on the HOS duty status widget
     */
    private void launchDutyStatusChangeDialog()
    {
        // The target screen depends on the session's paper log mode. mDriverSession is non-null
        // here because the click listener checks it first.
        Intent broadcastIntent;
        if (mDriverSession.getPaperLogMode().isInPaperLogMode() == true)
        {
            broadcastIntent = new Intent(mContext, HOSOptionsActivity.class);
        }
        else
        {
            broadcastIntent = new Intent(mContext, HOSActivity.class);

            Bundle extras = new Bundle();
            // HOSActivity receives the driver choice as the int extra hos_driver_select: 0 for the
            // primary driver and 20 for the co-driver. The options screen gets no extras.
            if (mIsPrimaryDriver == true)
            {
                extras.putInt("hos_driver_select", 0);
            }
            else
            {
                extras.putInt("hos_driver_select", 20);
            }
            broadcastIntent.putExtras(extras);
        }

        mContext.startActivity(broadcastIntent);
    }

    /**
     * Main refresh, run from onResume and from every paint. It loads the shown driver's data and
     * picks the scenario, then applies layout styling through checkWidgetDisplay before computing,
     * formatting and colouring each clock. Its early returns leave the views showing whatever the
     * previous refresh wrote.
     */
    private void setRuleResult()
    {
        // determine whether this HOS widget will display for the primary or co-driver
        Bundle args = getArguments();
        // No arguments, or arguments without the key, mean the primary driver, so a fragment built
        // with the plain constructor shows the primary driver.
        mIsPrimaryDriver = (args == null || args.getBoolean(KEY_PRIMARY_DRIVER, true) == true);

        LoginApplication loginApplication = LoginApplication.getInstance();
        mDriverSession = loginApplication.getDriverSession(mIsPrimaryDriver);
        // The rule comes from the session's latest HOS results. A missing session or missing
        // results leaves it null, which sends the refresh into the guard below.
        mCurrentHosRule = (mDriverSession == null || mDriverSession.getLastHOSResults() == null) ? null : mDriverSession.getLastHOSResults().getHosRules();
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);

        // Resetting both scenario fields means the first refresh after the data returns restyles
        // the layout from scratch.
        if (mDriverSession == null || driverLog == null || mCurrentHosRule == null || mContext == null)
        {
            mScenario = NORMAL_SCENARIO;
            mPreScenario = DEFAULT_SCENARIO;

            // Logout is forced only when the driver whose data is missing is logged in. An empty
            // co-driver slot without a co-login just returns quietly.
            if ((mIsPrimaryDriver == true  && loginApplication.isLogin() == true) ||
                (mIsPrimaryDriver == false && loginApplication.isCoLogin() == true))
            {
                publishForceDriverLogout();
            }
            return;
        }

        mDutyStatus = driverLog.getCurrentDutyStatus();
        mHosResults = mDriverSession.getLastHOSResults();
        // The results are read from the session a second time. If they are now null, the driver is
        // forced out as above, but the scenario fields are left as they were.
        if (mHosResults == null)
        {
            publishForceDriverLogout();
            return;
        }
        // The scenario must be set before checkWidgetDisplay and shouldDisplayAirMiles run,
        // because both read mScenario.
        mScenario = checkScenario();
        // Radius for the shown driver, passed through NumberUtils.floatScale with arguments 1 and
        // 0 before it is shown as air miles. A negative result displays the hos_blank string
        // instead.
        float currentRadiusValue = NumberUtils.floatScale(RadiusChecker.getInstance().getDriverCurrentRadius(mIsPrimaryDriver), 1, 0);

        // Layout visibility and scenario styling are applied first, so the texts and colours set
        // below can override them on this refresh.
        checkWidgetDisplay();

        // Read from configuration on every refresh; only the value XRS turns on the clamping
        // further down.
        String clockCountdownStyle = Config.getInstance().getHosModule().getClockCountdownStyle();

        int driveTimeLeftToViolation = mHosResults.getDriveSecondsLeftToViolation();
        int driveTimeLeftSeconds = mHosResults.getDriveSecondsLeft();
        int onDutyTimeLeftSeconds = mHosResults.getEffectiveShortOnDutySecondsLeft();
        int longOnDutyTimeLeftSeconds = mHosResults.getTotalLongOnDutySecondsLeft();
        int offDutyTimeLeftSeconds = mHosResults.getConsecSecondsOff();
        int elapsedTimeSeconds = mHosResults.getOnDutySecondsLeft();
        boolean isAdverseConditionOn = mHosResults.isAdverseWeatherToCalculate();
        boolean isBigDayOn = mHosResults.isBigDayToCalculate();
        boolean isSplitBerthOn = mHosResults.isInSplitBerth();

        // Rule limits are converted from seconds to hours for the plural title formats. For
        // example, 39600 seconds gives 11.5 before the cast and 11 after it.
        int maxHoursOfService = (int)((mCurrentHosRule.getMaxTotalDriveSeconds(isAdverseConditionOn) / 3600) + 0.5f);
        int maxDutyTime = (int)((mCurrentHosRule.getMaxShortOnDutySeconds(isBigDayOn, isSplitBerthOn, isAdverseConditionOn) / 3600) + 0.5f);
        // Canadian rules use the accumulated work limit for the duty time
        if (mCurrentHosRule.isCanadianRule() == true)
        {
            // Under a Canadian rule the duty title and the duty clock use the accumulated work
            // allowance. The title shows the allowance in hours, and the time left becomes the
            // allowance minus the work already accumulated: 46800 minus 36000 leaves 10800
            // seconds.
            maxDutyTime = mCurrentHosRule.getCanadianMaxAccumulatedWorkSeconds();
            maxDutyTime = (int)((maxDutyTime / 3600) + 0.5f);
            onDutyTimeLeftSeconds = mCurrentHosRule.getCanadianMaxAccumulatedWorkSeconds() - mHosResults.getCanadianAccumulatedWorkSeconds();
        }
        int maxLongDutyTime = (int)((mCurrentHosRule.getMaxTotalLongOnDutySeconds() / 3600) + 0.5f);
        // getQuantityString picks the plural form from the same hour count that fills the format,
        // so an 11-hour limit uses the form for 11.
        mDriveTimeLeftLabel.setText(String.format(getResources().getQuantityString(R.plurals.hos_rule_drive_time_title_format, maxHoursOfService),
                maxHoursOfService));
        mEffectiveShortOnDutyTimeLeftLabel.setText(String.format(getResources().getQuantityString(R.plurals.hos_rule_duty_time_title_format, maxDutyTime),
                maxDutyTime)); // Effective On-Duty Time Label
        mLongOnDutyTimeLeftLabel.setText(String.format(getResources().getQuantityString(R.plurals.hos_rule_long_duty_time_title_format, maxLongDutyTime),
                maxLongDutyTime)); // Long Effective On-Duty Time Label

        // With the XRS countdown style each clock is capped by the tighter limits. US example:
        // 18000 drive, 10800 short on-duty and 72000 long seconds left give 10800 for both drive
        // and on-duty. Under a Canadian result, drive is capped by getOnDutySecondsLeft and the
        // on-duty clock is replaced by it. Other styles show the raw values.
        if (clockCountdownStyle.equals("XRS") == true)
        {
            // shift drive and onduty left
            if (mHosResults.isCanadianRule() == true)
            {
                driveTimeLeftSeconds = Math.min(driveTimeLeftSeconds, elapsedTimeSeconds);
            }
            else
            {
                driveTimeLeftSeconds = Math.min(driveTimeLeftSeconds, onDutyTimeLeftSeconds);
                driveTimeLeftSeconds = Math.min(driveTimeLeftSeconds, longOnDutyTimeLeftSeconds);
            }
            if (mHosResults.isCanadianRule() == false)
            {
                onDutyTimeLeftSeconds = Math.min(onDutyTimeLeftSeconds, longOnDutyTimeLeftSeconds);
            }
            else
            {
                onDutyTimeLeftSeconds = elapsedTimeSeconds;
            }
        }

        // Time to violation is the smallest of the three clocks after clamping and the results'
        // own drive-to-violation value. For example, min(10800, 10800, 72000, 9000) gives 9000.
        int driveTimeToViolation = Math.min(Math.min(Math.min(driveTimeLeftSeconds, onDutyTimeLeftSeconds), longOnDutyTimeLeftSeconds), driveTimeLeftToViolation);

        IHosRule hosRuleResults = mHosResults.getHosRules();
        // Consecutive time off is capped at the rule's long on-duty time frame, so a long stretch
        // off duty never displays more than that frame.
        if (offDutyTimeLeftSeconds > hosRuleResults.getLongOnDutyTimeFrameSeconds())
        {
            offDutyTimeLeftSeconds = hosRuleResults.getLongOnDutyTimeFrameSeconds();
        }
        // Every time shown below goes through one of two StringUtils formatters, chosen by the
        // negative HOS timers setting.
        boolean useNegativeRecap = Config.getInstance().getHosModule().isNegativeHosTimersEnabled();
        String driveTimeToViolationString = (useNegativeRecap) ? StringUtils.secondsToNegativeMinutesPretty(driveTimeToViolation) : StringUtils
                .secondsToTruncatedMinutesPretty(driveTimeToViolation);
        String driveTimeStringMax = (useNegativeRecap) ? StringUtils.secondsToNegativeMinutesPretty(driveTimeLeftSeconds) : StringUtils
                .secondsToTruncatedMinutesPretty(driveTimeLeftSeconds);
        String dutyTimeStringMax = (useNegativeRecap) ? StringUtils.secondsToNegativeMinutesPretty(onDutyTimeLeftSeconds) : StringUtils
                .secondsToTruncatedMinutesPretty(onDutyTimeLeftSeconds);
        String commonDutyTimeStringMax = (useNegativeRecap) ? StringUtils.secondsToNegativeMinutesPretty(longOnDutyTimeLeftSeconds) : StringUtils
                .secondsToTruncatedMinutesPretty(longOnDutyTimeLeftSeconds);
        String offDutyTimeString = "";
        // The additional view shows, in order of precedence: the current radius when air miles
        // apply; Canadian elapsed time or rest-break time while working; otherwise consecutive
        // time off.
        if (shouldDisplayAirMiles() == true)
        {
            mAdditionalWidgetViewLabel.setText(R.string.hos_short_haul_radius_distance);
            offDutyTimeString = currentRadiusValue >= 0 ? String.valueOf(currentRadiusValue) : getString(R.string.hos_blank);
        }
        else if (DutyStatus.isWork(mDutyStatus) == true)
        {
            if (mCurrentHosRule.isCanadianRule() == true)
            {
                // The Canadian label uses the plain short on-duty limit, called without the
                // big-day, split-berth and adverse flags used for the main duty title. The value
                // is the unclamped effective short on-duty seconds left.
                int maxTimeBeforeBreakHours = (int)((mCurrentHosRule.getMaxShortOnDutySeconds() / 3600) + 0.5f);

                mAdditionalWidgetViewLabel.setText(String.format(
                        getResources().getQuantityString(R.plurals.hos_rule_elapsed_title_format, maxTimeBeforeBreakHours), maxTimeBeforeBreakHours));

                offDutyTimeString = (useNegativeRecap) ? StringUtils.secondsToNegativeMinutesPretty(mHosResults.getEffectiveShortOnDutySecondsLeft())
                        : StringUtils.secondsToTruncatedMinutesPretty(mHosResults.getEffectiveShortOnDutySecondsLeft());
            }
            else
            {
                int maxTimeBeforeBreakHours = (int)((mCurrentHosRule.getMaxTimeBeforeBreakRequiredSeconds() / 3600) + 0.5f);
                mAdditionalWidgetViewLabel.setText(getString(R.string.hos_rule_rest_break_title_format, maxTimeBeforeBreakHours));
                // Rest-break time is the results' maximum before a break minus the time since the
                // last break, capped by on-duty time left. With 28800, 25200 and 7200 it is 3600,
                // drawn in the primary colour. Once the time since the break reaches 28800, or
                // on-duty time runs out, the value is zero or negative and drawn red.
                int restBreakSeconds = Math.min(mHosResults.getRuleMaxTimeBeforeBreakRequiredSeconds() - mHosResults.getSecondsSinceLastBreak(), onDutyTimeLeftSeconds);
                offDutyTimeString = (useNegativeRecap) ? StringUtils.secondsToNegativeMinutesPretty(restBreakSeconds) : StringUtils.secondsToTruncatedMinutesPretty(restBreakSeconds);
                if (restBreakSeconds <= 0)
                {
                    mAdditionalWidgetView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_RED));
                }
                else
                {
                    mAdditionalWidgetView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_PRIMARY));
                }
            }
        }
        else 
        {
            // The consecutive-off label is written only in the normal scenario. Other scenarios
            // keep the label checkWidgetDisplay gave them, such as the personal conveyance
            // distance title.
            if (mScenario == NORMAL_SCENARIO)
            {
                mAdditionalWidgetViewLabel.setText(R.string.hos_consec_time_off_text);
            }
            offDutyTimeString = (useNegativeRecap) ? StringUtils.secondsToNegativeMinutesPretty(offDutyTimeLeftSeconds) : StringUtils.secondsToTruncatedMinutesPretty(offDutyTimeLeftSeconds);
        }

        // An exempt rule replaces every clock with the hos_daily_summary_none string and skips all
        // colour handling; only the duty status label is still shown.
        if (mCurrentHosRule.isExemptRule() == true)
        {
            String naString = mContext.getString(R.string.hos_daily_summary_none);
            mDriveTimeLeftView.setText(naString);
            mEffectiveShortOnDutyTimeLeftView.setText(naString);
            mLongOnDutyTimeLeftView.setText(naString);
            mDriveTimeToViolationView.setText(naString);
            mAdditionalWidgetView.setText(naString);
            mDutyStatusView.setText(getDutyStatusLabel(mDutyStatus));
        }
        else
        {
            boolean isEldExempt = mDriverSession.getDriver().isEldExempt();
            // Red-on-expiry colouring applies only in the normal and yard-move scenarios, and an
            // ELD-exempt driver never gets red. The violation, duty and long values return to
            // primary only in the normal scenario, so in yard move they keep their last colour
            // once they are no longer expired.
            if (mScenario == NORMAL_SCENARIO || mScenario == BEGIN_YARD_MOVE_SCENARIO)
            {
                if (driveTimeToViolation <= 0 && isEldExempt == false)
                {
                    mDriveTimeToViolationView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_RED));
                }
                else if (mScenario == NORMAL_SCENARIO)
                {
                    mDriveTimeToViolationView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_PRIMARY));
                }

                // Outside work statuses the additional value is reset to primary, since the
                // rest-break branch may have left it red on an earlier refresh.
                if (DutyStatus.isWork(mDutyStatus) == false)
                {
                    mAdditionalWidgetView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_PRIMARY));
                }

                // The drive title turns bold white while the adverse condition flag is set, and
                // returns to the normal title style otherwise.
                if (isAdverseConditionOn == true)
                {
                    mDriveTimeLeftLabel.setTypeface(null, Typeface.BOLD);
                    mDriveTimeLeftLabel.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_WHITE));
                }
                else
                {
                    mDriveTimeLeftLabel.setTypeface(null, Typeface.NORMAL);
                    mDriveTimeLeftLabel.setTextColor(ContextCompat.getColor(mContext, R.color.HOS_FONT_TITLE_COLOR));
                }

                if (driveTimeLeftSeconds <= 0 && isEldExempt == false)
                {
                    mDriveTimeLeftView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_RED));
                }
                else if (mScenario == NORMAL_SCENARIO || mScenario == BEGIN_YARD_MOVE_SCENARIO)
                {
                    mDriveTimeLeftView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_PRIMARY));
                }

                // The duty title is emphasised for a big day, or for an adverse condition when the
                // rule reports that the condition extends on-duty time.
                if (isBigDayOn == true || (isAdverseConditionOn == true && mCurrentHosRule.isAdverseConditionExtendsOnDuty() == true))
                {
                    mEffectiveShortOnDutyTimeLeftLabel.setTypeface(null, Typeface.BOLD);
                    mEffectiveShortOnDutyTimeLeftLabel.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_WHITE));
                }
                else
                {
                    mEffectiveShortOnDutyTimeLeftLabel.setTypeface(null, Typeface.NORMAL);
                    mEffectiveShortOnDutyTimeLeftLabel.setTextColor(ContextCompat.getColor(mContext, R.color.HOS_FONT_TITLE_COLOR));
                }

                if (onDutyTimeLeftSeconds <= 0 && isEldExempt == false)
                {
                    mEffectiveShortOnDutyTimeLeftView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_RED));
                }
                else if (mScenario == NORMAL_SCENARIO)
                {
                    mEffectiveShortOnDutyTimeLeftView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_PRIMARY));
                }

                if (longOnDutyTimeLeftSeconds <= 0 && isEldExempt == false)
                {
                    mLongOnDutyTimeLeftView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_RED));
                }
                else if (mScenario == NORMAL_SCENARIO)
                {
                    mLongOnDutyTimeLeftView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_PRIMARY));
                }
            }
            else
            {
                // In the oilfield and personal conveyance scenarios, the violation and additional
                // values are set to white on every refresh, over the highlight colour that
                // checkWidgetDisplay applied.
                mDriveTimeToViolationView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_WHITE));
                mAdditionalWidgetView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_WHITE));
            }

            // Paper log mode or ELD exemption hides every clock behind the none string. An
            // ELD-exempt driver still sees the duty status, while a paper-log driver sees the none
            // string there too.
            if (mDriverSession.getPaperLogMode().isInPaperLogMode() == true || isEldExempt == true)
            {
                String naString = mContext.getString(R.string.hos_daily_summary_none);
                mDriveTimeLeftView.setText(naString);
                mEffectiveShortOnDutyTimeLeftView.setText(naString);
                mLongOnDutyTimeLeftView.setText(naString);
                mDriveTimeToViolationView.setText(naString);
                mAdditionalWidgetView.setText(naString);

                if (isEldExempt == true)
                {
                    mDutyStatusView.setText(getDutyStatusLabel(mDutyStatus));
                }
                else
                {
                    mDutyStatusView.setText(naString);
                }
            }
            else if (mScenario == BEGIN_PERSONAL_CONVEYANCE_SCENARIO && mHosResults != null)
            {
                String personalConveyanceDistance = formatDistance(mHosResults.getPersonalConveyanceTotalMiles());
                // Conveyance seconds are cut to whole minutes before formatting, so 5430 seconds
                // becomes 90 minutes.
                String personalConveyanceTime = StringUtils.minutesToPretty(mHosResults.getPersonalConveyanceTotalSeconds() / 60, false);
                mDriveTimeToViolationView.setText(personalConveyanceTime);
                mAdditionalWidgetView.setText(personalConveyanceDistance);
                mDutyStatusView.setText(getDutyStatusLabel(mDutyStatus));
                mDriveTimeLeftView.setText(driveTimeStringMax);
                mEffectiveShortOnDutyTimeLeftView.setText(dutyTimeStringMax);
                mLongOnDutyTimeLeftView.setText(commonDutyTimeStringMax);
            }
            else if (mScenario == BEGIN_PERSONAL_CONVEYANCE_SCENARIO && mHosResults == null)
            {
                mDriveTimeToViolationView.setText(mContext.getString(R.string.hos_zero_time));
                mAdditionalWidgetView.setText(mContext.getString(R.string.hos_zero_time));
                mDutyStatusView.setText(getDutyStatusLabel(mDutyStatus));
                mDriveTimeLeftView.setText(driveTimeStringMax);
                mEffectiveShortOnDutyTimeLeftView.setText(dutyTimeStringMax);
                mLongOnDutyTimeLeftView.setText(commonDutyTimeStringMax);
            }
            else
            {
                // The normal, yard-move and oilfield scenarios show the computed clocks and the
                // additional value chosen above.
                mDriveTimeLeftView.setText(driveTimeStringMax);
                mEffectiveShortOnDutyTimeLeftView.setText(dutyTimeStringMax);
                mLongOnDutyTimeLeftView.setText(commonDutyTimeStringMax);
                mDriveTimeToViolationView.setText(driveTimeToViolationString);
                mAdditionalWidgetView.setText(offDutyTimeString);
                mDutyStatusView.setText(getDutyStatusLabel(mDutyStatus));
            }
        }
    }

    /**
     * Publish an event telling that the driver must be logged out
     */
    private void publishForceDriverLogout()
    {
        // The event carries which driver to log out. It is posted through the pub/sub service,
        // which is resolved from the container on each call.
        ForceDriverLogout event = new ForceDriverLogout(mIsPrimaryDriver);
        IPubSub publisher = Container.getInstance().resolve(IPubSub.class);
        publisher.post(event);
    }

    /**
     * Show/hide the additional view on the widget
     *
     * @param isVisible true to show the additional view grouping on the widget, false to hide
     */
    private void displayAdditionalView(boolean isVisible)
    {
        // GONE rather than INVISIBLE, so the hidden label, value and both dividers take no space
        // in the layout.
        int visibility = isVisible ? View.VISIBLE : View.GONE;

        mAdditionalWidgetViewLabel.setVisibility(visibility);
        mAdditionalWidgetViewLabelDivider.setVisibility(visibility);
        mAdditionalWidgetView.setVisibility(visibility);
        mAdditionalWidgetViewDivider.setVisibility(visibility);
    }

    /**
     * Format distance based on unit of distance
     */
    private String formatDistance(float nDiatance)
    {
        // The input is in miles and is converted with GeoUtils when the driver uses kilometres. It
        // is formatted with one decimal in the default locale plus a trailing space, so 12.34
        // becomes "12.3 ".
        float fDistance = mDriverSession.isDriversUnitOfDistanceKm() ? (float)GeoUtils.milesToKm(nDiatance) : nDiatance;
        return String.format(Locale.getDefault(), "%.1f ", fDistance);
    }

    /**
     * Show/hide or activate/deactivate the Additional View on widget.
     */
    private void checkWidgetDisplay()
    {
        // return if hasn't started resuming
        if (mContext == null)
        {
            return;
        }

        // second view relates to air miles when distance restricted, on-duty time when working under a Canadian rule, and the rest break
        // when the rule has a rest break restriction or the driver is on a break. Otherwise, hide the second view since it won't be used
        displayAdditionalView(shouldDisplayAirMiles() == true || 
                             (DutyStatus.isWork(mDutyStatus) == true && mCurrentHosRule.isCanadianRule() == true) ||
                             mCurrentHosRule.hasRestBreakRestriction() == true ||
                             DutyStatus.isBreak(mDutyStatus) == true);

        // return if scenario hasn't changed
        if (mScenario == mPreScenario)
        {
            // Visibility of the additional view is recomputed on every refresh, but the scenario
            // styling below runs only when the scenario differs from the one last applied.
            return;
        }

        // Entering a non-blinking scenario stops any blink and restores the duty status
        // backgrounds, the extra label and the title colour. A move between personal conveyance
        // and yard move skips this reset.
        if (mScenario != BEGIN_PERSONAL_CONVEYANCE_SCENARIO &&
            mScenario != BEGIN_YARD_MOVE_SCENARIO)
        {
            // end yard move animation and personal conveyance animation
            mAnimatorSet.end();

            // return all backgrounds to the dashboard background color
            mDutyStatusExtraLabel.setVisibility(View.GONE);
            mDutyStatusLabel.setTextColor(ContextCompat.getColor(mContext, R.color.HOS_FONT_TITLE_COLOR));
            int colorGray = ContextCompat.getColor(mContext, R.color.colorDashboardBackground);
            mDutyStatusLabel.setBackgroundColor(colorGray);
            mDutyStatusView.setBackgroundColor(colorGray);
        }

        // The switch has a case for every value checkScenario can return; mPreScenario is updated
        // after it either way.
        switch (mScenario)
        {
            case NORMAL_SCENARIO:
            case BEGIN_YARD_MOVE_SCENARIO:
                mOilfieldViewImage.setVisibility(View.GONE);
                mOilfieldView.setVisibility(View.GONE);

                setTextViewColor(PRIMARY_COLOR_ID, mDriveTimeLeftView,
                                 mEffectiveShortOnDutyTimeLeftView,
                                 mLongOnDutyTimeLeftView);
                setTextViewColor(TITLE_COLOR_ID, mDriveTimeToViolationLabel,
                                 mAdditionalWidgetViewLabel,
                                 mDriveTimeLeftLabel,
                                 mEffectiveShortOnDutyTimeLeftLabel,
                                 mLongOnDutyTimeLeftLabel);
                mDriveTimeToViolationLabel.setText(mContext.getString(R.string.hos_drive_time_to_violation));
                // Yard move differs from normal only in starting the blink with the yard move
                // name, where normal resets the status colour.
                if (mScenario == NORMAL_SCENARIO)
                {
                    setTextViewColor(PRIMARY_COLOR_ID, mDutyStatusView);
                }
                else
                {
                    createDutyStatusBlink(R.string.hos_yard_move_name);
                }
                break;
            case BEGIN_OILFIELD_SCENARIO:
                Logger.get().i(LOG_TAG, "checkWidgetDisplay(): BEGIN_OILFIELD_SCENARIO");
                // Oilfield wait shows the banner in black and highlights every value while keeping
                // titles in the title colour; no blink is started here.
                mOilfieldViewImage.setVisibility(View.VISIBLE);
                mOilfieldView.setVisibility(View.VISIBLE);
                String oilfieldWait = mContext.getString(R.string.hos_oilfield_wait);
                mOilfieldView.setText(oilfieldWait);
                mOilfieldView.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_BLACK));
                setTextViewColor(HIGHLIGHT_COLOR_ID, mDutyStatusView,
                                 mDriveTimeToViolationView,
                                 mAdditionalWidgetView,
                                 mDriveTimeLeftView,
                                 mEffectiveShortOnDutyTimeLeftView,
                                 mLongOnDutyTimeLeftView);
                setTextViewColor(TITLE_COLOR_ID, mDriveTimeToViolationLabel,
                                 mAdditionalWidgetViewLabel,
                                 mDriveTimeLeftLabel,
                                 mEffectiveShortOnDutyTimeLeftLabel,
                                 mLongOnDutyTimeLeftLabel);
                break;
            case BEGIN_PERSONAL_CONVEYANCE_SCENARIO:
                mOilfieldViewImage.setVisibility(View.GONE);
                mOilfieldView.setVisibility(View.GONE);

                // setup values
                setTextViewColor(HIGHLIGHT_COLOR_ID, mDutyStatusView,
                                 mDriveTimeToViolationView,
                                 mAdditionalWidgetView);
                setTextViewColor(TITLE_COLOR_ID, mDriveTimeToViolationLabel,
                                 mAdditionalWidgetViewLabel);
                // Personal conveyance highlights the status and the two slots that now show
                // conveyance time and distance. It dims all three regular clocks together with
                // their titles.
                setTextViewColor(DISABLED_COLOR_ID, mDriveTimeLeftLabel,
                                 mDriveTimeLeftView,
                                 mEffectiveShortOnDutyTimeLeftLabel,
                                 mEffectiveShortOnDutyTimeLeftView,
                                 mLongOnDutyTimeLeftLabel,
                                 mLongOnDutyTimeLeftView);

                // The distance title gets the driver's unit symbol appended in parentheses,
                // matching the unit that formatDistance converts to.
                StringBuilder labelBuilder = new StringBuilder();
                labelBuilder.append(mContext.getString(R.string.hos_personal_conveyance_distance))
                            .append(" (")
                            .append(mDriverSession.getUnitOfDistanceSymbol())
                            .append(")");
                mAdditionalWidgetViewLabel.setText(labelBuilder);
                mDriveTimeToViolationLabel.setText(mContext.getString(R.string.hos_personal_conveyance_time));

                // start blinking
                createDutyStatusBlink(R.string.hos_personal_conveyance_name);
                break;
        }

        // Recorded last, so the next refresh in the same scenario skips the restyling above.
        mPreScenario = mScenario;
    }

    /**
     * Verify if Oil Field Waiting Time system is on or off.
     *
     * @return boolean true if Oil Field Waiting Time is on, false otherwise.
     */
    private boolean isOilfieldOn()
    {
        // True only when the current rule is an oilfield rule and the latest results report
        // oilfield wait as on. Each lookup tolerates a null rule, session or results.
        boolean isOilfieldRule = mCurrentHosRule != null && mCurrentHosRule.isOilfieldRule() == true;
        boolean isOilFieldWaitOn = mDriverSession != null && mDriverSession.getLastHOSResults() != null && mDriverSession.getLastHOSResults().isOilfieldWaitOn() == true;

        boolean isOn = isOilfieldRule == true && isOilFieldWaitOn == true;
        if (isOn)
        {
            Logger.get().d(LOG_TAG, "isOilfieldOn(): returning true");
        }
        return isOn;
    }

    /**
     * Check the current scenario
     *
     * @return the current scenario
     */
    private int checkScenario()
    {
        // The order matters: active personal conveyance wins over yard move, which wins over
        // oilfield wait. Both driver log checks are made against the current time.
        int scenario = NORMAL_SCENARIO;

        // The log is fetched again rather than passed in, so a missing log yields the oilfield or
        // normal scenario.
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        if (driverLog != null && driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()) == true)
        {
            scenario = BEGIN_PERSONAL_CONVEYANCE_SCENARIO;
        }
        else if (driverLog != null && driverLog.checkLatestYardMoveStatus(DTDateTime.now()) == true)
        {
            scenario = BEGIN_YARD_MOVE_SCENARIO;
        }
        else if (isOilfieldOn() == true)
        {
            scenario = BEGIN_OILFIELD_SCENARIO;
        }

        return scenario;
    }

    private String getDutyStatusLabel(int nDutyStatusCode)
    {
        String dutyStatusLabel;
        // The codes 1, 2 and 3 map to their status strings. Every other code, including unknown
        // ones, gets the hos_duty_status_of string.
        switch (nDutyStatusCode)
        {
            case 1:
                // sleeper
                dutyStatusLabel = mContext.getString(R.string.hos_duty_status_sl);
                break;
            case 2:
                // driving
                dutyStatusLabel = mContext.getString(R.string.hos_duty_status_dr);
                break;
            case 3:
                // on duty
                dutyStatusLabel = mContext.getString(R.string.hos_duty_status_on);
                break;
            default:
                dutyStatusLabel = mContext.getString(R.string.hos_duty_status_of);
                break;
        }
        return dutyStatusLabel;
    }

    /**
     * Set color of the text view specified.
     *
     * @param nPosition
     *            int the position of color corresponding to its type.
     * @param textViews
     *            Textview[] the text view to set color for.
     */
    private void setTextViewColor(int nPosition, TextView... textViews)
    {
        // Returns without change when there is no context to resolve colours from. Every element
        // of the array must be non-null.
        if (textViews == null || mContext == null)
        {
            return;
        }

        int color;
        final int nViewSize = textViews.length;
        // The colour is resolved separately for each view; an unknown selector leaves every view
        // unchanged.
        for (int i = 0; i < nViewSize; ++i)
        {
            if (nPosition == HIGHLIGHT_COLOR_ID)
            {
                color = ContextCompat.getColor(mContext, R.color.HOS_FONT_HIGHLIGHT_COLOR);
                textViews[i].setTextColor(color);
            }
            else if (nPosition == PRIMARY_COLOR_ID)
            {
                color = ContextCompat.getColor(mContext, R.color.HOS_FONT_PRIMARY_COLOR);
                textViews[i].setTextColor(color);
            }
            else if (nPosition == TITLE_COLOR_ID)
            {
                color = ContextCompat.getColor(mContext, R.color.HOS_FONT_TITLE_COLOR);
                textViews[i].setTextColor(color);
            }
            else if (nPosition == DISABLED_COLOR_ID)
            {
                color = ContextCompat.getColor(mContext, R.color.HOS_FONT_DISABLED_COLOR);
                textViews[i].setTextColor(color);
            }
        }
    }

    @Override
    public void setWidgetOnClickListener(View.OnClickListener clickListener)
    {
        // Before onCreateView the call is ignored, so a listener set that early is dropped.
        if (mRootView != null)
        {
            mRootView.setOnClickListener(clickListener);
        }
    }

    @Override
    public void restoreWidgetOnClickListener()
    {
        // Reinstalls this widget's own listener, or clears the root's listener when
        // getWidgetClickListener returns null.
        setWidgetOnClickListener(getWidgetClickListener());
    }

    //
    // Getting the UIColor for screen mode
    //

    @Override
    public void setUIColorForScreenMode()
    {
        // Motion mode takes precedence over violation mode, which takes precedence over normal.
        // The three display methods called here have empty bodies in this class.
        if (DashboardApplication.isCurrentUiModeInMotion() == true)
        {
            displayInMotionUI();
        }
        else if (DashboardApplication.isCurrentUiModeViolation() == true)
        {
            displayViolationUI();
        }
        else
        {
            displayNormalUI();
        }
    }

    @Override
    public void displayInMotionUI()
    {
    }

    @Override
    public void displayNormalUI()
    {
    }

    @Override
    public void displayViolationUI()
    {
    }

    @Override
    public void displayInDisconnectedUI()
    {
    }

    /**
     * Start blinking for the given duty status.
     */
    private void createDutyStatusBlink(int nDutyStatusResId)
    {
        // Without a context nothing starts, and the extra label stays as it was.
        if (mContext != null)
        {
            // Each blinked view's background cycles between colorAccent and
            // colorDashboardBackground.
            int nColorGrayTint = ContextCompat.getColor(mContext, R.color.colorAccent);
            int nColorFontTitle = ContextCompat.getColor(mContext, R.color.colorDashboardBackground);

            final List<Animator> animatorList = new ArrayList<Animator>();

            // Change the color to all label for this driver.
            setTextViewColor(HIGHLIGHT_COLOR_ID, mDutyStatusLabel, mDutyStatusView, mDutyStatusExtraLabel);

            // set duty status name
            mDutyStatusExtraLabel.setText(nDutyStatusResId);
            mDutyStatusExtraLabel.setVisibility(View.VISIBLE);

            animatorList.add(createBlinkAnimation(mDutyStatusExtraLabel, nColorGrayTint, nColorFontTitle));
            animatorList.add(createBlinkAnimation(mDutyStatusLabel, nColorGrayTint, nColorFontTitle));
            animatorList.add(createBlinkAnimation(mDutyStatusView, nColorGrayTint, nColorFontTitle));

            // The three animators run together on the shared set; checkWidgetDisplay and onDestroy
            // stop them with end().
            mAnimatorSet.playTogether(animatorList);

            mAnimatorSet.start();
        }
    }

    private ValueAnimator createBlinkAnimation(View view, int fromColor, int toColor)
    {
        // ObjectAnimator drives the view's setBackgroundColor through the backgroundColor
        // property. ArgbEvaluator blends each colour channel, since interpolating the packed int
        // would pass through unrelated colours.
        ValueAnimator anim = ObjectAnimator.ofInt(view, "backgroundColor", new int[] { fromColor, toColor });

        anim.setDuration(1500);
        anim.setEvaluator(new ArgbEvaluator());
        // Infinite repeats in reverse mode give a 1500 ms fade each way and a full cycle of 3
        // seconds, running until the set is ended.
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.REVERSE);

        return anim;
    }

    private boolean shouldDisplayAirMiles()
    {
        // Needs mHosResults to be non-null, which setRuleResult ensures before calling
        // checkWidgetDisplay. Air miles show only in the normal scenario, under a
        // distance-restricted rule, while the duty status is a work status.
        boolean isDistanceRestricted = mHosResults.getHosRules().isDistanceRestricted();
        return mScenario == NORMAL_SCENARIO && isDistanceRestricted && DutyStatus.isWork(mDutyStatus);
    }
}
