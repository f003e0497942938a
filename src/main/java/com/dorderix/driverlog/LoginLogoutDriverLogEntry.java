package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.ILoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.http.PlatformCalls;
import com.pelrarel.ignition.lib.Params;

/**
 * Represents a LoginLogoutDriverLogEntry
 */
public class LoginLogoutDriverLogEntry  extends DriverLogEntry 
                                             implements ILoginLogoutDriverLogEntry, IDisplayInfo
{
	private short   mDuration;
	private byte    mLoginFlag;

    private boolean mIsCoDriver;
    private double  mOdometer;
    private byte    mPlatformType;
    private String  mOsInfo;
	/**
	 * Set only for co-driver login or for logout of a co-driver being pre-empted; otherwise empty.
	 */
	private String	mPrimaryDriver;	// driver ID of primary or active driver

	public LoginLogoutDriverLogEntry()
	{
		// Handle Routing of event
		setEventType(40);
	} // LoginLogoutDriverLogEntry()

	public LoginLogoutDriverLogEntry(DTDateTime timeStamp, String driverId)
	{
		// Defaults to a driver (not co-driver) entry with duration 0 and login flag 1.
		this(timeStamp, driverId, false, 0, 1);
	} // LoginLogoutDriverLogEntry()

    /*--------------------------------------------------------------------------------------
     * LoginLogoutDriverLogEntry() – Constructor
     * A LoginLogoutDriverLogEntry with the specified values
     * @param timeStamp
     * @param isCoDriver
     * @param duration
     * @param loginFlag
     *------------------------------------------------------------------------------------*/
    public LoginLogoutDriverLogEntry(DTDateTime timeStamp, boolean isCoDriver, int duration, int loginFlag)
    {
        // The driver id is left empty; only the primary driver is taken from the login
        // application.
        super(timeStamp, "");
        setEventType(40);
        
        mIsCoDriver = isCoDriver;
        
        setDuration(duration);
        setAction(loginFlag);

        // Platform type is always 2 for entries built by these constructors; fromString and byte
        // reading can replace it.
        mPlatformType = 2;
        mOsInfo = PlatformCalls.getDeviceModelName();

        LoginApplication loginApp = LoginApplication.getInstance();
        // A co-driver login records the current driver as primary; hasContent guards against an
        // empty driver id.
        if (mIsCoDriver && StringUtils.hasContent(loginApp.getDriverId()))
        {
            // log in CoDriver
            mPrimaryDriver = loginApp.getDriverId();
        }
        else if (loginApp.isLogoutInProgress() && loginApp.isCoLogin() && StringUtils.hasContent(loginApp.getCoDriverId()))
        {
            // log out CoDriver being pre-empted
            mPrimaryDriver = loginApp.getCoDriverId();
        }
        else
        {
            mPrimaryDriver = "";
        }
    }

	/**
	 * Construct the the entry with the provided parameters.
	 * 
	 * @param timeStamp	Time stamp of the event.
	 * @param driverId	Id of the driver associated with the entry.
	 * @param isCoDriver	If true, set this entry to a co-driver event.
	 */
	public LoginLogoutDriverLogEntry(DTDateTime timeStamp, String driverId, boolean isCoDriver, int duration, int loginFlag)
	{
		super(timeStamp, driverId);
		setEventType(40);
		
		mIsCoDriver = isCoDriver;
        mPlatformType = 2;
        mOsInfo = PlatformCalls.getDeviceModelName();
		
		setDuration(duration);
		setAction(loginFlag);
		
        // Unlike the constructor above, this one does not check for a logout in progress.
        if (mIsCoDriver && !StringUtils.isEmpty(LoginApplication.getInstance().getDriverId()))
        {
            mPrimaryDriver = LoginApplication.getInstance().getDriverId();
        }
        else
        {
            mPrimaryDriver = "";
        }
	}	
	
	/**
	 * Construct the entry from a string representation of a log offline.
	 * 
	 * @param offLineTime	Time stamp of the event.
	 * @param stringData	String representation of users actions.
	 */
	public LoginLogoutDriverLogEntry(DTDateTime offLineTime, String stringData, byte convertFromOldLogOffline)
	{
		this(offLineTime, "");
		// Values parsed from the string overwrite those set by the delegated constructor; keys
		// missing from the string fall back to defaults.
		fromString(stringData);
	}
	
	/**
	 * Construct the entry from a string representation of a log offline V2.
	 * 
	 * @param secondsSinceOffline	String representation of off line seconds
	 * @param loginTime	Time stamp of the user log in
	 * @param driverId		Driver associated with off line event.
	 * @param loginFlag		Action associated with log event.
	 * @return	Generated entry.  Null for invalid seconds.
	 */
	public static LoginLogoutDriverLogEntry fromStringV2(String secondsSinceOffline, DTDateTime loginTime, String driverId, int loginFlag)
	{
		long secondsLong = 0;
		try
		{
			// A non-numeric value yields null rather than throwing.
			secondsLong = Long.parseLong(secondsSinceOffline);
		}
		catch(NumberFormatException e)
		{
			return null;
		}
		
		// Cant scan back further then login time.
		if(secondsLong < 0)
		{
			return null;
		}
		
		long logTimeMs = loginTime.getTime();
		// The offset is in seconds; for example 90 seconds after login adds 90000 ms to the login
		// time.
		DTDateTime date = new DTDateTime(logTimeMs + (secondsLong * 1000L));
		
		LoginLogoutDriverLogEntry retVal = new LoginLogoutDriverLogEntry(date, driverId);
		retVal.setAction(loginFlag);
		return retVal;
	}
	
	@Override
	public int getDuration()
	{
		return mDuration;
	}

	/**
	 * Sets the login or logout duration
	 * 
	 * @param duration Length of time on driving status when logging out.
	 */
	public void setDuration(int duration)
	{
		// Negative durations are ignored and the previous value is kept; values above 32767 wrap
		// when cast to short.
		if (duration >= 0)
		{
			mDuration = (short) duration;
		}
	}

	@Override
	public boolean isCoDriver()
	{
		return mIsCoDriver;
	}

	/**
	 * Sets the login type
	 * 
	 * @param isCoDriver true if a co-driver or false for a driver
	 */
	public void setCoDriver(boolean isCoDriver)
	{
		mIsCoDriver = isCoDriver;
	}

	@Override
	public double getOdometer()
	{
		return mOdometer;
	}

	/**
	 * Sets the odometer
	 * 
	 * @param odometer odometer reading when logged out
	 */
	public void setOdometer(double odometer)
	{
		mOdometer = odometer;
	}

	@Override
	public int getPlatformType()
	{
		return mPlatformType;
	}
	
	/**
	 * Sets the platform type
	 * 
	 *  @param platformType Type of platform
	 */
	public void setPlatformType(byte platformType)
	{
		mPlatformType = platformType;
	}

	public String getOsInfo()
	{
		return mOsInfo;
	}
	
	/** 
	 * Sets the OS info
	 *  
	 * @param osInfo the OS info that gets appended to the login event
	 */
	public void setOsInfo(String osInfo)
	{
		mOsInfo = osInfo;
	}
	
	@Override
	public int getAction()
	{	
		return mLoginFlag; 
	}

	/**
	 * Login action value.
	 * @param action very open ended login action.
	 */
	public void setAction(int action)
	{
		// Narrowed to a byte, so only values from -128 to 127 keep their value.
		mLoginFlag = (byte) action; 
	}
	
    /*--------------------------------------------------------------------------------------
     * setPrimaryDriver()
     * Set the primary or active driver ID
     * @param aPrimaryDriverId The primary driver ID
     *------------------------------------------------------------------------------------*/
	public void setPrimaryDriver(String aPrimaryDriverId)
	{
		mPrimaryDriver = aPrimaryDriverId; 
	} // setPrimaryDriver()
	
    /*--------------------------------------------------------------------------------------
     * getPrimaryDriver()
     * Retrieves the primary or active driver id
     * @return The primary driver ID
     *------------------------------------------------------------------------------------*/
	public String getPrimaryDriver()
	{	
		return mPrimaryDriver; 
	} // getPrimaryDriver()
	
    @Override
    public String toString()
    {
    	Params stringParams = new Params();
    	
        // The flag is written under both "in" and "LogFlag"; fromString reads only "LogFlag".
        stringParams.add("in", mLoginFlag);
        stringParams.add("LogFlag", mLoginFlag);
        stringParams.add("dur", mDuration);
        stringParams.add("IsCoDriver", mIsCoDriver);
        
        stringParams.add("Odo", mOdometer);
        stringParams.add("ptfm", mPlatformType);
        stringParams.add("os", mOsInfo);
		stringParams.add("PDrId",  mPrimaryDriver);
        
        stringParams.add("StCo", getStateCode());
        
    	String finalString = super.toString() + ";" + stringParams.toString();

    	return finalString;
    }
    
    /*--------------------------------------------------------------------------------------
     * fromString() : Public Method
     * Set data elements in a LoginLogoutDriverLogEntry object from a string
     * @param inputString String the input String to be parsed       
     *------------------------------------------------------------------------------------*/
    public void fromString(String inputString)
    {
        super.fromString(inputString);

        mLoginFlag = StringUtils.getParseValue(inputString, "LogFlag", (byte) 0);
        
        mDuration = (short) StringUtils.getParseValue(inputString, "dur", 0);
        mIsCoDriver = StringUtils.getParseValue(inputString, "IsCoDriver", false);
        
        // Read as a float default, so the odometer restored from text has float precision.
        mOdometer = StringUtils.getParseValue(inputString, "Odo", 0.0f);
        mPlatformType = StringUtils.getParseValue(inputString, "ptfm", (byte) 0);
        mOsInfo = StringUtils.getParseValue(inputString, "os", "");
  		mPrimaryDriver = StringUtils.getParseValue(inputString, "PDrId", "");

        setStateCode(StringUtils.getParseValue(inputString, "StCo", 0));
    }
    
    // From Container IDisplayInfo Interface 
	@Override
	public String getTitleLabel()
	{
		// Only flag 1 is titled as a login; every other value is shown as a logout.
		return (mLoginFlag == 1 ? 
				IgnitionApp.getContext().getString(R.string.event_remark_type_li_login) :
			    IgnitionApp.getContext().getString(R.string.event_remark_type_li_logout));
	}

	@Override
	public String getBodyLabel()
	{
		return "";
	}
	
	@Override
	public byte[] bodyToBytes()
	{
		ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);

		transactionStream.appendByte(mLoginFlag);
		transactionStream.appendShort(mDuration);
		transactionStream.appendBoolean(mIsCoDriver);
		
		// The odometer is written as a float, losing precision of the double field; the reader
		// uses readFloat to match.
		transactionStream.appendFloat((float) mOdometer);
		transactionStream.appendByte(mPlatformType);
		transactionStream.appendString(mOsInfo);
		transactionStream.appendString(mPrimaryDriver);

        // Read back last by bodyFromLocalBytes, so this must stay the final field.
        transactionStream.appendInt(getStateCode());
        
		return transactionStream.toByteArray();
	}

	@Override
	public void bodyFromLocalBytes(ITransactionStream transactionStream)
	{
		mLoginFlag = transactionStream.readByte();
		mDuration = transactionStream.readShort();
		mIsCoDriver = transactionStream.readBoolean();
		
		mOdometer = transactionStream.readFloat();
		mPlatformType = transactionStream.readByte();
		mOsInfo = transactionStream.readString();
		mPrimaryDriver = transactionStream.readString();
		
		setStateCode(transactionStream.readInt());
	}
	
	@Override
	public void bodyFromHostBytes(ITransactionStream transactionStream)
	{
		// Host bytes carry only the login flag; other fields keep their existing values.
		mLoginFlag = transactionStream.readByte();
	}
}
