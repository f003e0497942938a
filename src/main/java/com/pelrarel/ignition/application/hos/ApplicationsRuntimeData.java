package com.pelrarel.ignition.application.hos;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.CompanyDetails;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds data related to the running application.  Some of this data is persistent when the app goes to sleep and
 * some of it is persistent only while the app is alive in memory.  Data that needs to be persisted should be
 * explicitly stored in non-volatile storage, data that simply needs to be retained across the lifetime of the
 * app can simply be added as member variables of this class.
 *
 */
public class ApplicationsRuntimeData 
{
    private static final String LOG_TAG = "ApplicationsRuntimeData";

    public static final String SFN_APPS_RUNTIME_DATA = "ApplicationRuntimeData";
    
    private static final String KWD_LAST_ODOMETER = "odom";
    private static final String KWD_FIRST_DRIVE_VIOLATION = "fvio";
    private static final String KWD_FIRST_ON_DUTY_VIOLATION = "fonvio";
    private static final String KWD_PC_VIOLATION_REPORTED_TIME = "pcvr";
    
    
	/**
	 * Created lazily in getInstance and never reset.
	 */
	private static ApplicationsRuntimeData m_instance;
	
	private boolean mDirty;
	
	private int mLastOdometer;
	private CompanyDetails mCompanyDetails = null;
	private boolean mUnexpectedDrivingReported = false;
	private boolean mFirstDrivingViolation = true;
	private boolean mFirstOnDutyViolation = true;
	private boolean mFirstOffDutyViolation = true;
    private DTDateTime mPcViolationReportedTime = null;
	
	
	private ApplicationsRuntimeData()
	{
	    mCompanyDetails = new CompanyDetails();
	}
	
	
	/**
	 * Used to retrieve the one instance of this singleton class
	 * @return The one instance of this singleton class
	 */
	public static synchronized ApplicationsRuntimeData getInstance() 
	{
		if( m_instance == null )
			m_instance = new ApplicationsRuntimeData();
		
		return m_instance;
	}
	
	
	/**
	 * Resets the persisted fields to defaults and marks state clean, so a later save writes
	 * nothing until something changes. Company details and the off-duty flag are kept.
	 */
	public void clear() {
	    
	    setDirty( false );
	    
	    mLastOdometer = 0;
	    
        mUnexpectedDrivingReported = false;
	    mFirstDrivingViolation = true;
	    mFirstOnDutyViolation = true;

	    mPcViolationReportedTime = null;
	}
	
	
	/**
	 * Clean state counts as success without writing. The dirty flag is cleared before writing, so
	 * a failed write is not retried until another change.
	 */
	public synchronized boolean save() {
	    
        if( !isDirty() )
        {
            return true;
        }
        
        setDirty( false );
        boolean bRetVal = false;
        
        try
        {
            List< String > fileContentsList = new ArrayList< String >();
            fileContentsList.add( toString() );

            bRetVal = RecStoreUtils.getInstance( IgnitionApp.getContext() ).writeTextStorage( SFN_APPS_RUNTIME_DATA, fileContentsList );
        }
        catch( Exception e )
        {
            SysLog.error( SysLog.SL_MODULE_HOS, LOG_TAG, "DriverSessionState.save", e );
        }
        
        return bRetVal;
	    
	}
	    
	
	/**
	 * Loads the data for this class from a file
	 * @return true for success, false if anything went wrong
	 */
	public synchronized boolean restore()
    {
	    boolean bRetVal = false;
        
        try
        {
            bRetVal = doRestore();
        }
        catch( Exception e )
        {
            SysLog.error( SysLog.SL_MODULE_HOS, LOG_TAG, "DriverSessionState.restore", e );
        }
        
        return bRetVal;
    }

    /**
     * Reads the stored entries and applies the last one of the STATE module
     * @return true if an entry was found and applied
     */
    private boolean doRestore()
    {
        List< String > fileContents = RecStoreUtils.getInstance( IgnitionApp.getContext() ).readTextStorage( SFN_APPS_RUNTIME_DATA );
        // A missing or empty store is reported as failure and leaves current values as they are.
        if( fileContents == null || fileContents.size() <= 0 )
        {
            return false;
        }

        // Every line is scanned and the last one whose module is "STATE" wins, so later entries
        // override earlier ones.
        String mostRecentEntry = "";
        for ( String line : fileContents )
        {
            String   module = StringUtils.getValueStartingWith( line, "module=", ";", "");
            
            if( module.equalsIgnoreCase( "STATE" ) )
            {
                mostRecentEntry = line;
            }
        }

        if( !StringUtils.isEmpty( mostRecentEntry ) )
        {
            // fromString calls setters that mark state dirty, so the flag is cleared right after.
            fromString( mostRecentEntry );
            setDirty( false );
            return true;
        }

        return false;
    }
	
