/*
 * Holds one daily hours-of-service summary as a driver log event of type 50, record version 6. It
 * covers drive, on-duty, off-duty and sleeper-berth totals, time left on several clocks, daily
 * distance and reset timestamps. Values enter through the full constructor, a key/value string
 * (fromString) or a binary stream (bodyFromLocalBytes), and leave through toString or bodyToBytes.
 * Each reader must use the same keys, or the same field order, as its writer, because strings are
 * read by key name and bytes by position. Date, driver ID, event type, record version and state
 * code are inherited from the DriverLogEntry side.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IHosDailyLogDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Most setters are private, so after construction outside code can change only the rule ID, apart
 * from re-reading the whole entry through fromString or bodyFromLocalBytes.
 */
public class HosDailyLogDriverLogEntry extends DriverLogEntry implements IHosDailyLogDriverLogEntry
{
    /** Driver log event version number. */
	private static final int    EVENT_VERSION = 6;

    /**
     * Stored as a byte after the raw int has gone through DutyStatus.validDutyStatus, so only the
     * low eight bits of that result are kept.
     */
    private byte    mCurrentDutyStatus;
    private int     mTotalDriveTime;
    private int     mTotalOnDutyTime;
    private int     mAvailableDriveTimeLeft;
    private int     mTotalDutyTime;
    /**
     * Kept as a byte, so the constructor and setRuleId wrap large ints: 200 is stored as -56 and
     * getRuleId returns -56, while 300 becomes 44.
     */
    private byte    mRuleId;
    private int     mOnDutyTimeLeft;
    private int     mWeeklyDutyTimeLeft;
    /**
     * Held as a double but written to the binary stream as a float and parsed from strings as a
     * float, so after either round trip it keeps only float precision.
     */
    private double  mDailyDistance;
    /**
     * Stored as an int, while getRecapTomorrow widens it to long.
     */
    private int     mRecapTomorrow;
    /**
     * Reset timestamps may be null here; toString then writes an empty value, and fromString
     * always replaces them with a new DTDateTime.
     */
    private DTDateTime mNextAvailableResetPeriod;
    private DTDateTime mResetCompleteOn;
    private int     mDailyOffDutySeconds;
    private int     mDailyOnDutySeconds;
    private int     mDailySleeperBerthSeconds;
    private int     mDailyDriveSeconds;
    private DTDateTime mLastBigReset;
    private DTDateTime mOnDutyAfterLastBigReset;
    private int     mLongOnDutySecondsLeft;
    private int     mRemainingTimeOnRestBreakClock;

