/*
 * Lets a driver shift the time of the duty status change made on login or logout, then returns the
 * chosen time, minute offset and remark to the caller with RESULT_ADJUSTED. init reads the extras
 * and the intent action and sets the bounds on the time view. A logout allows only a forward shift
 * and a login only a backward one, subject to the driver's manual adjustment setting and the time
 * of the last duty status change. The OK button runs processAdjustDsTime, which clamps the time
 * and may ask for a remark. On login it also runs checkAdjustment, which can show a low time
 * warning, and confirming that warning returns the result. The screen completes itself at once
 * when no shift is allowed or during a silent mobile API logout.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.CommonAdjustTimeView;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ModHOSRules;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.Locale;

/**
 * Adjust Duty Status Change Time Activity
 */
public class AdjustDSTimeActivity extends BaseHOSTitleBarActivity
{
	/**
	 * Result code the caller receives when the adjustment is returned; a cancel only finishes the
	 * screen and sets no result here.
	 */
	public static final int RESULT_ADJUSTED = 2008005;
	/**
	 * Result key for the adjusted time, stored as the long from mAdjustToTime.getTime().
	 */
	public static final String BUNDLE_HOS_ADJUST_DS_TIME = "BUNDLE_HOS_ADJUST_DS_TIME";
	public static final String BUNDLE_ADJUSTED_MINUTES = "BUNDLE_ADJUSTED_MINUTES";
	public static final String BUNDLE_ADJUSTED_REMARK = "BUNDLE_ADJUSTED_REMARK";
	public static final String BUNDLE_ADJUST_TITLE = "BUNDLE_ADJUST_TITLE";
	public static final String BUNDLE_REQUIRE_REMARK = "BUNDLE_REQUIRE_REMARK";
	/**
	 * Request key that picks the primary or the co-driver log; the same key carries the value back
	 * in the result intent.
	 */
	public static final String BUNDLE_IS_DRIVER = "BUNDLE_IS_DRIVER";

    /**
     * Intent actions compared with the action string; the login action gives status 3 with a
     * backward tolerance, the logout action gives status 0 with a forward tolerance.
     */
    public static final String INTENT_ACTION_LOGIN = "BUNDLE_HOS_LOGIN";
    public static final String INTENT_ACTION_LOGOUT = "BUNDLE_HOS_LOGOUT";
    /**
     * Backward limit on login, 480 minutes.
     */
    private static final int ON_DUTY_PAST_TOLERANCE_MINUTES = (8 * 60);   // 8hours
    /**
     * Forward limit on logout, 240 minutes.
     */
    private static final int OFF_DUTY_FUTURE_TOLERANCE_MINUTES = (4 * 60);   // 4hours
    public static final int DIALOG_TYPE_VIOLATION = 0;
	/**
	 * 0 for logout and 3 for login; it stays at its default of 0 for any other action, so the OK
	 * path handles that case like a logout and skips the HOS check.
	 */
	private int mBtnStatusId;

	// Screen components
	private Button mOkButton, mCancelBtn;
	private CommonAdjustTimeView mAdjustTimeView;
	private ClearTextInputView mClearTextInputView;
	/**
	 * Set by processAdjustDsTime before any result intent is built; getAdjustTimeIntent reads it.
	 */
	private DTDateTime mAdjustToTime;
	private IDriverLog mDriverLog;
	/**
	 * Day start hour of the log, passed to HOSCalc; it is 0 when there is no log.
	 */
	private int mDayStartHour;
	private boolean mRequireRemark;
	/**
	 * Stays true only when the intent has no extras; when the extras lack the key, getBoolean
	 * returns false.
	 */
	private boolean mIsPrimaryDriver = true;
	/**
	 * Starts at 0, the same value as DIALOG_TYPE_VIOLATION, and this class sets only that value.
	 */
	private int mDialogType;

