package com.pelrarel.ignition.application.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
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

import hoststandin.HostStandIn;

import java.util.ArrayList;
import java.time.Duration;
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
        ProgramStart.initialized();
        HostStandIn.trustStandIn();
        HostStandIn host = HostStandIn.start(HostStandIn.DEFAULT_PORT);
        ProgramStart.online();
        // the host's settings turn trips on, with messaging and forms
        ConfigManager.refreshApplicationState(Arrays.asList("module=SETTING;amsg=1;afrm=1;atrp=1", "module=TRIP;amtr=1;arjt=1;auss=0"));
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
            host.stop();
        }
    }

    /** Clicks the header row of the route in the list of trips, as the driver taps it. */
    private static void clickRoute(Activity screen, String routeId)
    {
        ExpandableListView trips = screen.findViewById(R.id.trip_activity_expand_listview);
        // the trip application's tick, as time passes, loads the driver's routes and refreshes the list
        long deadline = System.currentTimeMillis() + 30000L;
        while (trips.getExpandableListAdapter().getGroupCount() == 0 && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L));
            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
        ExpandableListAdapter adapter = trips.getExpandableListAdapter();
        StringBuilder seen = new StringBuilder("groups " + adapter.getGroupCount() + " current " + TripApplication.getInstance().getCurrentTrip());
        for (int group = 0; group < adapter.getGroupCount(); group++)
        {
            seen.append("; group ").append(group).append(" children ").append(adapter.getChildrenCount(group));
            if (adapter.getChildrenCount(group) > 0)
            {
                View c = adapter.getChildView(group, 0, false, null, trips);
                ListView l = findList(c);
                seen.append(" view ").append(c).append(" list ").append(l == null ? null : l.getAdapter() == null ? "noadapter" : l.getAdapter().getCount() + " " + (l.getAdapter().getCount() > 0 ? l.getAdapter().getItem(0) : ""));
            }
        }
        for (int group = 0; group < adapter.getGroupCount(); group++)
        {
            if (adapter.getChildrenCount(group) == 0)
            {
                continue;
            }
            View child = adapter.getChildView(group, 0, false, null, trips);
            ListView header = child instanceof ListView ? (ListView) child : findList(child);
            if (header != null && header.getAdapter() != null && header.getAdapter().getCount() > 0
                    && ((TripCommonListItem) header.getAdapter().getItem(0)).getData() instanceof TripDetail
                    && routeId.equals(((TripDetail) ((TripCommonListItem) header.getAdapter().getItem(0)).getData()).getRouteID()))
            {
                header.performItemClick(header.getAdapter().getView(0, null, header), 0, 0);
                return;
            }
        }
        throw new AssertionError("the route is not listed: " + seen);
    }

    private static ListView findList(View view)
    {
        if (view instanceof ListView)
        {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                ListView found = findList(group.getChildAt(i));
                if (found != null)
                {
                    return found;
                }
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
