/*
 * Answers text commands from a client with semicolon-separated key=value replies. executeCommand
 * reads the cmd parameter and routes login, hosstatus and motionstatus to private handlers. Empty
 * or unknown commands, and any exception thrown, become a nack built by returnError. The login
 * handler stores the driver ID and password in static fields and starts the Ignition activity, and
 * getDriverId and getPassword each hand their value out once. The status handlers read shared
 * singletons for the login session, GPS data, fleet, inspection state and company name.
 */
package com.pelrarel.ignition.communicator;

import android.content.Context;
import android.content.Intent;

import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;

/**
 * CommandProcessor. It is NOT thread safe, being that communicator (client) supposed to send the request and wait for the result. So, single call of executeCommand() in a time is supposed by design.
 */
public class CommandProcessor {
	/**
	 * Values of cmd are compared with equals, so matching is case-sensitive: Login falls through
	 * to NACK_NOT_SUPPORTED.
	 */
	private final static String CMD_LOGIN = "login";

	private final static String CMD_HOS_STATUS = "hosstatus";

	private final static String CMD_MOTION_STATUS = "motionstatus";
	
	/**
	 * Numbers sent in the err field of a nack reply built by returnError.
	 */
	private static final int NACK_OTHER = 1;

	private static final int NACK_ALREADY_LOGGED_IN = 9;
	
	private static final int NACK_NO_GPS_DATA = 7;

	private final static int NACK_NOT_LOGGED_IN = 3;
	
	private final static int NACK_NOT_IN_HOS = 8;
	
	private final static int NACK_NOT_SUPPORTED = 11;
	
	private static final int NACK_MISSING_PARAMETER = 2;
	
	private final static int NACK_NOT_LOGGED_BUT_SESSION_EXISTS = 23;

	private final static int NACK_LOGIN_FAILED = 13;

	
	private final static int NACK_INVALID_PARAMETER = 15;
	
	private final static int NACK_BUSY = 10;

	
	/**
	 * Placeholder written for any missing value, so each key still appears in the reply.
	 */
	private final String NULL_VALUE = "N/A";
	
	/**
	 * Static state shared through the singleton: the context is kept from the first getInstance
	 * call, and the login credentials wait here until the getters read them.
	 */
	private static Context mContext;
	
	private static CommandProcessor mProcessor = null;
	
	private static String mDriverId;
	
	private static String mPassword;
	
	
	private CommandProcessor() {
		
	}
	
	public static CommandProcessor getInstance(Context context) {
		// Only the first call stores its context and creates the instance; contexts passed on
		// later calls are ignored.
		if (mProcessor == null) {
			mContext = context;
			mProcessor = new CommandProcessor();
		}
		
		return mProcessor;
	}

	/**
	 * Public method to execute command on server side. 
	 * @param commandString the command string containing the "cmd" parameter and its arguments
	 * @return the response to send back to the client
	 */
	public String executeCommand(String commandString) {
		String responseToClient = "";
		try {
			// An absent cmd parameter yields the empty default, which the next check answers with
			// NACK_MISSING_PARAMETER.
			String cmd = StringUtils.getParseValue(commandString, "cmd", "");
			
			if (StringUtils.isEmpty(cmd)) {
				responseToClient = returnError(NACK_MISSING_PARAMETER, "Empty command");
			} else if (cmd.equals(CMD_LOGIN)) {
				responseToClient = processCmdLogin(commandString);

			} else if (cmd.equals(CMD_HOS_STATUS)) {
				responseToClient = processCmdHos();

			} else if (cmd.equals(CMD_MOTION_STATUS)) {
				responseToClient = processCmdMotion();

			} else {
				// For example, a cmd value of reboot returns "resp=nack;err=11;text=Not Supported
				// this command".
				responseToClient = returnError(NACK_NOT_SUPPORTED,
						"Not Supported this command");
			}
			
		} catch (Exception e) {
			// Any exception from parsing or from a handler is answered as NACK_OTHER, so no
			// Exception escapes executeCommand.
			responseToClient = returnError(NACK_OTHER, "Server side error");
		}
		return responseToClient;
	}