    /**
     * Constructor.
     */
    public HosDailyLogDriverLogEntry()
	{
        // Leaves every counter at zero and every timestamp null; duty status 0 goes through
        // setCurrentDutyStatus so it gets the same validation as any other value.
        super();
		setEventType(50);
		setRecordVersion(EVENT_VERSION);

		setCurrentDutyStatus(0);
	}
	/** 
	 * Constructor.
	 * @param dateTime its date.
	 * @param driverId driver ID.
	 * @param totalDriveTime total drive time.
	 * @param totalOnDutyTime total on duty time.
	 * @param availableDriveTimeLeft available drive time left.
	 * @param totalDutyTime total duty time.
	 * @param onDutyTimeLeft on duty time left.
	 * @param weeklyDutyTimeLeft weekly duty time left.
	 * @param ruleId rule ID.
	 * @param currentDutyStatus current duty status.
	 * @param dailyDistance daily distance.
	 * @param recapTomorrow recap for tomorrow.
	 * @param nextAvailableResetPeriod date the next reset period is available.
	 * @param resetCompleteOn date the reset completes.
	 * @param dailyOffDutySeconds daily off duty seconds.
	 * @param dailyOnDutySeconds daily on duty seconds.
	 * @param dailySleeperBerthSeconds daily sleeper berth seconds.
	 * @param dailyDriveSeconds daily drive seconds.
	 * @param lastBigReset date of the last big reset.
	 * @param onDutyAfterLastBigReset date of the on duty event after the last big reset.
	 * @param mLongOnDutySecondsLeft seconds left on the long on duty period.
	 * @param mRemainingTimeOnRestBreakClock remaining time on the rest break clock.
	 */
	public HosDailyLogDriverLogEntry( DTDateTime dateTime, String driverId,
			                          int    totalDriveTime, 
			                          int    totalOnDutyTime,
		                              	int    availableDriveTimeLeft, 
		                              	int    totalDutyTime,		                              		
		                              	int    onDutyTimeLeft,
		                              	int    weeklyDutyTimeLeft, 
		                              	int ruleId,
		                              	int currentDutyStatus, 
		                              	double dailyDistance, 
		                              	int recapTomorrow, 
		                              	DTDateTime nextAvailableResetPeriod, 
		                              	DTDateTime resetCompleteOn,
		                              	int dailyOffDutySeconds,
		                              	int dailyOnDutySeconds,
		                              	int dailySleeperBerthSeconds,
		                              	int dailyDriveSeconds,
		                              	DTDateTime lastBigReset,
		                              	DTDateTime onDutyAfterLastBigReset,
		                              	int mLongOnDutySecondsLeft, int mRemainingTimeOnRestBreakClock)
	 {
		// Date and driver ID go to the base class, while event type and record version are fixed
		// rather than taken from the caller.
		super( dateTime, driverId );
		setRecordVersion(EVENT_VERSION);
		setEventType(50);	

		mTotalDriveTime          = totalDriveTime;
		mTotalOnDutyTime         = totalOnDutyTime;
		mAvailableDriveTimeLeft  = availableDriveTimeLeft;
		mTotalDutyTime           = totalDutyTime;
		// Narrowed to a byte directly rather than through setRuleId, with the same wrapping
		// described at mRuleId.
		mRuleId                  = (byte)ruleId;
		mOnDutyTimeLeft          = onDutyTimeLeft;
		mWeeklyDutyTimeLeft      = weeklyDutyTimeLeft;
		// Duty status is the one field routed through its setter here, so
		// DutyStatus.validDutyStatus is applied to the caller's value.
		setCurrentDutyStatus(currentDutyStatus);
		mDailyDistance			 = dailyDistance;
		mRecapTomorrow			 = recapTomorrow;
		mNextAvailableResetPeriod  = nextAvailableResetPeriod;
		mResetCompleteOn		   = resetCompleteOn;
		mDailyOffDutySeconds       = dailyOffDutySeconds;
		mDailyOnDutySeconds        = dailyOnDutySeconds;
		mDailySleeperBerthSeconds  = dailySleeperBerthSeconds;
		mDailyDriveSeconds         = dailyDriveSeconds;
		mLastBigReset			   = lastBigReset;
		mOnDutyAfterLastBigReset   = onDutyAfterLastBigReset;
		// The last two parameters share the field names, so this. is needed; without it each would
		// assign to itself and the fields would stay 0.
		this.mLongOnDutySecondsLeft     = mLongOnDutySecondsLeft;
		this.mRemainingTimeOnRestBreakClock = mRemainingTimeOnRestBreakClock;
	}
	
