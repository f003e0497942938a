package com.pelrarel.ignition.application.hos;

import com.pelrarel.ignition.service.ProgramStart;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.ui.logcertify.LogCertifyActivity;
import com.dorderix.hos.ui.logview.LogViewActivity;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.view.HOSActivity;
import com.pelrarel.ignition.application.hos.view.HOSAutoDSEnterLocationActivity;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.dvir.view.DvirActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.ScanVehicleActivity;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.hos.view.HOSDSManualLocationActivity;
import com.pelrarel.ignition.application.hos.view.HOSOptionsActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.xrsmainlibs.R;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program with the HOS application turned on by the host's settings (the HOS module of
 * the driver, US and Canadian rules, remark codes) and the driver logged in.
 */
public final class HosTestSupport
{
    /** The driver acknowledges the alerts that come up on their own (such as the ELD's lost connection). */
    public static final ProgramStart.ScreenUser ACKNOWLEDGE_ALERTS = screen -> {
        if (isAlert(screen))
        {
            screen.findViewById(R.id.btn_ok).performClick();
        }
    };

    private HosTestSupport()
    {
    }

    private static boolean isAlert(Activity screen)
    {
        return screen instanceof ConfirmActivity && screen.getIntent().getBooleanExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", false);
    }

    /**
     * The driver logs in through the login screens; the host's module sync gives the settings
     * (company.txt), with the HOS settings given changed by the back office first.
     */
    public static DashboardActivity startWithDriver(String driverId, String hosSettings) throws Exception
    {
        ProgramStart.initialized();
        ProgramStart.host().changeSettings("HOS", hosSettings.split(";"));
        return ProgramStart.logIn(driverId, "pass" + driverId);
    }

    /**
     * The first HOS calculation, which the HOS tick runs after the login, has given the driver's
     * results.
     */
    public static void awaitHosResults() throws InterruptedException
    {
        if (!ProgramStart.followScreens(asTimePasses(() -> LoginApplication.getInstance().getDriverSession().getLastHOSResults() != null),
                screen -> { }, 10000L))
        {
            throw new IllegalStateException("no HOS results");
        }
    }

    /**
     * The driver goes back to the dashboard: an alert on top is acknowledged, another screen's
     * title bar menu takes the driver home.
     */
    public static DashboardActivity toDashboard() throws InterruptedException
    {
        Set<Activity> actedOn = new HashSet<>();
        if (!ProgramStart.followScreens(() -> {
            Activity top = ProgramStart.topScreen();
            if (top != null && !(top instanceof DashboardActivity) && !top.isFinishing() && actedOn.add(top))
            {
                if (isAlert(top))
                {
                    ACKNOWLEDGE_ALERTS.use(top);
                }
                else
                {
                    shadowOf(top).clickMenuItem(IBaseContract.MENU_HOME_ITEM_ID);
                }
            }
            return top instanceof DashboardActivity;
        }, ACKNOWLEDGE_ALERTS, 20000L))
        {
            throw new AssertionError("the dashboard did not open; on top: " + ProgramStart.topScreen());
        }
        return (DashboardActivity) ProgramStart.topScreen();
    }

    /** The driver picks the HOS application in the dashboard's drawer, which opens the log view. */
    public static LogViewActivity openLogView() throws InterruptedException
    {
        ProgramStart.openFromDrawer(toDashboard(), ApplicationID.APP_ID_HOS);
        LogViewActivity logView = ProgramStart.followScreensTo(LogViewActivity.class, ACKNOWLEDGE_ALERTS, 10000L);
        if (logView == null)
        {
            throw new AssertionError("the log view did not open; on top: " + ProgramStart.topScreen());
        }
        return logView;
    }

    /**
     * The HOS menu, as the driver opens it: Options in the title bar menu of the HOS application's
     * log view (opened from the dashboard's drawer unless it is on top).
     */
    public static void openHosMenu() throws InterruptedException
    {
        Activity top = ProgramStart.topScreen();
        shadowOf(top instanceof LogViewActivity ? top : openLogView()).clickMenuItem(IBaseContract.MENU_OPTIONS_ITEM_ID);
    }

    /** The driver picks the option with the given id on the HOS menu or another option list. */
    public static void pick(Activity menu, int itemId)
    {
        ListView list = menu.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (((OptionListItem) list.getAdapter().getItem(i)).getItemId() == itemId)
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no option " + itemId);
    }

