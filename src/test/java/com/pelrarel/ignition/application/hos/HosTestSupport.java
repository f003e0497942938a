package com.pelrarel.ignition.application.hos;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.module.ConfigManager;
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
import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.view.HOSActivity;
import com.pelrarel.ignition.application.hos.view.HOSAutoDSEnterLocationActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.ScanVehicleActivity;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.hos.view.HOSDSManualLocationActivity;
import com.pelrarel.ignition.application.hos.view.HOSOptionsActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.xrsmainlibs.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
        if (screen instanceof ConfirmActivity && screen.getIntent().getBooleanExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", false))
        {
            screen.findViewById(R.id.btn_ok).performClick();
        }
    };

    private HosTestSupport()
    {
    }

    public static void startWithDriver(String driverId, String hosSettings) throws Exception
    {
        // a new process starts without the HOS processor that an earlier test's program made (it
        // holds that program's login application)
        Field processor = HOSProcessor.class.getDeclaredField("mInstance");
        processor.setAccessible(true);
        processor.set(null, null);
        ProgramStart.initialized();
        IgnitionApp.setWasLaunchedCorrectly(true);
        ConfigManager.refreshApplicationState(new ArrayList<>(Arrays.asList(
                "module=SETTING;adev=1;adri=1;aveh=1;alod=1;unit=0;appd=1;ahos=1;advr=1",
                "module=HOS;ados=0;adds=0;dhos=1;ruid=25,5;hosrule=25;mbgd=1;acod=1;acvm=1;epcv=1;" + hosSettings + ";drId=" + driverId,
                "module=HOS_RULE;ruid=26;abbr=US 8/70 hrs.;name=US 8 Day;ccid=0;lodd=8;lodh=70;drvh=11;sodh=14;smrh=10;bgrh=34;advh=2;bgdh=2;nlod=1;sodc=0;bgpr=168;nbpr=0.5;xtbr=8;odmv=2;sbmv=8",
                "module=HOS_RULE;ruid=6;abbr=CAN 7/70 hrs.;name=Canada 7 Day;ccid=1;bgrh=36;blks=0.5;cxof=0;cxon=0;cycn=1;dayb=0;ddrh=13;dofc=8;dofh=10;donh=14;drvh=13;lodd=7;lodh=70;nlod=0;rqbd=14;rqbh=24;smrh=8;sodc=0;sodh=16;wrkh=14",
                "module=CREM;2=lbl/Fuel,use/2;3=lbl/Customer,use/2;4=lbl/Break,use/2")));
        // the synchronization with the host ends the login, as the login's synchronize step has it
        ProgramStart.logIn(driverId).setSynchronizing(false);
        // the login's last step (FinalizingLoginState) turns the driver's duty status handling on
        HOSProcessor.getInstance().getDutyStatusHandler().setEnabled(driverId, true);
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

    /** The HOS menu, as the HOS application's option list opens it (from the title bar's menu). */
    public static void openHosMenu()
    {
        HOSApplication.getInstance().startOptionListActivity(Robolectric.buildActivity(Activity.class).setup().get());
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
     * The driver connects the truck (its OBC, by Bluetooth address) from the vehicle screens:
     * "connect to a new vehicle", the scan finds it among the devices around, the driver selects
     * it by its fleet name; alerts that come up on their own are acknowledged, and a location asked
     * for an automatic duty status change is given. True once done holds.
     */
    public static boolean connectTruck(String address, String serialNumber, String name, BooleanSupplier done) throws InterruptedException
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_VEHICLE).onStart(Robolectric.buildActivity(Activity.class).setup().get());
        Set<Activity> actedOn = new HashSet<>();
        return ProgramStart.followScreens(() -> {
            Activity top = ProgramStart.topScreen();
            if (top instanceof VehicleActivity && !actedOn.contains(top)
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
