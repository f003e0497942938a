/*
 * Holds the settings that applied on one day of a driver's log history. These are the time zone
 * offset and abbreviation, carrier and fleet names and addresses, US DOT number, exempt status and
 * start of day. Callers fill it through the nine-argument constructor or field by field through
 * setters, and read it back through the IDriverHistory getters. The getters return stored values
 * unchanged, except getExemptStatus, which derives a Boolean from the stored integer. All fields
 * are references or wrappers that default to null, so any getter may return null when its value
 * was never supplied.
 */
package com.dorderix.driverlog.assist;

import com.dorderix.driverlog.contract.assist.IDriverHistory;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Carrier, fleet and time zone settings that applied on a driver's history day.
 */
public class DriverHistory implements IDriverHistory
{
    /**
     * Only setHistoryDate assigns this. Neither constructor does, so it stays null until that
     * call.
     */
    private DTDateTime mHistoryDate = null;
    private Integer    mTimeZone = null;
    private String     mCarrier = null;
    private String     mCarrierAddress = null;
    private String     mFleet = null;
    private String     mFleetAddress = null;
    private String     mUsDotNumber = null;
    /**
     * Raw integer exempt status that getExemptStatus turns into a Boolean; null means the status
     * is not known.
     */
    private Integer    mExemptStatusHost = null;
    private Integer    mStartOfDay = null;
    private String     mTimeZoneAbbr = null;
    
    public DriverHistory()
    {
        super();
    }
    
    /**
     * 
     * @param timezone
     * @param carrier
     * @param carrieraddress
     * @param fleet
     * @param fleetaddress
     * @param usdotnumber
     * @param exemptstatushost
     * @param startofday
     * @param timezoneabbr
     */
    public DriverHistory(Integer timezone, String carrier, String carrieraddress, String fleet, String fleetaddress, 
    		String usdotnumber, Integer exemptstatushost, Integer startofday, String timezoneabbr){
    	// The history date is not a parameter here, so objects built this way need a separate
    	// setHistoryDate call.
    	mTimeZone            = timezone;
    	mCarrier             = carrier;
    	mCarrierAddress      = carrieraddress;
    	mFleet               = fleet;
    	mFleetAddress        = fleetaddress;
    	mUsDotNumber         = usdotnumber;
    	mExemptStatusHost    = exemptstatushost;
    	mStartOfDay          = startofday;
    	mTimeZoneAbbr        = timezoneabbr;
    }
    /**
     * Gets date of the log history.
     * 
     * @return
     */
    @Override
    public DTDateTime getHistoryDate()
    {
        return mHistoryDate;
    }

    @Override
    public Integer getTimeZone(){
    	return mTimeZone;
    }
    @Override
    public String getCarrier(){
    	return mCarrier;
    }
    @Override
    public String getCarrierAddress(){
    	return mCarrierAddress;
    }
    @Override
    public String getFleet(){
    	return mFleet;
    }
    @Override
    public String getFleetAddress(){
    	return mFleetAddress;
    }
    @Override
    public String getUsDotNumber(){
    	return mUsDotNumber;
    }
    
    /* (non-Javadoc)
     * @see com.dorderix.driverlog.contract.assist.IDriverHistory#getExemptStatus()
     */
    @Override
    public Boolean getExemptStatus()
    {
    	// Three-way mapping: null stays null, 1 gives true, and any other value, for example 0 or
    	// 2, gives false. The comparison unboxes the Integer, which the null check guards.
    	return (mExemptStatusHost != null) ? (mExemptStatusHost == 1) : null;
    }

    /**
     * @return the ExemptStatusHost
     */
    @Override
    public Integer getExemptStatusHost()
    {
        return mExemptStatusHost;
    }

    @Override
    public Integer getStartOfDay(){
    	return mStartOfDay;
    }
    @Override
    public String getTimeZoneAbbr(){
    	return mTimeZoneAbbr;
    }
    /**
     * Sets date of the log history.
     * 
     * @param date
     */
    public void setHistoryDate(DTDateTime date)
    {
        mHistoryDate = date;
    }
    
    public void setTimeZone(Integer timezone){
    	mTimeZone = timezone;
    }
    public void setCarrier(String carrier){
    	mCarrier = carrier;
    }
    public void setCarrierAddress(String address){
    	mCarrierAddress = address;
    }
    public void setFleet(String fleet){
    	mFleet = fleet;
    }
    public void setFleetAddress(String fleetaddress){
    	mFleetAddress = fleetaddress;
    }
    public void setUsDotNumber(String usdot){
    	mUsDotNumber = usdot;
    }
    public void setExemptStatusHost(Integer exemptStatusHost)
    {
        mExemptStatusHost = exemptStatusHost;
    }
    
    public void setStartOfDay(Integer startofday){
    	mStartOfDay = startofday;
    }
    public void setTimeZoneAbbr(String timezoneAbbr){
    	mTimeZoneAbbr = timezoneAbbr;
    }

}