    /**
     * The driver picks Change Duty Status on the HOS menu and taps On Duty on the HOS screen, enters
     * the location that the program asks for (no GPS here) and leaves the previous days
     * uncertified; true once the driver log has the driver on duty.
     */
    public static boolean goOnDuty(String location) throws InterruptedException
    {
        IDriverLog log = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog();
        openHosMenu();
        return ProgramStart.followScreens(asTimePasses(() -> {
            Activity top = ProgramStart.topScreen();
            // the certify screen takes the driver's answer once it shows the day
            if (top instanceof LogCertifyActivity && top.findViewById(R.id.log_view_certify_not_ready).isEnabled() && !top.isFinishing())
            {
                top.findViewById(R.id.log_view_certify_not_ready).performClick();
            }
            return log.getCurrentDutyStatus() == DutyStatus.ONDUTY && !(top instanceof HOSActivity);
        }), screen -> {
            if (screen instanceof HOSOptionsActivity)
            {
                pick(screen, 0);
            }
            else if (screen instanceof HOSActivity)
            {
                screen.findViewById(R.id.hos_duty_status_on).performClick();
            }
            else if (screen instanceof HOSDSManualLocationActivity)
            {
                ((ClearTextInputView) screen.findViewById(R.id.edit_text_1)).setText(location);
                screen.findViewById(R.id.btn_ok).performClick();
            }
        }, 20000L);
    }

    /**
     * The driver connects the truck (its OBC, by Bluetooth address) from the vehicle screens, which
     * the dashboard's drawer opens (with the host's inspection application on, its Vehicle
     * option): "connect to a new vehicle", the scan finds it among the devices around, the driver
     * selects it by its fleet name; alerts that come up on their own are acknowledged, and a
     * location asked for an automatic duty status change is given. True once done holds.
     */
    public static boolean connectTruck(String address, String serialNumber, String name, BooleanSupplier done) throws InterruptedException
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean inspections = ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR);
        ProgramStart.openFromDrawer(toDashboard(), inspections ? ApplicationID.APP_ID_DVIR : ApplicationID.APP_ID_VEHICLE);
        Set<Activity> actedOn = new HashSet<>();
        return ProgramStart.followScreens(() -> {
            Activity top = ProgramStart.topScreen();
            // the inspection application's Vehicle option (4)
            if (top instanceof DvirActivity && !actedOn.contains(top) && clickRow(top, R.id.list, item -> ((OptionListItem) item).getItemId() == 4))
            {
                actedOn.add(top);
            }
            else if (top instanceof VehicleActivity && !actedOn.contains(top)
                    && clickRow(top, R.id.list, item -> ((OptionListItem) item).getItemId() == VehicleApplication.OPTION_ITEM_CONNECT_NEW_VEHICLE))
            {
                actedOn.add(top);
            }
            else if (top instanceof ScanVehicleActivity && !actedOn.contains(top) && adapter.isDiscovering())
            {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                shadowOf(device).setName(serialNumber);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                shadowOf(Looper.getMainLooper()).idle();
                if (clickRow(top, R.id.bt_scan_list, item -> item.toString().startsWith(name)))
                {
                    actedOn.add(top);
                }
            }
            else if (top instanceof HOSAutoDSEnterLocationActivity && !top.isFinishing() && actedOn.add(top))
            {
                // the automatic duty status change asks where the driver is
                ((ClearTextInputView) top.findViewById(R.id.location_input)).setText("Springfield, IL");
                top.findViewById(R.id.location_input_yes).performClick();
            }
            return done.getAsBoolean();
        }, ACKNOWLEDGE_ALERTS, 90000L);
    }

    /** Clicks the first row of a screen's list that is the one wanted; false while it isn't listed. */
    private static boolean clickRow(Activity screen, int listId, Predicate<Object> wanted)
    {
        ListView list = screen.findViewById(listId);
        int position = ProgramStart.row(list, wanted);
        if (position >= 0)
        {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        return position >= 0;
    }

    /**
     * The condition, checked while the device's clock runs on: the program's periodic tasks (the
     * HOS tick among them) go by the elapsed-time clock, which the paused main looper moves only
     * when it is idled forward.
     */
    public static BooleanSupplier asTimePasses(BooleanSupplier condition)
    {
        return () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L));
            return condition.getAsBoolean();
        };
    }
}
