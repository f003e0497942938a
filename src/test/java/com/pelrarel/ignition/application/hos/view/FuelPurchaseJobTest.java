package com.pelrarel.ignition.application.hos.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.Spinner;

import com.dorderix.driverlog.FuelPurchaseDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.GenUtils;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * With the truck connected from the vehicle screens (the driver associated with it), the
 * driver picks Fuel Purchase on the HOS menu, enters the volume, vendor and state and confirms;
 * the purchase is in the driver log and the screen closes once the driver acknowledges it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class FuelPurchaseJobTest
{
    private static final String TRUCK = "00:11:22:33:44:01";

    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
        ProgramStart.unlinkVehicle();
    }

    @Test
    public void theDriverEntersAFuelPurchase() throws Exception
    {
        // a device, not an emulator (Robolectric has no android id, which the app takes for one),
        // its Bluetooth on, the truck's OBC around
        GenUtils.setIsEmulator(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:16:16");
        ShadowObcBluetoothDevice.attach(TRUCK, new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass"));
        HosTestSupport.startWithDriver("hos16", "");
        HosTestSupport.awaitHosResults();
        // the driver connects the truck from the vehicle screens, which associates the driver with it
        assertTrue(HosTestSupport.connectTruck(TRUCK, "1001", "TRUCK01", () -> VehicleApplication.getLinkedObc().isAssociatedToDriver()));
        HosTestSupport.openHosMenu();
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof FuelPurchaseActivity, screen -> {
            if (screen instanceof HOSOptionsActivity)
            {
                HosTestSupport.pick(screen, 12);
            }
        }, 10000L));
        Activity fuel = ProgramStart.topScreen();
        ((ClearTextInputView) fuel.findViewById(R.id.hos_fuel_purchase_volume)).setText("52.5");
        ((ClearTextInputView) fuel.findViewById(R.id.hos_fuel_vendor)).setText("Depot Fuel");
        // the states of the rule's country, after the prompt
        Spinner states = fuel.findViewById(R.id.hos_fuel_location_spinner);
        for (int i = 0; i < states.getCount(); i++)
        {
            if ("Illinois".equals(states.getItemAtPosition(i).toString()))
            {
                states.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        fuel.findViewById(R.id.hos_fuel_purchase_confirm_yes).performClick();

        IDriverLog log = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog();
        FuelPurchaseDriverLogEntry entry = (FuelPurchaseDriverLogEntry) log.getLastDriverLogEntry(63);
        assertTrue(entry.toString(), entry.toString().contains("VOL=52.5;VU=0;TP=0.0;Ven=Depot Fuel;State=Illinois"));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_alert_btn_ok).performClick();
        assertTrue(fuel.isFinishing());
    }
}
