/*
 * Builds in-memory trip, stop, activity, field and site objects filled with fixed identifiers and
 * with times measured from the current clock. Trip builders call stop builders, and most stops get
 * their activities from getMockActivities, which in turn calls getMockFields. Every stop gets a
 * fresh site from mockASite. After a child list is attached, the caller walks it and sets the
 * back-reference from each child to its parent, so each stop points to its trip and each activity
 * to its stop. mockTripPlanBytes serializes a status-3 trip through the container's transaction
 * stream, and no state is kept between calls apart from the static time constants.
 */
package com.pelrarel.ignition.application.trip;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.messaging.contract.trip.entity.ISite;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.entity.FieldTypeValue;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.entity.TripDetail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class MockTripData
{
    public static final long MOCK_TRIP_SID = 123490;
    public static final String MOCK_TRIP_ROUTEID = "123490";
    public static final String MOCK_TRIP_TRIPID = "03142014";
    public static final byte MOCK_TRIP_STATUS = 3;
    /**
     * The four trip time constants are read from the clock while the class is initialized, so
     * every trip built from them shares the same instants however much later it is built. Plan end
     * is that moment plus 10800000 ms (3 hours), actual start plus 600000 ms (10 minutes) and
     * actual end plus 10500000 ms (2 hours 55 minutes).
     */
    public static final DTDateTime MOCK_TRIP_PLAN_START_TIME = DTDateTime.now();
    public static final DTDateTime MOCK_TRIP_PLAN_END_TIME = new DTDateTime(DTDateTime.now().getTime() + 10800000L);
    public static final DTDateTime MOCK_TRIP_ACTUAL_START_TIME = new DTDateTime(DTDateTime.now().getTime() + 600000L);
    public static final DTDateTime MOCK_TRIP_ACTUAL_END_TIME = new DTDateTime(DTDateTime.now().getTime() + 10500000L);

    /**
     * Base point for mockASite, which only moves sites north and west of it.
     */
    public static final float MOCK_STOP_LATITUDE = 31.20435f;
    public static final float MOCK_STOP_LONGITUDE = -93.60199f;

    public static final String MOCK_STOP_NAME = "StopName";
    public static final long MOCK_STOP_SID = 1000;
    public static final String MOCK_ACTIVITY_ACTIVITY_ID = "ActivityId-";
    public static final long MOCK_ACTIVITY_SID = 11;
    public static final String MOCK_FIELD_VALUE = "FieldValue-";
    public static final double MOCK_SITE_LATLON_CHANGE_RANGE = 0.005;
    private static final float SITE_DEPARTURE_RADIUS = 0.005f;
    private static final float SITE_ARRIVAL_RADIUS = 0.005f;

    /**
     * Same as the String overload with no route override, so the trip keeps MOCK_TRIP_ROUTEID.
     */
    public static byte[] mockTripPlanBytes()
    {
    	return mockTripPlanBytes(null);
    }

    /**
     * Serializes a status-3 trip as a two-byte prefix built from 0, followed by whatever the
     * resolved ITransactionStream produces for the appended trip.
     */
    public static byte[] mockTripPlanBytes(String routeId)
    {
    	ITripDetail tripDetail = getMockCurrentTripDetail();

    	// Replaces the random SID from getMockCurrentTripDetail with a fixed value, so every call
    	// writes the same SID.
    	tripDetail.setSID(123490);
    	// When StringUtils.isEmpty reports the route as empty, the route ID set by
    	// getMockCurrentTripDetail stays; any other value replaces it.
    	if (!StringUtils.isEmpty(routeId))
    	{
    		tripDetail.setRouteID(routeId);
    	}

    	tripDetail.setTripID("03142014");

    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(100);
    	// The two bytes are written first and the stream bytes are appended after them, so the
    	// result is exactly those two bytes followed by the stream output.
    	byte[] singleClassByte = ByteConvertor.intToTwoBytes(0);
    	byteArrayOutputStream.write(singleClassByte, 0, singleClassByte.length);
    	// The stream comes from the shared Container, and the trip must be appended before
    	// toByteArray is read.
    	ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
    	stream.appendClass(tripDetail);
    	byte[] tripDetailBytes = stream.toByteArray();
    	byteArrayOutputStream.write(tripDetailBytes, 0, tripDetailBytes.length);
    	return byteArrayOutputStream.toByteArray();
    }

    /**
     * Builds a status-3 trip with the shared static plan times, an actual start but no actual end,
     * the five stops of getMockCurrentStops and the driver ID from the LoginApplication instance.
     */
    public static ITripDetail getMockCurrentTripDetail()
    {
    	ITripDetail tripDetail = new TripDetail();
    	// A new Random gives a random SID on each call; callers that need a fixed SID overwrite
    	// it, as mockTripPlanBytes does.
    	tripDetail.setSID(new Random().nextLong());
    	tripDetail.setRouteID(MockTripData.MOCK_TRIP_ROUTEID);
    	tripDetail.setTripID(MockTripData.MOCK_TRIP_TRIPID);
    	tripDetail.setStatus((byte) 3);
    	tripDetail.setStartTime(MockTripData.MOCK_TRIP_PLAN_START_TIME);
    	tripDetail.setEndTime(MockTripData.MOCK_TRIP_PLAN_END_TIME);
       	tripDetail.setActualStartTime(MockTripData.MOCK_TRIP_ACTUAL_START_TIME);
    	List<IStopDetail> stopDetails = getMockCurrentStops();
    	tripDetail.setStops(stopDetails);

    	tripDetail.setDriverId(LoginApplication.getInstance().getDriverId());

        // The loop runs after setStops and walks the list returned by getStops, pointing each stop
        // back at this trip.
        for(IStopDetail detail: tripDetail.getStops()){
            detail.setTrip(tripDetail);
        }

        return tripDetail;
    }

    /**
     * Returns five stops. Sequence 1 is finished today with status 3; sequences 2 to 5 fall a day
     * later, and only sequence 2 has status 2 and an actual arrival.
     */
    public static List<IStopDetail> getMockCurrentStops()
    {
    	List<IStopDetail> stopDetails = new ArrayList<IStopDetail>();
    	int sequence = 1;

    		StopDetail stopDetail = new StopDetail();
    		stopDetail.setSID(new Random().nextLong());
    		stopDetail.setName(MockTripData.MOCK_STOP_NAME + "-" + sequence);
    		stopDetail.setSite(mockASite());
    		// Times are minutes from now, and each one comes from a fresh DTDateTime.now():
    		// planned arrival +10 and departure +25, actual arrival +12 and departure +26.
    		stopDetail.setArrivalTime(new DTDateTime(DTDateTime.now().getTime() + 10 * 60000));
    		stopDetail.setDepartureTime(new DTDateTime(DTDateTime.now().getTime() + 25 * 60000));
    		stopDetail.setStatus((byte) 3);
    		stopDetail.setActivities(getMockActivities());
    		// The post-increment stores 1 and leaves 2 for the first stop built in the loop.
    		stopDetail.setSequence(sequence++);
    		stopDetail.setActualArrivalTime(new DTDateTime(DTDateTime.now().getTime() + 12 * 60000));
    		stopDetail.setActualDepartureTime(new DTDateTime(DTDateTime.now().getTime() + 26 * 60000));

    		for(IActivityDetail detail: stopDetail.getActivities())
    		{
    			detail.setStop(stopDetail);
    		}

    		stopDetails.add(stopDetail);

    	// add future stops
    	for (int i = 0; i < 4; i++)
    	{
    		StopDetail detail = new StopDetail();

    		detail.setSID(new Random().nextLong());
    		detail.setName(MockTripData.MOCK_STOP_NAME + "-" + sequence);
    		detail.setSite(mockASite());
    		// 1440 minutes is one day, so for i = 2 the arrival is 1440 + 10 + 60 = 1510 minutes
    		// from now.
    		detail.setArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (1440 + 10 + 30 * i) * 60000));
    		detail.setDepartureTime(new DTDateTime(DTDateTime.now().getTime() + (1440 + 25 + 30 * i) * 60000));

    		if (0 == i)
    		{
				detail.setStatus((byte) 2);
				// The actual arrival, at 1448 minutes, is two minutes before the planned 1450.
				detail.setActualArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (1440 + 8 + 30 * i) * 60000));
    		}
    		else
    		{
    			detail.setStatus((byte) 1);
    		}

    		detail.setActivities(getMockActivities());
    		detail.setSequence(sequence++);

    		for(IActivityDetail activityDetail: detail.getActivities())
    		{
    			activityDetail.setStop(detail);
    		}

    		stopDetails.add(detail);
    	}
    	return stopDetails;
    }

    /**
     * Returns eight trips. The first six have status 2 and stops from getMockQueuedStops; the
     * seventh has no stops and times in the past; the eighth has status 5 and uses
     * getMockSuspendStops.
     */
    public static List<ITripDetail> getMockQueuedTripList()
    {
        List<ITripDetail> tripDetails = new ArrayList<ITripDetail>();

        for(int tripIndex = 0; tripIndex < 6; tripIndex++)
        {
            ITripDetail tripDetail = new TripDetail();
            tripDetail.setSID(new Random().nextLong());
            // The route ID gets the index and then a 1 appended, so index 2 gives 12349021.
            tripDetail.setRouteID(MockTripData.MOCK_TRIP_ROUTEID + tripIndex + "1");
            tripDetail.setTripID(MockTripData.MOCK_TRIP_TRIPID);
            tripDetail.setDriverId(LoginApplication.getInstance().getDriverId());
            tripDetail.setStatus((byte) 2);
            // Trips start 12 hours apart, so index 3 runs from 37 to 46 hours from now. The
            // largest int product is 70 * 3600000, which still fits in an int.
            tripDetail.setStartTime(new DTDateTime(DTDateTime.now().getTime() + (1 + tripIndex * 12) * 3600000));
            tripDetail.setEndTime(new DTDateTime(DTDateTime.now().getTime() + (10 + tripIndex * 12) * 3600000));

            // Passes index + 1, so getMockQueuedStops receives 1 to 6 and never 0.
            List<IStopDetail> stopDetails = getMockQueuedStops(tripIndex + 1);

            tripDetail.setStops(stopDetails);

            for(IStopDetail detail: tripDetail.getStops())
            {
                detail.setTrip(tripDetail);
            }

            tripDetails.add(tripDetail);
        }

        {
        	// This trip never calls setStops or setDriverId, so it keeps whatever a new TripDetail
        	// holds. Its plan runs from 10 hours ago to 1 hour ago, and its actual start was 9
        	// hours ago.
        	TripDetail tripDetail = new TripDetail();
            tripDetail.setSID(new Random().nextLong());
            tripDetail.setRouteID("No stop trip");
            tripDetail.setTripID(MockTripData.MOCK_TRIP_TRIPID);
            tripDetail.setStatus((byte) 2);
            tripDetail.setStartTime(new DTDateTime(DTDateTime.now().getTime() - 10 * 3600000L));
            tripDetail.setEndTime(new DTDateTime(DTDateTime.now().getTime() - 1 * 3600000L));

           	tripDetail.setActualStartTime(new DTDateTime(DTDateTime.now().getTime() - 9 * 3600000L));

           	tripDetails.add(tripDetail);
        }
        {
        	// Has the same past time window as the trip before it, and like it has no driver ID,
        	// but carries the five stops of getMockSuspendStops.
        	TripDetail tripDetail = new TripDetail();
            tripDetail.setSID(new Random().nextLong());
            tripDetail.setRouteID("Suspend");
            tripDetail.setTripID(MockTripData.MOCK_TRIP_TRIPID);
            tripDetail.setStatus((byte) 5);
            tripDetail.setStartTime(new DTDateTime(DTDateTime.now().getTime() - 10 * 3600000L));
            tripDetail.setEndTime(new DTDateTime(DTDateTime.now().getTime() - 1 * 3600000L));

           	tripDetail.setActualStartTime(new DTDateTime(DTDateTime.now().getTime() - 9 * 3600000L));

           	List<IStopDetail> stopDetails = getMockSuspendStops();

            tripDetail.setStops(stopDetails);

            for(IStopDetail detail: tripDetail.getStops())
            {
                detail.setTrip(tripDetail);
            }

           	tripDetails.add(tripDetail);

        }
        return tripDetails;
    }

    /**
     * The stop count comes from tripIndex: itemLength = tripIndex*3 % 7 + 1, dayLength =
     * tripIndex*2 % 3 + 1, and day d gets d*2 % itemLength + 1 stops. For tripIndex 1, itemLength
     * is 4 and dayLength 3, so the days get 1, 3 and 1 stops, five in all; for tripIndex 3 there
     * is one stop.
     */
    public static List<IStopDetail> getMockQueuedStops(int tripIndex)
    {
        List<IStopDetail> stopDetails = new ArrayList<IStopDetail>();
        int sequence = 1;
        // For any tripIndex of zero or more, itemLength is at least 1, so the inner modulo never
        // divides by zero.
        int itemLength = tripIndex * 3 % 7 + 1;
        int dayLength = tripIndex * 2 % 3 + 1;
        for(int dayIndex = 0; dayIndex < dayLength; dayIndex++)
        {
        	for(int i = 0; i < dayIndex * 2 % itemLength + 1; i++)
        	{
        		StopDetail stopDetail = new StopDetail();
                stopDetail.setSID(new Random().nextLong());
                stopDetail.setName(MockTripData.MOCK_STOP_NAME + "-" + sequence);
                stopDetail.setSite(mockASite());
                // sequence keeps counting across days, so times grow by 30 minutes per stop plus
                // one day per dayIndex; sequence 2 on day 1 arrives 10 + 60 + 1440 = 1510 minutes
                // from now.
                stopDetail.setArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (10 + 30 * sequence + 1440 * dayIndex) * 60000));
                stopDetail.setDepartureTime(new DTDateTime(DTDateTime.now().getTime() + (25 + 30 * sequence + 1440 * dayIndex) * 60000));
                stopDetail.setStatus((byte) 1);
                stopDetail.setActivities(getMockActivities());
                stopDetail.setSequence(sequence++);
                for(IActivityDetail detail: stopDetail.getActivities())
                {
                    detail.setStop(stopDetail);
                }
                stopDetails.add(stopDetail);
        	}
        }

        return stopDetails;
    }
    /**
     * Gives the same counts, names and planned times as getMockQueuedStops, but every stop has
     * status 3, actual times 11 and 22 minutes past the same base, and the list is typed to the
     * concrete StopDetail.
     */
    public static List<StopDetail> getMockCompleteStops(int tripIndex)
    {
        List<StopDetail> stopDetails = new ArrayList<StopDetail>();
        int sequence = 1;
        int itemLength = tripIndex * 3 % 7 + 1;
        int dayLength = tripIndex * 2 % 3 + 1;
        for(int dayIndex = 0; dayIndex < dayLength; dayIndex++)
        {
        	for(int i = 0; i < dayIndex * 2 % itemLength + 1; i++)
        	{
        		StopDetail stopDetail = new StopDetail();
                stopDetail.setSID(new Random().nextLong());
                stopDetail.setName(MockTripData.MOCK_STOP_NAME + "-" + sequence);
                stopDetail.setSite(mockASite());
                stopDetail.setArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (10 + 30 * sequence + 1440 * dayIndex) * 60000));
                stopDetail.setDepartureTime(new DTDateTime(DTDateTime.now().getTime() + (25 + 30 * sequence + 1440 * dayIndex) * 60000));
                stopDetail.setStatus((byte) 3);
                stopDetail.setActivities(getMockActivities());
                // The sequence is stored here and incremented only after the stop is added, which
                // gives the same 1, 2, 3 run as the queued version.
                stopDetail.setSequence(sequence);
                stopDetail.setActualArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (11 + 30 * sequence + 1440 * dayIndex) * 60000));
                stopDetail.setActualDepartureTime(new DTDateTime(DTDateTime.now().getTime() + (22 + 30 * sequence + 1440 * dayIndex) * 60000));

                for(IActivityDetail detail: stopDetail.getActivities())
                {
                    detail.setStop(stopDetail);
                }
        		stopDetails.add(stopDetail);
        		sequence++;
        	}
        }

        return stopDetails;
    }

    /**
     * Returns five stops a day ahead. The first two have status 3 with actual times, the other
     * three have status 1, and only the first four get activities.
     */
    public static List<IStopDetail> getMockSuspendStops()
    {
    	List<IStopDetail> stopDetails = new ArrayList<IStopDetail>();
    	int sequence = 1;

    	for (int i = 0; i < 5; i++)
    	{
    		StopDetail detail = new StopDetail();

    		detail.setSID(new Random().nextLong());
    		detail.setName(MockTripData.MOCK_STOP_NAME + "-" + sequence);
    		detail.setSite(mockASite());
    		detail.setArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (1440 + 10 + 30 * i) * 60000));
    		detail.setDepartureTime(new DTDateTime(DTDateTime.now().getTime() + (1440 + 25 + 30 * i) * 60000));

    		if (2 > i)
    		{
        		detail.setStatus((byte) 3);
        		detail.setActualArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (1440 + 7 + 30 * i) * 60000));
        		detail.setActualDepartureTime(new DTDateTime(DTDateTime.now().getTime() + (1440 + 22 + 30 * i) * 60000));
    		}
    		else
    		{
    			detail.setStatus((byte) 1);
    		}

    		if (4 > i)
    		{
    			detail.setActivities(getMockActivities());
        		for(IActivityDetail activityDetail: detail.getActivities())
        		{
        			activityDetail.setStop(detail);
        		}
    		}
    		else
    		{
    			// The fifth stop gets no activities, so no back-links are set, and its earlier
    			// name is overwritten to mark it.
    			detail.setName(MockTripData.MOCK_STOP_NAME + "-" + "NoActivity");
    		}

    		detail.setSequence(sequence++);

    		stopDetails.add(detail);
    	}

    	return stopDetails;
    }


    /**
     * Returns nine status-2 trips 12 hours apart. Each has its own nine-stop list from
     * getMockStops and a route ID of MOCK_TRIP_ROUTEID plus the index, for example 1234908 for
     * index 8.
     */
    public static List<ITripDetail> getMockTripList()
    {
        List<ITripDetail> tripDetails = new ArrayList<ITripDetail>();

        for(int tripIndex = 0; tripIndex < 9; tripIndex++)
        {
            ITripDetail tripDetail = new TripDetail();
            tripDetail.setSID(new Random().nextLong());
            tripDetail.setRouteID(MockTripData.MOCK_TRIP_ROUTEID + tripIndex);
            tripDetail.setTripID(MockTripData.MOCK_TRIP_TRIPID);
            tripDetail.setDriverId(LoginApplication.getInstance().getDriverId());
            tripDetail.setStatus((byte) 2);
            // Index 8 is planned from 96 to 106 hours from now and actually runs from 97 to 105
            // hours. The largest int product, 106 * 3600000, still fits in an int.
            tripDetail.setStartTime(new DTDateTime(DTDateTime.now().getTime() + 12 * 3600000 * tripIndex));
            tripDetail.setEndTime(new DTDateTime(DTDateTime.now().getTime() + (10 + 12 * tripIndex) * 3600000));

           	tripDetail.setActualStartTime(new DTDateTime(DTDateTime.now().getTime() + (1 + 12 * tripIndex) * 3600000));
            tripDetail.setActualEndTime(new DTDateTime(DTDateTime.now().getTime() + (9 + 12 * tripIndex) * 3600000));

            List<IStopDetail> stopDetails = getMockStops();

            tripDetail.setStops(stopDetails);

            for(IStopDetail detail: tripDetail.getStops())
            {
                detail.setTrip(tripDetail);
            }

            tripDetails.add(tripDetail);
        }
        return tripDetails;
    }

    /**
     * Works like getMockCurrentTripDetail, but also sets the actual end time and uses the nine
     * stops of getMockStops.
     */
    public static ITripDetail getMockTripDetail()
    {
        ITripDetail tripDetail = new TripDetail();
    	tripDetail.setSID(new Random().nextLong());
    	tripDetail.setRouteID(MockTripData.MOCK_TRIP_ROUTEID);
    	tripDetail.setTripID(MockTripData.MOCK_TRIP_TRIPID);
    	tripDetail.setStatus((byte) 3);
    	tripDetail.setStartTime(MockTripData.MOCK_TRIP_PLAN_START_TIME);
    	tripDetail.setEndTime(MockTripData.MOCK_TRIP_PLAN_END_TIME);
       	tripDetail.setActualStartTime(MockTripData.MOCK_TRIP_ACTUAL_START_TIME);
    	tripDetail.setActualEndTime(MockTripData.MOCK_TRIP_ACTUAL_END_TIME);
    	List<IStopDetail> stopDetails = getMockStops();
    	tripDetail.setStops(stopDetails);

    	tripDetail.setDriverId(LoginApplication.getInstance().getDriverId());

        for(IStopDetail detail: tripDetail.getStops()){
            detail.setTrip(tripDetail);
        }

    	return tripDetail;
    }

    /**
     * Builds a single status-3 stop with sequence 99. Its actual arrival at 61 minutes is before
     * the planned 70, and its actual departure at 86 is after the planned 85.
     */
    public static IStopDetail getMockStopDetail(){
    	IStopDetail stopDetail = new StopDetail();
		stopDetail.setSID(new Random().nextLong());
		stopDetail.setName(MockTripData.MOCK_STOP_NAME + "-" + 99);
		stopDetail.setSite(mockASite());
		stopDetail.setArrivalTime(new DTDateTime(DTDateTime.now().getTime() + 70 * 60000L));
		stopDetail.setDepartureTime(new DTDateTime(DTDateTime.now().getTime() + 85 * 60000L));

		stopDetail.setActualArrivalTime(new DTDateTime(DTDateTime.now().getTime() + 61 * 60000L));
		stopDetail.setActualDepartureTime(new DTDateTime(DTDateTime.now().getTime() + 86 * 60000L));
		stopDetail.setStatus((byte) 3);

		stopDetail.setActivities(getMockActivities());
		stopDetail.setSequence(99);
		for(IActivityDetail activityDetail: stopDetail.getActivities()){
			activityDetail.setStop(stopDetail);
		}
		return stopDetail;
    }

    /**
     * Returns nine stops with sequences 1 to 9. Four have status 3 and actual times, two fall a
     * day later with the first of them at status 2, and the last three have status 1.
     */
    public static List<IStopDetail> getMockStops()
    {
        List<IStopDetail> stopDetails = new ArrayList<IStopDetail>();
        int sequence = 1;
        for(int i = 0; i < 4; i++)
    	{
    		StopDetail stopDetail = new StopDetail();
            stopDetail.setSID(new Random().nextLong());
            stopDetail.setName(MockTripData.MOCK_STOP_NAME + "-" + sequence);
            stopDetail.setSite(mockASite());
            stopDetail.setArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (10 + 30 * i) * 60000));
            stopDetail.setDepartureTime(new DTDateTime(DTDateTime.now().getTime() + (25 + 30 * i) * 60000));

            // For i = 1 the stop is planned from 40 to 55 minutes from now and actually runs from
            // 31 to 56.
            stopDetail.setActualArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (1 + 30 * i) * 60000));
            stopDetail.setActualDepartureTime(new DTDateTime(DTDateTime.now().getTime() + (26 + 30 * i) * 60000));
    		stopDetail.setStatus((byte) 3);
    		stopDetail.setActivities(getMockActivities());
    		stopDetail.setSequence(sequence++);

    		for(IActivityDetail activityDetail: stopDetail.getActivities())
    		{
    			activityDetail.setStop(stopDetail);
    		}

    		stopDetails.add(stopDetail);
    	}

        // the first of these stops is the active one
        for(int i = 0; i < 2; i++)
    	{
    		StopDetail stopDetail = new StopDetail();
    		stopDetail.setSID(new Random().nextLong());
    		stopDetail.setName(MockTripData.MOCK_STOP_NAME + "-" + sequence);
    		stopDetail.setSite(mockASite());
    		// 1450 is 1440 + 10, one day plus ten minutes; the status-2 stop's actual arrival at
    		// 1449 is one minute before plan.
    		stopDetail.setArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (1450 + 30 * i) * 60000));
    		stopDetail.setDepartureTime(new DTDateTime(DTDateTime.now().getTime() + (1465 + 30 * i) * 60000));
    		if (0 == i)
    		{
    			stopDetail.setActualArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (1449 + 30 * i) * 60000));
    			stopDetail.setStatus((byte) 2);
    		}
    		else
    		{
    			stopDetail.setStatus((byte) 1);
    		}
    		stopDetail.setActivities(getMockActivities());
    		stopDetail.setSequence(sequence++);

    		for(IActivityDetail activityDetail: stopDetail.getActivities())
    		{
    			activityDetail.setStop(stopDetail);
    		}

    		stopDetails.add(stopDetail);
    	}

        // add future stops
    	for (int i = 0; i < 3; i++)
    	{
    		StopDetail detail = new StopDetail();

    		detail.setSID(new Random().nextLong());
    		detail.setName(MockTripData.MOCK_STOP_NAME + "-" + sequence);
    		detail.setSite(mockASite());
    		detail.setArrivalTime(new DTDateTime(DTDateTime.now().getTime() + (2880 + 10 + 30 * i) * 60000));
    		detail.setDepartureTime(new DTDateTime(DTDateTime.now().getTime() + (1440 + 25 + 30 * i) * 60000));

    		detail.setStatus((byte) 1);
    		detail.setActivities(getMockActivities());
    		detail.setSequence(sequence++);

    		for(IActivityDetail detail2: detail.getActivities())
    		{
    			detail2.setStop(detail);
    		}

    		stopDetails.add(detail);
    	}


    	return stopDetails;
    }

    /**
     * Returns three activities in descending sequence, 3, 2 and 1, with SIDs 14, 13 and 12 and IDs
     * ActivityId-3 down to ActivityId-1. Each activity gets its own field list, and callers set
     * the stop link.
     */
    public static List<IActivityDetail> getMockActivities()
    {
    	List<IActivityDetail> activityDetails = new ArrayList<IActivityDetail>();
    	int sequence = 3;
    	for(int i = 0; i < 3; i++)
    	{
    		ActivityDetail activityDetail = new ActivityDetail();
    		activityDetail.setSID(MockTripData.MOCK_ACTIVITY_SID + sequence);
    		activityDetail.setActivityID(MockTripData.MOCK_ACTIVITY_ACTIVITY_ID + sequence);
    		// i runs from 0 to 2, so i % 5 + 1 yields types 1, 2 and 3 and the modulo never wraps.
    		activityDetail.setActivityType((byte)(i % 5 + 1));
    		activityDetail.setFields(getMockFields());
    		// The post-decrement stores the current sequence, so the SID and ID set above match
    		// the stored sequence.
    		activityDetail.setSequence(sequence--);
    		activityDetails.add(activityDetail);
    	}
    	return activityDetails;
    }

    /**
     * Returns two fields with types 1 and 2 and values FieldValue-0 and FieldValue-1, as a new
     * list of new objects on every call.
     */
    public static List<IFieldTypeValue> getMockFields()
    {
    	List<IFieldTypeValue> fields = new ArrayList<IFieldTypeValue>();
    	for(int i = 0; i < 2; i++){
    		FieldTypeValue field = new FieldTypeValue();
    		field.setType((byte)(i % 2 + 1));
    		field.setValue(MockTripData.MOCK_FIELD_VALUE + i);
    		fields.add(field);
    	}
    	return fields;
    }

    /**
     * Builds a site with an eight-character ID taken from the start of a random UUID, fixed
     * geocode and geofence settings, both radii at 0.005, and a position near the mock stop point.
     */
    public static ISite mockASite()
    {
    	Random random = new Random();
    	ISite site = new Site();
    	site.setSiteId(UUID.randomUUID().toString().substring(0, 8));
    	site.setArrivalGeoCodeType((byte) 1);
    	site.setDepartureGeoCodeType((byte) 1);
    	site.setGeoFenceUM((byte) 2);
    	site.setArrivalRadius(SITE_ARRIVAL_RADIUS);
    	site.setDepartureRadius(SITE_DEPARTURE_RADIUS);
    	// spread the sites randomly around the mock stop location
    	site.setLatitude(random.nextInt(100) * 0.005f + MOCK_STOP_LATITUDE);
    	site.setLongitude(MOCK_STOP_LONGITUDE - random.nextInt(100) * 0.005f);
    	return site;
    }
}