	  /**
     * Returns a string representing the values for this module so the object can be persisted
     * @return A string representing the contents of this object
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // The "module=STATE" prefix is what doRestore looks for; removing it makes stored data
        // unreadable on restore.
        sb.append( "module=STATE" );
        StringUtils.appendParameter( sb, KWD_LAST_ODOMETER, getLastOdometer() );
        StringUtils.appendParameter( sb, KWD_FIRST_DRIVE_VIOLATION, isFirstDrivingViolation() );
        StringUtils.appendParameter( sb, KWD_FIRST_ON_DUTY_VIOLATION, isFirstOnDutyViolation() );
        StringUtils.appendParameter( sb, KWD_PC_VIOLATION_REPORTED_TIME, mPcViolationReportedTime == null 
                                                                                        ? "" : mPcViolationReportedTime.toUniversalString() );

        // Inspection and company data are joined into the same line with ";" and are parsed from
        // that whole line in fromString.
        sb.append( ";" ).append( InspectionState.getInstance().toString() );
        sb.append( ";" ).append( mCompanyDetails.toString() );
        return sb.toString();
    }


    /**
     * Sets the state of this object from a string
     * @param dataString The string with the data that the state should be set to
     */
    public void fromString( String dataString )
    {
        try
        {
            // Missing keys fall back to defaults: odometer 0, both violation flags false and no
            // reported time.
            setLastOdometer( StringUtils.getParseValue( dataString, KWD_LAST_ODOMETER, 0 ) ); 
            setFirstDrivingViolation( StringUtils.getParseValue( dataString, KWD_FIRST_DRIVE_VIOLATION, false ) );
            setFirstOnDutyViolation( StringUtils.getParseValue( dataString, KWD_FIRST_ON_DUTY_VIOLATION, false ) );
            setPcViolationReportedTime( StringUtils.getParseValue( dataString, KWD_PC_VIOLATION_REPORTED_TIME, (DTDateTime)null ) );
            
            InspectionState.getInstance().fromString( dataString );
            mCompanyDetails.fromString( dataString );
        }
        catch( Exception e)
        {
            SysLog.error( SysLog.SL_MODULE_HOS, LOG_TAG, "DriverSessionState fromString()", e );
        }
    }


    public List<String> getDiagStrings() {
        
        List<String> rv = new ArrayList<String>();
        
        rv.add( "Last odom: " + getLastOdometer() );
        
        HOSRulesResults lastResults = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
        if( lastResults != null ) {
            rv.add( "HOS rules: " + lastResults.getHosRules().getRuleId() + " (" + lastResults.getHosRules().getRuleName() + ")" );
            rv.add( "HOS rules: " + lastResults.getHosRules().getRuleAbbreviation() );
        } else {
            rv.add( "HOS rules: N/A" );
        }
        
        rv.add( "State persisted: " + StringUtils.bToYesNo( !isDirty() ) );

        rv.add( "Reported driving w/o insp: " + StringUtils.bToYesNo( isUnexpectedDrivingReported() ) );

        DTDateTime pcViolationReportedTime = getPcViolationReportedTime();
        rv.add( String.format( Locale.US, "PC Reported Time: %1$s", pcViolationReportedTime == null 
                        ? "N/A" : pcViolationReportedTime.toUniversalString() ) );
        
        return rv;
    }


    /**
     * Counts as dirty if either this object or the inspection state has unsaved changes.
     */
    public boolean isDirty() {
        return mDirty || InspectionState.getInstance().isDirty();
    }
    
    
    /**
     * Both flags are always set together so save writes and clears them as one.
     */
    public void setDirty( boolean dirty ) {
        mDirty = dirty;
        
        // Whenever this objects dirty status is changed
        // the state of the InspectionState object should
        // be changed a well 
        InspectionState.getInstance().setDirty( dirty );
    }


    public CompanyDetails getCompanyDetails() {
        return mCompanyDetails;
    }


    /**
     * Replaces the whole details object; the next save writes the new one.
     */
    public void setCompanyDetails( CompanyDetails companyDetails ) { 
        mCompanyDetails = companyDetails;
        setDirty( true );
    }


    public boolean isUnexpectedDrivingReported() {
        return mUnexpectedDrivingReported;
    }


    public void setUnexpectedDrivingReported( boolean unexpectedDrivingReported ) {
        mUnexpectedDrivingReported = unexpectedDrivingReported;
        setDirty( true );
    }


    public boolean isFirstDrivingViolation() {
        return mFirstDrivingViolation;
    }


    public void setFirstDrivingViolation( boolean firstDrivingViolation ) {
        mFirstDrivingViolation = firstDrivingViolation;
        setDirty( true );
    }


    public boolean isFirstOffDutyViolation() {
        return mFirstOffDutyViolation;
    }


    public void setFirstOffDutyViolation( boolean firstOffDutyViolation ) {
        mFirstOffDutyViolation = firstOffDutyViolation;
        setDirty( true );
    }


    public boolean isFirstOnDutyViolation() {
        return mFirstOnDutyViolation;
    }


    public void setFirstOnDutyViolation( boolean firstOnDutyViolation ) {
        mFirstOnDutyViolation = firstOnDutyViolation;
        setDirty( true );
    }


    public int getLastOdometer() {
        return mLastOdometer;
    }


    public void setLastOdometer( int lastOdometer ) {
        mLastOdometer = lastOdometer;
        setDirty( true );
    }


    public DTDateTime getPcViolationReportedTime() {
        return mPcViolationReportedTime;
    }


    public void setPcViolationReportedTime( DTDateTime pcViolationReportedTime ) {
        mPcViolationReportedTime = pcViolationReportedTime;
        setDirty( true );
    }
}
