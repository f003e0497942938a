package com.pelrarel.ignition.application.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.entity.TripDetail;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.session.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A stop of the driver's started trip is in progress on its arrival and complete on its departure,
 * as the trip manager stores and reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class TripManagerTest
{
    @Test
    public void aStopIsInProgressOnArrivalAndCompleteOnDeparture() throws Exception
    {
        ProgramStart.initialized();
        // the host's settings turn the trip application on
        SettingModule settings = Config.getInstance().getSettingModule();
        settings.setIsTripAppEnabled(true);
        settings.setEnableSmartFormApp(true);
        ApplicationManager.getInstance().enableApp(69649);
        LoginApplication login = LoginApplication.getInstance();
        assertTrue(login.driverLogin(new Driver("drv1", "Driver One", "secret", true), login.getSessionGeneration(true)));

        TripDetail trip = new TripDetail();
        trip.setSID(501L);
        trip.setRouteID("R501");
        trip.setTripID("T501");
        trip.setDriverId("drv1");
        trip.setStatus((byte) 2);
        List<IStopDetail> stops = new ArrayList<IStopDetail>();
        stops.add(stop(1, "Depot", 40.0f, -75.0f));
        stops.add(stop(2, "Customer", 40.1f, -75.1f));
        trip.setStops(stops);
        TripDatabaseHelper.getInstance().save(trip);

        TripManager manager = TripManager.getInstance();
        manager.startTrip(trip);
        assertEquals(2, manager.getNotCompletedStops().size());

        manager.triggerArrival(manager.getNotCompletedStops().get(0));
        List<IStop> inProgress = manager.getInProgressStop();
        assertEquals(1, inProgress.size());
        assertEquals("Depot", inProgress.get(0).getStopName());

        manager.triggerDeparture(inProgress.get(0));
        assertTrue(manager.getInProgressStop().isEmpty());
        List<IStop> notCompleted = manager.getNotCompletedStops();
        assertEquals(1, notCompleted.size());
        assertEquals("Customer", notCompleted.get(0).getStopName());
    }

    @Test
    public void aStoredRouteKeepsTheSiteIdsOfItsStops() throws Exception
    {
        ProgramStart.initialized();
        TripDetail trip = new TripDetail();
        trip.setSID(502L);
        trip.setRouteID("R502");
        trip.setDriverId("drv1");
        trip.setStatus((byte) 2);
        List<IStopDetail> stops = new ArrayList<IStopDetail>();
        stops.add(stop(1, "Depot", 40.0f, -75.0f));
        trip.setStops(stops);
        TripDatabaseHelper.getInstance().save(trip);

        ITripDetail stored = TripDatabaseHelper.getInstance().getTripById("drv1", trip.getID());
        assertEquals("S1", stored.getStops().get(0).getSite().getSiteId());
    }

    private static StopDetail stop(int sequence, String name, float latitude, float longitude)
    {
        StopDetail stop = new StopDetail();
        stop.setSID(500L + sequence);
        stop.setName(name);
        stop.setSequence(sequence);
        stop.setStatus((byte) 1);
        stop.setActivities(new ArrayList<IActivityDetail>());
        Site site = new Site();
        site.setSiteId("S" + sequence);
        site.setSiteName(name);
        site.setLatitude(latitude);
        site.setLongitude(longitude);
        stop.setSite(site);
        stop.setArrivalTime(DTDateTime.now());
        stop.setDepartureTime(DTDateTime.now());
        return stop;
    }
}
