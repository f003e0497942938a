/*
 * Gathers the inputs and per-day results of a spare off-duty time calculation: the start day and
 * end time, minimum block, small reset and daily off-duty sizes in seconds, the hour at which a
 * day starts, and an array of per-day records. All fields are plain storage. The int settings
 * default to 0, and the days array is null until setDays is called, so readers of getDays must
 * handle null. Nothing ties the array length to the span from start day to end.
 */
package com.pelrarel.ignition.common.engine.ruleresult;

public class HOSCANSpareTimeOff {

    private DateTime m_startDay;
    private DateTime m_end;
    private int m_minBlockSizeSeconds = 0;
    private int m_smallResetSeconds = 0;
    private int m_minDailyOffDutySeconds = 0;
    /**
     * Stored without a range check and defaults to 0.
     */
    private int m_dayStartHour = 0;
    private HOSSpareTimeForDay[] m_days = null;

	public void setMinBlockSizeSeconds(int pMinBlockSizeSeconds) {
		m_minBlockSizeSeconds = pMinBlockSizeSeconds;
	}
	public int getMinBlockSizeSeconds() {
		return m_minBlockSizeSeconds;
	}
	public void setSmallResetSeconds(int pSmallResetSeconds) {
		m_smallResetSeconds = pSmallResetSeconds;
	}
	public int getSmallResetSeconds() {
		return m_smallResetSeconds;
	}
	public void setMinDailyOffDutySeconds(int pMinDailyOffDutySeconds) {
		m_minDailyOffDutySeconds = pMinDailyOffDutySeconds;
	}
	public int getMinDailyOffDutySeconds() {
		return m_minDailyOffDutySeconds;
	}
	public void setDayStartHour(int pDayStartHour) {
		m_dayStartHour = pDayStartHour;
	}
	public int getDayStartHour() {
		return m_dayStartHour;
	}
	public void setDays(HOSSpareTimeForDay[] pDays) {
		m_days = pDays;
	}
	/**
	 * Returns the stored array itself, so element changes made through it are seen by every holder
	 * of this object.
	 */
	public HOSSpareTimeForDay[] getDays() {
		return m_days;
	}
	public void setStartDay(DateTime pStartDay) {
		m_startDay = pStartDay;
	}
	public DateTime getStartDay() {
		return m_startDay;
	}
	public void setEnd(DateTime pEnd) {
		m_end = pEnd;
	}
	public DateTime getEnd() {
		return m_end;
	}


	/**
	 * Inner, non-static class, so each instance is tied to an enclosing HOSCANSpareTimeOff and is
	 * created with outer.new HOSSpareTimeForDay().
	 */
	public class HOSSpareTimeForDay {

	    private DateTime m_date;
	    private int m_endOfDaySpareSecondsNeeded;
	    private int m_maxDeferralSeconds;
	    /**
	     * Two spare-second totals are kept side by side, one general and one for deferral. The
	     * class does not derive either from the other, so callers must set both.
	     */
	    private int m_spareSecondsExcludingEndOfDayOffDuty;
	    private boolean m_smallResetUsedThisDay;
	    private int m_spareSecondsExcludingEndOfDayOffDutyForDeferral;
	    /**
	     * Boolean flags default to false, so a day record reports no small reset used and daily
	     * off-duty not satisfied until they are set.
	     */
	    private boolean m_dailyOffSatisfied;
	    private int m_totalOffSeconds;

		public void setDate(DateTime pDate) {
			m_date = pDate;
		}
		public DateTime getDate() {
			return m_date;
		}
		public void setEndOfDaySpareSecondsNeeded(int pEndOfDaySpareSecondsNeeded) {
			m_endOfDaySpareSecondsNeeded = pEndOfDaySpareSecondsNeeded;
		}
		public int getEndOfDaySpareSecondsNeeded() {
			return m_endOfDaySpareSecondsNeeded;
		}
		public void setMaxDeferralSeconds(int pMaxDeferralSeconds) {
			m_maxDeferralSeconds = pMaxDeferralSeconds;
		}
		public int getMaxDeferralSeconds() {
			return m_maxDeferralSeconds;
		}
		public void setSpareSecondsExcludingEndOfDayOffDuty(
				int pSpareSecondsExcludingEndOfDayOffDuty) {
			m_spareSecondsExcludingEndOfDayOffDuty = pSpareSecondsExcludingEndOfDayOffDuty;
		}
		public int getSpareSecondsExcludingEndOfDayOffDuty() {
			return m_spareSecondsExcludingEndOfDayOffDuty;
		}
		public void setSpareSecondsExcludingEndOfDayOffDutyForDeferral(
				int pSpareSecondsExcludingEndOfDayOffDutyForDeferral) {
			m_spareSecondsExcludingEndOfDayOffDutyForDeferral = pSpareSecondsExcludingEndOfDayOffDutyForDeferral;
		}
		public int getSpareSecondsExcludingEndOfDayOffDutyForDeferral() {
			return m_spareSecondsExcludingEndOfDayOffDutyForDeferral;
		}
		public void setSmallResetUsedThisDay(boolean pSmallResetUsedThisDay) {
			m_smallResetUsedThisDay = pSmallResetUsedThisDay;
		}
		public boolean isSmallResetUsedThisDay() {
			return m_smallResetUsedThisDay;
		}
		public void setDailyOffSatisfied(boolean pDailyOffSatisfied) {
			m_dailyOffSatisfied = pDailyOffSatisfied;
		}
		public boolean isDailyOffSatisfied() {
			return m_dailyOffSatisfied;
		}
		public void setTotalOffSeconds(int pTotalOffSeconds) {
			m_totalOffSeconds = pTotalOffSeconds;
		}
		public int getTotalOffSeconds() {
			return m_totalOffSeconds;
		}


	}
}
