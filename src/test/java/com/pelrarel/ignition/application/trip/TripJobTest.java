package com.pelrarel.ignition.application.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.trip.entity.TripDetail;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.trip.view.TripApplicationActivity;
import com.pelrarel.ignition.application.trip.view.TripDetailActivity;
import com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity;
import com.pelrarel.ignition.application.trip.view.entity.TripCommonListItem;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import hoststandin.HostStandIn;

/**
 * Trips. The driver opens the trip application, picks the route in progress from its
 * list, sees its detail and completes it; the host accepts the new status and the route is over.
 * A retrieval of the driver's routes that the host does not answer keeps the routes stored.
 */
@RunWith(RobolectricTestRunner.class)
public class TripJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    @Test
    public void theDriverOpensTheRouteInProgressAndCompletesIt() throws Exception
    {
        newProcess();
        ProgramStart.initialized();
        // the back office turns trips on (the login's module sync hands the setting down); the
        // driver's route, started before this login, is in progress at the host, and the login's
        // route retrieval brings it
        HostStandIn host = ProgramStart.host();
        host.changeSettings("SETTING", "atrp=1");
        host.assignRoute("trip23", 2301L, "R2301", "T2301", 3, "Depot;39.79;-89.65", "Customer;39.8;-89.65");
        // the driver logs in through the login screens; the login's last steps come one at a time
        // over the login's screen: the previous days' certification, the route retrieval, then the
        // driver's confirmation
        DashboardActivity dashboard = ProgramStart.logIn("trip23", "pass2301");
        assertEquals(ProgramStart.openings().toString(), Arrays.asList("LoginProcessActivity>CertifyPreviousDayLogsActivity",
                "LoginProcessActivity>TripRetrieveRoutesActivity", "LoginProcessActivity>ConfirmActivity"),
                ProgramStart.openings().stream().filter(opening -> opening.matches(".*>(CertifyPreviousDayLogs|TripRetrieveRoutes|Confirm)Activity"))
                        .collect(Collectors.toList()));
        // the driver opens trips from the dashboard's drawer
        ProgramStart.openFromDrawer(dashboard, ApplicationID.APP_ID_TRIP);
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
        assertEquals(6, TripDatabaseHelper.getInstance().getTripById("trip23", "2301").getStatus());
    }

    @Test
    public void aFailedRouteRetrievalKeepsTheStoredRoute() throws Exception
    {
        newProcess();
        ProgramStart.initialized();
        // the login's route retrieval brings and stores the driver's route in progress
        HostStandIn host = ProgramStart.host();
        host.changeSettings("SETTING", "atrp=1");
        host.assignRoute("trip24", 2401L, "R2401", "T2401", 3, "Depot;39.79;-89.65", "Customer;39.8;-89.65");
        DashboardActivity dashboard = ProgramStart.logIn("trip24", "pass2401");
        assertNotNull(TripDatabaseHelper.getInstance().getTripById("trip24", "2401"));
        // the host is out of reach when the driver's routes are retrieved again (as after an
        // inspection); the retrieval fails and offers a retry
        host.stop();
        dashboard.startActivity(new Intent(dashboard, TripRetrieveRoutesActivity.class)
                .putExtra(TripRetrieveRoutesActivity.INTENT_DATA_DRIVER_ID, "trip24"));
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof ConfirmActivity, screen -> {
        }, 60000L));
        assertNotNull(TripDatabaseHelper.getInstance().getTripById("trip24", "2401"));
    }

    /**
     * A new process starts without the trip application and manager that an earlier test's
     * program made.
     */
    private static void newProcess() throws ReflectiveOperationException
    {
        for (Class<?> type : new Class<?>[] { TripApplication.class, TripManager.class })
        {
            Field instance = type.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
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
}
