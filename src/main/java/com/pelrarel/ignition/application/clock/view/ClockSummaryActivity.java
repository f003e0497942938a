/*
 * Shows consecutive, daily and weekly duty times for the driver and, when a co-driver is logged
 * in, for the co-driver too. onCreate sets the layout, binds the text views and then fills them
 * once; nothing in this screen refreshes them afterwards. Each person's minutes come from that
 * person's ClockResults in the clock application, evaluated against the current duty-status entry
 * of the matching log. The minutes are clamped at zero and formatted with
 * StringUtils.minutesToPretty. The co-driver views are bound only when there is a co-login, so
 * both methods must test the same login state.
 */
package com.pelrarel.ignition.application.clock.view;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.clock.ClockApplication;
import com.pelrarel.ignition.application.clock.ClockResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

//Show the summary of Driver and CoDriver
public class ClockSummaryActivity extends TitleBarActivity {

    /**
     * The formatted strings are kept in fields after each fill; in this class only the matching
     * text views read them.
     */
    private TextView mDriverConsecOnDutyText;
    private String mDriverConsecDutyTime;
    private String mDriverTodayOnDutyTime;
    private String mDriverWeekOnDutyTime;
    private TextView mDriverConsecOnDutyTimeTextView;
    private TextView mDriverTodayOnDutyTimeTextView;
    private TextView mDriverWeekOnDutyTimeTextView;

    private LinearLayout mCoDriverLinearLayout;
    private TextView mCoDriverConsecOnDutyText;
    private String mCoDriverConsecDutyTime;
    private String mCoDriverTodayOnDutyTime;
    private String mCoDriverWeekOnDutyTime;
    private TextView mCoDriverConsecOnDutyTimeTextView;
    private TextView mCoDriverTodayOnDutyTimeTextView;
    private TextView mCoDriverWeekOnDutyTimeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clock_in_summary);
        initTitleBar(true, getString(R.string.clock_time_summary), null);

        intTextView();
        setTextForTextView();
    }

    private void intTextView(){
        mDriverConsecOnDutyText = (TextView)findViewById(R.id.clock_summary_driver_consecutive_on_duty_text);
        mDriverConsecOnDutyTimeTextView = (TextView)findViewById(R.id.clock_summary_consecutive_on_duty);
        mDriverTodayOnDutyTimeTextView = (TextView)findViewById(R.id.clock_summary_today_on_duty);
        mDriverWeekOnDutyTimeTextView = (TextView)findViewById(R.id.clock_summary_weekly_on_duty);

        mCoDriverLinearLayout = (LinearLayout)findViewById(R.id.clock_summary_co_driver_summary_linearlayout);
        // The co-driver views are looked up only when a co-driver is logged in. Otherwise the
        // whole co-driver section is hidden and these fields stay null.
        if(LoginApplication.getInstance().isCoLogin()){
            mCoDriverConsecOnDutyText = (TextView)findViewById(R.id.clock_summary_co_driver_consecutive_on_duty_text);
            mCoDriverConsecOnDutyTimeTextView = (TextView)findViewById(R.id.clock_summary_co_driver_consecutive_on_duty);
            mCoDriverTodayOnDutyTimeTextView = (TextView)findViewById(R.id.clock_summary_co_driver_today_on_duty);
            mCoDriverWeekOnDutyTimeTextView = (TextView)findViewById(R.id.clock_summary_co_driver_weekly_on_duty);
        }else {
            mCoDriverLinearLayout.setVisibility(View.GONE);
        }
    }

    private void setTextForTextView(){
        ClockApplication clockApplication = (ClockApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_CLOCK);

        //Driver
        ClockResults driverClockResults = clockApplication.getDriverClockResults();
        // mDriverLogManager is not declared in this class, so it is inherited through
        // TitleBarActivity. The current entry may be null and is passed to ClockResults as it is.
        IDutyStatusDriverLogEntry currentEntry = mDriverLogManager.getDriverLog().getCurrentDutyStatusDriverLogEntry();
        int consecutiveTime = driverClockResults.getConsecutiveTime(currentEntry);
        // A current entry with duty status 3 gets the consecutive on-duty label. A null entry or
        // any other status gets the off-duty label, and the number shown below it is the same
        // consecutive time either way.
        if(currentEntry != null && currentEntry.getDutyStatus() == 3) {
            mDriverConsecOnDutyText.setText(R.string.clock_widget_consecutive_time_on_duty);
        }else{
            mDriverConsecOnDutyText.setText(R.string.clock_widget_consecutive_time_off_duty);
        }
        int todayOnDutyTime = driverClockResults.getDailyOnDutyTime(currentEntry);
        int weekOnDutyTime = driverClockResults.getWeeklyOnDutyTime(currentEntry);

        // Negative results are shown as zero: a result of -5 minutes is formatted as 0, while 90
        // is formatted as given.
        mDriverConsecDutyTime = StringUtils.minutesToPretty((consecutiveTime>0)?consecutiveTime:0,false);
        mDriverTodayOnDutyTime = StringUtils.minutesToPretty((todayOnDutyTime>0)?todayOnDutyTime:0,false);
        mDriverWeekOnDutyTime = StringUtils.minutesToPretty((weekOnDutyTime>0)?weekOnDutyTime:0,false);

        mDriverConsecOnDutyTimeTextView.setText(" "+mDriverConsecDutyTime);
        mDriverTodayOnDutyTimeTextView.setText(" "+mDriverTodayOnDutyTime);
        mDriverWeekOnDutyTimeTextView.setText(" "+mDriverWeekOnDutyTime);

        //Co-driver
        if(LoginApplication.getInstance().isCoLogin()){
            ClockResults coDriverClockResults = clockApplication.getCoDriverClockResults();
            IDutyStatusDriverLogEntry currentCoDriverEntry = mDriverLogManager.getCoDriverLog().getCurrentDutyStatusDriverLogEntry();
            int coDriverConsecutiveTime = coDriverClockResults.getConsecutiveTime(currentCoDriverEntry);
            // The label rule matches the driver's: status 3 selects the on-duty label, and a null
            // entry or any other status selects the off-duty label.
            if(currentCoDriverEntry != null && currentCoDriverEntry.getDutyStatus()==3){
                mCoDriverConsecOnDutyText.setText(R.string.clock_widget_consecutive_time_on_duty);
            }else{
                mCoDriverConsecOnDutyText.setText(R.string.clock_widget_consecutive_time_off_duty);
            }
            int coDriverTodayTime = coDriverClockResults.getDailyOnDutyTime(currentCoDriverEntry);
            int coDriverWeeklyTime = coDriverClockResults.getWeeklyOnDutyTime(currentCoDriverEntry);

            mCoDriverConsecDutyTime = StringUtils.minutesToPretty((coDriverConsecutiveTime>0)?coDriverConsecutiveTime:0,false);
            mCoDriverTodayOnDutyTime = StringUtils.minutesToPretty((coDriverTodayTime>0)?coDriverTodayTime:0,false);
            mCoDriverWeekOnDutyTime = StringUtils.minutesToPretty((coDriverWeeklyTime>0)?coDriverWeeklyTime:0,false);

            mCoDriverConsecOnDutyTimeTextView.setText(" "+mCoDriverConsecDutyTime);
            mCoDriverTodayOnDutyTimeTextView.setText(" "+mCoDriverTodayOnDutyTime);
            mCoDriverWeekOnDutyTimeTextView.setText(" "+mCoDriverWeekOnDutyTime);
        }
    }
}
