/*
 * A time picker dialog that refuses times later than now on a stored date unless
 * setUseMobileTimeZone(true) was called, and clamps accepted times into optional min and max
 * bounds. It keeps the last accepted hour and minute. onTimeChanged turns minute wrap-around into
 * an hour carry, checks validity against the stored date, clamps, stores the result and pushes it
 * back to the picker. A refused change resets only the field that moved. The title shows the
 * accepted time, as HH:mm when the short flag is set or as 12-hour time with AM/PM otherwise.
 */
package com.pelrarel.ignition.application.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.xrsmainlibs.R;

/**
 * 自定义TimePickerDialog，
 * 使得不能选择当前时间以后的时间
 */
public class CustomTimePickerDialog extends TimePickerDialog {
	
	/**
	 * The stored date is passed to DTDateTime exactly as given, with no month shift.
	 */
	private int mYear;
	
	private int mMonth;
	
	private int mDay;
	
	private int mHour;
	
	private int mMinute;

	//可以设置的最小值
	private int mMinHour = -1;

	//可以设置的最大值
	private int mMaxHour = 25;

	//可以设置的最小值
	private int mMinMinute = -1;

	//可以设置的最大值
	private int mMaxMinute = 25;

	//短日期格式
	private boolean mIsShortTime = false;
	
	private boolean mUseMobileTimeZone = false;
	
	public CustomTimePickerDialog(Context context, OnTimeSetListener cb, int hour, int minute, boolean is24hour, int year, int month, int day) {
		super(context, R.style.Dorderix_TimePickerDialogTheme, cb, hour, minute, is24hour);
		mHour = hour;
		mMinute = minute;
		setDate(year, month, day);
		// setTime also calls updateTime, which puts the picker on the given time.
		setTime(hour, minute);
		updateTitle(mHour, mMinute);
	}

	public CustomTimePickerDialog(Context context, OnTimeSetListener cb, int hour, int minute, boolean is24hour, int year, int month, int day, boolean isShort) {
		super(context, R.style.Dorderix_TimePickerDialogTheme, cb, hour, minute, is24hour);
		mHour = hour;
		mMinute = minute;
		mIsShortTime = isShort;
		setDate(year, month, day);
		setTime(hour, minute);
		updateTitle(mHour, mMinute);
	}
	
	/**
	 * 设定日期参数，供调用是否超出当前时间调用
	 * 
	 * @param year   int
	 * @param month  int
	 * @param day    int
	 */
	public void setDate(int year, int month, int day){
		mYear = year;
		mMonth = month;
		mDay = day;
	}
	
	/**
	 * 设定时间参数，供调用是否超出当前时间调用
	 * 
	 * @param hour    int
	 * @param minute  int
	 */
	public void setTime(int hour, int minute){
		mHour = hour;
		mMinute = minute;
		updateTime(hour, minute);
	}

	/**
	 * 设定选择时的最小时间
	 * @param hour
	 * @param minute
	 */
	public void setMinTime(int hour, int minute){
		mMinHour = hour;
		mMinMinute = minute;
	}

	/**
	 * 设定选择时的最大时间
	 * @param hour
	 * @param minute
	 */
	public void setMaxTime(int hour, int minute){
		mMaxHour = hour;
		mMaxMinute = minute;
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute) {
		// The minute spinner can wrap past 59 without changing the hour, so this branch carries
		// it. For example, 10:59 scrolled to 00 with hour still 10 becomes 11:00, and 10:00
		// scrolled back to 59 becomes 09:59.
		if ((minute == 0) && mMinute ==59 && hour == mHour) {
			hour++;
		}else if((minute == 59) && mMinute ==0 && hour == mHour){
			hour--;
		}

		super.onTimeChanged(view, hour, minute);

		// Validity is checked on the raw value before clamping, using the date from setDate.
		if (isTimeValid(mYear, mMonth, mDay, hour, minute)) {

			//进行超出可选时间的判断
			if(hour < mMinHour || (hour == mMinHour && minute < mMinMinute)){
				//超过了最小值，如果为相同的小时，重置minute
				if(hour == mMinHour){
					// With a minimum of 08:30, the time 08:10 becomes 08:30, 07:45 becomes 08:45,
					// and 07:10 becomes 08:30.
					minute = mMinMinute;
				}else{
					hour = mMinHour;
					minute = Math.max(minute, mMinMinute);
				}
			}
			// With a maximum of 17:15, the time 17:40 becomes 17:15 and 18:05 becomes 17:05.
			if(hour > mMaxHour || (hour == mMaxHour && minute > mMaxMinute)){
				//超过了最大值，如果为相同的小时，重置minute
				if(hour == mMaxHour){
					minute = mMaxMinute;
				}else{
					hour = mMaxHour;
					minute = Math.min(minute, mMaxMinute);
				}
			}

			mHour = hour;
			mMinute = minute;
			// Pushes the clamped value back so the picker shows the time that was stored.
			updateTime(hour, minute);
		}else{
			//表示增加了小时数
			if (hour > mHour) {
				view.setHour(mHour);
			}else {
				view.setMinute(mMinute);
			}
		}
		// The title uses the stored values, so a refused change leaves it unchanged.
		updateTitle(mHour, mMinute);
	}

	
	public void updateTitle(int hour, int minute) {
		StringBuilder builder = new StringBuilder();
		if(mIsShortTime) {
			builder.append(StringUtils.twoDigit(hour)).append(":").append(StringUtils.twoDigit(minute));
			CustomTimePickerDialog.this.setTitle(builder.toString());
		}
		else {
			String time = "";
			int tempHour = hour;
			// In 12-hour form, 13:05 shows as 01:05 PM, 00:20 as 12:20 AM, and 12:00 as 12:00 PM.
			if (tempHour >= 12) {
				tempHour -= 12;
				time = "PM";
			} else {
				time = "AM";
			}
			if (tempHour == 0) {
				tempHour = 12;
			}
			builder.append(StringUtils.twoDigit(tempHour)).append(":").append(StringUtils.twoDigit(minute)).append(" ").append(time);
			this.setTitle(builder.toString());
		}
	}
	
	/**
	 * 是否可以选择当前移动端时间及未来时间
	 * 
	 * @return boolean
	 */
	public boolean isUseMobileTimeZone() {
		return mUseMobileTimeZone;
	}
	
	/**
	 * 设定是否可以选择当前移动端时间及未来时间
	 * 
	 * @param isUse    boolean
	 */
	public void setUseMobileTimeZone(boolean isUse) {
		mUseMobileTimeZone = isUse;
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
		// With the flag set, every time passes; otherwise the stored date and the new time must be
		// at or before the current local time.
		if (mUseMobileTimeZone == true || adjustTime.isLessEq(DTUtils.toLocal(DTDateTime.now()))) {
			return true;
		}else {
			return false;
		}
	}
}