	//  Properties
	public int getTotalDriveTime() {
		return mTotalDriveTime;
	}
	/**
	 * These private setters serve fromString; from outside, the values can only be read.
	 */
	private void setTotalDriveTime(int totalDriveTime) {
		this.mTotalDriveTime = totalDriveTime;
	}
	public int getTotalOnDutyTime() {
		return mTotalOnDutyTime;
	}
	private void setTotalOnDutyTime(int totalOnDutyTime) {
		this.mTotalOnDutyTime = totalOnDutyTime;
	}
	public int getAvailableDriveTimeLeft() {
		return mAvailableDriveTimeLeft;
	}
	private void setAvailableDriveTimeLeft(int availableDriveTimeLeft) {
		this.mAvailableDriveTimeLeft = availableDriveTimeLeft;
	}
	public int getTotalDutyTime() {
		return mTotalDutyTime;
	}
	private void setTotalDutyTime(int totalDutyTime) {
		this.mTotalDutyTime = totalDutyTime;
	}
	public int getRuleId() {
		return mRuleId;
	}
	/**
	 * The only public setter; it narrows to a byte just like the constructor.
	 */
	public void setRuleId(int ruleSetId) {
		this.mRuleId = (byte)ruleSetId;
	}
	public int getOnDutyTimeLeft() {
		return mOnDutyTimeLeft;
	}
	private void setOnDutyTimeLeft(int onDutyTimeLeft) {
		this.mOnDutyTimeLeft = onDutyTimeLeft;
	}
	public int getWeeklyDutyTimeLeft() {
		return mWeeklyDutyTimeLeft;
	}
	private void setWeeklyDutyTimeLeft(int weeklyDutyTimeLeft) {
		this.mWeeklyDutyTimeLeft = weeklyDutyTimeLeft;
	}
	public byte getCurrentDutyStatus() {
		return mCurrentDutyStatus;
	}
	/**
	 * The same validation runs for the default constructor, the full constructor and fromString,
	 * so each stores the same byte for the same input.
	 */
	private void setCurrentDutyStatus(int currentDutyStatus) {
		this.mCurrentDutyStatus = (byte)DutyStatus.validDutyStatus(currentDutyStatus);
	}
	public double getDailyDistance() {
		return mDailyDistance;
	}
	/**
	 * Takes a float because fromString parses the distance with a float fallback; widening to
	 * double keeps the value exactly.
	 */
	private void setDailyDistance(float dailyDistance) {
		double x = dailyDistance;
		this.mDailyDistance = x;
	}
	public long getRecapTomorrow() {
		return mRecapTomorrow;
	}
	private void setRecapTomorrow(int recapTomorrow) {
		this.mRecapTomorrow = recapTomorrow;
	}
	public DTDateTime getNextAvailableResetPeriod() {
		return mNextAvailableResetPeriod;
	}
	private void setNextAvailableResetPeriod(DTDateTime nextAvailableResetPeriod) {
		this.mNextAvailableResetPeriod = nextAvailableResetPeriod;
	}
	
	public DTDateTime getResetCompleteOn() {
		return mResetCompleteOn;
	}
	private void setResetCompleteOn(DTDateTime resetCompleteOn) {
		this.mResetCompleteOn = resetCompleteOn;
	}
	public int getDailyOffDutySeconds() {
		return mDailyOffDutySeconds;
	}
	private void setDailyOffDutySeconds(int mDailyOffDutyTimeLeftSeconds) {
		this.mDailyOffDutySeconds = mDailyOffDutyTimeLeftSeconds;
	}
	public int getDailyOnDutySeconds() {
		return mDailyOnDutySeconds;
	}
	private void setDailyOnDutySeconds(int mDailyOnDutyTimeLeftSeconds) {
		this.mDailyOnDutySeconds = mDailyOnDutyTimeLeftSeconds;
	}
	public int getDailySleeperBerthSeconds() {
		return mDailySleeperBerthSeconds;
	}
	private void setDailySleeperBerthSeconds(int mDailySleeperBerthSeconds) {
		this.mDailySleeperBerthSeconds = mDailySleeperBerthSeconds;
	}
	public int getDailyDriveSeconds() {
		return mDailyDriveSeconds;
	}
	private void setDailyDriveSeconds(int mDailyDriveSeconds) {
		this.mDailyDriveSeconds = mDailyDriveSeconds;
	}
	public DTDateTime getOnDutyAfterLastBigReset() {
		return mOnDutyAfterLastBigReset;
	}
	private void setOnDutyAfterLastBigReset(DTDateTime mIsOnDutyAfterLastBigReset) {
		this.mOnDutyAfterLastBigReset = mIsOnDutyAfterLastBigReset;
	}
	public DTDateTime getLastBigReset() {
		return mLastBigReset;
	}
	private void setLastBigReset(DTDateTime mLastBigReset) {
		this.mLastBigReset = mLastBigReset;
	}
	public int getLongOnDutySecondsLeft() {
		return mLongOnDutySecondsLeft;
	}
	private void setLongOnDutySecondsLeft(int longOnDutySecondsLeft) {
		this.mLongOnDutySecondsLeft = longOnDutySecondsLeft;
	}
	public int getRemainingTimeOnRestBreakClock() {
		return mRemainingTimeOnRestBreakClock;
	}
	private void setRemainingTimeOnRestBreakClock(int remainingTimeOnRestBreakClock) {
		this.mRemainingTimeOnRestBreakClock = remainingTimeOnRestBreakClock;
	}
	//  Required Methods
	
	
	
