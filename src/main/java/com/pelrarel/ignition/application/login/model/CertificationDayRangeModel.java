/*
 * Holds an event code with an optional start and end date, and converts them to and from a keyed
 * text line. toString writes the values with StringUtils.appendParameter and fromString reads them
 * back with StringUtils.getParseValue. Both use the same three keys, so a line produced by one can
 * be parsed by the other.
 */
package com.pelrarel.ignition.application.login.model;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class CertificationDayRangeModel {
	private static final String LOG_TAG = "CertificationDayRangeModel";
	private int mEvtCode;
	private DTDateTime mStartDate;
	private DTDateTime mEndDate;

	/**
	 * Arguments come end date first, then event code, then start date, which differs from the
	 * field order; swapping the two dates still compiles.
	 */
	public CertificationDayRangeModel(DTDateTime endDate, int evtCode, DTDateTime startDate){
		this.mEndDate = endDate;
		this.mEvtCode = evtCode;
		this.mStartDate = startDate;
	}

	public CertificationDayRangeModel(){

	}

	@Override
	public String toString() {
		String result = "";
		// Output is empty when both dates are null, even if the event code is non-zero, so a range
		// with only a code is not written.
		if(mEndDate != null  || mStartDate != null) {
			final StringBuilder sb = new StringBuilder();
			StringUtils.appendParameter(sb, "mEndDate", mEndDate);
			StringUtils.appendParameter(sb, "mEvtCode", mEvtCode);
			StringUtils.appendParameter(sb, "mStartDate", mStartDate);
			result = sb.toString();
		}
		return result;
	}

	public void setEndDate(DTDateTime mEndDate) {
		this.mEndDate = mEndDate;
	}

	public void setEvtCode(int mEvtCode) {
		this.mEvtCode = mEvtCode;
	}

	public void setStartDate(DTDateTime mStartDate) {
		this.mStartDate = mStartDate;
	}

	/**
	 * A missing code key yields 0. A date is replaced only when its key is present and parses;
	 * otherwise the previous value is kept. The result is false only when an exception is thrown.
	 */
	public boolean fromString(String line) {
		boolean result = true;

		try {
			mEvtCode = (int)StringUtils.getParseValue(line, "mEvtCode", 0l);

			String valueString;
			// parse start date
			valueString = StringUtils.getParseValue(line, "mStartDate", "");
			if (!StringUtils.isEmpty(valueString)) {
				final DTDateTime value = DTDateTime.now();
				if (value.fromString(valueString)) {
					mStartDate = value;
				}
			}

			// parse end date
			valueString = StringUtils.getParseValue(line, "mEndDate", "");
			if (!StringUtils.isEmpty(valueString)) {
				final DTDateTime value = DTDateTime.now();
				if (value.fromString(valueString)) {
					mEndDate = value;
				}
			}
		}
		catch (final Exception e) {
			Logger.get().w(LOG_TAG, "fromString(): line:" + line, e);
			result = false;
		}

		return result;
	}

	public int getEvtCode() {
		return mEvtCode;
	}

	public DTDateTime getStartDate() {
		return mStartDate;
	}

	public DTDateTime getEndDate() {
		return mEndDate;
	}
}
