/*
 * Prompts the driver to type a location for duty status events whose location is invalid, one
 * event at a time, starting from the database row id passed in the intent. A one-second Timer
 * posts to mHandler, which counts down on the UI thread. Any edit restarts the countdown, and when
 * it runs out the no-location text is written instead. After each write,
 * updateLocationForCurrentEvent hands over to showNextInvalidLocationEvent, which either reloads
 * the screen for the next invalid event through initialize or finishes. A second Timer replays a
 * beep at a fixed interval until onDestroy cancels both timers and clears the in-progress flag on
 * HOSApplication.
 */
package com.pelrarel.ignition.application.hos.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.common.sound.SoundBeep;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Auto Duty Status w/ Location Enabled Enter Location Prompt Activity
 * 
 *
 */
public class HOSAutoDSEnterLocationActivity extends BaseHOSTitleBarActivity implements SoundBeep
{
    /** the event db raw id should be processed */
    public final static String AUTO_DS_EVENT_DB_RAW_ID = "AUTO_DS_EVENT_DB_RAW_ID";
    /** the ds event Date Time */
    public final static String DS_EVENT_TIME = "DS_EVENT_TIME";
    private TextView mLocationInputDetailTextView;
    private ClearTextInputView mEnterLocation = null;
    private TextView mCountDownTextView;
    private Button mOkBtn = null;
    /**
     * Row id of the event being edited; -1 means none was passed, and initializeFirstEvent then
     * finishes the activity.
     */
    private long mEventDBRawId = -1;
    private IDutyStatusDriverLogEntry mDutyStatusEvent;
    /**
     * Seconds left on the prompt; the handler shows the value and then decrements it, so it runs
     * from DEFAULT_TIME_COUNTDOWN down to 0, and the timeout fires on the tick that finds -1.
     */
    private int mCountDown = DEFAULT_TIME_COUNTDOWN;
    private boolean mIsNeedBeep = false;
    private int mBeepSoundId = -1;
    private int mBeepFrequency = 0;
    private Timer mBeepTimer;    
    /**
     * Set when the countdown expired or the exempt/malfunction path filled the location; tells
     * showNextInvalidLocationEvent to finish instead of prompting for another event.
     */
    private boolean mIsTimerFinished = false;
    private Timer mTimer;
    /**
     * 3600 one-second ticks, one hour per event.
     */
    private static final int DEFAULT_TIME_COUNTDOWN = 3600;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.hos_auto_dutystatus_location_input );
        // A missing extra yields -1, which initializeFirstEvent treats as no event.
        mEventDBRawId = getIntent().getLongExtra(AUTO_DS_EVENT_DB_RAW_ID, -1);
        initTitleBar( false, getString(R.string.hos_auto_dutystatus_location_input_title), null ); 
        initializeFirstEvent();
        // no event to process, the activity is already finishing
        if (mDutyStatusEvent == null)
        {
            // finish() does not end onCreate, so this return keeps initialize from using a null
            // event.
            return;
        }
        initialize();
        //setting sound
        startBeep();
    }
    
    /**
     * Back is swallowed; the driver leaves only through Ok or the timeout.
     */
    @Override
    public void onBackPressed() 
    {
        //need disable back key
    }

    // Sets up the view, the prompt detail and the countdown timer
    private void initialize()
    {
        initializeView();
        initializeInputPromptDetail();
        initializeTimer();
    }
    
    private void initializeTimer()
    {
        
        // The task runs on the Timer's background thread and only posts an empty message, so the
        // countdown and view updates happen in mHandler.
        TimerTask task = new TimerTask()
        {
            public void run()
            {
                Message message = Message.obtain();
                mHandler.sendMessage(message);
            }
        };
        // initialize runs again for each following event, so the previous timer is cancelled
        // before a new one restarts the count.
        if (mTimer != null)
        {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mCountDown = DEFAULT_TIME_COUNTDOWN;
        // First tick after 100 ms, then every second: 3600 is shown at 0.1 s, 0 at 3600.1 s, and
        // the timeout fires at 3601.1 s.
        mTimer.schedule(task, 100, 1000); 
        // Sound id 6 every 30 seconds; only startBeep reads these values, and only onCreate calls
        // it.
        setBeepValue(true, 6, 30);
    }
    
    private void initializeView()
    {
        mLocationInputDetailTextView = (TextView) findViewById(R.id.location_input_detail); 
        mEnterLocation = (ClearTextInputView) findViewById(R.id.location_input);
        Driver driver = LoginApplication.getInstance().getDriver();
        
        // check Exemption or position compliance malfunction
        if ( (driver != null && driver.isEldExempt()) 
                || DiagnosticMalfunctionMonitorThread.getInstance().isPositionComplianceMalfunctionActive() )
        {
            mIsTimerFinished = true;
            timeOutManualInputLocation();
        }
        // Clears the input for each event, including when initialize is re-run for the next one.
        mEnterLocation.setText("");
        mCountDownTextView = (TextView) findViewById(R.id.location_input_count_down);
        mOkBtn = (Button) findViewById(R.id.location_input_yes);
        // Ok stays disabled until the input holds any text.
        mOkBtn.setEnabled(false);
        mEnterLocation.setTextChangedListener(new ITextChangedListener()
        {
            public void onTextChanged(CharSequence text)
            {
                // While time remains, each edit restarts the full hour; at 0 or below it is left
                // alone.
                if (mCountDown > 0)
                {
                    mCountDown = DEFAULT_TIME_COUNTDOWN;
                }
                if (!TextUtils.isEmpty(text))
                {
                    mOkBtn.setEnabled(true);
                }
                else 
                {
                    mOkBtn.setEnabled(false);
                }
            }
        });
        mOkBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                updateLocationForCurrentEvent();
            }
        });
    }
    
    private void initializeInputPromptDetail()
    {
        String prompt = getString(R.string.hos_auto_dutystatus_location_input_prompt_detail, DutyStatus.getName(mDutyStatusEvent.getDutyStatus()), DTUtils.toLocal(mDutyStatusEvent.getTimestamp()).toString("yyyy-MM-dd HH:mm:ss ap"));
        mLocationInputDetailTextView.setText(prompt);
    }
    
    private void initializeFirstEvent()
    {
        // The stored entry is cast to a duty status entry; an id that yields nothing leaves the
        // field null and finishes.
        if (mEventDBRawId != -1)
        {
            mDutyStatusEvent = (IDutyStatusDriverLogEntry) mDriverLogDatabaseManager.getDriverLogEntryById(mEventDBRawId);
        }
        if (mDutyStatusEvent == null)
        {
            finish();
        }
    }
    
    // manual input location for current event
    private void updateLocationForCurrentEvent()
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        IDriverLogEntryLocation locationDriverLogEntry = (IDriverLogEntryLocation)mDriverLogDatabaseManager.getDriverLogEntryById(mEventDBRawId);
        IDutyStatusDriverLogEntry dutyStatusEvent = mDutyStatusEvent;
        // Nothing is written when the log, the stored entry or the event is missing, or when the
        // stored entry already has a location valid for the event's accuracy. In every case
        // control moves on to the next event.
        if( ((driverLog == null) || (locationDriverLogEntry == null) || (dutyStatusEvent == null) )
           || (locationDriverLogEntry.isLocationValid(dutyStatusEvent.getVehicleInfoAccuracy()))){
            //do nothing
        }
        else {
            String enterLocation = mEnterLocation.getText();
            ((IDriverLogEntryLocation) dutyStatusEvent).setLocation(null, enterLocation, enterLocation);
            mDutyStatusEvent.setLocationAutoFilled(false);
            IEldDutyStatusData eldDutyStatusEvent = (IEldDutyStatusData)mDutyStatusEvent;
            // The exact no-location string written by timeOutManualInputLocation selects accuracy
            // computed from now with invalid GPS coordinates; any other text is marked as a manual
            // position.
            if( enterLocation.equals("No entered location from driver") ){
                eldDutyStatusEvent.getEldAttributes().setVehicleInfoAccuracy(mDriverLogUtils
                        .calculateVehicleInfoAccuracy(DTDateTime.now(), GpsLocation.GPS_LATITUDE_INVALID_VALUE, GpsLocation.GPS_LONGITUDE_INVALID_VALUE, driverLog));
            }
            else {
                eldDutyStatusEvent.getEldAttributes().
                setVehicleInfoAccuracy(VehicleInfoAccuracy.setManualPosition((byte) 0));
            }
            // Persists the changed location through the driver log.
            driverLog.updateDutyStatusDriverLogEntryLocation(mDutyStatusEvent, true);
        }
        showNextInvalidLocationEvent();
    }

    // show next invalid location event, or finish when there is none
    private void showNextInvalidLocationEvent()
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        // The search for the next invalid event is bounded by the primary driver's last small
        // reset time.
        DTDateTime lastTripTime = HOSApplication.getInstance().getLastSmallResetDateTimeForPrimaryDriver();
        IDutyStatusDriverLogEntry dsEvent = null;
        if (driverLog != null)
        {
            dsEvent = driverLog.retrieveLatestInvalidLocationDutyStatusDriverLogEntry(lastTripTime);
        }
        // in case have ds event: showNextInvalidLocationEvent
        if (dsEvent != null)
        {
            mEventDBRawId = dsEvent.getDbRawId();
            mDutyStatusEvent = dsEvent;
            // After a timeout or auto-fill, only the current event is filled; the screen closes
            // instead of prompting for the next one.
            if (mIsTimerFinished)
            {
                finishAllManualInputLocation();
                mIsTimerFinished = false;
            }
            else 
            {
                // Re-running initialize clears the input, rebuilds the prompt for the new event
                // and restarts the countdown at 3600.
                initialize();
            }
        }
        // in case do not have ds event: finish all manual input location
        else 
        {
            finishAllManualInputLocation();
        }
    }
    
    //finish all manual input location
    private void finishAllManualInputLocation()
    {
        finish();
    } 
     
    private void timeOutManualInputLocation()
    {
        // updateLocationForCurrentEvent compares against this exact text to choose the accuracy
        // calculation.
        String enterLocation = "No entered location from driver";
        // Put into the view because updateLocationForCurrentEvent reads the location from the
        // input, not from a parameter.
        mEnterLocation.setText(enterLocation); 
        updateLocationForCurrentEvent();
    } 
    
    @Override
    protected void onDestroy()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
        }
        stopBeep();
        // Cleared here, so the flag is reset however the activity ends.
        HOSApplication.getInstance().setAutoDutyStatusEventManualInputLocationInProgress(false);
        super.onDestroy();
    }
    
    /**
     *   Handler for the countdown timer
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {            
            // Each tick shows the remaining time and counts down; the branch below runs once the
            // count passes zero.
            if (mCountDown >= 0)
            {
                mCountDownTextView.setText(getString(R.string.hos_wait_autoclose_text, StringUtils.secondsToPretty(mCountDown)));
                mCountDown--;    
            }
            else
            {
                // Stops further ticks so the timeout runs only once per countdown.
                mTimer.cancel();
                mIsTimerFinished = true;
                timeOutManualInputLocation();
            }
        }
    };
    
    public void setBeepValue(boolean isNeedBeep, int beepSoundId, int beepFrequency )
    {
        mBeepFrequency = beepFrequency;
        mBeepSoundId = beepSoundId;
        mIsNeedBeep = isNeedBeep;
    }
    
    public void setBeepSoundId(int soundId) 
    {
        mBeepSoundId = soundId;
    }
    
    public void setBeepFrequency(int frequency) 
    {
        mBeepFrequency = frequency;
    }
   
    public void startBeep() 
    { 
        if(!mIsNeedBeep) 
        {
            return;
        }
        // Plays on the beep Timer's thread, not the UI thread.
        TimerTask task = new TimerTask()
        { 
            public void run()
            {
                AppSounds.play(mBeepSoundId, "", IgnitionApp.getContext());
            }
        };
        mBeepTimer = new Timer();
        // Beeps at once, then every mBeepFrequency seconds, e.g. 30 gives 30000 ms. The frequency
        // must be positive, because Timer.schedule throws IllegalArgumentException for a zero
        // period.
        mBeepTimer.schedule(task, 0, 1000L * mBeepFrequency);
    }
    
    public void stopBeep() 
    {
        // Null when mIsNeedBeep was false at startBeep, so there is nothing to cancel.
        if(mBeepTimer != null) 
        {
            mBeepTimer.cancel();
        }
    }
}