	/** 
	 * Read fields from a string.
	 * @param srcString string with values.
	 */
	public void fromString(String srcString)
	{
		// The base class reads its own keys first. The keys below must match toString exactly,
		// including names that differ from the fields, such as driveTimeLeft for available drive
		// time and totalAccumulatedTime for total duty time.
		super.fromString(srcString);
		// Each call looks up one key in srcString, and the last argument is the value used as its
		// fallback.
		setTotalDriveTime( StringUtils.getParseValue (srcString,
                "totalDriveTime", 0));
		setTotalOnDutyTime( StringUtils.getParseValue (srcString,
                "totalOnDutyTime", 0));
		setAvailableDriveTimeLeft( StringUtils.getParseValue (srcString,
                "driveTimeLeft", 0));
		setTotalDutyTime( StringUtils.getParseValue (srcString,
                "totalAccumulatedTime", 0));
		setOnDutyTimeLeft( StringUtils.getParseValue (srcString,
                "onDutyTimeLeft", 0));
		setWeeklyDutyTimeLeft( StringUtils.getParseValue (srcString,
                "weeklyDutyTimeLeft", 0));
		setRuleId( StringUtils.getParseValue (srcString,
                "ruleId", 0));
		// A duty status read from text is validated through the setter, like a constructed one.
		setCurrentDutyStatus( StringUtils.getParseValue (srcString,
                "currentDutyStatus", 0));
		// The float fallback picks the float-returning lookup, which matches setDailyDistance's
		// float parameter.
		setDailyDistance( StringUtils.getParseValue (srcString,
                "dailyDistance", 0.0f));
        // State code belongs to the base class but is read under stateCode, the key toString
        // writes it with.
        setStateCode(StringUtils.getParseValue (srcString,
        			"stateCode", 0));
        setRecapTomorrow(StringUtils.getParseValue  (
        			srcString,
        			"recapTomorrow",
        			0));
        // Every timestamp is rebuilt as a new DTDateTime, with "0" as the fallback text, so after
        // this call none of the four timestamp fields is null, even when toString wrote an empty
        // value for them.
        setNextAvailableResetPeriod(new DTDateTime((StringUtils.getParseValue  (
        			srcString,
        			"nextAvailableReset",
        			"0"))));
        
        setResetCompleteOn(new DTDateTime((StringUtils.getParseValue  (
    			srcString,
    			"resetCompleteOn",
    			"0"))));
		
        setDailyOffDutySeconds(StringUtils.getParseValue  (
    			srcString,
    			"dailyOffDutySeconds",
    			0));
        
        setDailyOnDutySeconds(StringUtils.getParseValue  (
    			srcString,
    			"dailyOnDutySeconds",
    			0));
        
        setDailySleeperBerthSeconds(StringUtils.getParseValue  (
    			srcString,
    			"dailySleeperBerthSeconds",
    			0));
        
        setDailyDriveSeconds(StringUtils.getParseValue  (
    			srcString,
    			"dailyDriveSeconds",
    			0));
        
        setLastBigReset(new DTDateTime((StringUtils.getParseValue  (
    			srcString,
    			"lastBigReset",
    			"0"))));
        
        setOnDutyAfterLastBigReset(new DTDateTime((StringUtils.getParseValue  (
    			srcString,
    			"onDutyAfterLastBigReset",
    			"0"))));
        
        setLongOnDutySecondsLeft (StringUtils.getParseValue  (
    			srcString,
    			"longOnDutySecondsLeft",
    			0));
        
        setRemainingTimeOnRestBreakClock(StringUtils.getParseValue  (
    			srcString,
    			"remainingTimeOnRestBreakClock",
    			0));
	}
	
