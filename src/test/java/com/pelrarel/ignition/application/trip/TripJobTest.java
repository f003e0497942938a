package com.pelrarel.ignition.application.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.entity.TripDetail;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.trip.view.TripApplicationActivity;
import com.pelrarel.ignition.application.trip.view.TripDetailActivity;
import com.pelrarel.ignition.application.trip.view.entity.TripCommonListItem;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Job 23: trips. The driver opens the trip application, picks the route in progress from its
 * list, sees its detail and completes it; the host accepts the new status and the route is over.
 */
@RunWith(RobolectricTestRunner.class)
public class TripJobTest
{
    @Test
    public void theDriverOpensTheRouteInProgressAndCompletesIt() throws Exception
    {
        // a new process starts without the trip application and manager that an earlier test's
        // program made
        for (Class<?> type : new Class<?>[] { TripApplication.class, TripManager.class })
        {
            Field instance = type.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ProgramStart.initialized();
        ProgramStart.host();
        // the host's settings turn trips on, with messaging and forms; the driver's HOS module
        ConfigManager.refreshApplicationState(Arrays.asList("module=SETTING;amsg=1;afrm=1;atrp=1", "module=TRIP;amtr=1;arjt=1;auss=0",
                "module=HOS;ados=0;adds=0;dhos=1;ruid=25,5;hosrule=25;drId=trip23",
                "module=HOS_RULE;ruid=26;abbr=US 8/70 hrs.;name=US 8 Day;ccid=0;lodd=8;lodh=70;drvh=11;sodh=14;smrh=10;bgrh=34",
                "module=HOS_RULE;ruid=6;abbr=CAN 7/70 hrs.;name=Canada 7 Day;ccid=1;bgrh=36;lodd=7;lodh=70;drvh=13;sodh=16;smrh=8"));
        // the route that the host handed to the driver, started on this device before this login
        TripDetail trip = new TripDetail();
        trip.setSID(2301L);
        trip.setRouteID("R2301");
        trip.setTripID("T2301");
        trip.setDriverId("trip23");
        trip.setStatus((byte) 3);
        trip.setGroupType(1);
        List<IStopDetail> stops = new ArrayList<IStopDetail>();
        stops.add(stop(1, "Depot"));
        stops.add(stop(2, "Customer"));
        trip.setStops(stops);
        TripDatabaseHelper.getInstance().save(trip);
        // the login ends with the synchronization with the host, after which the applications tick
        ProgramStart.logIn("trip23").setSynchronizing(false);
        try
        {
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_TRIP).onStart(from);
            final List<Class<?>> opened = new ArrayList<>();
            assertTrue(ProgramStart.followScreens(() -> opened.contains(ConfirmActivity.class)
                    && TripApplication.getInstance().getActiveTrip() == null, screen -> {
                opened.add(screen.getClass());
                if (screen instanceof TripApplicationActivity)
                {
                    clickRoute(screen, "R2301");
                }
                else if (screen instanceof TripDetailActivity)
                {
                    screen.findViewById(R.id.trip_detail_end_trip_button).performClick();
                }
                else if (screen instanceof ConfirmActivity)
                {
                    screen.findViewById(R.id.btn_yes).performClick();
                }
            }, 60000L, DashboardActivity.class));
            assertTrue(opened.contains(TripDetailActivity.class));
            assertEquals(6, TripDatabaseHelper.getInstance().getTripById("trip23", trip.getID()).getStatus());
        }
        finally
        {
            ProgramStart.logOut();
            ProgramStart.stop();
        }
    }

    /** Clicks the header row of the route in the list of trips, as the driver taps it. */
    private static void clickRoute(Activity screen, String routeId)
    {
        ExpandableListView trips = screen.findViewById(R.id.trip_activity_expand_listview);
        ListView[] header = new ListView[1];
        try
        {
            // the trip application's tick, as time passes, loads the driver's routes and refreshes the list
            assertTrue("the route is not listed", ProgramStart.awaitAsTimePasses(() -> (header[0] = routeHeader(trips, routeId)) != null, 30000L));
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
        header[0].performItemClick(header[0].getAdapter().getView(0, null, header[0]), 0, 0);
    }

    /** The header row's list of the route in the list of trips; null while it isn't listed. */
    private static ListView routeHeader(ExpandableListView trips, String routeId)
    {
        ExpandableListAdapter adapter = trips.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++)
        {
            if (adapter.getChildrenCount(group) == 0)
            {
                continue;
            }
            // the group's first child holds the route's header
            List<ListView> lists = ProgramStart.views(adapter.getChildView(group, 0, false, null, trips), ListView.class);
            ListView header = lists.isEmpty() ? null : lists.get(0);
            if (header != null && header.getAdapter() != null && header.getAdapter().getCount() > 0
                    && ((TripCommonListItem) header.getAdapter().getItem(0)).getData() instanceof TripDetail
                    && routeId.equals(((TripDetail) ((TripCommonListItem) header.getAdapter().getItem(0)).getData()).getRouteID()))
            {
                return header;
            }
        }
        return null;
    }

    private static StopDetail stop(int sequence, String name)
    {
        StopDetail stop = new StopDetail();
        stop.setSID(2300L + sequence);
        stop.setName(name);
        stop.setSequence(sequence);
        stop.setStatus((byte) 1);
        stop.setActivities(new ArrayList<IActivityDetail>());
        Site site = new Site();
        site.setSiteId("S" + sequence);
        site.setSiteName(name);
        site.setLatitude(39.78f + sequence / 100f);
        site.setLongitude(-89.65f);
        stop.setSite(site);
        stop.setArrivalTime(DTDateTime.now());
        stop.setDepartureTime(DTDateTime.now());
        return stop;
    }
}
