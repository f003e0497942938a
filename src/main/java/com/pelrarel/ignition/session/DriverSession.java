package com.pelrarel.ignition.session;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.common.messaging.AutoFieldDataManager;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class that defines the current driver session.
 */
public class DriverSession
{
   	private static final String                    LOG_TAG                             = "DriverSession";

	/**
	 * Key prefix of the per-driver flag marking edits from the host; the record exists only while
	 * the flag is true.
	 */
	private static final String 					SFN_HAS_LOG_EDITS_IN_HOST 			= "HasLogEditsInSaaS";
	/**
	 * Key prefix of the per-driver stored authentication expiration.
	 */
	private static final String 					SNF_AUTHENTICATION_EXPIRATION 		= "AuthenticationExpiration";
	
	private Driver                                  mDriver;
	private SessionCacheManager                     mSessionCacheManager;
	private int                                     mSelectedDutyStatus                 = 0;
	private DTDateTime                              mSelectedDutyStatusTime;
	private boolean                                 mAutoSelectedDutyStatus;
	private IDriverLogManager                       mDriverLogManager;
	private IDutyStatusDriverLogEntry               mChangeToDRManualEvt;
	private int                                     mTimeOffset                         = 0;
	private HOSRulesResults                         mHosRuleResult;
	private HOSRulesResults                         mPCHosRuleResultWhenPLM;
    public boolean 									mPromptForDeferralUpdated;
	private DTDateTime                              mManualBigResetTime;
	private boolean                                 mDutyStatusChanging;
	private String                                  mManualLocation                     = "";
	private DTDateTime                              mDeferredDSChange;
    private boolean                                 mRetainManualLocation;
    private boolean                                 mShiftReset;
	private DTDateTime                              mAuthenticationExpiration;
	private boolean                                 mHasHostDriverLogEdits;
    private PaperLogMode                            mPaperLogMode;
    
    private String                                  mDutyStatusCommentOne;
    private String                                  mDutyStatusCommentTwo;
	
	/**
	 * Public shared lock object; nothing in this class synchronizes on it.
	 */
	public static final Object mHosRuleResultLock = new Object(); 

	/**
	 * DriverSession constructor
	 * @param driverId the driver Id
	 */
	public DriverSession(String driverId)
	{
	    mDriver = new Driver();
	    mDriver.setId(driverId);
	    
		mSessionCacheManager = SessionCacheManager.getInstance();
		mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
		
		initializeLogEdits();
		mPaperLogMode = new PaperLogMode();
	}
	
	
	/**
	 * DriverSession constructor
	 * @param driverId the driver Id
	 * @param driver the driver
	 */
	public DriverSession(String driverId, Driver driver)
	{
        // Copies the given driver before overriding its ID, so the caller's object is not changed.
        mDriver = new Driver(driver);
        mDriver.setId(driverId);
        
        mSessionCacheManager = SessionCacheManager.getInstance();
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        
        initializeLogEdits();
        mPaperLogMode = new PaperLogMode();
	}
	
    
    /**
     * initilize log edits info.
     */
    private void initializeLogEdits()
    {
        RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());
        