	/** 
	 * Send its information within the strings.
	 * @return the data in string format.
	 */
	public String toString()
	{
		// Starts from the base class's text and appends each field as a named parameter;
		// fromString reads by key, so order here is free, but key names must match.
		StringBuilder oBuilder = new StringBuilder(super.toString());

		StringUtils.appendParameter(oBuilder, "totalDriveTime", getTotalDriveTime());
		StringUtils.appendParameter(oBuilder, "totalOnDutyTime", getTotalOnDutyTime());
		StringUtils.appendParameter(oBuilder, "driveTimeLeft", getAvailableDriveTimeLeft());
		StringUtils.appendParameter(oBuilder, "totalAccumulatedTime", getTotalDutyTime());
		StringUtils.appendParameter(oBuilder, "onDutyTimeLeft", getOnDutyTimeLeft());
		StringUtils.appendParameter(oBuilder, "weeklyDutyTimeLeft", getWeeklyDutyTimeLeft());
		StringUtils.appendParameter(oBuilder, "ruleId", getRuleId());
		StringUtils.appendParameter(oBuilder, "currentDutyStatus", getCurrentDutyStatus());
		StringUtils.appendParameter(oBuilder, "dailyDistance", getDailyDistance());
		StringUtils.appendParameter(oBuilder, "stateCode", getStateCode());
		StringUtils.appendParameter(oBuilder, "recapTomorrow", getRecapTomorrow());
		// A null timestamp is written as an empty value rather than skipped, so the key is always
		// present.
		StringUtils.appendParameter(oBuilder, "nextAvailableReset",
						(getNextAvailableResetPeriod() == null) ? "" : getNextAvailableResetPeriod().toUniversalString());
		
		StringUtils.appendParameter(oBuilder, "resetCompleteOn",
				(getResetCompleteOn() == null) ? "" : getResetCompleteOn().toUniversalString());
		
		StringUtils.appendParameter(oBuilder, "dailyOffDutySeconds", getDailyOffDutySeconds());
		StringUtils.appendParameter(oBuilder, "dailyOnDutySeconds", getDailyOnDutySeconds());
		StringUtils.appendParameter(oBuilder, "dailySleeperBerthSeconds", getDailySleeperBerthSeconds());
		StringUtils.appendParameter(oBuilder, "dailyDriveSeconds", getDailyDriveSeconds());
		
		//onDutyAfterLastBigReset is only written when lastBigReset is set
		String lastBigReset = "";
		String onDutyAfterLastBigReset = "";
		
		if (null != getLastBigReset())
		{
			lastBigReset = getLastBigReset().toString();
			
			if (null != getOnDutyAfterLastBigReset()) 
			{
				onDutyAfterLastBigReset = getOnDutyAfterLastBigReset().toString();
			}
		}
		
		// Both keys are appended even when their values are empty, so a reader always finds them.
		StringUtils.appendParameter(oBuilder, "lastBigReset", lastBigReset);
		StringUtils.appendParameter(oBuilder, "onDutyAfterLastBigReset", onDutyAfterLastBigReset);
		
		StringUtils.appendParameter(oBuilder, "longOnDutySecondsLeft", getLongOnDutySecondsLeft());
		StringUtils.appendParameter(oBuilder, "remainingTimeOnRestBreakClock", getRemainingTimeOnRestBreakClock());
		
		return oBuilder.toString();
	}

