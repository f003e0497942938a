package com.pelrarel.ignition.application.hos;

import android.os.Bundle;
import android.text.TextUtils;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.finitestatemachine.contract.FiniteStateMachine;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResponseData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.api.MobileAPIApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;
import java.util.ArrayList;
import java.util.Map;

// Handles HOS mobile API commands and duty status changes.
@SuppressWarnings("HardcodedFileSeparator")
public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
    private static final String                 LOG_TAG;

    private final Fleet						    mFleet = Fleet.getInstance();
	private final Config                        mConfig = Config.getInstance();
	private ChangeDutyStatusStateMachine        mChangeDutyStatusStateMachine;

	/**
	 * Builds the HOS status response for the driver and the co-driver. Version "2.0" reports the lowest of the
	 * remaining timers and adds the time to violation.
	 */
    private String executeHosStatusCmd(String apiVer)
    {
		StringBuilder data = new StringBuilder();
		
		LoginApplication loginApp 	= LoginApplication.getInstance();
		if (!loginApp.isLogin()) {
			data.append(MobileAPIApplication.buildResponse(8, "No HOS session running!"));
			return data.toString();
		}

        Driver driver 				= loginApp.getDriver();
        Driver codriver 			= loginApp.getCoDriver();
        DriverSession session       = loginApp.getDriverSession();
        DriverSession coSession     = loginApp.getCoDriverSession();
        HOSRulesResults results 	= session.getLastHOSResults();
        LinkedObc linkedObc			= VehicleApplication.getLinkedObc();
        boolean negativeTimersEnabled = mConfig.getHosModule().isNegativeHosTimersEnabled();
        String name;
        Tractor tractor;

        // Each field is written as ";key=value" after "resp=ack", and a missing driver writes
        // empty values so every key is still present.
        data.append("resp=ack").append(";did=").append(driver != null? driver.getId(): "")
                .append(";dfname=").append(driver != null? driver.getFirstName(): "")
                .append(";dlname=").append(driver != null? driver.getLastName(): "");

		name = linkedObc.getVehicleName();
		data.append(";tractornum=").append(StringUtils.isEmpty(name) ? "" : name);
		name = IgnitionGlobals.getLastTrailer().getName();
		data.append(";trailernum=").append(StringUtils.isEmpty(name) ? "" : name);
		name = linkedObc.getObcDeviceId();
		tractor = StringUtils.isEmpty(name) ? null : mFleet.getTractorByAddress(name);
		data.append(";tractorvin=").append(tractor == null ? "" : tractor.getVin());
		name = ApplicationsRuntimeData.getInstance().getCompanyDetails().getName();
		data.append(";carriername=").append(StringUtils.isEmpty(name) ? "" : name);
		data.append(";cusdot=").append(mConfig.getHosModule().getDotNumber());

		IDriverLog driverLog = mDriverLogManager.getDriverLog(); 
		// With no driver log the duty status falls back to 0 before it is turned into a symbol.
		int dutyStatus = driverLog != null ? driverLog.getCurrentDutyStatus() : 0;

		int driveRemainingSeconds = results != null ? results.getDriveSecondsLeftToViolation() : 0;
		int dailyRemainingSeconds = results != null ? results.getOnDutySecondsLeft() : 0;
		// Version "2.0" replaces the drive figure with the lowest of drive, short on-duty and long
		// on-duty time left, and the daily figure with the lower of the two on-duty limits.
		// Example: drive 300 min, short 120 min, long 900 min gives 120 min for both fields.
		if (apiVer.equals("2.0") && results != null) {
			driveRemainingSeconds = Math.min(Math.min(results.getDriveSecondsLeft(),
					results.getEffectiveShortOnDutySecondsLeft()), results.getTotalLongOnDutySecondsLeft());
			dailyRemainingSeconds = Math.min(results.getEffectiveShortOnDutySecondsLeft(),
					results.getTotalLongOnDutySecondsLeft());
		}

        data.append(";hosstatus=").append(DutyStatus.getSymbol(dutyStatus))
			.append(";hosrule=").append(results != null? results.getHosRules().getRuleAbbreviation(): "")
			.append(";leftdtime=")
			.append(results != null? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(driveRemainingSeconds) :
			StringUtils.secondsToTruncatedMinutesPretty(driveRemainingSeconds):"")
			.append(";consectimeoff=")
			.append(results != null? StringUtils.secondsToTruncatedMinutesPretty(results.getConsecSecondsOff()): "")
			.append(";leftweeklytime=")
			.append(results != null? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(results.getTotalLongOnDutySecondsLeft()) :
			StringUtils.secondsToTruncatedMinutesPretty(results.getTotalLongOnDutySecondsLeft()) : "")
			.append(";leftdailytime=")
			.append(results != null? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(dailyRemainingSeconds) :
			StringUtils.secondsToTruncatedMinutesPretty(dailyRemainingSeconds) : "")
			.append(";specialdrivingcondition=");

		String specialCondition = "";
		// This reads the driver log without the null check used above, so a missing driver log
		// fails here rather than reporting duty status 0.
		boolean pcActive = mDriverLogManager.getDriverLog().checkLatestPersonalConveyanceStatus(new DTDateTime());
		boolean ymActive = YardMoveHandler.getInstance().isYardMoveActive();
		// A special driving condition is only reported when HOS results exist, and personal
		// conveyance wins when both specials are active.
		if (results != null) {
			if (pcActive) specialCondition = "personalconveyance";
			else if (ymActive) specialCondition = "yardmove";
		}
		data.append(specialCondition);

		if (apiVer.equals("2.0")) {
            // Time to violation is the lowest of the three remaining timers and the drive time
            // left to violation. Example: 300, 120 and 900 minutes with 90 minutes to violation
            // reports 90 minutes.
            data.append(";timetoviolation=").append(results != null
					? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(Math.min(
							Math.min(Math.min(results.getDriveSecondsLeft(), results.getEffectiveShortOnDutySecondsLeft()),
									results.getTotalLongOnDutySecondsLeft()), results.getDriveSecondsLeftToViolation()))
							:StringUtils.secondsToTruncatedMinutesPretty(Math.min(Math.min(Math.min(results.getDriveSecondsLeft(),
							results.getEffectiveShortOnDutySecondsLeft()), results.getTotalLongOnDutySecondsLeft()),
							results.getDriveSecondsLeftToViolation()))
					: "");
        }

        // From here on every field is for the co-driver, so results switches to the co-driver
        // session; the driver's results are not read again.
        results = coSession.getLastHOSResults();
        data.append(";codid=").append(codriver == null ? "" : codriver.getId())
			.append(";cofname=").append(codriver == null ? "" : codriver.getFirstName())
			.append(";colname=").append(codriver == null ? "" : codriver.getLastName());

		driverLog = mDriverLogManager.getCoDriverLog();
		dutyStatus = (driverLog != null) ? driverLog.getCurrentDutyStatus() : 0;

		driveRemainingSeconds = results != null ? results.getDriveSecondsLeftToViolation() : 0;
		dailyRemainingSeconds = results != null ? results.getOnDutySecondsLeft() : 0;
		if (apiVer.equals("2.0") && results != null) {
			driveRemainingSeconds = Math.min(Math.min(results.getDriveSecondsLeft(),
					results.getEffectiveShortOnDutySecondsLeft()), results.getTotalLongOnDutySecondsLeft());
			dailyRemainingSeconds = Math.min(results.getEffectiveShortOnDutySecondsLeft(),
					results.getTotalLongOnDutySecondsLeft());
		}

		// When a co-driver is present but has no results, the rule field carries the literal text
		// "null", while the other co-driver fields stay empty.
		data.append(";cohosstatus=").append(codriver == null ? "" : DutyStatus.getSymbol(dutyStatus)).append(";cohosrule=")
				.append(codriver == null ? "" : results != null ? results.getHosRules().getRuleAbbreviation() : "null")
				.append(";coleftdtime=")
				.append(results != null
						? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(driveRemainingSeconds) :
								StringUtils.secondsToTruncatedMinutesPretty(driveRemainingSeconds) : "")
				.append(";coconsectimeoff=")
				.append(results != null ? StringUtils.secondsToTruncatedMinutesPretty(results.getConsecSecondsOff()) : "")
				.append(";coleftweeklytime=")
				.append(results != null
						? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(results.getTotalLongOnDutySecondsLeft()) :
								StringUtils.secondsToTruncatedMinutesPretty(results.getTotalLongOnDutySecondsLeft()) : "")
				.append(";coleftdailytime=")
				.append(results != null
						? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(dailyRemainingSeconds) :
								StringUtils.secondsToTruncatedMinutesPretty(dailyRemainingSeconds) : "");

        if (apiVer.equals("2.0")) {
            data.append(";cotimetoviolation=").append(results != null
					? negativeTimersEnabled ? StringUtils.secondsToNegativeMinutesPretty(
							Math.min(Math.min(Math.min(results.getDriveSecondsLeft(), results.getEffectiveShortOnDutySecondsLeft()),
									results.getTotalLongOnDutySecondsLeft()), results.getDriveSecondsLeftToViolation()))
							: StringUtils.secondsToTruncatedMinutesPretty(Math.min(Math.min(Math.min(results.getDriveSecondsLeft(),
							results.getEffectiveShortOnDutySecondsLeft()), results.getTotalLongOnDutySecondsLeft()),
							results.getDriveSecondsLeftToViolation()))
					: "");
        }
        
		return data.toString();
    }

	
	/**
	 * Determine whether the Unhandled UVA notification should be displayed. 
     *
	 * @return The response telling whether an unhandled UVA exists.
	 */
	private String executeUnhandledUvaExists()
	{
		String data;

        // Error 5 is returned whenever the review cannot be shown, not only when no vehicle is
        // linked, since canShowUvaReview also checks the log, the driver and the duty status.
        if (!canShowUvaReview()) {
            data = MobileAPIApplication.buildResponse(5,
                    "text=Unhandled UVA cannot be retrieved when there is no vehicle linked.");
        } else {
            data = MobileAPIApplication.buildResponse(0,
                    "unhandledUVAExists="+HOSProcessor.getInstance().hasUva());
        }

		return data;
	}


	/**
	 * Determine whether the unhandled UVA review can be shown.
	 * 
	 * @return
	 * True in ELD test mode, or for a non-exempt driver in duty status 3 while in AOBRD mode or one of the
	 * two vehicle states checked below.
	 * False otherwise.
	 */
	public boolean canShowUvaReview()
	{
		// ELD Test mode always meets UVA visibility requirements.
		if (IgnitionGlobals.isEldTest()) {
			return true;
		}

		IDriverLog log = this.mDriverLogManager.getDriverLog();
		if (log == null) {
			return false;
		}

		Driver driver = LoginApplication.getInstance().getDriver();
		if (driver == null) {
			return false;
		}
		
		boolean exempt = driver.isEldExempt();
		int status = log.getCurrentDutyStatus();
        int obcState = VehicleApplication.getInstance().getState();
		// An unhandled UVA can only occur in duty status 3, and then only in AOBRD mode or while
		// the vehicle is in one of the two OBC states checked here.
		boolean unhandledUvaCanOccur = (
		    this.mConfig.getHosModule().isAobrdHostMode()
		    || obcState == 8736
             || obcState == 8466
            )
                && 3 == status;

		// ELD-exempt drivers never see the review, even when the other conditions hold.
		return !exempt && unhandledUvaCanOccur;
	}
	
	
	/**
	 * Checks for unacknowledged edits for the passed in session.
     *
	 * @return The response telling whether there is any unacknowledged edit for the log type.
	 */
	private String executeUnacknowledgedCarrierEditsExist(String apiArgList)
	{
		String data;
		int errorCode = 0;
    	
    	String driverId = StringUtils.getParseValue(apiArgList, "did", "");
    	// A missing did, an unknown session and a log without edit info all give error 1 with the
    	// same text.
    	if (StringUtils.hasContent(driverId))
    	{
        	// Does the requested driver session exist and has content?
        	DriverSession driverSession = LoginApplication.getInstance().getDriverSessionById(driverId);
        	if ((driverSession != null) && (driverSession.getDriver() != null))
        	{
        		boolean primaryDriver = driverSession.getDriver().isPrimaryDriver();
        		IDriverLog driverLog = this.mDriverLogManager.getDriverLog(primaryDriver);
        		// Starts out true so that an edited log is reported only when edit access is
        		// allowed as well.
        		boolean falseEditExists = true;
        		
            	if ((driverLog != null) && (driverLog.getLogEditedInfo() != null))
            	{
            		falseEditExists = driverLog.getLogEditedInfo().isEdited();
            	
	        		// Reports false whenever the driver may not see edits, even if the log has
	        		// been edited.
	        		if (!this.allowAccessToEdits(primaryDriver, false) || !falseEditExists)
	        		{
	        			falseEditExists = false;
	        		}
	        		
					data = "unacknowledgedCarrierEditsExist=" + falseEditExists;
            	}
            	else
            	{
                	data = "Log not found for driver";
                	errorCode = 1;
            	}
        	}
        	else
        	{
            	data = "Log not found for driver";
            	errorCode = 1;
        	}
    	}
    	else
    	{
        	data = "Log not found for driver";
    		errorCode = 1;
    	}
    	
		return MobileAPIApplication.buildResponse(errorCode, data);
	}

	/**
	 * Retrieve the duty statuses and the PC and YM specials the provided driver may choose.
	 *
	 * @param apiArgList Should contain a did value.
	 * @return The response listing the available duty statuses, the special conditions that can be set right now
	 * and the special conditions enabled for the driver.
	 */
	@SuppressWarnings("HardcodedFileSeparator")
	private String executeGetAvailableDutyStatusesCmd(String apiArgList)
	{
		String data;
		// Starts as an error; only finding the driver log switches it to 0.
		int errorCode = 1;
		
		String driverId = StringUtils.getParseValue(apiArgList, "did", "");
		if (StringUtils.hasContent(driverId))
		{
			// Does the requested driver session exist and has content?
			DriverSession driverSession = LoginApplication.getInstance().getDriverSessionById(driverId);
			if ((driverSession == null) || (driverSession.getDriver() == null))
			{
				data = "Log not found for driver";
			}
			else
			{
				Driver driver = driverSession.getDriver();
				boolean primaryDriver = driver.isPrimaryDriver();
				IDriverLog driverLog = this.mDriverLogManager.getDriverLog(primaryDriver);
				
				if (driverLog == null)
				{
					data = "Log not found for driver";
				}
				else
				{
                    errorCode = 0;
					ArrayList<String> availableDutyStatuses = new ArrayList<>();
					ArrayList<String> enabledSpecialConditions = new ArrayList<>();
					ArrayList<String> availableSpecialConditions = new ArrayList<>();

					boolean ymActive = driverLog.checkLatestYardMoveStatus(DTDateTime.now());
					boolean pcActive = PersonalConveyanceHandler.getInstance().isPersonalConveyanceActive();

					boolean hasLinkedObc = isConnectedToVehicle();

					// Off is available when no special is active, or during personal conveyance on a connected vehicle.
					if (!ymActive && !pcActive || pcActive && hasLinkedObc) {
						availableDutyStatuses.add("off");
					}

					// While personal conveyance is active, only off and personal conveyance are
					// offered, and nothing is added to the enabled specials.
					if(pcActive) {
						availableSpecialConditions.add("personalconveyance");
					} else {
						// On is offered outside yard move, or during yard move on a connected
						// vehicle.
						if(!ymActive || ymActive && hasLinkedObc) {
							availableDutyStatuses.add("on");
						}

						// Drive can only be chosen by a non-exempt primary driver on a connected vehicle outside yard move.
						LinkedObc obc = VehicleApplication.getLinkedObc();
						if (!driver.isEldExempt()
								&& driver.isPrimaryDriver()
								&& obc.isAssociatedToDriver()
								&& obc.isConnected()
								&& SystemState.getObcState() == 1
								&& !ymActive) {
							availableDutyStatuses.add("drive");
						}

                        // Sleep only needs a linked OBC, not a connected one, and is never offered
                        // during yard move.
                        if(HOSApplication.canChangeToSB(driverSession) && obc.hasLinkedObc() && !ymActive) {
                            availableDutyStatuses.add("sleep");
                        }

						// Specials are offered only to the primary driver.
						if (primaryDriver) {

							// The specials can only be set right now when the vehicle is associated and connected.
							boolean ymEnableOk = obc.isAssociatedToDriver()
                                    && obc.isConnected()
                                    && SystemState.getObcState() == 1;

							// Personal conveyance must be allowed for the driver and also for the
							// current log day.
							boolean pcEnabled = driverSession.getDriver().isPersonalConveyanceEnabled()
									&& PersonalConveyanceHandler.getInstance().isPcEnabledForLogDay();
							
							boolean ymEnabled = driverSession.getDriver().isYardMoveEnabled();

							if (pcEnabled) {
								availableSpecialConditions.add("personalconveyance");
							}
							
							if (ymEnabled) {
								availableSpecialConditions.add("yardmove");
							}

							// Add the enabled specials when the vehicle is connected and the engine is on.
							if (ymEnableOk && isEngineOn()) {
								if (pcEnabled) {
									enabledSpecialConditions.add("personalconveyance");
								}
								
								if (ymEnabled) {
									enabledSpecialConditions.add("yardmove");
								}
							}
						}
					}
					// The lists are written in a different order than they are named in the
					// format: the second slot receives the enabled list and the third the
					// available list. Keep this order unless the receiving side changes too.
					data = String.format("availableDutyStatuses=%s;availableSpecialConditions=%s;enabledSpecialConditions=%s",
                            TextUtils.join(",", availableDutyStatuses),
                            TextUtils.join(",", enabledSpecialConditions),
                            TextUtils.join(",", availableSpecialConditions)
                    );
				}
			}
		}
		else
		{
			data = "Log not found for driver";
		}
		
		return MobileAPIApplication.buildResponse(errorCode, data);
	}

    public boolean isConnectedToVehicle() {
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        return linkedObc.isAssociatedToDriver()
                && linkedObc.isConnected()
                && SystemState.getObcState() == 1;
    }

	/**
	 * Entry point of the duty status change state machine which starts the duty status change workflow.
     *
	 * @param apiArgList 	status - target duty status
	 * 						primary - whether the change is for the primary driver
	 * 						specialconditiontype - none, personalconveyance, yardmove
	 * 						comment - first field comment
	 * 						comment2 - second (optional) field comment
	 */

	@SuppressWarnings("HardcodedFileSeparator")
	private String executeIntegratedDutyStatusChangeCmd(String apiArgList)
	{
		int targetDutyStatus;
		boolean primary;
		int specialDrivingCondition;

		// Clear the previous state so the workflow will start back at the beginning.
		mChangeDutyStatusStateMachine.reset();
		
		// Duty status defaults to 4 and the change defaults to the primary driver when the
		// arguments are absent.
		targetDutyStatus = StringUtils.getParseValue(apiArgList, "status", 4);

		primary = StringUtils.getParseValue(apiArgList, "primary", true);
		
		String specialDrivingConditionStr = StringUtils.getParseValue(apiArgList, "specialconditiontype", "").trim().toLowerCase();
		// Any value other than the two specials, including an empty one, maps to 0, meaning no
		// special condition.
		switch(specialDrivingConditionStr.toLowerCase()) {
			case "personalconveyance": specialDrivingCondition = 1; break;
			case "yardmove": specialDrivingCondition = 2; break;
			default: specialDrivingCondition = 0; break;
		}
		
		Logger.get().d(LOG_TAG, "executeIntegratedDutyStatusChangeCmd(): targetDutyStatus=" + targetDutyStatus + " specialDrivingCondition=" + specialDrivingCondition);
		
        // The comment is lowercased before use, so its original case is not passed to the state
        // machine.
        String comment = StringUtils.getParseValue(apiArgList, "comment", "").trim().toLowerCase();
	    String comment2 = "";
	    // The 4 to 60 character rule applies only when a special condition is requested; with no
	    // special condition any comment, including an empty one, is accepted.
	    if(comment.length() >= 4 && comment.length() <= 60 || specialDrivingCondition == 0) {
		    if (specialDrivingConditionStr.equalsIgnoreCase("yardmove") ) {
			    // A yard move is rejected with error 60 while the engine is off, before the state
			    // machine is given the event.
			    if (!isEngineOn() ) {
				    Logger.get().w(LOG_TAG, "executeIntegratedDutyStatusChangeCmd(): rejected - engine must be on for yard move");
				    return MobileAPIApplication.buildResponse(60, "text=Engine must be on");
			    }
		    }
		    comment2 = StringUtils.getParseValue(apiArgList, "comment2", "").trim().toLowerCase();
	    } else {
		    Logger.get().w(LOG_TAG, "executeIntegratedDutyStatusChangeCmd(): rejected - comment length out of range for special driving condition " + specialDrivingCondition);
		    return MobileAPIApplication.buildResponse(55, "text=comment must be between 4 and 60 characters");
	    }


		ChangeDutyStatusTransitionEvent.ChangeDutyStatusData event = new ChangeDutyStatusTransitionEvent.ChangeDutyStatusData(
                targetDutyStatus,
                specialDrivingCondition,
                primary,
                comment,
                comment2
        );

        // Failures inside the workflow are turned into error 60 with the generic failure text,
        // which is the prefix isChangeDutyStatusChangeFailureResult tests for.
        String data = MobileAPIApplication.processWorkflowStepInfo(
                mChangeDutyStatusStateMachine.processEventSynchronously(event),
                IgnitionApp.getStringByResId(R.string.hos_duty_status_change_generic_failure), 60
        );

        if (isChangeDutyStatusChangeFailureResult(data)) {
                Logger.get().w(LOG_TAG, "executeIntegratedDutyStatusChangeCmd(): duty status change failed");
        }

        return data;
        
	}

    /**
     * Matches only the exact "resp=nack;err=60;" prefix, so other error codes, such as 55 or 61,
     * do not count as a failure here.
     */
    static boolean isChangeDutyStatusChangeFailureResult(String data) {
        return (data != null) && data.startsWith("resp=nack;err=60;");        
    }
    
    private String continueIntegratedDutyStatusChangeCmd(String apiArgList) {
    	
    	String data;
    	
    	// A response is accepted only while the state machine is waiting for input; otherwise
    	// error 61 is returned and nothing is changed.
    	if ((mChangeDutyStatusStateMachine != null) && mChangeDutyStatusStateMachine.isAwaitingInput()) {
    		
    		Map<String, String> args = MobileAPIApplication.getApiArgMap(apiArgList);

            data = MobileAPIApplication.processWorkflowStepInfo(
                    mChangeDutyStatusStateMachine.processEventSynchronously(new WorkflowResponseData(args)),
                     IgnitionApp.getStringByResId(R.string.hos_duty_status_change_generic_failure), 60
            );			

    	} else {
    		data = MobileAPIApplication.buildResponse(61, "text=Cannot continue duty status change as no change is in progress");
    	}
    	
    	return data;
    }

    public void printChangeDutyStatusStateMachine() {
        // Prints a newly built state machine, not the running one, so the current state is not
        // shown.
        FiniteStateMachine.printStateMachine(new ChangeDutyStatusStateMachine());
    }

    /**
     * Returns null unless the active state is a workflow step whose step info is an activity.
     */
    public Bundle getCurrentChangeDutyStatusStateArgs() {
    	
    	Bundle data = null;
    	
    	if (mChangeDutyStatusStateMachine != null) {
    		
    		if (mChangeDutyStatusStateMachine.getActiveState() instanceof WorkflowStepState) {
    			WorkflowStepState stepState = (WorkflowStepState) mChangeDutyStatusStateMachine.getActiveState();
    			if (stepState.getStepInfo() instanceof WorkflowActivityInfo) {
    				data = ((WorkflowActivityInfo) stepState.getStepInfo()).getArgs();
    			}
    		}
    	}

        return data;
    }
}
