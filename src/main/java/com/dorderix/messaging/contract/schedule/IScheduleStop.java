/*
 * Extends a trip stop with form-message behaviour and scheduling data: address parts, site id,
 * planned date, time and arrival window, order number and receipt strings, unconverted radii, a
 * detention count, a linked route id and the form field holding the stop status.
 */
package com.dorderix.messaging.contract.schedule;

import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.utility.datetime.DTDateTime;

public interface IScheduleStop extends IStop, IFormMessage
{
	/**
	 * Every status code sets the 0x10000000 bit plus one distinct bit, e.g. arrival adds 0x100 and
	 * complete adds 0x100000, so no two codes are equal.
	 */
	int STATUS_NOT_START = 0x10000001;
	int STATUS_ARRIVAL = 0x10000100;
	int STATUS_DEPARTURE = 0x10010000;
	int STATUS_DETENTION = 0x10001000;
	int STATUS_COMPLETE = 0x10100000;
	int STATUS_CANCEL_PENDING = 0x11000000;

	String getStopAddress();
	String getStopCity();
	String getStopState();
	String getStopZipPostal();
	String getStopCountry();
	String getStopSiteID();
	
	DTDateTime getStopDate();
	DTDateTime getStopTime();
	DTDateTime getStopDateTime();
	String getStopArrivalWindow();

	String getOrderNumber();
	String getReceivedDateString();
	String getReceivedTimeString();
	
	double getArrivalRadiusNoConvert();
	
	double getDepartureRadiusNoConvert();
	
	void copyFrom(IScheduleStop stop);
	
	int getDetentionNumber();
	void setDetentionNumber(int number);

	String getLinkedRouteId();
	
	DTDateTime getArrivalTime();
	void setArrivalTime(DTDateTime arrivalTime);
	
	IFormFieldData getStopStatusFormFieldData();
	
	void initStopStatus();
}