        List<String> result = recStoreUtils.readTextStorage(SFN_HAS_LOG_EDITS_IN_HOST + mDriver.getId());
        // The flag comes from whether the record exists, not from its text; this also rewrites or
        // deletes the record.
        setHostDriverLogEdits(!result.isEmpty());
    }
	
	/**
	 * @return the driver
	 */
	public Driver getDriver()
	{
	    return mDriver;
	}
	
	/**
	 * @return the driver ID
	 */
	public String getDriverId()
	{
	    return (mDriver == null) ? null : mDriver.getId();
	}

    /**
     * @return the driver SID
     */
    public long getDriverSid()
    {
        return mDriver.getSid();
    }
	
    /**
     * @return the driver name
     */
    public String getDriverName()
    {
        return (mDriver == null) ? null : mDriver.getName();
    }
    
    /**
	 * @return the log in time
	 */
	public DTDateTime getLoginTime()
	{
	    // A copy is returned, so changes by the caller do not reach the driver.
	    return (mDriver == null) ? null : new DTDateTime(mDriver.getLoginTime());
	}

    /**
     * @return the active time
     */
    public DTDateTime getActiveTime()
    {
        return (mDriver == null) ? null : new DTDateTime(mDriver.getActiveTime());
    }

	/** 
	 * @return the driver last logout time
	 */
	public DTDateTime getLastLogoutTime()
	{
		// Throws if mDriver is null, unlike the getters above.
		return new DTDateTime(mSessionCacheManager.getLastLogoutTime(mDriver.getId()));
	}
	
	/**
	 * @return the last HOS results
	 */
	public HOSRulesResults getLastHOSResults()
	{
		return mHosRuleResult;
	}

	/**
	 * Set the last HOS results
	 * 
	 * @param hosResults the HOS results
	 */
	public void setLastHOSResults(HOSRulesResults hosResults)
	{
		mHosRuleResult = hosResults;
		// Pushes this session to the auto field data on every set, including a null result.
		AutoFieldDataManager.getInstance().setDriverSessionData(this);
	}
	
    /**
     * Set the last HOS results
     * 
     * @param hosResults the HOS results
     * @param publish true publishes the HOS callback event data
     */
	public void setLastHOSResults(HOSRulesResults hosResults, boolean publish)
	{
	    setLastHOSResults(hosResults);
		if (publish && hosResults != null)
		{
			HOSApplication hosApp = HOSApplication.getInstance();
			if (hosApp != null)
			{
				hosApp.publishHosCallbackEventData(hosResults);
			}
		}
	}
	
	
	/**
	 * @return the last PC HOS results when the driver was on PLM
	 */
	public HOSRulesResults getPCLastHOSResultsWhenPLM()
	{
		return mPCHosRuleResultWhenPLM;
	}

	/**
	 * Sets the last HOS results when the driver was on PLM
	 * @param hosResults
	 */
	public void setPCLastHOSResultsWhenPLM(HOSRulesResults hosResults)
	{
		mPCHosRuleResultWhenPLM = hosResults;
	}
	
    /**
     * Returns true if the prompt for deferral rule has been updated
     */
    public boolean isPromptForDeferralUpdated()
    {
        return mPromptForDeferralUpdated;
    }

    /**
     * Sets whether the prompt for deferral rule has been updated
     */
    public void setPromptForDeferralUpdated(boolean promptForDeferralUpdated)
    {
        this.mPromptForDeferralUpdated = promptForDeferralUpdated;
    }
    
	@Override
	public String toString()
	{
		return mDriver + "; ";
	}
	
	/**
	 * @return the selected duty status
	 */
	public int getSelectedDutyStatus()
	{
		return mSelectedDutyStatus;
	}

	/**
	 * Sets the duty status selection, used by the messages when the status is made visible.
	 * 
	 * @param status Selected duty status.
	 * @param timestamp duty status change timestamp.
	 * @param auto auto selected duty status
	 */
	public void setSelectedDutyStatus(int status, DTDateTime timestamp, boolean auto)
	{
		// ignore an auto-selected update that is older than the latest logged entry with the same status
        IDriverLog driverLog = null;
        IDutyStatusDriverLogEntry latestDutyStatus = null;

		// A missing manager, ID or log leaves latestDutyStatus null, and the update is then always
		// applied.
		if (mDriverLogManager != null && getDriverId() != null && (driverLog = mDriverLogManager.getLog(getDriverId())) != null)
		{
			latestDutyStatus = driverLog.getCurrentDutyStatusDriverLogEntry();
		}
		
        DTDateTime latestDutyStatusTime = null;
        if (latestDutyStatus != null)
        {
            latestDutyStatusTime = latestDutyStatus.getTimestamp();
        }

		if (auto && latestDutyStatus != null && timestamp != null && latestDutyStatusTime != null)
		{
    		// Only an auto update with the same status and an earlier time is dropped; a manual
    		// update or a different status always applies.
    		if (latestDutyStatus.getDutyStatus() == status && timestamp.isLess(latestDutyStatusTime))
    		{
    			Logger.get().w(LOG_TAG, String.format(Locale.US, "setSelectedDutyStatus(): ignored stale auto update for %1$s (incoming=%2$s, latestDb=%3$s)",
    					DutyStatus.getSymbol(DutyStatus.getType(status)), timestamp.toUniversalString(), latestDutyStatusTime.toUniversalString()));
    			return;
    		}
		}

		final int oldSelectedDutyStatus = mSelectedDutyStatus;
        final DTDateTime  oldSelectedDutyStatusTime = mSelectedDutyStatusTime;
        final boolean  oldAutoSelectedDutyStatus = mAutoSelectedDutyStatus;

		mSelectedDutyStatus = status;
		mSelectedDutyStatusTime = timestamp;
		mAutoSelectedDutyStatus = auto;

		Logger.get().v(LOG_TAG, String.format(Locale.US, "setSelectedDutyStatus(): status %1$s -> %2$s, time %3$s -> %4$s, auto %5$b -> %6$b",
		                                                DutyStatus.getSymbol(DutyStatus.getType(oldSelectedDutyStatus)), 
		                                                DutyStatus.getSymbol(DutyStatus.getType(mSelectedDutyStatus)),
		                                                (oldSelectedDutyStatusTime != null) ? oldSelectedDutyStatusTime.toUniversalString() : "null",
		                                                (mSelectedDutyStatusTime != null) ? mSelectedDutyStatusTime.toUniversalString() : "null",
		                                                oldAutoSelectedDutyStatus, 
		                                                mAutoSelectedDutyStatus));
	}
	
    /**
     * @return the selected duty status change time
     */
	public DTDateTime getDutyStatusChangeTime()
	{
		return mSelectedDutyStatusTime;
	}

    /**
     * @return whether the selected duty status was auto selected.
     */
	public boolean isAutoSelectedDutyStatus()
	{
		return mAutoSelectedDutyStatus;
	}
	
	/**
	 * @return the change to DRIVING duty status that requires manual entry 
	 */
	public IDutyStatusDriverLogEntry getChangeToDRManualEvt()
	{
		return mChangeToDRManualEvt;
	}
	
	/**
	 * Sets the dutyStatusChange driving event for manual entry
	 * @param evt
	 */
	public void setChangeToDRManualEvt(IDutyStatusDriverLogEntry evt)
	{
		mChangeToDRManualEvt = evt;
	}
	
	// Setting time offset
	public void  setTimeOffset(int offsetSecond)
	{
	    mTimeOffset = offsetSecond;
	}
	
	public int  getTimeOffset()
	{
	    return mTimeOffset;
	}
	
	public void  clearTimeOffset()
	{
		mTimeOffset = 0;
	}

	/**
	 * Sets the manual reset time
	 * @param time the manual reset time
	 */
	public void setManualBigResetTime(DTDateTime time)
	{
		mManualBigResetTime = time;
	}
	
	/**
	 * Gets the manual reset time
	 */
	public DTDateTime getManualBigResetTime()
	{
		return mManualBigResetTime;
	}

	/**
	 * Gets the validated manual big reset time
	 */
	public DTDateTime getValidManualBigResetTime()
	{
	    // The work duty check is skipped if the log manager has no log for this driver.
	    IDriverLog log = (mManualBigResetTime != null) ? mDriverLogManager.getLog(getDriverId()) : null;
	    if (log != null && log.hasWorkDutyStatusAfterCertainTime(mManualBigResetTime))
	    {
	        // If users went on work duty status, then should reset the mManualBigResetTime.
	        mManualBigResetTime = null;
	    }
	    
	    return mManualBigResetTime;
	}
	
	/**
	 * Sets whether the duty status is changing
	 * @param isChanging
	 */
	public void setDutyStatusChanging(boolean isChanging)
	{
		mDutyStatusChanging = isChanging;
	}
	
	/**
	 * Gets whether the duty status is changing
	 */
	public boolean getDutyStatusChanging()
	{
		return mDutyStatusChanging;
	}
	
	/**
     * Gets whether the manual location is retained
     */
    public boolean isRetainedManualLocation()
    {
        return mRetainManualLocation;
    }

	/**
	 * Sets the manual location
	 * @param manualLocation
	 * @param changeTime
	 */
	public void setManualLocationAndTime(String manualLocation, DTDateTime changeTime)
	{
	    // Calling this also clears the retain flag.
	    setManualLocationAndTime(manualLocation, changeTime, false);
	}
	
    /**
     * Sets manual location and time, also whether need to retain it.
     * @param manualLocation manual location
     * @param changeTime change time
     * @param retainmanualLocation retain manual location
     */
    public void setManualLocationAndTime(String manualLocation, DTDateTime changeTime, boolean retainmanualLocation)
    {
        mManualLocation = manualLocation;
        mDeferredDSChange = changeTime;
        mRetainManualLocation = retainmanualLocation;
    }

	/**
	 * Gets the manual location
	 */
	public String getManualLocation()
	{
		return mManualLocation;
	}
	
	/**
	 * Gets deffered dutystatus change timestamp
	 */
	public DTDateTime getDeferredDSChangeTimestamp()
	{
		return mDeferredDSChange;
	}

    /**
     * Gets the flag which indicates if the current dutyStatus change event is resulting in a shift reset.
     */
    public boolean isShiftReset()
    {
        return mShiftReset;
    }
    
    /**
     * Sets the flag which indicates if the current dutyStatus change event is resulting in a shift reset.
     */
    public void setShiftReset(boolean shiftReset)
    {
        mShiftReset = shiftReset;
    }
    
    /**
     * @return the latitude of current location
     */
    public float getReportingLatitude()
    {
        return mDriver.getReportingLatitude();
    }

    /**
     * Sets the latitude of current location
     * @param latitude the latitude
     */
    public void setReportingLatitude(float latitude)
    {
        mDriver.setReportingLatitude(latitude);
    }

    /**
     * @return the longitude of current location
     */
    public float getReportingLongitude()
    {
        return mDriver.getReportingLongitude();
    }

    /**
     * Sets the longitude of current location
     * @param longitude the longitude
     */
    public void setReportingLongitude(float longitude)
    {
        mDriver.setReportingLongitude(longitude);
    }
    
    /**
     * Gets hasDriverLogEdits from server
     * @return whether driver log edits from server is populated or not
     */
    public boolean hasHostDriverLogEdits()
    {
    	return mHasHostDriverLogEdits;
    }
    
    /**
     * Sets whether the driver log has edits from the host and persists the flag.
     * @param hasHostEdits
     */
    public void setHostDriverLogEdits(boolean hasHostEdits)
    {
    	mHasHostDriverLogEdits = hasHostEdits;
    	
    	// True is stored as a record and false deletes it, because initializeLogEdits checks only
    	// whether the record exists.
    	if(hasHostEdits)
    	{
    		List<String> records = new ArrayList<String>();
    		records.add(String.valueOf(true));
    		
    		RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());
    		recStoreUtils.writeTextStorage(
    				SFN_HAS_LOG_EDITS_IN_HOST + mDriver.getId(), 
    				records);
    	}
    	else
    	{
    		RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());
    		recStoreUtils.deleteRecordStore(SFN_HAS_LOG_EDITS_IN_HOST + mDriver.getId());
    	}
    }

    /**
     * @return the paper log mode
     */
    public PaperLogMode getPaperLogMode()
    {
        return mPaperLogMode;
    }
    
    /**
     * Sets paper log mode
     * 
     * @param paperLogMode the paper log mode
     */
    public void setPaperLogMode(PaperLogMode paperLogMode)
    {
        mPaperLogMode = paperLogMode;
    }
    
    /**
     * Get the start hour of a driver's log day.
     * @return Active Start Of Day 0 - 23
     */
    public int getActiveStartOfDay()
    {
    	return mDriver == null ? 0 : mDriver.getActiveStartOfDay();
    }
    
    /**
     * Set the start hour of a driver's log day.
     * @param hour Active Start of Day 0 - 23
     */
    public void setActiveStartOfDay(int hour)
    {
    	if (mDriver != null)
    	{
    		mDriver.setActiveStartOfDay(hour);
    		
			// Also moves the driver log's day start so both stay on the same hour.
			IDriverLog log = mDriverLogManager.getLog(getDriverId());
			if (log != null)
			{
				log.setDayStartHour(hour);
			}
    	}
    }
    
    /**
     * Checks whether the driver's authentication expiration time has not yet passed.
     * 
     * NOTE: This does not validate against the server.
     * 
     * @return true if authenticated; false if not authenticated
     */
    public boolean isAuthenticated()
    {
    	// Both checks are false while no expiration is set; the boundary instant counts as
    	// authenticated.
    	return (mAuthenticationExpiration != null && DTDateTime.now().isLessEq(mAuthenticationExpiration));
    }

    /**
     * Checks to see if a driver's authentication has expired.
     * @return true if authentication has expired else false
     */
    public boolean isAuthenticationStale()
    {
    	return (mAuthenticationExpiration != null && DTDateTime.now().isGreater(mAuthenticationExpiration));
    }
    
    /**
     * Gets a driver's authentication time from local storage.
     * @return the stored authentication expiration time, or null if none is stored
     */
    public DTDateTime getStoredAuthentication()
    {
    	DTDateTime authtime = null;
    	
    	RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());
		List<String> results = recStoreUtils.readTextStorage(SNF_AUTHENTICATION_EXPIRATION + mDriver.getId());
		
		if (!results.isEmpty())
		{
			// Parses what setAuthenticationExpiration stored with String.valueOf.
			authtime = new DTDateTime(results.get(0));
		}
		return authtime;
    }
    
    /**
     * @param time the time in UTC when authentication will expire
     */
    public void setAuthenticationExpiration(DTDateTime time)
    {
    	mAuthenticationExpiration = time;
    	
    	List<String> records = new ArrayList<String>();
    	// String.valueOf on a null time stores the text "null", which getStoredAuthentication
    	// would then try to parse.
    	records.add(String.valueOf(mAuthenticationExpiration));
    	
    	RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());
    	recStoreUtils.writeTextStorage(SNF_AUTHENTICATION_EXPIRATION + mDriver.getId(), records);
    }
    
    /**
     * Clears the stored authentication expiration time.
     */
    public void clearAuthenticationExpirationTime()
    {
    	mAuthenticationExpiration = null;
    	
		RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());
		recStoreUtils.deleteRecordStore(SNF_AUTHENTICATION_EXPIRATION + mDriver.getId());
    }
    
    /**
     * @return DS1 comment
     */
    public String getDutyStatusCommentOne()
    {
    	return mDutyStatusCommentOne;
    }
    
    /**
     * @param value DS1 comment
     */
    public void setDutyStatusCommentOne(String value)
    {
    	mDutyStatusCommentOne = value;
    }
    
    /**
     * @return DS2 comment
     */
    public String getDutyStatusCommentTwo()
    {
    	return mDutyStatusCommentTwo;
    }
    
    /**
     * @param value DS2 comment
     */
    public void setDutyStatusCommentTwo(String value)
    {
    	mDutyStatusCommentTwo = value;
    }
    
    public boolean isDriversUnitOfDistanceKm()
    {
        if (mDriver != null)
        {
            return mDriver.isDriversUnitOfDistanceKm();
        }
        else
        {
            // Without a driver, the global length unit is used.
            return IgnitionGlobals.isLenUnitKm();
        }
    }

    public void setDriversUnitOfDistanceKm(boolean isKm)
    {
        if (mDriver != null)
        {
            mDriver.setDriversUnitOfDistanceKm(isKm);
        }
    }
    
    /**
     * Note: this methods returns only zero or one timestamp. The plural form should not be used unless 
     * an actual list is returned.
     */
    public DTDateTime getNextIntermediateTimestamp()
    {
        long tickCount = (mDriver != null) ? mDriver.getNextIntermediateEventsTime() : 0;
        
        // A tick count of 0 stands for no timestamp, which is why a null setter argument stores 0.
        return (tickCount != 0) ? new DTDateTime(tickCount) : null;
    }
    
    public void setNextIntermediateTimestamp(DTDateTime timestamp)
    {
        if (mDriver != null)
        {
            if (timestamp != null)
            {
                mDriver.setNextIntermediateEventsTime(timestamp.getTime());
            }
            else
            {
                mDriver.setNextIntermediateEventsTime(0);
            }
        }
    }
    
    public String getUnitOfDistanceSymbol()
    {
        // Empty when there is no driver, even though isDriversUnitOfDistanceKm has a fallback for
        // that case.
        String symbol = "";
        
        if (mDriver != null)
        {
            String symbolKm = IgnitionApp.getContext().getString(R.string.hos_distance_unit_abbr_km);
            String symbolMi = IgnitionApp.getContext().getString(R.string.hos_distance_unit_abbr_mi);
            symbol = (!isDriversUnitOfDistanceKm()) ? symbolMi : symbolKm;
        }
        
        return symbol;
    }

}
