/*
 * Builds demo and test schedule stops as ScheduleStop messages whose details travel as named form
 * fields, with dates and times placed relative to the current clock. The date helpers read the
 * current date-time, add the caller's offsets field by field and format the result with one shared
 * pattern. The stop builders stamp a random message id, driver, status and template id, then ask
 * the container-resolved IMessaging for each field object and the form wrapper. The wider builders
 * delegate to the twenty-field builder and append extra fields afterwards, and
 * getDemoScheduleListFromCache chains these into a fixed list of 24 stops after requesting a demo
 * template for the current driver. Every member is static, and no state is kept between calls.
 */
package com.pelrarel.ignition.application.schedule.diagnostic;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.schedule.ScheduleStop;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MockScheduleStop
{
	public static final String LOG_TAG = "ScheduleStopParser";

	/**
	 * Formats today's date shifted by the given year, month and day offsets. Passing zeros for the
	 * time part keeps the current clock time, so the string always carries a time too. Example:
	 * (0,0,-2) on the 10th at 08:15:30 asks the constructor for the 8th at 08:15:30.
	 */
	public static String getMockStopDateString(int year, int month, int day){
		DTDateTime date = getMockDateTime(year,month,day,0,0,0);
		return date.toString("MM/dd/yyyy hh:mm:ss ap");
	}

	/**
	 * The hour, minute and second arguments are offsets added to the current time, not an absolute
	 * time of day, and the date stays today. Example: (1,10,0) at 08:15:30 gives 09:25:30.
	 */
	public static String getMockStopTimeString(int hour, int minute, int second){
		DTDateTime date = getMockDateTime(0,0,0,hour,minute,second);
		return date.toString("MM/dd/yyyy hh:mm:ss ap");
	}

	public static String getMockStopDateTimeString(int year, int month, int day, int hour, int minute, int second){
		DTDateTime date = getMockDateTime(year,month,day,hour,minute,second);
		return date.toString("MM/dd/yyyy hh:mm:ss ap");
	}

	/**
	 * Same computation and pattern as getMockStopTimeString. The demo list calls this one with
	 * values such as (21,50,0), which are added to the current hour and minute, so the stop time
	 * moves with the clock.
	 */
	public static String getMockStopTimeStringByInput(int hour, int minute, int second){
		DTDateTime date = getMockDateTime(0,0,0,hour,minute,second);
		return date.toString("MM/dd/yyyy hh:mm:ss ap");
	}

	/**
	 * Returns the offset DTDateTime unformatted, for use with setReceivedTime. The demo list gives
	 * each stop its received time through this method.
	 */
	public static DTDateTime getMockReceivedTime(int year, int month, int day, int hour, int minute, int second)
	{
		return getMockDateTime(year,month,day,hour,minute,second);
	}

	// Current date and time with the given offsets added to each field
	public static DTDateTime getMockDateTime(int year,int month,int day,int hour,int minute,int second)
	{
		// Reads the clock once, so every field comes from the same instant. Reading now()
		// separately for each field could mix values taken on either side of a minute or hour
		// boundary.
		DTDateTime currentDateTimeMock = DTDateTime.now();
		int mockYear = currentDateTimeMock.getYear(),mockMonth = currentDateTimeMock.getMonth(),mockDay = currentDateTimeMock.getDay(),
		mockHour = currentDateTimeMock.getHour(),mockMinute = currentDateTimeMock.getMinute(),mockSeconds = currentDateTimeMock.getSecond();

		// For in-range clock values (seconds and minutes below 60, hours below 24), these steps
		// carry nothing over and leave the fields as read. For example, 08:15:30 stays 08:15:30.
		mockSeconds = mockSeconds % 60;
		mockMinute = (mockMinute + mockSeconds/60) % 60;
		mockHour = mockHour + mockMinute/60;

		mockDay = mockDay + mockHour/24;
		mockHour = mockHour % 24;

		// number of days in the current month
		int daysOfMonth;
		// February gets 29 days when the year is divisible by 4 and 28 otherwise. The remaining
		// thirty-day months fall through to the else branch. Example: month 2 of a year divisible
		// by 4 gives 29.
		if (mockMonth == 1 || mockMonth == 3 || mockMonth == 5 || mockMonth == 7 || mockMonth == 8 || mockMonth == 10 || mockMonth == 12) {
			daysOfMonth = 31;
		} else if (mockMonth == 2) {
			daysOfMonth = (mockYear % 4 == 0) ? 29 : 28;
		} else {
			daysOfMonth = 30;
		}

		// A day below daysOfMonth leaves month and day as read. For example, day 10 of a 31-day
		// month adds 10/31 = 0 to the month, and 10 % 31 = 10 stays the day.
		mockMonth = mockMonth + mockDay/daysOfMonth;
		mockDay = mockDay % daysOfMonth;
		mockYear = mockYear + mockMonth/60;
		mockMonth = mockMonth % 60;

		// The caller's offsets are added only here, after the clock values are adjusted, and the
		// sums go straight to the DTDateTime constructor. Sums that go negative or out of range,
		// such as day -2 on the 1st, are passed as is, so their handling is up to that
		// constructor. Example: offsets (0,0,-1,3,22,0) at the 10th, 08:15:30 pass day 9, hour 11,
		// minute 37, second 30.
		return new DTDateTime(mockYear + year,mockMonth + month,mockDay + day,mockHour + hour,mockMinute + minute,mockSeconds + second);
	}

	/**
	 * Builds a minimal stop with four form fields: name, sequence, date and time. The sequence int
	 * is rendered as its decimal string, so 3 becomes "3". Unlike the field-rich builders, it sets
	 * the received time itself from dateTime.
	 */
	public static ScheduleStop mockScheduleStop(String stopName, String stopDate, String stopTime, int sequence, int fieldTypStop, DTDateTime dateTime,
			String driverId, long formTemplateID)
	{
		
		ScheduleStop stop = new ScheduleStop();
		// A fresh random UUID on each call gives each mock stop its own message id, so stops built
		// with identical arguments still differ by id.
		String messageID = UUID.randomUUID().toString();
		stop.setMessageId(messageID);
		stop.setMessageType(2);	
		stop.setDriverId(driverId);
		stop.setStopStatus(fieldTypStop);
		stop.setReceivedTime(dateTime);
		// The form template is read from the new stop and changed in place. This relies on a fresh
		// ScheduleStop already holding a template object.
		stop.getFormTemplate().setFormTemplateId(formTemplateID);
		// Field and form objects come only from the container-resolved IMessaging, so an
		// implementation must be registered before any builder here runs.
		IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
		// The fields are added in a fixed order, and that is the order in which the form data
		// holds them.
		List<IFormFieldData> fields = new ArrayList<IFormFieldData>();
		fields.add( messaging.getNewFormFieldData("StopName",stopName));
		fields.add( messaging.getNewFormFieldData("StopSequence",Integer.toString(sequence)));
		fields.add( messaging.getNewFormFieldData("StopDate",stopDate));
		fields.add( messaging.getNewFormFieldData("StopTime",stopTime));
		
		IFormMessageData formMessageData = messaging.getNewFormMessageData();		
		formMessageData.setFieldDataList(fields);
		stop.setFormMessageData(formMessageData);
		
		return stop;
	}
	/**
	 * Builds the twenty-field stop, then appends StopDateTime and a StopDetentionFrequency fixed
	 * at "1", giving twenty-two fields. No received time is set here; callers such as
	 * getDemoScheduleListFromCache set it on the returned stop.
	 */
	public static ScheduleStop mockScheduleStopAllValueAddDateTime(String driverId, long formTemplateID,  int fieldTypStop, 
			String mSiteID, 
			String mStopName, 
			String mStopDate, 
			String mStopTime, 
			String mStopArrivalWindow, 
			String mStopSequence, 
			String mStopAddress, 
			String mStopCity, 
			String mStopState, 
			String mStopZipPostal, 
			String mStopCountry,
			String mStopArrivalGeoCode,
			String mStopDepartureGeoCode,
			String mStopGeoFenceUM,
			String mStopGeoLocation,			
			String mStopArrivalRadius,
			String mStopDepartureRadius,
			String mStopArrivalPolygon,
			String mStopDeparturePolygon,
			String mStopDateTime,
			String mTrip){
		
		// The arguments pass through in the same order, minus mStopDateTime, which the delegate
		// has no parameter for.
		ScheduleStop stop = mockScheduleStopAllValue(driverId, formTemplateID,  fieldTypStop, 
				mSiteID, 
				mStopName, 
				mStopDate, 
				mStopTime, 
				mStopArrivalWindow, 
				mStopSequence, 
				mStopAddress, 
				mStopCity, 
				mStopState, 
				mStopZipPostal, 
				mStopCountry,
				mStopArrivalGeoCode,
				mStopDepartureGeoCode,
				mStopGeoFenceUM,
				mStopGeoLocation,			
				mStopArrivalRadius,
				mStopDepartureRadius,
				mStopArrivalPolygon,
				mStopDeparturePolygon,
				mTrip);
		IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
		// The two extra fields go onto the list read back from the stop's form data. They land
		// after the delegate's twenty fields, directly after Trip.
		List<IFormFieldData> formFieldData = stop.getFormMessageData().getFieldDataList();				
		formFieldData.add(messaging.getNewFormFieldData("StopDateTime",mStopDateTime));
		formFieldData.add(messaging.getNewFormFieldData("StopDetentionFrequency","1"));
		return stop;
	}
	
	/**
	 * Builds a stop whose twenty form fields take the arguments verbatim, one field per parameter,
	 * ending with Trip. Strings are stored as given, including empty strings and nulls, with no
	 * parsing or checking. The received time is left unset.
	 */
	public static ScheduleStop mockScheduleStopAllValue(String driverId, long formTemplateID,  int fieldTypStop, 
			String mSiteID, 
			String mStopName, 
			String mStopDate, 
			String mStopTime, 
			String mStopArrivalWindow, 
			String mStopSequence, 
			String mStopAddress, 
			String mStopCity, 
			String mStopState, 
			String mStopZipPostal, 
			String mStopCountry,
			String mStopArrivalGeoCode,
			String mStopDepartureGeoCode,
			String mStopGeoFenceUM,
			String mStopGeoLocation,			
			String mStopArrivalRadius,
			String mStopDepartureRadius,
			String mStopArrivalPolygon,
			String mStopDeparturePolygon,
			String mTrip){
		ScheduleStop stop = new ScheduleStop();
		String messageID = UUID.randomUUID().toString();
		stop.setMessageId(messageID);
		stop.setMessageType(2);	
		stop.setDriverId(driverId);
		stop.setStopStatus(fieldTypStop);
		stop.getFormTemplate().setFormTemplateId(formTemplateID);
		IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
		List<IFormFieldData> fields = new ArrayList<IFormFieldData>();
		// SiteID comes first in the list, ahead of the name, date and time fields.
		fields.add( messaging.getNewFormFieldData("SiteID",mSiteID));
		fields.add( messaging.getNewFormFieldData("StopName",mStopName));
		fields.add( messaging.getNewFormFieldData("StopDate",mStopDate));
		fields.add( messaging.getNewFormFieldData("StopTime",mStopTime));
		fields.add( messaging.getNewFormFieldData("StopArrivalWindow",mStopArrivalWindow));
		fields.add( messaging.getNewFormFieldData("StopSequence",mStopSequence));
		fields.add( messaging.getNewFormFieldData("StopAddress",mStopAddress));
		
		fields.add( messaging.getNewFormFieldData("StopCity",mStopCity));
		fields.add( messaging.getNewFormFieldData("StopState",mStopState));
		fields.add( messaging.getNewFormFieldData("StopZipPostal",mStopZipPostal));
		fields.add( messaging.getNewFormFieldData("StopCountry",mStopCountry));
		
		// The geocode parameters are stored under field names ending in GeoCodeType, so a lookup
		// by the parameter's own name would not find them.
		fields.add( messaging.getNewFormFieldData("StopArrivalGeoCodeType",mStopArrivalGeoCode));
		fields.add( messaging.getNewFormFieldData("StopDepartureGeoCodeType",mStopDepartureGeoCode));
		fields.add( messaging.getNewFormFieldData("StopGeoFenceUM",mStopGeoFenceUM));
		fields.add( messaging.getNewFormFieldData("StopGeoLocation",mStopGeoLocation));
		
		fields.add( messaging.getNewFormFieldData("StopArrivalRadius",mStopArrivalRadius));
		fields.add( messaging.getNewFormFieldData("StopDepartureRadius",mStopDepartureRadius));
		fields.add( messaging.getNewFormFieldData("StopArrivalPolygon",mStopArrivalPolygon));
		fields.add( messaging.getNewFormFieldData("StopDeparturePolygon",mStopDeparturePolygon));
		fields.add( messaging.getNewFormFieldData("Trip",mTrip));
		IFormMessageData formMessageData = messaging.getNewFormMessageData();		
		formMessageData.setFieldDataList(fields);
		stop.setFormMessageData(formMessageData);
		
		return stop;
	}	
	
	/**
	 * Despite the name, builds a fresh list on every call rather than reading a cache. It holds 24
	 * stops, all for the current driver and form template id 347192834. Their dates and times are
	 * offsets from now, so the schedule stays current whenever it runs.
	 */
	public static List<IMessage> getDemoScheduleListFromCache() {

		List<IMessage> stopMessages = new ArrayList<IMessage>();
		
		// The driver id comes from the LoginApplication singleton. It is both stamped on every
		// stop and passed to genDemoTemplate.
		String driverId = LoginApplication.getInstance().getDriverId();
		IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
		// The demo template is requested for this driver before any stop is built, and every stop
		// below carries the same form template id.
		messaging.genDemoTemplate(driverId);	
		
		// First stop: dated two days ago at one hour ten minutes past the current time, with
		// StopDateTime two seconds before now. It is received two days ago, at three hours past
		// the current time. Its geolocation and 5/10 radii differ from most later stops.
		ScheduleStop message1 = mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457, "1","0 Demo Distribution", getMockStopDateString(0, 0, -2), getMockStopTimeStringByInput(1, 10, 0), "stopArrivalWindow", "1", "100 Example Ave", "Plymouth", "Minnesota", "stopZipPostal", "USA"
				           , "Circle", "Circle", "Miles", "33.36577,-115.5332", "5", "10", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,0,0,-2)
				           , "11002122013");
        message1.setSenderName("Taylor");
        message1.setReceivedTime(getMockReceivedTime(0,0,-2,3,0,0));			
		stopMessages.add(message1);
		
		// Stops 2 to 4 leave date, time, sequence and StopDateTime empty, giving stops with no
		// scheduling values. They differ in name, status value and received time; stops 3 and 4
		// share one trip string.
		ScheduleStop message2 = mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "2"	, "No any date and time1", "", "" , "stopArrivalWindow", "", "200 SAMPLE BLVD", "MINNEAPOLIS", "Minnesota", "55416", "USA"
				           , "Circle", "Circle", "Miles", "33.36577,-115.5332", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , ""
				           , "19002022013");
		message2.setSenderName("Taylor");
		message2.setReceivedTime(getMockReceivedTime(0,0,-1,3,22,0));
		stopMessages.add(message2);
		
		
		ScheduleStop message3 = mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 269484032	, "2"	, "No any date and time2", "", "" , "stopArrivalWindow", "", "200 SAMPLE BLVD", "MINNEAPOLIS", "Minnesota", "55416", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , ""
				           , "10022022013");
		message3.setSenderName("Taylor");
		message3.setReceivedTime(getMockReceivedTime(0,0,-1,5,22,0));
		stopMessages.add(message3);
		
		ScheduleStop message4 = mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 269484032	, "2"	, "No any date and time3", "", "" , "stopArrivalWindow", "", "200 SAMPLE BLVD", "MINNEAPOLIS", "Minnesota", "55416", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , ""
				           , "10022022013");
		message4.setSenderName("Taylor");
		message4.setReceivedTime(getMockReceivedTime(0,0,0,4,22,0));
		stopMessages.add(message4);
		
		// Stop 5 has only a date (today) and stop 6 only a time, so the list covers each partial
		// case next to the fully dated stops.
		ScheduleStop message5 = mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 269484032	, "2"	, "Only Stop DateSAMPLE SITE-SY", getMockStopDateString(0, 0, 0) , "",  "stopArrivalWindow", "2", "200 SAMPLE BLVD", "MINNEAPOLIS", "Minnesota", "55416", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , ""
				           , "10022022013");
		message5.setSenderName("Taylor");
		message5.setReceivedTime(getMockReceivedTime(0,0,-1,3,22,0));
		stopMessages.add(message5);		
		
		ScheduleStop message6= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 269484032	, "3"	, "Only Stop Time", "", getMockStopTimeStringByInput(11, 22, 0), "stopArrivalWindow", "3", "300 DEMO AVE", "EDINA", "Minnesota", "55424", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , ""
				           , "10022022013");
		message6.setSenderName("Taylor");
		message6.setReceivedTime(getMockReceivedTime(0,0,-1,11,22,0));
		stopMessages.add(message6);		
		
		// From here, most stops carry both date and time plus a StopDateTime. The time strings are
		// offsets, so (21,50,0) gives now plus 21 hours 50 minutes, not 21:50.
		ScheduleStop message7= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 269484032	, "4"	, "SAMPLE DINER-A", getMockStopDateString(0, 0, -1), getMockStopTimeStringByInput(21, 50, 0), "stopArrivalWindow", "4", "400 TEST AVE E", "MAPLEWOOD", "Minnesota", "55109", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,-1,21,22,0)
				           , "10022022013");
		message7.setSenderName("Taylor");
		message7.setReceivedTime(getMockReceivedTime(0,0,-1,21,22,0));
		stopMessages.add(message7);		
		
		ScheduleStop message8= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 269484032	, "5"	, "SAMPLE CAFE 1", getMockStopDateString(0, 0, -1), getMockStopTimeStringByInput(15, 10, 0), "stopArrivalWindow", "5", "500 W EXAMPLE ST", "CRYSTAL", "Minnesota", "55428", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,-1,15,10,0)
				           , "10022022013");
		message8.setSenderName("Taylor");
		message8.setReceivedTime(getMockReceivedTime(0,0,-1,15,10,0));
		stopMessages.add(message8);	
		
		// Stops 9 and 10 have a date but an empty time, yet still carry a StopDateTime, so the
		// combined field and the separate fields disagree on purpose here.
		ScheduleStop message9= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 269484032	, "6"	, "SAMPLE BISTRO", getMockStopDateString(0, 0, 0), "", "stopArrivalWindow", "", "600 SAMPLE CIR N", "MAPLE GROVE", "Minnesota", "55369", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,2,0,0)
				           , "10022022013");
		message9.setSenderName("Taylor");
		message9.setReceivedTime(getMockReceivedTime(0,0,0,2,0,0));
		stopMessages.add(message9);		
		
		ScheduleStop message10= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 269484032	, "7"	, "SAMPLE DIVISION-SY", getMockStopDateString(0, 0, 0), "" , "stopArrivalWindow", "", "700 DEMO WAY", "MAPLE GROVE", "Minnesota", "55369", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,13,22,0)
				           , "10022022013");
		message10.setSenderName("Taylor");
		message10.setReceivedTime(getMockReceivedTime(0,0,0,9,44,0));
		stopMessages.add(message10);						
		
		// Stops 11 to 15 share site "8" and one address. Stops 11 and 12 lack a time, and 12 also
		// lacks a date. Stops 13 to 15 use time offsets of 15:20, 16:25 and 17:50, giving several
		// stops at one site on one day.
		ScheduleStop message11= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "8"	, "Only Date SAMPLE OFFICE", getMockStopDateString(0, 0, 0), "", "stopArrivalWindow", "", "800 SAMPLE BLVD", "ST LOUIS PARK", "Minnesota", "55426", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , ""
				           , "10022022013");
		message11.setSenderName("Taylor");
		message11.setReceivedTime(getMockReceivedTime(0,0,0,13,22,0));
		stopMessages.add(message11);								
		
		ScheduleStop message12= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "8"	, "No Time SAMPLE OFFICE", "", "", "stopArrivalWindow", "8", "800 SAMPLE BLVD", "ST LOUIS PARK", "Minnesota", "55426", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , ""
				           , "10022022013");
		message12.setSenderName("Taylor");
		message12.setReceivedTime(getMockReceivedTime(0,0,0,13,22,0));		
		stopMessages.add(message12);
		
		ScheduleStop message13= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "8"	, "SAMPLE SUPPLY", getMockStopDateString(0, 0, 0), getMockStopTimeStringByInput(15, 20, 0), "stopArrivalWindow", "8", "800 SAMPLE BLVD", "ST LOUIS PARK", "Minnesota", "55426", "USA"
				           , "Circle", "Circle", "Miles", "45.05,-93.4", "500", "500", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,13,22,0)
				           , "10022022013");
		message13.setSenderName("Taylor");
		message13.setReceivedTime(getMockReceivedTime(0,0,0,13,22,0));		
		stopMessages.add(message13);
		
		ScheduleStop message14= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "8"	, "SAMPLE SUPPLY", getMockStopDateString(0, 0, 0), getMockStopTimeStringByInput(16, 25, 0), "stopArrivalWindow", "8", "800 SAMPLE BLVD", "ST LOUIS PARK", "Minnesota", "55426", "USA"
				           , "Circle", "Circle", "Miles", "45.05,-93.4", "500", "500", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,13,22,0)
				           , "10022022013");
		message14.setSenderName("Taylor");
		message14.setReceivedTime(getMockReceivedTime(0,0,0,13,22,0));
		stopMessages.add(message14);			
		
		ScheduleStop message15= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "8"	, "SAMPLE SUPPLY", getMockStopDateString(0, 0, 0), getMockStopTimeStringByInput(17, 50, 0), "stopArrivalWindow", "8", "800 SAMPLE BLVD", "ST LOUIS PARK", "Minnesota", "55426", "USA"
				           , "Circle", "Circle", "Miles", "45.05,-93.4", "500", "500", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,13,22,0)
				           , "10022022013");
		message15.setSenderName("Taylor");
		message15.setReceivedTime(getMockReceivedTime(0,0,0,13,22,0));
		stopMessages.add(message15);								
	
		// Stops 16 to 18 repeat one site id, name and sequence "9" with different time offsets or
		// StopDateTime values, so the list contains duplicates of the same stop. Stop 19 then
		// reuses sequence "9" under a different site.
		ScheduleStop message16= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "china001"	, "0 Demo Distribution", getMockStopDateString(0, 0, 0), getMockStopTimeStringByInput(8, 50, 0), "stopArrivalWindow", "9", "800 SAMPLE BLVD", "ST LOUIS PARK", "Minnesota", "55426", "USA"
				           , "Circle", "Circle", "Miles", "45.05000,-93.40000", "500", "500", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,13,22,0)
				           , "10022022013");
		message16.setSenderName("Taylor");
		message16.setReceivedTime(getMockReceivedTime(0,0,0,13,22,0));
		stopMessages.add(message16);									
		
		ScheduleStop message17= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "china001"	, "0 Demo Distribution", getMockStopDateString(0, 0, 0), getMockStopTimeStringByInput(17, 50, 0), "stopArrivalWindow", "9", "800 SAMPLE BLVD", "ST LOUIS PARK", "Minnesota", "55426", "USA"
				           , "Circle", "Circle", "Miles", "45.05000,-93.40000", "500", "500", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,21,22,0)
				           , "10022022013");
		message17.setSenderName("Taylor");
		message17.setReceivedTime(getMockReceivedTime(0,0,0,21,22,0));
		stopMessages.add(message17);		
		
		ScheduleStop message18= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "china001"	, "0 Demo Distribution", getMockStopDateString(0, 0, 0), getMockStopTimeStringByInput(17, 50, 0), "stopArrivalWindow", "9", "800 SAMPLE BLVD", "ST LOUIS PARK", "Minnesota", "55426", "USA"
				           , "Circle", "Circle", "Miles", "45.05000,-93.40000", "500", "500", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,13,22,0)
				           , "10022022013");
		message18.setSenderName("Taylor");
		message18.setReceivedTime(getMockReceivedTime(0,0,0,13,22,0));
		stopMessages.add(message18);						

		ScheduleStop message19= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "9"	, "SAMPLE TRADING CO", getMockStopDateString(0, 0, 0), getMockStopTimeStringByInput(22, 1, 0), "stopArrivalWindow", "9", "900 TEST LAKE ROAD", "NEW HOPE", "Minnesota", "55428", "USA"
				           , "Circle", "Circle", "Miles", "33.36577,-115.5332", "5", "10", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,17,1,0)
				           , "10022022013");
		message19.setSenderName("Taylor");
		message19.setReceivedTime(getMockReceivedTime(0,0,0,17,1,0));
		stopMessages.add(message19);	
		
		ScheduleStop message20= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "10"	, "Sample Meats", getMockStopDateString(0, 0, 0), getMockStopTimeStringByInput(23, 50, 0), "stopArrivalWindow", "10", "1000 Example St", "Maple Grove", "Minnesota", "55369", "USA"
				           , "Circle", "Circle", "Miles", "33.36577,-115.5332", "50", "100", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,19,1,0)
				           , "10022022013");
		message20.setSenderName("Taylor");
		message20.setReceivedTime(getMockReceivedTime(0,0,0,19,1,0));
		stopMessages.add(message20);		
		
		// Stops 21 to 23 are dated tomorrow and stop 24 two days ahead. Their StopDateTime and
		// received times use a zero day offset.
		ScheduleStop message21= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "11"	, "SAMPLE HOTEL", getMockStopDateString(0, 0, 1), getMockStopTimeStringByInput(4, 20, 0), "stopArrivalWindow", "11", "1200 E SAMPLE RD", "VADNAIS HEIGHTS", "Minnesota", "55110", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,21,20,0)
				           , "10022022013");
		message21.setSenderName("Taylor");
		message21.setReceivedTime(getMockReceivedTime(0,0,0,21,20,0));
		stopMessages.add(message21);			
		
		ScheduleStop message22= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "12"	, "SAMPLE CATERING", getMockStopDateString(0, 0, 1), getMockStopTimeStringByInput(22, 20, 0), "stopArrivalWindow", "12", "1300 W DEMO BLVD", "ST PAUL", "Minnesota", "55102", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,22,20,0)
				           , "10022022013");
		message22.setSenderName("Taylor");
		message22.setReceivedTime(getMockReceivedTime(0,0,0,22,20,0));
		stopMessages.add(message22);			
		
		ScheduleStop message23= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "13"	, "ZSAMPLE TAVERN", getMockStopDateString(0, 0, 1), getMockStopTimeStringByInput(13, 20, 0), "stopArrivalWindow", "13", "1400 EXAMPLE BLVD", "HUGO", "Minnesota", "55038", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,23,20,0)
				           , "10022022013");
		message23.setSenderName("Taylor");
		message23.setReceivedTime(getMockReceivedTime(0,0,0,23,20,0));
		stopMessages.add(message23);			
		
		ScheduleStop message24= mockScheduleStopAllValueAddDateTime
				(driverId, 347192834L, 268435457	, "14"	, "SAMPLE ACADEMY", getMockStopDateString(0, 0, 2), getMockStopTimeStringByInput(21, 36, 0), "stopArrivalWindow", "14", "1500 E SAMPLE RD", "LITTLE CANADA", "Minnesota", "55117", "USA"
				           , "Circle", "Circle", "Miles", "-79.580742,43.202042", "500", "3000", "-79.580916,43.202292;-79.580377,43.202277;-79.580481,43.201701;-79.580977,43.201744", "-79.680916,43.202292;-79.680377,43.202277;-79.680481,43.201701;-79.680977,43.201744"
				           , getMockStopDateTimeString(0,0,0,21,36,0)
				           , "10022022013");	
		message24.setSenderName("Taylor");
		message24.setReceivedTime(getMockReceivedTime(0,0,0,21,36,0));
		stopMessages.add(message24);		
		
		// The list order follows the build order above, not the date or sequence values.
		return stopMessages;
	}	
	
	/**
	 * Short overload for callers that supply only name, combined date-time, sequence, trip and
	 * order. The remaining form values are fixed placeholder strings, StopDate and StopTime are
	 * null, the geocode types are "Polygon" and "Radius", and the units are "Meters". Java picks
	 * between the overloads by argument count: nine here against twenty-one.
	 */
	public static ScheduleStop mockScheduleStopAllValue(String driverId, long formTemplateID, int fieldTypStop, 
			String mStopName, 
			String mStopDateTime, 
			DTDateTime dateTime, 
			String mStopSequence, 
			String mTrip,
			String mOrder){
		ScheduleStop stop = mockScheduleStopAllValue(driverId, formTemplateID, fieldTypStop, 
				"mSiteID", 
				mStopName, 
				null, 
				null, 
				"mStopArrivalWindow", 
				mStopSequence, 
				"mStopAddress", 
				"mStopCity", 
				"mStopState", 
				"mStopZipPostal", 
				"mStopCountry",
				"Polygon",
				"Radius",
				"Meters",
				"-47.234234,120.12312",
				"500",
				"3000",
				"-47.234234,120.12312;-47.234234,120.12312;-47.234234,120.12312;-47.234234,120.12312",
				"-47.234234,120.12312;-47.234234,120.12312;-47.234234,120.12312;-47.234234,120.12312", 
				mTrip);
		// Set after delegation, because the twenty-field builder leaves the received time unset.
		stop.setReceivedTime(dateTime);
		IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
		List<IFormFieldData> formFieldData = stop.getFormMessageData().getFieldDataList();
		// Appends StopDateTime and Order after Trip, giving twenty-two fields. Unlike the
		// date-time builder above, this overload adds no StopDetentionFrequency field.
		formFieldData.add(messaging.getNewFormFieldData("StopDateTime",mStopDateTime));		
		formFieldData.add(messaging.getNewFormFieldData("Order",mOrder));
		return stop;
	}
	
	
	
}
