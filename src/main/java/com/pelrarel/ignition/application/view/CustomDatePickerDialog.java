/*
 * A date picker dialog that refuses days later than now unless setUseMobileTimeZone(true) was
 * called. It keeps the last accepted date and a fixed hour and minute. Each change is checked by
 * combining the new day with that time and comparing against the current local time. A refused
 * change snaps the picker back to the last accepted date, and the title always shows the accepted
 * date as yyyy-MM-dd.
 */
package com.pelrarel.ignition.application.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

/**
 * 自定义DatePickerDialog，
 * 使得不能选择当天以后的时间
 */
public class CustomDatePickerDialog extends DatePickerDialog {
	
	/**
	 * Year, month and day of the last accepted date; the month is zero-based as the picker reports
	 * it.
	 */
	private int mYear;
	
	private int mMonth;
	
	private int mDay;
	
	/**
	 * Hour and minute are set only in the constructor and are combined with every candidate day in
	 * the validity check.
	 */
	private int mHour;
	
	private int mMinute;
	
	private boolean useMobileTimeZone = false;
	
	public CustomDatePickerDialog(Context context, OnDateSetListener cb, int year, int month, int day, int hour, int minute) {
		super(context, cb, year, month, day);
		setDate(year, month, day);
		setTime(hour, minute);
		updateTitle(mYear, mMonth + 1, mDay);
		
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		// The picker's zero-based month is shifted to one-based for DTDateTime, so picker month 2
		// is checked as month 3.
		if (isTimeValid(year, month + 1, day, mHour, mMinute)) {
			setDate(year, month, day);
		}else {
			// Puts the picker back on the last accepted date so it never stays on a refused day.
			updateDate(mYear, mMonth, mDay);
		}
		updateTitle(mYear, mMonth + 1, mDay);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void updateTitle(int year, int month, int day) {
		// The month here must be one-based; both callers pass mMonth + 1.
		DTDateTime d = new DTDateTime(year, month, day, 0, 0, 0);
		String date = d.toString("yyyy-MM-dd");
		this.setTitle(date);
	}
	
	public void setDate(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
	}
	
	public void setTime(int hour, int minute) {
		mHour = hour;
		mMinute = minute;
	}
	
	/**
	 * 是否可以选择当前移动端时间及未来时间
	 * 
	 * @return boolean
	 */
	public boolean isUseMobileTimeZone() {
		return this.useMobileTimeZone;
	}
	
	/**
	 * 设定是否可以选择当前移动端时间及未来时间
	 * 
	 * @param isUse    boolean
	 */
	public void setUseMobileTimeZone(boolean isUse) {
		this.useMobileTimeZone = isUse;
	}
	
	/**
	 * 判断有效时间(当前时间之前及当前时间 之前)
	 * 
	 * @param year   int
	 * @param month  int
	 * @param day    int
	 * @param hour   int
	 * @param minute int
	 * @return boolean
	 */
	public boolean isTimeValid(int year, int month, int day, int hour, int minute){
		DTDateTime adjustTime = new DTDateTime(year, month, day, hour, minute, 0);
		// With the flag set, every date passes. Otherwise the check includes the fixed time, so
		// choosing today with a stored time of 18:00 fails when it is 09:00 now.
		if (useMobileTimeZone == true || adjustTime.isLessEq(DTUtils.toLocal(DTDateTime.now()))) {
			return true;
		}else {
			return false;
		}
	}
	
}
