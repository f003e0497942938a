/*
 * Describes a co-driver by id, numeric sid, first and last name, and a begin and end time. Each
 * field carries a serialization index from 0 to 5. toString and fromString give a second,
 * keyed-text form of the same data using the StringUtils parameter helpers. fromString rebuilds
 * every field from one line and reports success only when the record has both an id and a begin
 * time.
 */
package com.pelrarel.ignition.application.login.model;

import com.dorderix.container.Logger;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.Locale;

public class CoDriverModel
{
	private static final String LOG_TAG = "CoDriverModel";

	/**
	 * The index values fix each field's position in the Ignition serialized form; changing or
	 * reusing one alters that layout.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 0, type = IgnitionSerializeType.String) 
	private String mCoDriverId;

	@IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class, index = 1, type = IgnitionSerializeType.DateTime) 
	private DTDateTime mBeginTime;

	@IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class, index = 2, type = IgnitionSerializeType.DateTime) 
	private DTDateTime mEndTime;

	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 3, type = IgnitionSerializeType.String) 
	private String mCoDriverFirstName;

	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 4, type = IgnitionSerializeType.String) 
	private String mCoDriverLastName;

	@IgnitionSerializeIndexAnnotation(actualType = Long.class, index = 5, type = IgnitionSerializeType.Long)
	private long mCoDriverSid;

	public String getCoDriverId() {
		return mCoDriverId;
	}

	public void setCoDriverId(String coDriverId) {
		this.mCoDriverId = coDriverId;
	}

	public DTDateTime getBeginTime() {
		return mBeginTime;
	}

	public void setBeginTime(DTDateTime beginTime) {
		this.mBeginTime = beginTime;
	}

	public DTDateTime getEndTime() {
		return mEndTime;
	}

	public void setEndTime(DTDateTime endTime) {
		this.mEndTime = endTime;
	}

	public String getCoDriverFirstName() {
		return mCoDriverFirstName;
	}

	public void setCoDriverFirstName(String coDriverFirstName) {
		this.mCoDriverFirstName = coDriverFirstName;
	}

	public String getCoDriverLastName() {
		return mCoDriverLastName;
	}

	public void setCoDriverLastName(String coDriverLastName) {
		this.mCoDriverLastName = coDriverLastName;
	}
	
	public long getCoDriverSid() {
		return mCoDriverSid;
	}

	public void setCoDriverSid(long coDriverSid) {
		this.mCoDriverSid = coDriverSid;
	}
	
	/**
	 * True gives "First Last"; false gives "Last, First". For first "Ann" and last "Lee", true
	 * yields "Ann Lee" and false yields "Lee, Ann". String.format prints a null name as "null".
	 */
	public String getCoDriverName(boolean allowLastNameFirst) {
		String format = "%1$s %2$s";
		if(!allowLastNameFirst) {
			format = "%2$s, %1$s";
		}
		return String.format(Locale.getDefault(), format, mCoDriverFirstName, mCoDriverLastName);
	}
	
	@Override
	public String toString() {
		String result = "";
		// Nothing is written unless there is an id or at least one time; names and sid alone do
		// not count. Null times are written as empty values, so fromString treats them as absent.
		if (!StringUtils.isEmpty(mCoDriverId) || mBeginTime != null || mEndTime != null) {
			final StringBuilder sb = new StringBuilder();
			StringUtils.appendParameter(sb, "mCoDriverLastName", mCoDriverLastName);
			StringUtils.appendParameter(sb, "mCoDriverFirstName", mCoDriverFirstName);
			StringUtils.appendParameter(sb, "mCoDriverId", mCoDriverId);
			StringUtils.appendParameter(sb, "mCoDriverSid", String.valueOf(mCoDriverSid));
			StringUtils.appendParameter(sb, "mBeginTime", mBeginTime == null ? "" : mBeginTime.toString());
			StringUtils.appendParameter(sb, "mEndTime", mEndTime == null ? "" : mEndTime.toString());
			result = sb.toString();
		}
		return result;
	}

	public boolean fromString(String line) {
		boolean result = false;

		try {
			//parse coDriver name info
			mCoDriverLastName = StringUtils.getParseValue(line, "mCoDriverLastName", "");
			mCoDriverFirstName = StringUtils.getParseValue(line, "mCoDriverFirstName", "");
			mCoDriverId = StringUtils.getParseValue(line, "mCoDriverId", "");
			mCoDriverSid = StringUtils.getParseValue(line, "mCoDriverSid", 0l);

			// parse start time
			mBeginTime = null;
			mEndTime = null;
			String valueString = StringUtils.getParseValue(line, "mBeginTime", "");
			if (!StringUtils.isEmpty(valueString)) {
				final DTDateTime value = DTDateTime.now();
				if (value.fromString(valueString)) {
					mBeginTime = value;
				}
			}
			
			// parse end time
			valueString = StringUtils.getParseValue(line, "mEndTime", "");
			if (!StringUtils.isEmpty(valueString)) {
				final DTDateTime value = DTDateTime.now();
				if (value.fromString(valueString)) {
					mEndTime = value;
				}
			}
			
			// Success needs an id plus a begin time; the end time is optional. Exceptions are
			// logged and also return false, possibly after some fields were already overwritten.
			if (!StringUtils.isEmpty(mCoDriverId) && mBeginTime != null) {
				result = true;
			}
		}
		catch (final Exception e) {
			Logger.get().w(LOG_TAG, "fromString(): line:" + line, e);
		}

		return result;
		
	}
	
}
