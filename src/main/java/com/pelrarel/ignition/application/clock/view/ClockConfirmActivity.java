/*
 * Shows a yes/no confirmation screen for a clock-in or clock-out of either the driver or the
 * co-driver, chosen by two boolean extras on the launching intent. onCreate reads the extras and
 * looks up the clock application through the application manager, then builds the title, message
 * and button listeners from those flags. Pressing OK passes the two flags to the clock
 * application's doClock and closes the screen, while Cancel only closes it. The extras must be
 * read before the view is built, because the title and message depend on them.
 */
package com.pelrarel.ignition.application.clock.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.clock.ClockApplication;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.xrsmainlibs.R;

public class ClockConfirmActivity extends TitleBarActivity {
    public static final String LOG_TAG = ClockConfirmActivity.class.getSimpleName();

    /**
     * Extra keys for the launching intent, both read with getBoolean. If the bundle exists but one
     * key is absent, that flag reads as false, which means clock out or co-driver.
     */
    public static final String KEY_CLOCK_INFO_IS_CLOCK_IN_EVENT = "com.pelrarel.ignition.application.clock.view.mIsClockInEvent";
    public static final String KEY_CLOCK_INFO_IS_DRIVER_CLOCK = "com.pelrarel.ignition.application.clock.view.mIsDriverClock";

    private ClockApplication mClockApplication;
    /**
     * Set only when the intent carried an extras bundle; the OK listener checks it to decide
     * whether to record anything at all.
     */
    private boolean mGetIntentSuccess = false;

    /**
     * These true defaults survive only when there is no extras bundle, and in that case OK records
     * nothing, so they only shape the displayed title and message.
     */
    private boolean mIsClockInEvent = true;
    private boolean mIsDriverClock = true;

    private Button mOkButton;
    private Button mCancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up its views by id.
        setContentView(R.layout.common_confirm);

        //Initialization
        initialize();
        //Init View
        initView();
    }

    //Initialization
    private void initialize(){
        Bundle data = getIntent().getExtras();
        if(data != null){
            mGetIntentSuccess = true;
            //True = clock in, False = clock out
            mIsClockInEvent = data.getBoolean(KEY_CLOCK_INFO_IS_CLOCK_IN_EVENT);
            //True = Driver, False = Codriver
            mIsDriverClock = data.getBoolean(KEY_CLOCK_INFO_IS_DRIVER_CLOCK);
        } else {
            mGetIntentSuccess = false;
        }

        mClockApplication = (ClockApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_CLOCK);
        if (mClockApplication == null) {
            finishDisplay();
        }
    }

    //Init View
    private void initView(){

        TextView messageText = (TextView)findViewById(R.id.confirm_message);
        //init ok button
        mOkButton = (Button)findViewById(R.id.btn_yes);
        //init cancel button
        mCancelButton = (Button)findViewById(R.id.btn_no);

        //init title string value
        String whichTitle = null;
        // The role label is inserted into the clock-in or clock-out title format; for example, a
        // co-driver clocking out gets the clock-out title filled with the co-driver label.
        if(mIsDriverClock){
            whichTitle = getString(R.string.hos_title_driver);
        } else {
            whichTitle = getString(R.string.hos_title_co_driver);
        }

        if(mIsClockInEvent){
            //clock in message
            initTitleBar(true, getString(R.string.clock_in_title, whichTitle), null);
            messageText.setText(R.string.clock_press_ok_to_clock_in);
        } else {
            //clock out message
            initTitleBar(true, getString(R.string.clock_out_title, whichTitle), null);
            messageText.setText(R.string.clock_press_ok_to_clock_out);
        }

        mOkButton.setText(R.string.btn_ok);
        //ok button listener
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag pair maps directly onto doClock's two arguments, driver flag first and
                // clock-in flag second; for example, a co-driver clocking in calls doClock(false,
                // true).
                if(mGetIntentSuccess){
                    if(mIsDriverClock){
                        if(mIsClockInEvent){
                            mClockApplication.doClock(true, true);
                        } else {
                            mClockApplication.doClock(true, false);
                        }
                    } else {
                        if(mIsClockInEvent){
                            mClockApplication.doClock(false, true);
                        } else {
                            mClockApplication.doClock(false, false);
                        }
                    }
                } else {
                    // Without extras the event is only logged and no clock call is made.
                    SysLog.error(SysLog.SL_MODULE_CLOCK,LOG_TAG, "Can not get Intent data! So, no click listener!", null);
                }
                // The screen closes after OK whether or not a clock event was recorded.
                finish();
            }
        });

        //cancel button text
        mCancelButton.setText(R.string.btn_cancel);
        //cancel button listener
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((LinearLayout)findViewById(R.id.alert_layout)).setVisibility(View.GONE);
    }

}