	/** 
	 * Writes the body fields to a byte buffer.
	 * @return the buffer.
	 */
	public byte[] bodyToBytes()
	{
		// A stream is resolved from the container on each call and filled in a fixed order: four
		// ints, the rule ID byte, two ints, the duty status byte, the distance as a float, the
		// state code, recap, two timestamps, four daily seconds, two timestamps and two more ints.
		ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
		stream.appendInt(mTotalDriveTime);
		stream.appendInt(mTotalOnDutyTime);
		stream.appendInt(mAvailableDriveTimeLeft);
		stream.appendInt(mTotalDutyTime);
		stream.appendByte(mRuleId);
		stream.appendInt(mOnDutyTimeLeft);
		stream.appendInt(mWeeklyDutyTimeLeft);
		stream.appendByte(mCurrentDutyStatus);
		// Narrowed to float, so a distance such as 123.456789 comes back as the nearest float,
		// about 123.45679.
		stream.appendFloat((float)mDailyDistance);
        // The inherited state code sits in the middle of the body, between distance and recap, and
        // must be read there too.
        stream.appendInt(getStateCode());
        stream.appendInt(mRecapTomorrow);
        stream.appendDateTime(mNextAvailableResetPeriod);
        stream.appendDateTime(mResetCompleteOn);
        stream.appendInt(mDailyOffDutySeconds);
        stream.appendInt(mDailyOnDutySeconds);
        stream.appendInt(mDailySleeperBerthSeconds);
        stream.appendInt(mDailyDriveSeconds);
        stream.appendDateTime(mLastBigReset);
        stream.appendDateTime(mOnDutyAfterLastBigReset);
        stream.appendInt(mLongOnDutySecondsLeft);
        stream.appendInt(mRemainingTimeOnRestBreakClock);
        return stream.toByteArray();
	}
	
	/** 
	 * Extract the data from the bytes.
	 * @param intStream buffer with values.
	 */
	public void bodyFromLocalBytes(ITransactionStream intStream)
	{
		// Reads fields in exactly the order bodyToBytes writes them; adding or moving a field in
		// one method and not the other shifts every later value.
		mTotalDriveTime = intStream.readInt();
		mTotalOnDutyTime = intStream.readInt();
		mAvailableDriveTimeLeft = intStream.readInt();
		mTotalDutyTime = intStream.readInt();
		mRuleId = intStream.readByte();
		mOnDutyTimeLeft = intStream.readInt();
		mWeeklyDutyTimeLeft = intStream.readInt();
		// The duty status byte is taken straight from the stream, without the
		// DutyStatus.validDutyStatus call the constructors and fromString make.
		mCurrentDutyStatus = intStream.readByte();
		// Read as a float and widened to double.
		mDailyDistance = intStream.readFloat();
		setStateCode(intStream.readInt());
		mRecapTomorrow = intStream.readInt();
		mNextAvailableResetPeriod = intStream.readDateTime();
		mResetCompleteOn = intStream.readDateTime();
		mDailyOffDutySeconds = intStream.readInt();
		mDailyOnDutySeconds = intStream.readInt();
		mDailySleeperBerthSeconds = intStream.readInt();
		mDailyDriveSeconds = intStream.readInt();
		mLastBigReset = intStream.readDateTime();
		mOnDutyAfterLastBigReset = intStream.readDateTime();
		mLongOnDutySecondsLeft = intStream.readInt();
		mRemainingTimeOnRestBreakClock = intStream.readInt();
	}	
	
	/** 
	 * Extract the data from the bytes.
	 * @param intStream buffer with values.
	 */
	public void bodyFromHostBytes(ITransactionStream intStream)
	{
		// Host and local byte layouts are the same for this event, so host input is decoded by the
		// local reader.
		bodyFromLocalBytes(intStream);
	}
}