    private static final String LOG_TAG = AdjustDSTimeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hos_adjust_time);
        init();
	}

	private void init()
	{
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String title = "";
		if (bundle != null)
		{
			title = bundle.getString(BUNDLE_ADJUST_TITLE);
			mRequireRemark = bundle.getBoolean(BUNDLE_REQUIRE_REMARK, false);
			mIsPrimaryDriver = bundle.getBoolean(BUNDLE_IS_DRIVER);
		}
		
		// mDriverLog may be null here; the later call to getLastDutyStatusChangeDateTime checks
		// it.
		mDriverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
		mDayStartHour = (mDriverLog != null) ? mDriverLog.getDayStartHour() : 0;
		// -1 when there is no log, so neither setting test below matches and both full tolerances
		// apply.
		int conditionOnLogin = -1;
		if(mDriverLog != null)
		{
			conditionOnLogin = Config.getInstance().getHosModule(mDriverLog.getDriverId()).getManualAdjustmentDSChange();
		}
		int maxForthToleranceMinutes = 0;
		int maxBackToleranceMinutes = 0;
		String action = intent.getAction();
        
        if ((action != null) && (action.equals(INTENT_ACTION_LOGOUT)))
        {
          // Off-duty on logout button status
          mBtnStatusId = 0;
          // Manual adjustment settings 0 and 1 allow no adjustment on logout
          if (!(conditionOnLogin == 0 || conditionOnLogin == 1))
          {
            // For example, setting 2 on logout gives a forward limit of 240 minutes and a backward
            // limit of 0.
            maxForthToleranceMinutes = OFF_DUTY_FUTURE_TOLERANCE_MINUTES;
          }
        }
        else if ((action != null) && (action.equals(INTENT_ACTION_LOGIN)))
        {
        	// On-duty on login button status
        	mBtnStatusId = 3;
        	// Manual adjustment settings 0 and 2 allow no adjustment on login
        	if (!(conditionOnLogin == 0 || conditionOnLogin == 2))
        	{
        		// For example, setting 1 on login gives a backward limit of 480 minutes and a
        		// forward limit of 0.
        		maxBackToleranceMinutes = ON_DUTY_PAST_TOLERANCE_MINUTES;
        	}
        }
		
		// Initialize TitleBar here...
		initTitleBar(false, title, null);

		mAdjustTimeView = (CommonAdjustTimeView) findViewById(R.id.hos_adjust_time);
		// Do not allow the driver to go back further than their last duty status change
		int newMaxOffsetMinutes;
		DTTimeSpan minuteSpan;
		// Caps the backward offset at the minutes in the span built from the last change time. For
		// example, a 90 minute span with a 480 minute tolerance gives 90, and a 600 minute span
		// gives 480.
		if (mDriverLog != null && mDriverLog.getLastDutyStatusChangeDateTime() != null)
		{
			minuteSpan = new DTTimeSpan(mDriverLog.getLastDutyStatusChangeDateTime());
			if (minuteSpan.getTotalMinutes() < maxBackToleranceMinutes)
			{
				newMaxOffsetMinutes = (int)minuteSpan.getTotalMinutes();
			}
			else
			{
				newMaxOffsetMinutes = maxBackToleranceMinutes;
			}
		}
		else
		{
			newMaxOffsetMinutes = maxBackToleranceMinutes;
		}
		
		// Clamps both bounds at zero, so a negative span cannot produce a negative limit.
		maxForthToleranceMinutes = Math.max(maxForthToleranceMinutes, 0);
		newMaxOffsetMinutes = Math.max(newMaxOffsetMinutes, 0);
		
		// The rule gets the uncapped backward tolerance, the capped backward offset and the
		// forward tolerance.
		CommonAdjustTimeView.AdjustTimeRule adjustTimeRule = new CommonAdjustTimeView.AdjustTimeRule(maxBackToleranceMinutes, newMaxOffsetMinutes, maxForthToleranceMinutes);
		
		mAdjustTimeView.setAdjustTimeRule(adjustTimeRule);
		
		mClearTextInputView = (ClearTextInputView) findViewById(R.id.hos_duty_status_change_remark);
		// Switches the OK button label between OK and Skip as the remark changes.
		mClearTextInputView.setTextChangedListener(mITextChangedListener);
		
		mOkButton = (Button) findViewById(R.id.hos_btn_ok);
		mOkButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AdjustDSTimeActivity.this.processAdjustDsTime();
			}
		});
		mCancelBtn = (Button) findViewById(R.id.hos_btn_cancel);
		mCancelBtn.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
                finish();
		    }
		});
		Logger.get().v(LOG_TAG, "maxBack = " + maxBackToleranceMinutes + ", maxForth = " + maxForthToleranceMinutes);
        // Applies the current motion state at once, so the controls start disabled if the vehicle
        // is already moving.
        onMotionStateChanged(VehicleApplication.getInstance().isInMotion());
        // Skip the screen when no adjustment is possible or during a silent mobile API logout
        LoginApplication loginApplication = LoginApplication.getInstance();
        if((newMaxOffsetMinutes == 0 && maxForthToleranceMinutes == 0) ||
                (loginApplication != null && loginApplication.isMobileApiLoggingOut() && loginApplication.isCommandSilentMode()))
        {
           // Runs the OK path with whatever offset the view holds. On login this can still open
           // the low time warning instead of closing the screen.
           processAdjustDsTime();
        }
	}
	
	/**
	 * Checks whether the adjusted time leaves the driver low on drive or duty time
	 * and shows a warning dialog if so
	 * @return true if a warning dialog was shown
	 */
	private boolean checkAdjustment()
	{
		// Returns true only when a warning dialog was opened; the caller then waits for the dialog
		// instead of returning the result.
		boolean retval = false;
        String driverId = (mDriverLog != null) ? mDriverLog.getDriverId() : null;
        Driver driver = LoginApplication.getInstance().getDriverById(driverId);
        // Sleeper berth pairing flag of the driver; it is passed to HOSCalc and is false when no
        // driver matches the id.
        boolean pairAsmTo = (driver != null) ? driver.getSBWillPair() : false;
        
		if (mDriverLog == null)
		{
			// With no log there is nothing to evaluate, so the caller returns the result directly.
			return false;
		}
				
        ModHOSRules modHOSRules = Config.getInstance().getHosRules();
        if(modHOSRules != null)
        {
            IHosRule hosRule = modHOSRules.getRule(mDriverLog.getLastHosRuleId());
    		// Entries from the log for the adjusted time; the earliest time among them sets the
    		// start of the range used to collect the HOS rules.
    		List<IDriverLogEntry> logEntries = mDriverLog.getHosEngineCalcEntries(mAdjustToTime, 2);
    		DTDateTime minDtTime = IDriverLog.getEarliestDt(logEntries);		
    
    		// calculate and display
    		HOSRulesResults results = new HOSCalc(hosRule).calculate(mDriverLog.getUniqueHosRules(minDtTime, mAdjustToTime), logEntries, mAdjustToTime,
    				DTUtils.getTimeOffsets(), mDayStartHour, pairAsmTo, true);
    		
    		if (results != null)
    		{
    		  // Negative values mean the limit is already passed. They are clamped to 0, which
    		  // fails the positive test below, so no low drive time warning appears in that case.
    		  int driveSecondsLeftToViolation = results.getDriveSecondsLeftToViolation();
    		  if(driveSecondsLeftToViolation < 0)
    		  {
    		      driveSecondsLeftToViolation = 0;
    		  }
    		  
    		  int onDutySecondsLeft = results.getOnDutySecondsLeft();
    		  if(onDutySecondsLeft < 0)
    		  {
    		      onDutySecondsLeft = 0;
    		  }
    		  
    		  // Driver in warning but not in violation
    		  if ((driveSecondsLeftToViolation > 0)&&(driveSecondsLeftToViolation <= 3600)
    		        && ((onDutySecondsLeft - 3600) >= 0))
    		  {
    		    // Drive warning case: more than 0 and at most 3600 seconds of driving left while
    		    // at least an hour of duty remains. For example, 1800 s of drive and 7200 s of
    		    // duty shows a 30 minute message.
    		    String minutesLeft = StringUtils.secondsToTruncatedMinutesPretty(driveSecondsLeftToViolation);
    		    
    		    String title = this.getString(R.string.notification_hos_daily_low_drive_time_title);
    		    String message = this.getString(R.string.notification_hos_daily_low_drive_time_content, 
    		                                    new Object[]{minutesLeft});
    		    
                mDialogType = DIALOG_TYPE_VIOLATION;
                // Show alert dialog
            	this.startDialogBox(title, message, IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON);
    		    retval = true;
    		  }
    		  // Less than one hour of on-duty time left
    		  else if((onDutySecondsLeft > 0) && (onDutySecondsLeft < 3600))
    		  {
    		    // Reached, for example, with 1800 s of on-duty time left. The drive warning
    		    // requires an hour or more of duty, so the two cases never both match.
    		    String title = this.getString(R.string.notification_hos_daily_low_duty_time_title);		    
    		    String message = "";
    		    int minutes =0;
    		    boolean isRestOrBreak = false;
    		    // check to see if condition is part of break period (which is in minutes) or reset(hours)
    		    switch(results.getExtendDriveCondition())
                {
                    // Case 0 is a break, measured in minutes, and gets the rest break message.
                    // Every other case divides seconds by 3600, so the value is in whole hours;
                    // for example, 36000 s gives 10. Integer division truncates, and an unknown
                    // condition or a null rule leaves 0.
                    case 0:
                    	isRestOrBreak = true;
                    	if(hosRule != null)
                        {
                        	minutes = hosRule.getMinBreakPeriodSeconds()/60; 
                        }
                    	break;
                    case 1:
                    	if(hosRule != null)
                        {
                        	minutes = hosRule.getSmallResetSeconds()/3600;
                        }
                    	break;
                    case 2:
                    	minutes =  results.getEffectiveRuleBigResetSeconds()/3600 ;
                    	break;
                    case 3:
                    	if(hosRule != null)
                    	{
                    		minutes = hosRule.getCanadianMinDailyOffDutySeconds()/3600;
                    	}
                    	break;
                    case 4:
                    	if(hosRule != null)
                    	{
                    		minutes = hosRule.getCanadianMinReqConsecBreakTimeSeconds()/3600 ;
                    	}
                    	break;
                    case 5:
                    	if(hosRule != null)
                    	{
                    		minutes = hosRule.getCanadianMinExtraCumulOffDutySeconds()/3600 ;
                    	}
                    	break;
                }
                    
                Object[] arguments;
                
                // Only case 0 uses the rest break message; every other condition, including an
                // unknown one, uses the reset message.
                if (isRestOrBreak)
                {
                	arguments = new Object[] { Integer.valueOf(minutes) };
                    message = this.getString(R.string.notification_hos_adjust_on_duty_rest_break_content,
                                             arguments);
                }
                else
                {
                	arguments = new Object[] { Integer.valueOf(minutes) };
                    message = this.getString(R.string.notification_hos_adjust_on_duty_reset_content,
                                             arguments);
                }
                
                mDialogType = DIALOG_TYPE_VIOLATION;
                // Show alert dialog
            	this.startDialogBox(title, message, IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON);
    		    retval = true;
    		  }   		  
    		}
        }
		
		return retval;
	}
	
	@Override
	protected void processAlertDialogOneButton()
	{
		super.processAlertDialogOneButton();
	}
	
	/**
	 * Accepting the warning returns the adjustment and closes the screen.
	 */
	@Override
	protected void processConfirmDialogClickOk()
	{
		super.processConfirmDialogClickOk();
		if (mDialogType == DIALOG_TYPE_VIOLATION)
		{
			setAdjustTimeResult();
		}
	}
	
	@Override
	protected void processConfirmDialogClickNo()
	{
		super.processConfirmDialogClickNo();
		// Declining the warning keeps the screen open so the driver can pick another time.
		if (mDialogType != DIALOG_TYPE_VIOLATION)
		{
			AdjustDSTimeActivity.this.finish();
		}
	}
	
	private void processAdjustDsTime()
	{
		// An unchanged offset uses the current time, not the view's time.
		int adjustedMinutes = mAdjustTimeView.adjustedMinutes();
		if(adjustedMinutes == 0)
		{
		    // If no changes made by driver, use current time as adjust time
		    mAdjustToTime = DTDateTime.now();
		}
		else
		{
		    mAdjustToTime = mAdjustTimeView.getAdjustedTime();
		}
		
		DTDateTime lastDsChangeDt = (mDriverLog != null) ? mDriverLog.getLastDutyStatusChangeDateTime() : null;
		// The result may not fall before the last duty status change. For example, a last change
		// at 10:00 with an adjusted time of 9:45 gives 10:00.
		if(lastDsChangeDt != null && !lastDsChangeDt.isLessEq(mAdjustToTime))
		{
		    mAdjustToTime = lastDsChangeDt;
		}
		Logger.get().v(LOG_TAG, String.format(Locale.US, "processAdjustDsTime(): adjusting by %1$d minutes", adjustedMinutes));
		// A remark is demanded only when the driver actually moved the time.
		if (mRequireRemark && adjustedMinutes != 0)
		{
			// An empty remark shows an alert and returns no result, so the screen stays open.
			if (mClearTextInputView.getText().length() == 0)
			{
				String msg, title;
				title = this.getString(R.string.hos_remark_input_title);
				msg = this.getString(R.string.hos_remark_input_text);
				this.startDialogBox(title, msg, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
			}
			else
			{
				// Check for violation
	            if (mBtnStatusId == 3)
	            {
                    // Return the adjusted time if there is no violation warning
                    if (!checkAdjustment())
                    {
            		    setAdjustTimeResult();
                    }
	            }
	            else if (mBtnStatusId == 0)
	            {
               		setAdjustTimeResult();
	            }    
    			return;
			}
		}
		else
		{
            // Check for violation
            if (mBtnStatusId == 3)
            {
                // Return the adjusted time if there is no violation warning
                if (!checkAdjustment())
                {
        		    setAdjustTimeResult();
                }
            }
            else if (mBtnStatusId == 0)
            {
           		// A logout returns at once, without the HOS check.
           		setAdjustTimeResult();
            }
		}
	}
	
	private void setAdjustTimeResult()
	{
		Intent intent = getAdjustTimeIntent();
		// Echoes the driver flag so the caller knows which log the adjustment belongs to.
		intent.putExtra(AdjustDSTimeActivity.BUNDLE_IS_DRIVER, mIsPrimaryDriver);
		setResult(RESULT_ADJUSTED, intent);
		finish();
	}

	/**
	 * Builds the result intent with the adjusted time, minutes and remark
	 * @return the result intent
	 */
	private Intent getAdjustTimeIntent()
	{
		Intent intent = new Intent();
		
		Bundle bundle = new Bundle();
		// Requires mAdjustToTime, so this runs only after processAdjustDsTime has set it.
		bundle.putLong(BUNDLE_HOS_ADJUST_DS_TIME, mAdjustToTime.getTime());
		// The minutes are read again from the view and are not reduced when the time was clamped
		// to the last change.
		bundle.putInt(BUNDLE_ADJUSTED_MINUTES, mAdjustTimeView.adjustedMinutes());
		bundle.putString(BUNDLE_ADJUSTED_REMARK, mClearTextInputView.getText());
		intent.putExtras(bundle);

		return intent;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * When the text is changed the button text needs to be changed. This method is called when that should happen.
	 */
	private final ITextChangedListener mITextChangedListener = new ITextChangedListener()
	{

		@Override
		public void onTextChanged(CharSequence text)
		{
			// One character still shows Skip; the label becomes OK only from two characters on.
			final int resourceId = text.length() > 1 ? R.string.btn_ok : R.string.btn_skip;
			mOkButton.setText(resourceId);
		}
	};

	@Override
	public void onMotionStateChanged(boolean inMotion)
    {
	    // Uses the active driver session's id, not the id of the log shown here.
	    boolean allowCodriverWhileMotion = Config.getInstance().getHosModule(LoginApplication.getInstance().getDriverSession().getDriverId()).isAllowCoDriverWhileMotion();
	    // A co-driver may use the screen while moving only when the setting allows it; otherwise
	    // every control is disabled in motion and enabled again when stopped.
	    if (mIsPrimaryDriver || !allowCodriverWhileMotion)
	    {
            this.invalidateOptionsMenu();
            
            if (mAdjustTimeView != null)
            {
            	mAdjustTimeView.setEnabled(!inMotion);
            }
            if (mClearTextInputView != null)
            {
            	mClearTextInputView.setEnabled(!inMotion);
            }
            if (mOkButton != null)
            {
            	mOkButton.setEnabled(!inMotion);
            }
	        if (mCancelBtn != null)
	        {
	            mCancelBtn.setEnabled(!inMotion);
	        }
	    }
    }
}