	private String processCmdLogin(String commandString) {
		String responseToClient = null;
		
		//If there is no login session for Device, then proceed
		if (!LoginApplication.getInstance().isLogin()) {
			try {
				//Retrieve HOS login parameters (driver ID and password)
				mDriverId = StringUtils.getParseValue(commandString,
						"did", ""); 
				mPassword = StringUtils.getParseValue(commandString, "pwd", "");
			} catch (Exception e) {
				// Clearing both fields after a parse failure keeps the activity from being started
				// with partial credentials.
				mDriverId = null;
				mPassword = null;
				responseToClient = returnError(NACK_OTHER,
						"Server side error");

			}

			// An empty did or pwd still passes this check, because the parse defaults are empty
			// strings rather than null. When the activity is started, no reply text is built and
			// the method returns null.
			if (mDriverId != null && mPassword != null) {
				//Start IgnitionActivity
				Intent inIntent = new Intent(
						"com.pelrarel.ignition.view.IgnitionActivity");
				// FLAG_ACTIVITY_NEW_TASK is required because the stored context may not be an
				// activity, and Android refuses to start an activity from a non-activity context
				// without it.
				inIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(inIntent);
			}
			
		} else {
			responseToClient = returnError(
					NACK_ALREADY_LOGGED_IN, "Already logged in!");
		}
		
		return responseToClient;
	}

	/**
	 * Since the driver ID is stored as static there will 
	 * be problems with 2 or more communicators trying to access login details
	 * 
	 * @return the stored driver ID; it is cleared after reading
	 */
	public static String getDriverId() {
		// Read-and-clear: the first call after a login command returns the ID, and later calls
		// return null until another login command stores one.
		String temp = mDriverId;
		mDriverId = null;
		
		return temp;
	}
	
	/**
	 * Since the password is stored as static there will 
	 * be problems with 2 or more communicators trying to access login details
	 * 
	 * @return the stored password; it is cleared after reading
	 */
	public static String getPassword() {
		// Same read-and-clear rule as getDriverId, so the password is held only until it is read
		// once.
		String temp = mPassword;
		mPassword = null;
		
		return temp;
	}
	
	
	private String processCmdMotion() {
		AvlData recentGpsData;
		StringBuilder buf = new StringBuilder();
		
		// Fields come from the most recent AVL record kept in IgnitionGlobals; when there is none,
		// the reply is a NACK_NO_GPS_DATA nack instead.
		if ((recentGpsData = IgnitionGlobals.getRecentAVLData()) != null) {
			//Form recent GPS data response
			buf.append("resp=ack;odo=");
			buf.append(recentGpsData.getOdometer());
			buf.append(";status=");
			buf.append(recentGpsData.getStatusCode());
			buf.append(";lat=");
			buf.append(recentGpsData.getLatitude());
			buf.append(";lon=");
			buf.append(recentGpsData.getLongitude());
			buf.append(";head=");
			buf.append(recentGpsData.getDirection());
			buf.append(";speed=");
			buf.append(recentGpsData.getEcmSpeed());
			buf.append(";nearest=");
			// nearest is always sent as N/A.
			buf.append(NULL_VALUE);
			buf.append(";motion=");
			// isInMotion is sent as the word Moving or Stopped rather than true or false.
			buf.append(recentGpsData.isInMotion() ? "Moving" : "Stopped");
			
		} else { 
			buf.append(returnError(NACK_NO_GPS_DATA,
					"No recent GPS data available!"));
		}
		
		return buf.toString();
		
	}

