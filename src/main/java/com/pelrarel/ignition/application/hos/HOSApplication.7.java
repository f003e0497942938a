package com.pelrarel.ignition.application.hos;

import android.content.Intent;
import android.util.JsonWriter;
import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.busevents.contract.application.UserLanguageChanged;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.api.MobileAPIApplication;
import com.pelrarel.ignition.application.hos.model.HosWidgetInfo;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.setting.model.DriverSettings;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.io.StringWriter;
import java.util.List;

public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
	private static final String LOG_TAG;

	// 3 while a new remark is being processed, 0 once it has been processed
	private int mNewRemarkProcessFlag = 3;
	private int mRemarkId;

	private boolean mIsSetHosStatusCommandActive = false;
	private int mMobileApiNewDutyStatus;

	private SpecialDrivingCondition mPendingSpecialDrivingCondition;

	private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
	private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);
	private final Config mConfig = Config.getInstance();

	@SuppressWarnings("unused")
	private String executeSetDsLocCmd(String pArgs)
	{
		int retType = 0;
		String text = "";

		String val = StringUtils.getParseValue(pArgs, "text", "");
		String lat = StringUtils.getParseValue(pArgs, "lat", "");
		String lon = StringUtils.getParseValue(pArgs, "lon", "");
		// Coordinates take priority over text: both lat and lon must be present, and then any
		// "text" is ignored.
		if(StringUtils.hasContent(lat) && StringUtils.hasContent(lon))
		{	
			String loc = lat.concat(",").concat(lon);					
			setManualDutyStatusEventMobileGpsLocation(new GpsLocation(loc));
		}
		else if(pArgs.contains("text="))
		{
			LoginApplication.getInstance().getDriverSession().setManualLocationAndTime(val, null, true);
		}
		else
		{
			text = "text=Missing parameter.";
			retType = 2;
		}

		return MobileAPIApplication.buildResponse(retType, text);
	}

	/**
	 * sethosstatus command
	 * @param pArgs command args
	 * @param isInternal whether the command is called internally or not
	 * @return The mobile API response.
	 */
	private String executeSetHosStatusCmd(String pArgs, boolean isInternal)
	{
		// Vehicle in motion?
		LinkedObc vehicleObc = VehicleApplication.getLinkedObc();
		if(VehicleApplication.getInstance().isInMotion())
		{
			Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - vehicle is in motion");
			return MobileAPIApplication.buildResponse(27, "text=Vehicle is in motion");
		}

		// Driver session is in paper log?
		LoginApplication loginApp = LoginApplication.getInstance();
		PaperLogMode paperLogMode = loginApp.getDriverSession().getPaperLogMode();
		if(paperLogMode != null && paperLogMode.isInPaperLogMode())
		{
			Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - driver session is in paper log mode");
			return MobileAPIApplication.buildResponse(57, "text=Vehicle is in Paper Log Mode");
		}

		// Internal callers skip the ELD company and ELD vehicle checks; only external requests are
		// limited by them.
		if(!isInternal)
		{
			// Check for ELD company...
			if(mConfig.getHosModule().getHostMode() == 2)
			{
				Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - public API disallowed for ELD company");
				return MobileAPIApplication.buildResponse(11, "text=Request is disallowed for ELD company");
			}

			// Check for ELD vehicle...
			if(vehicleObc.isAssociatedToDriver() && vehicleObc.isEldVehicle())
			{
				Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - public API disallowed for ELD vehicle");
				return MobileAPIApplication.buildResponse(11, "text=Request is disallowed for ELD vehicle");
			}
		}

		int retType = 2;
		String text = "text=Failed";

		String cmd = StringUtils.getParseValue(pArgs, "cmd", "").trim().toLowerCase();
		final String mode = StringUtils.getParseValue(pArgs, "mode", "").trim().toLowerCase();

		// No duty status requested yet
		mMobileApiNewDutyStatus = 4;

		// Was the SetHosStatus a setondduty or setoffduty command?
		if("onduty".equals(cmd) || "offduty".equals(cmd))
		{
			text = "text=No HOS session running";
			retType = 8;

			if(loginApp.isLogin() && HOSProcessor.getInstance() != null)
			{
				retType = 0;
				text = "text=Success";

				if("onduty".equals(cmd))
				{
					mMobileApiNewDutyStatus = 3;
				}
				else
				{
					mMobileApiNewDutyStatus = 0;
				}

				mIsSetHosStatusCommandActive = true;
				startApiScreenAndWaitToComplete(new Intent("IDashboardContract.ACTION_DUTY_STATUS"));

				// The HOSProcessor changes the duty status, so verify that it applied the requested one.
				if(HOSProcessor.getInstance().getSelectedDutyStatus() != mMobileApiNewDutyStatus)
				{
					retType = 18;
					text = "text=Failed";
				}
				else
				{
					// Return success, and set text to reflect the process
					text = "text=Setting driver ".concat(mMobileApiNewDutyStatus == 3 ? "on duty" : "off duty");
				}

				mMobileApiNewDutyStatus = 4;
				mIsSetHosStatusCommandActive = false;
			}
		}
		else
		{
			String status = StringUtils.getParseValue(pArgs, "status", "").trim().toLowerCase();
			if (StringUtils.isEmpty(status))
			{
				Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - missing duty status parameter");
				retType = 2;
				text = "text=Missing duty status";
			}
			else
			{
				switch(status)
				{
				case "off":
					mMobileApiNewDutyStatus = 0;
					break;
				case "sleep":
					mMobileApiNewDutyStatus = 1;
					break;
				case "drive":
					mMobileApiNewDutyStatus = 2;
					break;
				case "on":
					mMobileApiNewDutyStatus = 3;
					break;
				}

				text = "text=No HOS session running";
				retType = 8;

				if(loginApp.isLogin() && HOSProcessor.getInstance() != null)
				{
					// Off duty (0) through on duty (3)
					if (mMobileApiNewDutyStatus >= 0 && 
							mMobileApiNewDutyStatus <= 3 ) 
					{
						/*
						 * If driver is in Personal Conveyance mode, duty status
						 * cannot be changed from Off Duty.
						 */

						Driver driver = LoginApplication.getInstance().getDriver();
						boolean isEldVehicleConnected =
								driver != null && !driver.isEldExempt() && driver.isPrimaryDriver() &&
								vehicleObc.isAssociatedToDriver() &&
								vehicleObc.isConnected() && 
								SystemState
								.getObcState() == 1;

						IDriverLog driverLog = mDriverLogManager.getDriverLog();

						// A Canadian personal conveyance period still active now only permits Off
						// Duty (0); every other status is turned down with code 11 before the flag
						// is set.
						if (mMobileApiNewDutyStatus != 0
								&& driverLog != null
								&& driverLog.checkLatestPersonalConveyanceStatus(DTDateTime
										.now()) && driverLog.isLastOperatingZoneCanadian()) 
						{
							Logger.get().w(
									LOG_TAG,
									"executeSetHosStatusCmd(): rejected - personal conveyance active, only Off Duty allowed");
							return MobileAPIApplication
									.buildResponse(
											11,
											"text=The only option while in Personal Conveyance is Off Duty");
						} 
						else if (mMobileApiNewDutyStatus == 2
								&& !isEldVehicleConnected) 
						{
							Logger.get()
							.w(LOG_TAG,
									"executeSetHosStatusCmd(): rejected - Drive not allowed without connected ELD vehicle");
							return MobileAPIApplication
									.buildResponse(
											11,
											"text=Drive status cannot be selected manually when there is no ELD vehicle connected");
						} 
						else if (mMobileApiNewDutyStatus == 2
								&& !isEngineOn()) 
						{
							Logger.get()
							.w(LOG_TAG, "executeSetHosStatusCmd(): rejected - Drive not allowed when engine is off");
							return MobileAPIApplication
									.buildResponse(
											11,
											"text=The vehicle must be powered on to select a Drive status manually.");
						}

						// The flag stays true only while the status change is carried out and is
						// cleared again below; the early returns above happen before it is set, so
						// they never leave it true.
						mIsSetHosStatusCommandActive = true;
						// Silent mode sets the duty status without showing the dashboard.
						if ("silent".equals(mode)) 
						{
							loginApp.getDriverSession().setSelectedDutyStatus(mMobileApiNewDutyStatus, new DTDateTime(), false);
						}
						else
						{
							startApiScreenAndWaitToComplete(new Intent(
									"IDashboardContract.ACTION_DUTY_STATUS"));
						}

						// The HOSProcessor changes the duty status, so verify that it applied the requested one.
						if (HOSProcessor.getInstance().getSelectedDutyStatus() == mMobileApiNewDutyStatus)
						{
							retType = 0;
							text = "text=Success";
						}
						else
						{
							Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - requested duty status was not applied");
							retType = 18;
							text = "text=Failed";
						}

						// Put back to the "none" value so later reads of these fields see no
						// pending API request.
						mMobileApiNewDutyStatus = 4;
						mIsSetHosStatusCommandActive = false;
					} else {
						Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - invalid duty status parameter");
						retType = 15;
						text = "text=Invalid duty status";
					}
				} else {
					Logger.get().w(LOG_TAG, "executeSetHosStatusCmd(): rejected - no HOS session running");
				}
			}

		}

		// Send the response.
		return MobileAPIApplication.buildResponse(retType, text);
	}

	/**
	 * specialdrivingcondition command
	 * @param pArgs command args
	 * @return The mobile API response.
	 */
	private String executeSpecialDrivingConditionCmd(String pArgs)
	{
		int retType = 2;
		String text = "";

		String type = StringUtils.getParseValue(pArgs, "type", "").trim().toLowerCase();
		// The comment is lowercased before it is stored in the pending condition, so the original
		// case is lost.
		String comment = StringUtils.getParseValue(pArgs, "comment", "").trim().toLowerCase();
		// The length is checked after trimming. Type "none" takes any comment length, because it
		// only ends conditions.
		if(comment.length() < 4 || comment.length() > 60)
		{
			if(!type.equals("none"))
			{
				return MobileAPIApplication.buildResponse(55, "text=comment must be between 4 and 60 characters");
			}
		}

		LoginApplication loginApp = LoginApplication.getInstance();
		LinkedObc linkedObc = VehicleApplication.getLinkedObc();
		boolean isObcConnected = linkedObc.isAssociatedToDriver() && 
				linkedObc.isConnected() && 
				SystemState.getObcState() == 1;

		switch(type)
		{
		case "none":
		{
			// End both Personal Conveyance and Yard Move 
			IDriverLog driverLog = mDriverLogManager.getDriverLog();
			// Personal conveyance is stopped only when it is active now, while yard move stop is
			// called every time, even with a null driver log.
			if (driverLog != null && driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
			{
				PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLogManager.getDriverLog());
			}
			YardMoveHandler.getInstance().stopYardMove(driverLog);
			retType = 0;
			text = "text=Success";
		}
		break;

		case "personalconveyance":			
			// Personal conveyance needs Off Duty (0) and yard move needs On Duty (3), and both
			// need a connected vehicle; yard move also needs the engine on.
			if(HOSProcessor.getInstance().getSelectedDutyStatus() != 0)
			{
				return MobileAPIApplication.buildResponse(33, "text=Must be Off Duty to enter personal conveyance");
			}

			if (!isObcConnected)
			{
				return MobileAPIApplication.buildResponse(5, "text=Failure because no vehicle connected");
			}

			// put the comment into PersonalConveyance
			mPendingSpecialDrivingCondition = new SpecialDrivingCondition(
					1, comment, null);
			PersonalConveyanceHandler.getInstance().startPersonalConveyance(mDriverLogManager.getDriverLog(), IgnitionGlobals.getValidatedAvl(), loginApp.getDriverSession().getManualLocation());
			retType = 0;
			text = "text=Success";
			break;
		case "yardmove":			
			if(HOSProcessor.getInstance().getSelectedDutyStatus() != 3)
			{
				return MobileAPIApplication.buildResponse(32, "text=Must be On Duty to enter yard move");
			}

			if (!isObcConnected)
			{
				return MobileAPIApplication.buildResponse(5, "text=Failure because no vehicle connected");
			}

			if(!isEngineOn())
			{
				return MobileAPIApplication.buildResponse(56, "text=Failure because vehicle must be powered on");
			}

			// put the comment into YardMove
			mPendingSpecialDrivingCondition = new SpecialDrivingCondition(
					2, comment, null);
			YardMoveHandler.getInstance().startYardMove(mDriverLogManager.getDriverLog(), IgnitionGlobals.getValidatedAvl(), loginApp.getDriverSession().getManualLocation());
			retType = 0;
			text = "text=Success";
			break;
		default:
			return MobileAPIApplication.buildResponse(15, "text=Not a valid special driving condition");
		}

		return MobileAPIApplication.buildResponse(retType, text);
	}

	/**
	 * Execute the NewRemark command
	 * @param pArgs command args
	 * @return The mobile API response.
	 */
	private String executeNewRemarkCmd(String pArgs)
	{
		// Vehicle in motion?
		if(VehicleApplication.getInstance().isInMotion())
		{
			return MobileAPIApplication.buildResponse(27, "text=Vehicle is in motion");
		}

		int retType;
		String text;

		switch(cmdNewRemark(pArgs))
		{
		case 0:
			retType = 0;
			text = "text=Success";
			break;
		case 1:
			retType = 8;
			text = "text=No HOS session running";
			break;
		default:
			retType = 10;
			text = "text=Cannot fulfill the request a.t.m.";
			break;
		}

		return MobileAPIApplication.buildResponse(retType, text);
	}

	/**
	 * cmdNewRemark - executes a newremark command
	 * @param pMsgText - command args
	 * @return 	0 - success
	 * 			1 - hos session is invalid
	 * 			otherwise - the remark was not processed
	 */
	private int cmdNewRemark(String pMsgText)
	{
		LoginApplication loginApp = LoginApplication.getInstance();

		if (ApplicationManager.getInstance() == null || !loginApp.isLogin())
			return 1;

		// The stored id is one more than the value sent, so a missing "id" (default -1) stores 0,
		// the same value that is set after the screen-based remark finishes.
		mRemarkId = StringUtils.getParseValue(pMsgText, "id", -1) + 1;

		// Get the message to remark
		pMsgText = StringUtils.getParseValue(pMsgText, "msg", "");

		// A remark with message text is written straight to the driver log with no screen, and
		// success is returned at once without touching the flag.
		if(StringUtils.hasContent(pMsgText))
		{
			IDriverLog log = mDriverLogManager.getDriverLog();
			mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(log, 2, pMsgText);
			return 0;
		}
		else
		{
			if(loginApp.isLogin())
			{
				// Reset before the screen starts so a flag of 0 left by an earlier remark cannot
				// end the wait loop at once; if the screen never clears it, the call returns 3 and
				// the caller answers "Cannot fulfill".
				mNewRemarkProcessFlag = 3; 

				// Send intent to dashboard to start new remark screen
				Intent intent = new Intent("IDashboardContract.ACTION_NEW_REMARK");
				intent.putExtra("cmd", true);
				startApiScreenAndWaitToComplete(intent);

				// wait for new remark to complete.  timeout after 2 minutes
				int retries = 0; 
				// Blocks for at most about 120 seconds: up to 120 one-second pauses while the flag
				// stays nonzero, so the remark screen has that long to report completion before a
				// nonzero flag is returned.
				while (mNewRemarkProcessFlag != 0 && retries < 120)
				{
					GenUtils.pause(1000);
					retries++;
				}
			}

			// Cleared on both paths without a message, including when the driver is no longer
			// logged in and no screen was shown.
			mRemarkId = 0;
		}
		return mNewRemarkProcessFlag;
	}

	/**
	 * clocks command
	 * @param pArgs command args
	 * @return The mobile API response.
	 */
	private String executeClocksCmd(String pArgs)
	{
		String error = null;
		DriverSession driverSession;
		IDriverLog driverLog;
		String did = StringUtils.getParseValue(pArgs, "did", "");
		StringWriter stringWriter = new StringWriter();
		driverSession = LoginApplication.getInstance().getDriverSessionById(did);        
		// The log is looked up only for a session that was found, and either one missing gives
		// code 3.
		driverLog = (driverSession == null) ? null : mDriverLogManager.getLog(did);
		if( driverSession == null || driverLog == null )
		{
			error = "text=Driver not logged in.";
			return MobileAPIApplication.buildResponse(
					3, error);
		}

		final HOSRulesResults lastHOSResults = driverSession.getLastHOSResults();

		if( lastHOSResults == null )
		{
			return MobileAPIApplication.buildResponse(29, 
					"text=No HOS data has been calculated for the driver yet.");
		}

		String specialCondition;
		final Driver driver = driverSession.getDriver();

		// Exempt takes priority over paper log mode, so an exempt driver in paper log mode reports
		// "exempt".
		if(lastHOSResults.getHosRules().isExemptRule() ||
				driver != null && driver.isEldExempt())
		{
			specialCondition = "exempt";
		}
		else
		{
			PaperLogMode paperLogMode = driverSession.getPaperLogMode();
			// Unlike the set-status command, this assumes the paper log mode object is never null.
			if (paperLogMode.isInPaperLogMode()) 
			{
				specialCondition = "paperlogmode";
			} 
			else 
			{
				specialCondition = "none";
			}
		}

		// Build the messages displayed on the clocks.
		List<HosWidgetInfo> clockDataList = hosWidgetsForDriver(driverSession, driverLog);
		JsonWriter jsonWriter;

		try
		{
			jsonWriter = new JsonWriter(stringWriter);
			jsonWriter.beginArray();

			for(HosWidgetInfo infoObj : clockDataList)
			{
				jsonWriter.beginObject();
				// A failure in one clock is only logged, and its object is still closed, so the
				// array stays well formed and the other clocks are still sent.
				try
				{
					infoObj.appendToJsonWriter(jsonWriter);
				}
				catch(Exception e)
				{
					Logger.get().e(LOG_TAG, "Exception while formatting individual clock data", e);
				}
				jsonWriter.endObject();
			}

			jsonWriter.endArray();
			jsonWriter.flush();

			// Example of the result: special_condition=none;clock_data=[{...},{...}].
			error = String.format("special_condition=%s;clock_data=%s", specialCondition, stringWriter);
		}
		catch(Exception e)
		{
			Logger.get().e(LOG_TAG, "Exception while formatting overall clock data", e);
			// Any failure while building the array gives an empty payload that is still sent with
			// code 0.
			error="";
		}


		return MobileAPIApplication.buildResponse(0, error);
	}

    private String executeChangeDriversUnitOfDistanceCmd(String pArgs)
    {
        DriverSession driverSession;
        IDriverLog driverLog;
        String did = StringUtils.getParseValue(pArgs, "did", "");
        driverSession = LoginApplication.getInstance().getDriverSessionById(did);
        String unitOfDistance = StringUtils.getParseValue(pArgs, "unitofdistance", "");
        // The log is fetched before the session check; without a log, a logged-in driver gets code
        // 64 with empty text and no change is made.
        driverLog = mDriverLogManager.getLog(did);
        if (driverSession == null)
        {
            return MobileAPIApplication.buildResponse(
                    3,
                    "text=Driver not logged in.");
        }
        if (driverLog != null)
        {
            String currUnitOfDistance = driverSession.isDriversUnitOfDistanceKm() ? "kilometers" : "miles";
            // Only the exact lowercase words "kilometers" or "miles" are accepted; the value is
            // not trimmed or lowercased.
            if(!(unitOfDistance.equals("kilometers") || unitOfDistance.equals("miles")))
            {
                return MobileAPIApplication.buildResponse(15, "text=Invalid unit of distance.");
            }
            if(unitOfDistance.equals(currUnitOfDistance))
            {
                return MobileAPIApplication.buildResponse(
                        64, "text=Desired unit of distance is already setup.");
            }
            else
            {
                driverSession.setDriversUnitOfDistanceKm(unitOfDistance.equals("kilometers"));
                // The changed session is saved to the session cache so the new unit stays after
                // the session is read back.
                SessionCacheManager.getInstance().updateDriverSession(driverSession);
                return MobileAPIApplication.buildResponse(
                        0, "text=Unit of distance changed successfully to " + unitOfDistance + " for driver " + did);
            }
        }
        return MobileAPIApplication.buildResponse(64, "");
    }

    private String executeChangeLanguage(String pArgs)
    {
    	String languageCode = StringUtils.getParseValue(pArgs, "language", "");
    	// Only codes in the available language list are accepted; a missing parameter is the empty
    	// string and is checked against that list.
    	if(SettingsApplication.getAvailableLanguages().contains(languageCode))
        {
    		String currLanguageCode = SettingsApplication.getLastCheckedLanguage();
    		if(languageCode.equals(currLanguageCode))
    		{
    			return MobileAPIApplication.buildResponse(65, "text=Desired language is already setup.");
    		}
    		else
    		{
    			// The global language is saved before the active driver's id is read; that call
    			// assumes an active session exists.
    			SettingsApplication.setLastCheckedLanguage(languageCode);
    			// Looked up by application id and cast; the id must belong to the settings
    			// application.
    			SettingsApplication settings = (SettingsApplication)ApplicationManager.getInstance().getApplicationById(65809);
                LoginApplication loginApplication = LoginApplication.getInstance();
                String driverId = loginApplication.getActiveDriverSession().getDriverId();

    			settings.setLangLocal(languageCode);
    			
    			// Notify that the driver log data changed
                mPubSub.post(new DriverLogDataChanged(loginApplication.isPrimaryDriverActive()));

                // Save the language for the driver
                DriverSettings.saveDriverSetting(driverId, languageCode);

                // Notify listeners about the language change.
                mPubSub.post(new UserLanguageChanged(languageCode));

    			String va = "text=Language changed successfully to " + languageCode + " for driver " + driverId;
    			return MobileAPIApplication.buildResponse(
                        0, va);
    		}
        }
    	else
        {
    		String error = "text=Language not available on XRS app";
    		return MobileAPIApplication.buildResponse(65, error);
        }
    }

    private String executeGetCurrentLanguage()
    {
        String currLanguageCode = SettingsApplication.getLastCheckedLanguage();

        // A null last-checked language means none has been set, so the configured default is
        // reported, still with code 0.
        if (currLanguageCode == null)
        {
            String error = "text=Default language " + mConfig.getSettingModule().getDefaultLang() + " is set";
            return MobileAPIApplication.buildResponse(0, error);
        }
        else
        {
            String error = "text=Current XRS language is: " + currLanguageCode;
            return MobileAPIApplication.buildResponse(0, error);
        }
    }

    private String cmdCarrierEnabled(String pApiCmdArgs)
	{
		// Read from the argument map, not with getParseValue like the other commands; a missing
		// key fails the content check below.
		String did = (String) MobileAPIApplication.getApiArgMap(pApiCmdArgs).get("did");

		if(!StringUtils.hasContent(did))
		{
			return MobileAPIApplication.buildResponse(2,
					"text=Missing driver id");
		}

		LoginApplication loginApp = LoginApplication.getInstance();
		if(loginApp.getDriverSessionById(did) == null)
		{
			return MobileAPIApplication.buildResponse(3,
					"text=Driver not logged in");
		}

		// The HOS module is looked up for this driver, so the answer can differ between drivers
		// logged in together.
		boolean carrierEnabled = mConfig.getHosModule(did).isCarrierChangeEnabled();
		return MobileAPIApplication.buildResponse(0, "multiauthority=" + (carrierEnabled ? "1" : "0"));
	}
}