	private String processCmdHos() {
		LoginApplication loginSession = LoginApplication.getInstance();

		StringBuilder buf = new StringBuilder();
		// Requires a login session; without one the reply is a NACK_NOT_IN_HOS nack.
		if (loginSession.isLogin()) {
			Driver activeDriver = loginSession.getDriver();
			Driver coDriver = loginSession.getCoDriver();
			
			DriverSession driverSession = loginSession.getDriverSession(); 
			DriverSession codriverSession = loginSession.getCoDriverSession(); 
			// When this is null, the driver's rule and remaining-time fields below fall back to
			// N/A.
			HOSRulesResults hosResult = driverSession.getLastHOSResults();
			LinkedObc linkedObc = VehicleApplication.getLinkedObc();
			buf.append("resp=ack;did=");
			buf.append(activeDriver.getId());
			buf.append(";dfname=");
			buf.append(activeDriver.getFirstName());
			buf.append(";dlname=");
			buf.append(activeDriver.getLastName());
			buf.append(";tractornum=");

			Tractor currTractor = null;
			// The tractor is looked up by the linked OBC device ID; with no ID or no match,
			// tractornum and tractorvin both become N/A.
			String obcId = linkedObc.getObcDeviceId();
			if (!StringUtils.isEmpty(obcId)) {
			    currTractor = Fleet.getInstance().getTractorByAddress(obcId);
			}

			// append tractor plate not obc address
			buf.append(currTractor == null ? NULL_VALUE : currTractor.getPlate());
			buf.append(";trailernum=");
			StringBuilder trailerListBuf = new StringBuilder();
			boolean trailerAppended = false;
			
			InspectionState state = InspectionState.getInstance();
			for (InspectTrailer trailer : state.getInspectTrailers()) {
				// Each plate is followed by a comma. For example, trailers X1 and X2 give X1,X2,
				// and the trailing comma is removed below to leave X1,X2.
				trailerListBuf.append(trailer.getTrailer().getPlate() + ",");
				
				trailerAppended = true;
			}
			
			//Clear last comma and append trailerList to the response
			if (trailerAppended) {
				trailerListBuf.deleteCharAt(trailerListBuf.lastIndexOf(","));
				buf.append(trailerListBuf);
			} else {
				buf.append(NULL_VALUE);
			}
			
			buf.append(";tractorvin=");
			buf.append(currTractor == null ? NULL_VALUE : currTractor.getVin());
			buf.append(";carriername=");
			String companyName = DeviceSession.getInstance().getCompanyName();
			buf.append(StringUtils.isEmpty(companyName) ? NULL_VALUE : companyName);
			// cusdot has no source here and is always N/A.
			buf.append(";cusdot=" + NULL_VALUE +";hosstatus=");
			buf.append(DutyStatus.getSymbol(driverSession.getSelectedDutyStatus()));
			buf.append(";hosrule=");
			buf.append(hosResult == null ? NULL_VALUE : hosResult.getHosRules().getRuleAbbreviation());
			buf.append(";leftdtime=");
			// The 0 default is never formatted; it only fills the variable when hosResult is null,
			// and N/A is sent instead.
			int dtimeSeconds = hosResult != null ?
					hosResult.getDriveSecondsLeftToViolation() : 0;
			buf.append(hosResult != null ? 
					StringUtils.secondsToTruncatedMinutesPretty(dtimeSeconds) : NULL_VALUE);
			buf.append(";leftweeklytime=");
			int weeklySeconds = hosResult != null ?
					hosResult.getTotalLongOnDutySecondsLeft() : 0;
			buf.append(hosResult != null ? 
					StringUtils.secondsToTruncatedMinutesPretty(weeklySeconds) : NULL_VALUE);
			buf.append(";leftdailytime=");
			int dailySeconds = hosResult != null ?
					hosResult.getOnDutySecondsLeft() : 0;
			buf.append(hosResult != null ? 
					StringUtils.secondsToTruncatedMinutesPretty(dailySeconds) : NULL_VALUE);

			//Add Co-Driver information
			HOSRulesResults coHosResult = codriverSession.getLastHOSResults();
			buf.append(";codid=");
			// Each co-driver identity field falls back to N/A when there is no co-driver.
			buf.append(coDriver == null ? NULL_VALUE : coDriver.getId());
			buf.append(";cofname=");
			buf.append(coDriver == null ? NULL_VALUE : coDriver.getFirstName());
			buf.append(";colname=");
			buf.append(coDriver == null ? NULL_VALUE : coDriver.getLastName());
			buf.append(";cohosstatus=");
			buf.append(coDriver == null ? NULL_VALUE : DutyStatus.getSymbol(codriverSession.getSelectedDutyStatus()));
			buf.append(";cohosrule=");
			buf.append(coDriver == null || coHosResult == null ? NULL_VALUE : coHosResult.getHosRules().getRuleAbbreviation());
			buf.append(";coleftdtime=");
			int coDtimeSeconds = coHosResult != null ?
					coHosResult.getDriveSecondsLeftToViolation() : 0;
			buf.append(coHosResult != null ? 
					StringUtils.secondsToTruncatedMinutesPretty(coDtimeSeconds) : NULL_VALUE);
			buf.append(";coleftweeklytime=");
			int coWeeklySeconds = coHosResult != null ?
					coHosResult.getTotalLongOnDutySecondsLeft() : 0;
			buf.append(coHosResult != null ? 
					StringUtils.secondsToTruncatedMinutesPretty(coWeeklySeconds) : NULL_VALUE);
			buf.append(";coleftdailytime=");
			int coDailySeconds = coHosResult != null ?
					coHosResult.getOnDutySecondsLeft() : 0;
			buf.append(coHosResult != null ? 
					StringUtils.secondsToTruncatedMinutesPretty(coDailySeconds) : NULL_VALUE);

		} else {
			//Response NACK 
			buf.append(returnError(NACK_NOT_IN_HOS,	"No HOS session running!"));
		}		
		
		return buf.toString();
	}

	private String returnError(int error, String message) {
		// Builds the nack format shared by every error; for example, returnError(3, "x") gives
		// "resp=nack;err=3;text=x".
		return "resp=nack;err=" + error + ";text=" + message;
	}
}
